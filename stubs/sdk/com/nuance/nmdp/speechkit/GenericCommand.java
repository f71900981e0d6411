/*
 * Stand-in for the speech service SDK (stubs/, see README): a command created by SpeechKit that
 * reports to its listener when done.
 */
package com.nuance.nmdp.speechkit;

public interface GenericCommand {
	void start();

	interface Listener {
		void onComplete(GenericCommand command, GenericResult result, SpeechError error);
	}
}
