/*
 * Stand-in for the speech service SDK (stubs/, see README): an error with its message.
 */
package com.nuance.nmdp.speechkit;

public class SpeechError {
	private final String message;

	public SpeechError(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "SpeechError: " + message;
	}
}
