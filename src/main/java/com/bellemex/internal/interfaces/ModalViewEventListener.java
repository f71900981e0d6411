/*
 * Callbacks for when a modal view is shown and when dismissed.
 */
package com.bellemex.internal.interfaces;

public interface ModalViewEventListener {
	void onModalViewShown();

	void onModalViewDismissed();
}
