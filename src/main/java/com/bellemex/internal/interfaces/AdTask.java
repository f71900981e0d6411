package com.bellemex.internal.interfaces;

import com.bellemex.AdInfo;

/**
 * What is done with an ad once it has been fetched.
 */
public interface AdTask {
	void execute(AdInfo adInfo);
}
