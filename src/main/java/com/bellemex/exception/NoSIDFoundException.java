/*
 * Exception of type NO_SID_FOUND with a fixed message naming the ad space.
 */
package com.bellemex.exception;

public class NoSIDFoundException extends WSException {
	private static final long serialVersionUID = 1L;

	public NoSIDFoundException() {
		super(ExceptionTypes.NO_SID_FOUND, "No SID found for the ad space.");
	}
}
