/*
 * Exception of type QUEUE_OVERFLOW with a fixed message saying the ad queue is full.
 */
package com.bellemex.exception;

public class QueueOverflowException extends WSException {
	private static final long serialVersionUID = 1L;

	public QueueOverflowException() {
		super(ExceptionTypes.QUEUE_OVERFLOW, "The ad queue is full.");
	}
}
