/*
 * Exception of type NO_AD carrying the caller's message.
 */
package com.bellemex.exception;

public class NoAdException extends WSException {
	private static final long serialVersionUID = 1L;

	public NoAdException(String message) {
		super(ExceptionTypes.NO_AD, message);
	}
}
