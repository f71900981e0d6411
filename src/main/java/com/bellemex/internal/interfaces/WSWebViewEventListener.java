/*
 * Callbacks for a fully loaded URL and a clicked calendar ad.
 */
package com.bellemex.internal.interfaces;

public interface WSWebViewEventListener {
	void onUrlFullyLoaded();

	void onCalendarAdClicked(String calendarUrl, String calendarClickUrl);
}
