package com.bellemex.internal.interfaces;

/**
 * The bridge that the ad HTML calls as "ad".
 */
public interface AdJavaScriptHandler {
	void expandJS();

	void collapseJS();

	void closeJS();

	void playVideoJS(String mediaSrc, String mediaName, String isClosable, String isMaximized, String width, String height);

	void playAudioJS(String mediaSrc, String mediaName);

	void pauseAudioJS(String mediaSrc);
}
