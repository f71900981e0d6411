/*
 * Stand-in for the speech service SDK (stubs/, see README): a plain error value with a code and a
 * message.
 */
package com.nuance.nmdp.speechkit;

public class SpeechError {
	/** The microphone could not be opened, started or read. */
	public static final int RECORDER_ERROR = 1;

	private final int code;
	private final String message;

	public SpeechError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "SpeechError(" + code + "): " + message;
	}
}
