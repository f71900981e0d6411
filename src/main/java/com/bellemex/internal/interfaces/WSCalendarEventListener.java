/*
 * Callbacks for a saved calendar item and a cancelled add attempt.
 */
package com.bellemex.internal.interfaces;

public interface WSCalendarEventListener {
	void onCalendarItemSaved();

	void onAddCalendarEventAttemptCancelled();
}
