/*
 * A mutable holder for an ad's default and expanded sizes and scaling factors. Every field is an
 * int that reads 0 until its setter runs. Setters store values as given, with no range checks, so
 * negative or oversized values pass through unchanged.
 */
package com.bellemex.internal.entity;

/**
 * Sizes of an ad in pixels, and its scaling as a percentage (100 = 1:1), in the default and the
 * expanded state. Splash ads leave the expanded values at 0.
 */
public class AdDimensionObject {
	private int defaultAdWidth;
	private int defaultAdHeight;
	/**
	 * A percentage, so 50 means half of 1:1 and 200 means double.
	 */
	private int defaultScalingFactor;
	private int expandedAdWidth;
	private int expandedAdHeight;
	private int expandedScalingFactor;

	public int getDefaultAdWidth() {
		return defaultAdWidth;
	}

	public void setDefaultAdWidth(int defaultAdWidth) {
		this.defaultAdWidth = defaultAdWidth;
	}

	public int getDefaultAdHeight() {
		return defaultAdHeight;
	}

	public void setDefaultAdHeight(int defaultAdHeight) {
		this.defaultAdHeight = defaultAdHeight;
	}

	public int getDefaultScalingFactor() {
		return defaultScalingFactor;
	}

	public void setDefaultScalingFactor(int defaultScalingFactor) {
		this.defaultScalingFactor = defaultScalingFactor;
	}

	public int getExpandedAdWidth() {
		return expandedAdWidth;
	}

	public void setExpandedAdWidth(int expandedAdWidth) {
		this.expandedAdWidth = expandedAdWidth;
	}

	public int getExpandedAdHeight() {
		return expandedAdHeight;
	}

	public void setExpandedAdHeight(int expandedAdHeight) {
		this.expandedAdHeight = expandedAdHeight;
	}

	public int getExpandedScalingFactor() {
		return expandedScalingFactor;
	}

	public void setExpandedScalingFactor(int expandedScalingFactor) {
		this.expandedScalingFactor = expandedScalingFactor;
	}
}
