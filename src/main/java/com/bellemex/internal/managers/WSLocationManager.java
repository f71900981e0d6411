/*
 * Keeps one process-wide instance that picks a location provider, subscribes to its updates and
 * passes each location on to a single registered listener. requestLocationUpdate queries
 * last-known locations (GPS first, then network), falls back to the best provider for coarse
 * accuracy at low power, then re-subscribes the internal forwarder. A listener set with
 * setLocationListener is read at each update, so one set after the request still receives later
 * updates.
 */
package com.bellemex.internal.managers;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.bellemex.internal.interfaces.WSLocationListener;

public final class WSLocationManager {

        public static final String TAG = WSLocationManager.class.getSimpleName();
        private static WSLocationManager self = null;
        /**
         * Ten minutes: 1000 * 60 * 10 = 600000 ms between updates.
         */
        private static final long LOCATION_MIN_UPDATE_TIME = (1000L * 60L * 10L);
        /**
         * Passed as the minimum distance in meters, so updates need roughly a kilometre of
         * movement.
         */
        private static final long LOCATION_MIN_UPDATE_DISTANCE = 1000L;

        private Context locationContext;
        private Criteria criteria;
        private LocationManager locationManager;
        private WSLocationListener wsLocationListener;

        /**
         * Provides access to the static instance.
         * 
         * @param context
         * @return
         */
        public static WSLocationManager getWSLocationManager(Context context) {
                // The context from the first call is kept for the life of the instance; contexts
                // passed later are ignored.
                if (self == null) {
                        self = new WSLocationManager(context);
                }
                return self;
        }

        private WSLocationManager(Context context) {
                this.locationContext = context;
                this.criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setPowerRequirement(Criteria.POWER_LOW);
        }

        public void requestLocationUpdate() {
                // Fetched on each request; until this runs, cancelLocationUpdates has nothing to
                // act on.
                locationManager = (LocationManager) locationContext.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {
                        Location location = null;
                        String provider = null;

                        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                        if (isGPSEnabled) {
                                try {
                                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                        // The provider is recorded even if the returned location
                                        // is null, as long as the call did not throw.
                                        provider = LocationManager.GPS_PROVIDER;
                                }
                                catch (Exception ex) {
                                }
                        }
                        if ((location == null) && (isNetworkEnabled)) {
                                try {
                                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                        // This overwrites the GPS choice whenever GPS gave no
                                        // location, even if the network also returns null.
                                        provider = LocationManager.NETWORK_PROVIDER;
                                }
                                catch (Exception ex) {
                                }
                        }

                        // Only reached when both last-known lookups were skipped or threw;
                        // getBestProvider with true considers enabled providers only.
                        if (provider == null) {
                                provider = locationManager.getBestProvider(criteria, true);
                        }

                        if (provider != null) {
                                // Removing the forwarder first means a switch of provider does not
                                // leave the old subscription running.
                                cancelLocationUpdates();
                                locationManager.requestLocationUpdates(provider, LOCATION_MIN_UPDATE_TIME, (float) LOCATION_MIN_UPDATE_DISTANCE, locationUpdateListener);
                        }

                        // Notify listener of the last known location, if there is one
                        if ((location != null) && (wsLocationListener != null)) {
                                wsLocationListener.onLocationChanged(location);
                        }
                }
        }

        public void cancelLocationUpdates() {
                if (locationManager != null) {
                        locationManager.removeUpdates(locationUpdateListener);
                }
        }

        public void setLocationListener(WSLocationListener wsLocationListener) {
                this.wsLocationListener = wsLocationListener;
        }

        private WSLocationListener locationUpdateListener = new WSLocationListener() {

                @Override
                public void onLocationChanged(Location location) {
                        if ((wsLocationListener != null) && (location != null)) {
                                wsLocationListener.onLocationChanged(location);
                        }
                }
        };

}
