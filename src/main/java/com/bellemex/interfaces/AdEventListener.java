package com.bellemex.interfaces;

import com.bellemex.AdInfo;
import com.bellemex.AdSpace;

/**
 * Life cycle events of the ads in an {@link AdSpace}.
 */
public interface AdEventListener {
	void onAdLoading(AdSpace sender);

	void onAdLoaded(AdSpace sender, AdInfo.AdType adType);

	void onNoAdRecieved(AdSpace sender);

	void onPrefetchAd(AdSpace sender, AdSpace.PrefetchStatus prefetchStatus);

	void onAdClosing(AdSpace sender, AdInfo.AdType adType);

	void onAdClosed(AdSpace sender, AdInfo.AdType adType);
}
