/*
 * Callbacks for while the splash is closing and once it has closed.
 */
package com.bellemex.internal.interfaces;

public interface WSSplashListener {
	void onSplashClosing();

	void onSplashClosed();
}
