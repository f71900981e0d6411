/*
 * Stand-in for the speech service SDK (stubs/, see README): records from the microphone between
 * start() and stopRecording(), and reports to its listener on the handler it was created with.
 */
package com.nuance.nmdp.speechkit;

public interface Recognizer {
	void start();

	void stopRecording();

	/**
	 * @return the current input level in dB (0 when silent or not recording)
	 */
	float getAudioLevel();

	interface Listener {
		void onError(Recognizer recognizer, SpeechError error);

		void onRecordingBegin(Recognizer recognizer);

		void onRecordingDone(Recognizer recognizer);

		void onResults(Recognizer recognizer, Recognition recognition);
	}
}
