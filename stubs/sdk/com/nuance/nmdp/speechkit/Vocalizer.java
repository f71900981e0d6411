/*
 * Stand-in for the speech service SDK (stubs/, see README): speaks text and reports to its listener
 * on the handler it was created with.
 */
package com.nuance.nmdp.speechkit;

public interface Vocalizer {
	void speakString(String text, Object context);

	interface Listener {
		void onSpeakingBegin(Vocalizer vocalizer, String text, Object context);

		void onSpeakingDone(Vocalizer vocalizer, String text, SpeechError error, Object context);
	}
}
