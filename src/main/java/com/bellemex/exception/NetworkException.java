package com.bellemex.exception;

/**
 * A failed request; the status code is the HTTP status, or 0 where there is none.
 */
public class NetworkException extends WSException {
	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public NetworkException(String message, int statusCode) {
		super(ExceptionTypes.NETWORK_ERROR, message);
		this.statusCode = statusCode;
	}

	public NetworkException(String message) {
		this(message, 0);
	}

	public int getStatusCode() {
		return statusCode;
	}
}
