package com.bellemex.interfaces;

import com.bellemex.AdSpace;

/**
 * Animations and size changes of an {@link AdSpace}; sizes and positions are in pixels.
 */
public interface AdAnimationEventListener {
	void onAnimatingIn(AdSpace sender, int width, int height, int x, int y);

	void onAnimatedIn(AdSpace sender, int width, int height, int x, int y);

	void onAnimatingOut(AdSpace sender, int width, int height, int x, int y);

	void onAnimatedOut(AdSpace sender, int width, int height, int x, int y);

	void onAdExpanded(AdSpace sender, AdSpace.AnimationDirection direction, int width, int height);

	void onAdCollapsed(AdSpace sender, AdSpace.AnimationDirection direction, int width, int height);

	void onAdResized(AdSpace sender, int width, int height);
}
