/*
 * Voice calls that a voice ad's script makes: recording, custom words, speech output and
 * background level sampling, plus three getters that the script reads for audio level, results and
 * status.
 */
package com.bellemex.internal.interfaces;

import org.json.JSONArray;

/**
 * The bridge that voice ads call as "wr_ad".
 */
public interface NuanceVoiceScriptHandler {
	void mraid_startRecording(String locale);

	void mraid_endRecording();

	void mraid_releaseVoice();

	void mraid_sampleBackgroundAudioLevel();

	String getAudioLevel();

	JSONArray getRecognitionResults();

	String getVoiceStatus();

	void mraid_addCustomWords(String words);

	void mraid_deleteCustomWords(String words);

	void mraid_textToSpeech(String text, String locale);
}
