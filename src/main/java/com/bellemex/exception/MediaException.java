/*
 * Exception of type MEDIA_ERROR carrying the caller's message.
 */
package com.bellemex.exception;

public class MediaException extends WSException {
	private static final long serialVersionUID = 1L;

	public MediaException(String message) {
		super(ExceptionTypes.MEDIA_ERROR, message);
	}
}
