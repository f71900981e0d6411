package com.bellemex.internal.interfaces;

/**
 * Callbacks of the audio player and the video view to the ad space.
 */
public interface AdMediaPlayerListener {
	void onStart(boolean isPlayingFromCache);

	void onPause();

	void onStop();

	void onComplete();

	/**
	 * @param what  the MediaPlayer error kind
	 * @param extra the MediaPlayer error code
	 */
	void onError(int what, int extra);
}
