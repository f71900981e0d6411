package com.bellemex.internal.interfaces;

import com.bellemex.AdSpace;

/**
 * Size changes that the MRAID controller makes; sizes are in pixels.
 */
public interface WSMraidActionListener {
	void onResized(int width, int height);

	void onExpanded(AdSpace.AnimationDirection direction, int width, int height);

	void onCollapsed(AdSpace.AnimationDirection direction, int width, int height);
}
