package com.bellemex.exception;

/**
 * Base of the SDK's own exceptions; each carries its {@link ExceptionTypes}.
 */
public class WSException extends Exception {
	private static final long serialVersionUID = 1L;

	private final ExceptionTypes exceptionType;

	public WSException(ExceptionTypes exceptionType, String message) {
		super(message);
		this.exceptionType = exceptionType;
	}

	public ExceptionTypes getExceptionType() {
		return exceptionType;
	}
}
