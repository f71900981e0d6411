/*
 * Callbacks through which an ad space follows an ad's life: loading, loaded, run or no ad,
 * prefetch status, and raised errors.
 */
package com.bellemex.internal.interfaces;

import com.bellemex.AdInfo;
import com.bellemex.AdSpace;
import com.bellemex.exception.ExceptionTypes;

/**
 * What the ad manager reports to its ad space.
 */
public interface AdSpaceActionHandler {
	void onRunAd(AdInfo adInfo);

	void onNoAd();

	void onAdLoading();

	void onAdLoaded(AdInfo.AdType adType);

	void onPrefetchAd(AdSpace.PrefetchStatus prefetchStatus);

	/**
	 * Besides type and message, this carries the raising object and the exception.
	 */
	void onErrorRaised(Object sender, ExceptionTypes type, String message, Exception ex);
}
