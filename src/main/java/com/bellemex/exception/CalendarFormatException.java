/*
 * Exception of type CALENDAR_FORMAT_ERROR whose message is given by the caller.
 */
package com.bellemex.exception;

public class CalendarFormatException extends WSException {
	private static final long serialVersionUID = 1L;

	public CalendarFormatException(String message) {
		super(ExceptionTypes.CALENDAR_FORMAT_ERROR, message);
	}
}
