package com.bellemex.interfaces;

import com.bellemex.exception.ExceptionTypes;

/**
 * Errors of an {@link com.bellemex.AdSpace} and of the parts it starts.
 */
public interface AdErrorEventListener {
	void onFailedWithError(Object sender, ExceptionTypes type, String message, Exception ex);
}
