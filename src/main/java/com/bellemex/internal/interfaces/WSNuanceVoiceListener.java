package com.bellemex.internal.interfaces;

import com.nuance.nmdp.speechkit.SpeechError;

/**
 * What the voice ad controller reports: results come as a JSON array of {"result", "score"}
 * objects, states as their names ("Recording", "Ready", ...).
 */
public interface WSNuanceVoiceListener {
	void onResults(String resultsJson);

	void onRecordingBegin();

	void onRecordingDone();

	void onError(SpeechError error);

	void onBackgroundAudioLevel(float level);

	void onAudioLevelChange(float currentLevel);

	void onVoiceStateChanged(String currentState);

	void onCustomWordsAdded();

	void onCustomWordsRemoved();
}
