/*
 * Carries an ad's width, height, shadow colour and shadow size as raw strings. The constructor
 * sets them once through private setters, so nothing outside the class can change them, and no
 * parsing or validation happens here.
 */
package com.bellemex.internal.entity;

public class AdLayoutObject {
	private String width;
	private String height;
	private String shadowColor;
	private String shadowSize;
	
	public AdLayoutObject(String width, String height, String shadowColor,
			String shadowSize) {
		super();
		setWidth(width);
		setHeight(height);
		setShadowColor(shadowColor);
		setShadowSize(shadowSize);
	}
	public String getWidth() {
		return width;
	}
	
	private void setWidth(String width) {
		this.width = width;
	}
	public String getHeight() {
		return height;
	}
	
	private void setHeight(String height) {
		this.height = height;
	}
	public String getShadowColor() {
		return shadowColor;
	}
	
	private void setShadowColor(String shadowColor) {
		this.shadowColor = shadowColor;
	}
	public String getShadowSize() {
		return shadowSize;
	}
	
	private void setShadowSize(String shadowSize) {
		this.shadowSize = shadowSize;
	}
	
	
}
