package com.bellemex.internal.entity;

/**
 * Video source whose values are fixed at construction. Width and height are "auto" or a pixel
 * count, as the ad gave them.
 */
public class VideoObject {
	private final String src;
	private final boolean fullScreen;
	private final String width;
	private final String height;
	private final boolean closable;
	private final boolean autoPlay;
	private final String name;

	public VideoObject(String src, boolean fullScreen, String width, String height, boolean closable, boolean autoPlay, String name) {
		this.src = src;
		this.fullScreen = fullScreen;
		this.width = width;
		this.height = height;
		this.closable = closable;
		this.autoPlay = autoPlay;
		this.name = name;
	}

	public String getSrc() {
		return src;
	}

	public boolean getFullScreen() {
		return fullScreen;
	}

	public String getWidth() {
		return width;
	}

	public String getHeight() {
		return height;
	}

	public boolean isClosable() {
		return closable;
	}

	public boolean isAutoPlay() {
		return autoPlay;
	}

	public String getName() {
		return name;
	}
}
