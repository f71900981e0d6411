package com.bellemex.exception;

/**
 * The kind of an SDK error, as given to the error listener and, as its string, to the MRAID
 * error event.
 */
public enum ExceptionTypes {
	SDK_ERROR,
	JSON_PARSE_ERROR,
	NETWORK_ERROR,
	NO_AD,
	NO_SID_FOUND,
	NOT_SUFFICIENT_PERMISSION,
	BANDWIDTH_EXCEED,
	QUEUE_OVERFLOW,
	MEDIA_ERROR,
	CALENDAR_FORMAT_ERROR
}
