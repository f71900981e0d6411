package com.bellemex.internal.interfaces;

import android.location.LocationListener;
import android.os.Bundle;

/**
 * A location listener for which only new locations matter.
 */
public abstract class WSLocationListener implements LocationListener {
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}
