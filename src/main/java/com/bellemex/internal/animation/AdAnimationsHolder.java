/*
 * Builds Android view animations for ad transitions: horizontal slides, fades, zooms,
 * edge-anchored expand and collapse, vertical slides by a pixel delta, and a 3D turn. Each factory
 * creates a new instance and passes it through timed, which sets the duration. A caller can
 * therefore start or change one animation without affecting another. Most run 500 ms, the public
 * two-argument verticalSlide runs 300 ms, and none runs 0 ms.
 */
package com.bellemex.internal.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * The ad animations by name. Deltas are in pixels.
 */
public final class AdAnimationsHolder {
	private static final long DURATION = 500;
	private static final long SLIDE_DURATION = 300;

	private AdAnimationsHolder() {
	}

	public static Animation leftIn() {
		// Starts one full parent width to the left (-1 relative to the parent) and ends in place;
		// Y stays at 0 pixels.
		return timed(new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f), DURATION);
	}

	public static Animation leftOut() {
		// Mirror of leftIn: it ends one full parent width to the left.
		return timed(new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -1f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f), DURATION);
	}

	public static Animation rightIn() {
		// Starts one full parent width to the right.
		return timed(new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f), DURATION);
	}

	public static Animation rightOut() {
		return timed(new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f), DURATION);
	}

	public static Animation fadeIn() {
		return timed(new AlphaAnimation(0f, 1f), DURATION);
	}

	public static Animation fadeOut() {
		return timed(new AlphaAnimation(1f, 0f), DURATION);
	}

	public static Animation zoomIn() {
		// Scales both axes from 0 to 1 about the view's centre, 0.5 of its own size on each axis.
		return timed(new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f), DURATION);
	}

	public static Animation zoomOut() {
		return timed(new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f), DURATION);
	}

	/** Grows upwards from the bottom edge. */
	public static Animation expandUp() {
		// Only Y scales, with the pivot at 1.0 of the view's own height, so the bottom edge stays
		// fixed.
		return timed(new ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f), DURATION);
	}

	/** Grows downwards from the top edge. */
	public static Animation expandDown() {
		return timed(new ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f), DURATION);
	}

	/** Shrinks upwards to the top edge. */
	public static Animation collapseUp() {
		// The pivot is at Y 0, so the top edge stays fixed while the height shrinks.
		return timed(new ScaleAnimation(1f, 1f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f), DURATION);
	}

	/** Shrinks downwards to the bottom edge. */
	public static Animation collapseDown() {
		return timed(new ScaleAnimation(1f, 1f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f), DURATION);
	}

	/** Comes up from deltaY below to its place. */
	public static Animation bottomToUp(int deltaY) {
		// For example, deltaY 120 starts 120 pixels below and ends at offset 0; a negative delta
		// slides the other way.
		return verticalSlide(deltaY, 0, DURATION);
	}

	/** Leaves upwards by deltaY. */
	public static Animation upToUp(int deltaY) {
		return verticalSlide(0, -deltaY, DURATION);
	}

	/** Comes down from deltaY above to its place. */
	public static Animation upToBottom(int deltaY) {
		return verticalSlide(-deltaY, 0, DURATION);
	}

	/** Leaves downwards by deltaY. */
	public static Animation bottomToBottom(int deltaY) {
		return verticalSlide(0, deltaY, DURATION);
	}

	public static Animation rotateIn(Rotate3dAnimation.ReferenceAxis axis) {
		// Turns from 90 degrees, edge-on to the viewer, to 0, flat.
		return timed(new Rotate3dAnimation(90f, 0f, axis), DURATION);
	}

	public static Animation verticalSlide(int fromYDelta, int toYDelta) {
		return verticalSlide(fromYDelta, toYDelta, SLIDE_DURATION);
	}

	/** Leaves the view as it is. */
	public static Animation none() {
		// Alpha stays at 1 and the duration is 0, so the animation ends at once without changing
		// the view.
		return timed(new AlphaAnimation(1f, 1f), 0);
	}

	private static Animation verticalSlide(int fromYDelta, int toYDelta, long duration) {
		// The four-float constructor takes absolute pixels: there is no X movement, and Y goes
		// from fromYDelta to toYDelta.
		return timed(new TranslateAnimation(0f, 0f, fromYDelta, toYDelta), duration);
	}

	private static Animation timed(Animation animation, long duration) {
		animation.setDuration(duration);
		return animation;
	}
}
