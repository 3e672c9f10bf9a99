/*
 * Wraps the system LocationManager and keeps a private copy of the latest fix. start picks the
 * best enabled coarse, low-power provider and seeds the cache with a last known fix under a minute
 * old. It then registers the listener, which ignores non-GPS fixes once a GPS fix has arrived.
 * stop unregisters the listener and clears the validity flags but keeps the cached Location.
 * Enabling or disabling a provider triggers stop and then start, so the provider is chosen again.
 */
package jp.co.dradania.exilimconnectnext.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

public class LocationUpdater {
    private static final String TAG = LocationUpdater.class.getSimpleName();

    // 180 sec
    private static final long MIN_TIME_MSEC_VIA_GPS = 180000;

    // 0 sec
    private static final long MIN_TIME_MSEC = 0;

    // 10 meter
    private static final float MIN_DISTANCE_M = 10;

    // 10 meter
    private static final float MIN_DISTANCE_M_VIA_GPS = MIN_DISTANCE_M;

    private LocationManager mLocationManager;
    /**
     * True only between a start that registered the listener and the next stop. start reads it to
     * avoid registering twice, and reStart reads it to do nothing when idle.
     */
    private boolean mLocationUpdatesStarted;
    private boolean mIsLocationValid;
    /**
     * Set by the first GPS fix; non-GPS fixes are then dropped until stop clears it.
     */
    private boolean mIsGPSLocationValid;
    private Location mLocation;

    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.i(TAG, "Location changed: " + String.valueOf(location));
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                mIsGPSLocationValid = true;
            } else {
                // A non-GPS fix updates the cache only while no GPS fix has been received since
                // updates started.
                if (mIsGPSLocationValid) {
                    return;
                }
            }
            updateLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.i(TAG, "Provider disabled: " + provider);
            // reStart does nothing unless updates are running, so provider changes while stopped
            // are ignored; otherwise the best provider is chosen again.
            reStart();
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.i(TAG, "Provider enabled: " + provider);
            reStart();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i(TAG, "Status changed: " + provider + ", " + status);
        }
    };

    public LocationUpdater(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With no LocationManager, start and stop do nothing and isEnableLocationSetting returns
        // false.
        if (null == mLocationManager) {
            Log.i(TAG, "mLocationManager == null.");
        }
    }

    public boolean isLocationEnable() {
        if (mLocationUpdatesStarted) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isLocationValid() {
        return mIsLocationValid;
    }

    public Location getLocation() {
        return mLocation;
    }

    /**
     * Reports only whether the GPS provider is enabled, not whether any other provider is.
     */
    public boolean isEnableLocationSetting() {
        if (null != mLocationManager) {
            return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } else {
            return false;
        }
    }

    /**
     * Start location info requests.
     */
    public void start(){
        if (mLocationUpdatesStarted || null == mLocationManager) {
            return;
        }

        final Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // Passing true limits the choice to enabled providers. A null result means none qualifies,
        // and updates stay unstarted so a later start can retry.
        final String providerName = mLocationManager.getBestProvider(criteria, true);
        if (providerName != null) {
            Log.i(TAG, "getBestProvider: " + providerName);

            final Location lastKnownLocation = mLocationManager.getLastKnownLocation(providerName);
            if (lastKnownLocation != null) {
                Log.i(TAG, "getLastKnownLocation: " + lastKnownLocation);
                // The last known fix is used only if its timestamp is within one minute of now, in
                // either direction, so a stale fix never marks the location valid.
                if (isValidLocation(lastKnownLocation, DateUtils.MINUTE_IN_MILLIS)) {
                    Log.i(TAG, "updateLocation: " + lastKnownLocation);
                    updateLocation(lastKnownLocation);
                }
            } else {
                Log.i(TAG, "getLastKnownLocation: null");
            }

            // don't get location with "passive" provider
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                // Returning here leaves mLocationUpdatesStarted false, so no listener is
                // registered and a later start tries again. A recent last known fix may already be
                // cached by this point.
                if (providerName.equals(LocationManager.PASSIVE_PROVIDER)) {
                    return;
                }
            }

            // GPS updates are limited to one per 180 s, while other providers get no time limit;
            // both use a 10 m minimum distance.
            long minTimeMsec = providerName.equals(LocationManager.GPS_PROVIDER) ? MIN_TIME_MSEC_VIA_GPS
                    : MIN_TIME_MSEC;
            float minDistanceM = providerName.equals(LocationManager.GPS_PROVIDER) ? MIN_DISTANCE_M_VIA_GPS
                    : MIN_DISTANCE_M;
            Log.i(TAG, "requestLocationUpdates(" + providerName + ", " + minTimeMsec + ", " + minDistanceM + ")");
            mLocationManager.requestLocationUpdates(providerName, minTimeMsec, minDistanceM, mLocationListener);
            mLocationUpdatesStarted = true;
        } else {
            Log.i(TAG, "Location provider is null.");
        }
    }

    /**
     * Stop requesting location info.
     */
    public void stop() {
        if ((null != mLocationManager) && mLocationUpdatesStarted) {
            Log.i(TAG, "removeUpdates");
            mLocationManager.removeUpdates(mLocationListener);
            mLocationUpdatesStarted = false;
            // Validity is cleared but mLocation is kept, so getLocation can still return the old
            // fix while isLocationValid is false.
            mIsLocationValid = false;
            mIsGPSLocationValid = false;
        }
    }

    /**
     * Restart Location info request after stopping. May be invoked in {@link LocationListener}.
     */
    public void reStart() {
        if (mLocationUpdatesStarted) {
            stop();
            start();
        }
    }

    private void updateLocation(final Location location){
        // Stores a copy, so later changes to the object passed in do not alter the cached fix.
        mLocation = new Location(location);
        mIsLocationValid = true;
    }

    private boolean isValidLocation(Location location, long thresholdMillis) {
        return Math.abs(System.currentTimeMillis() - location.getTime()) < thresholdMillis;
    }
}
