/*
 * Holds the four animations of one ad space: in and out as animation sets, and expand and collapse
 * as single animations. It only stores the references passed to its setters, without copying or
 * checking them. Callers must therefore handle a null value when nothing has been set.
 */
package com.bellemex.internal.entity;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;

/**
 * The animations of an ad space; each is null until the animation controller sets it.
 */
public class AdAnimationObject {
	private AnimationSet inAnimation;
	private AnimationSet outAnimation;
	private Animation expandAnimation;
	private Animation collapseAnimation;

	public AnimationSet getInAnimation() {
		return inAnimation;
	}

	public void setInAnimation(AnimationSet inAnimation) {
		this.inAnimation = inAnimation;
	}

	public AnimationSet getOutAnimation() {
		return outAnimation;
	}

	public void setOutAnimation(AnimationSet outAnimation) {
		this.outAnimation = outAnimation;
	}

	public Animation getExpandAnimation() {
		return expandAnimation;
	}

	public void setExpandAnimation(Animation expandAnimation) {
		this.expandAnimation = expandAnimation;
	}

	public Animation getCollapseAnimation() {
		return collapseAnimation;
	}

	public void setCollapseAnimation(Animation collapseAnimation) {
		this.collapseAnimation = collapseAnimation;
	}
}
