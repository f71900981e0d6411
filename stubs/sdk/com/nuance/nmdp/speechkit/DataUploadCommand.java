/*
 * Stand-in for the speech service SDK (stubs/, see README): a command created by SpeechKit that
 * applies a data block and reports to its listener.
 */
package com.nuance.nmdp.speechkit;

public interface DataUploadCommand {
	void start();

	interface Listener {
		void onResults(DataUploadCommand command, DataUploadResult result);

		void onError(DataUploadCommand command, SpeechError error);
	}
}
