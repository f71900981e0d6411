/*
 * Exception of type NOT_SUFFICIENT_PERMISSION, with a fixed message about permissions the app
 * lacks.
 */
package com.bellemex.exception;

public class NotSufficientPermissionException extends WSException {
	private static final long serialVersionUID = 1L;

	public NotSufficientPermissionException() {
		super(ExceptionTypes.NOT_SUFFICIENT_PERMISSION, "The app lacks permissions the SDK requires.");
	}
}
