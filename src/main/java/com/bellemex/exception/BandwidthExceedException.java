/*
 * Checked exception of type BANDWIDTH_EXCEED, with a fixed message about request spacing.
 */
package com.bellemex.exception;

public class BandwidthExceedException extends WSException {
	private static final long serialVersionUID = 1L;

	public BandwidthExceedException() {
		super(ExceptionTypes.BANDWIDTH_EXCEED, "Requests are less than 250 ms apart.");
	}
}
