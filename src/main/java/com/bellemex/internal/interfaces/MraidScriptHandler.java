/*
 * Calls that the MRAID script makes on the ad through the web view bridge. Arguments arrive as
 * strings, and only two methods return values to the script.
 */
package com.bellemex.internal.interfaces;

/**
 * The bridge that mraid.js calls as "ws_ad".
 */
public interface MraidScriptHandler {
	void mraid_close();

	void mraid_open(String url);

	void mraid_expand(String url);

	void mraid_resize();

	void mraid_setExpandProperties(String properties);

	/**
	 * Whether the sizes are in pixels arrives as a string, not a boolean.
	 */
	void mraid_setResizeProperties(String properties, String isPixel);

	void mraid_setOrientationProperties(String properties);

	int mraid_getOrientation();

	String mraid_getCurrentPosition();

	void mraid_createCalendarEntry(String parameters);

	void mraid_storePicture(String url);

	void mraid_playVideo(String url);

	void mraid_log(String message);
}
