package com.bellemex.interfaces;

import com.bellemex.AdSpace;

/**
 * Playback of an ad's video and audio.
 */
public interface AdMediaEventListener {
	void onMediaStarting(AdSpace sender, AdSpace.MediaType mediaType);

	void onMediaStopped(AdSpace sender, AdSpace.MediaType mediaType);

	void onMediaCompleted(AdSpace sender, AdSpace.MediaType mediaType);
}
