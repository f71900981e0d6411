package com.bellemex.internal.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.bellemex.internal.interfaces.AdMediaPlayerListener;
import com.bellemex.internal.managers.WSNotificationManager;
import com.bellemex.internal.util.IOUtils;

import java.io.File;

/**
 * Plays ad audio with a MediaPlayer and reports to the ad space through AdMediaPlayerListener,
 * like AdVideoView does for video.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	private Context audioContext;
	private MediaPlayer mediaPlayer;
	private AdMediaPlayerListener adMediaHandler;
	private WSNotificationManager notificationManager;

	/**
	 * Source of the current play, and null when nothing was started.
	 */
	private String currentSrc;
	private boolean isPlayingFromCache = false;
	/**
	 * True from prepareAsync until the player is prepared.
	 */
	private boolean isBuffering = false;
	/**
	 * True once prepared, until reset, stop or an error. Only then may the player be stopped.
	 */
	private boolean isPrepared = false;
	/**
	 * True after pause(src), so resume(src) only continues a paused play.
	 */
	private boolean isPaused = false;

	public AudioPlayer(Context context) {
		this.audioContext = context;
	}

	/**
	 * Sets ad media listener. May be null.
	 */
	public void setMediaPlayerListener(AdMediaPlayerListener adMediaHandler) {
		this.adMediaHandler = adMediaHandler;
	}

	/**
	 * Resets the player for the next play.
	 */
	public void reset() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
		}
		clearState();
	}

	/**
	 * This is optional. Without it, the notify methods do nothing.
	 */
	public void initNotificationManager(String uuid, String sid, String reqId, String adId, String mediaName,
			boolean isRegulatedModeEnabled) {
		notificationManager = new WSNotificationManager(uuid, sid, reqId, adId, mediaName, isRegulatedModeEnabled);
	}

	/**
	 * Starts playing the source. Playback begins once the player is prepared.
	 * 
	 * @param src
	 *            media url
	 * @param name
	 *            media name; the tracking notices take it from initNotificationManager
	 */
	public void play(String src, String name) {
		try {
			if (mediaPlayer == null) {
				mediaPlayer = createMediaPlayer();
			}
			// A cached copy of the URL is preferred. Otherwise the URL is streamed, and which
			// source was used is passed to onStart.
			File mediaFile = IOUtils.getCachedFile(audioContext, src);
			if (mediaFile != null && mediaFile.exists()) {
				isPlayingFromCache = true;
				mediaPlayer.setDataSource(mediaFile.getAbsolutePath());
			} else {
				isPlayingFromCache = false;
				mediaPlayer.setDataSource(audioContext, Uri.parse(src));
			}
			currentSrc = src;
			isBuffering = true;
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			// As in AdVideoView, a failure while setting the source stops playback.
			stop();
		}
	}

	/**
	 * Pauses the audio if src is the source playing.
	 */
	public void pause(String src) {
		if (isCurrentSource(src) && isPlaying()) {
			mediaPlayer.pause();
			isPaused = true;
			if (adMediaHandler != null) {
				adMediaHandler.onPause();
			}
			notifyAudioStopped(mediaPlayer.getCurrentPosition());
		}
	}

	/**
	 * Resumes the audio if src is the source paused by pause(src).
	 */
	public void resume(String src) {
		if (isCurrentSource(src) && isPaused && mediaPlayer != null) {
			isPaused = false;
			mediaPlayer.start();
		}
	}

	/**
	 * Stops playing audio and releases the player. The next play creates a new one.
	 */
	public void stop() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				notifyAudioStopped(mediaPlayer.getCurrentPosition());
			}
			// stop is only valid once prepared; release stops any other state.
			if (isPrepared) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		clearState();
		if (adMediaHandler != null) {
			adMediaHandler.onStop();
		}
	}

	/**
	 * Returns playing state
	 * 
	 * @return True if playing, otherwise false
	 */
	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	public boolean isBuffering() {
		return isBuffering;
	}

	public void onPrepared(MediaPlayer mp) {
		isBuffering = false;
		isPrepared = true;
		mp.start();
		if (adMediaHandler != null) {
			adMediaHandler.onStart(isPlayingFromCache);
		}
		notifyAudioStart();
	}

	public void onCompletion(MediaPlayer mp) {
		isPaused = false;
		// Duration in ms, as AdVideoView reports it for played to end.
		notifyAudioCompletion(mp.getDuration());
		if (adMediaHandler != null) {
			adMediaHandler.onComplete();
		}
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		isBuffering = false;
		isPrepared = false;
		isPaused = false;
		if (adMediaHandler != null) {
			adMediaHandler.onError(what, extra);
		}
		// Returning true marks the error as handled, so onCompletion is not called as well.
		return true;
	}

	private MediaPlayer createMediaPlayer() {
		MediaPlayer player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		return player;
	}

	private boolean isCurrentSource(String src) {
		return currentSrc != null && currentSrc.equals(src);
	}

	private void clearState() {
		currentSrc = null;
		isPlayingFromCache = false;
		isBuffering = false;
		isPrepared = false;
		isPaused = false;
	}

	private void notifyAudioStart() {
		if (notificationManager != null) {
			notificationManager.notifyVideoStarted();
		}
	}

	private void notifyAudioCompletion(int playingTime) {
		if (notificationManager != null) {
			notificationManager.notifyVideoPlayedToEnd(playingTime);
		}
	}

	private void notifyAudioStopped(int playingTime) {
		if (notificationManager != null) {
			notificationManager.notifyVideoStoped(playingTime);
		}
	}
}
