/*
 * Holds one audio item's source, name and autoplay flag, set once through private setters in the
 * constructor so they cannot change later.
 */
package com.bellemex.internal.entity;

public class AudioObject {
	private String src;
	private boolean autoPlay;
	private String name;
	
	/**
	 * Arguments come in src, name, autoPlay order, which differs from the field order.
	 */
	public AudioObject(String src, String name, boolean autoPlay) {
		super();
		setSrc(src);
		setName(name);
		setAutoPlay(autoPlay);
	}

	public String getSrc() {
		return src;
	}

	private void setSrc(String src) {
		this.src = src;
	}

	public boolean isAutoPlay() {
		return autoPlay;
	}

	private void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public String getName() {
		return name;
	}

	private void setName(String name) {
		this.name = name;
	}
}
