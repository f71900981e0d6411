package com.bellemex.internal.interfaces;

import android.view.animation.Animation;

/**
 * An animation listener for which only start and end matter.
 */
public abstract class WSAnimationListener implements Animation.AnimationListener {
	public void onAnimationRepeat(Animation animation) {
	}
}
