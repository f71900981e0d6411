/*
 * A single callback for when the ad is closed.
 */
package com.bellemex.internal.interfaces;

public interface OnAdCloseListener {
	void onAdClose();
}
