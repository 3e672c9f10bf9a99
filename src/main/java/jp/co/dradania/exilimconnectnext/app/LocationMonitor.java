/*
 * Keeps the most recent device location from the Google Play services fused location provider. The
 * constructor builds a GoogleApiClient with this object as its connection and failure listener.
 * After connect() succeeds, onConnected seeds mLocation with the last known fix and subscribes to
 * periodic updates, and each onLocationChanged overwrites mLocation.
 * promptTheUserToChangeLocationSettings separately asks Play services whether the device settings
 * satisfy a request with the same parameters. If the user can fix them, it shows the system dialog
 * on the given Activity.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

/**
 * {@link Location}情報を監視するクラス.
 */
public class LocationMonitor implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    private static final String TAG = LocationMonitor.class.getSimpleName();

    private Context mContext;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Latest fix. It is null until onConnected, and stays null after it if Play services has no
     * last known location.
     */
    private Location mLocation;

    /**
     * コンストラクタ.
     *
     * @param context {@link Context}
     */
    public LocationMonitor(Context context) {
        mContext = context;
        // Built once here, so connect() and disconnect() act on one client for the object's
        // lifetime, and the callbacks below fire on it.
        mGoogleApiClient = createApiClient();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.v(TAG, "onConnected(" + connectionHint + ')');
        // getLastLocation may return null when no fix has been cached; the value is replaced as
        // soon as the first update arrives.
        mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        Log.v(TAG, "LastLocation: " + mLocation);
        // Updates can only be requested on a connected client, so they start here rather than in
        // connect().
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.v(TAG, "onConnectionSuspended(" + cause + ')');
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.v(TAG, "onConnectionFailed(" + result + ')');
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.v(TAG, "onLocationChanged(" + location + ')');
        // Each update simply replaces the stored fix, with no filtering by accuracy or age.
        mLocation = location;
    }

    public void connect() {
        mGoogleApiClient.connect();
    }

    public void disconnect() {
        mGoogleApiClient.disconnect();
    }

    /**
     * The callback runs later with the settings check result, and only RESOLUTION_REQUIRED shows a
     * dialog. Its outcome comes back to the activity's onActivityResult with requestCode, so the
     * caller must handle that code there. Other status codes, including success, do nothing.
     */
    public void promptTheUserToChangeLocationSettings(final Activity activity, final int requestCode) {
        // Get the result of the ‘Change Settings’ request
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient,
                        createLocationSettingsRequest(createLocationRequest()));

        // Add a callback to handle the result
        result.setResultCallback(
                new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                // The LocationSettingsResult object to determine if the requested location settings are enabled.
                final Status status = locationSettingsResult.getStatus();
                Log.i(TAG, "onResult: statusCode=" + status.getStatusCode());
                // Check for the integer const
                // RESOLUTION_REQUIRED, which means Status
                // has an Intent that will bring up a dialog
                // that lets the user change location settings.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // startResolutionForResult throws SendIntentException if its pending
                        // intent cannot be sent. The exception is swallowed, so no dialog appears
                        // and the caller gets no result.
                        try {
                            // Start Activity by calling startResolutionForResult(),
                            // and then implementing onActivityResult().
                            status.startResolutionForResult(activity, requestCode);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void startLocationUpdates() {
        // Registers this object as the listener, so fixes arrive in onLocationChanged. Ending them
        // through removeLocationUpdates needs the same listener.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                createLocationRequest(), this);
    }

    private void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    private GoogleApiClient createApiClient() {
        return (new GoogleApiClient.Builder(mContext))
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Balanced power accuracy with a 10 s interval and a 5 s fastest interval. Updates usually
     * arrive about every 10 seconds, or sooner when another app's request produces fixes, but
     * never more often than every 5 seconds.
     */
    private LocationRequest createLocationRequest() {
        // Create the LocationRequest object
        LocationRequest mLocationRequest = LocationRequest.create();
        // Use balanced power accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Set the update interval to 10 seconds
        mLocationRequest.setInterval(10 * 1000);
        // Set the fastest update interval to 5 seconds
        mLocationRequest.setFastestInterval(5 * 1000);
        return mLocationRequest;
    }

    private LocationSettingsRequest createLocationSettingsRequest(LocationRequest locationRequest) {
        // Create a LocationSettingsRequest object using the location request
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        // Asks Play services to show the settings dialog as required, without the option to never
        // be asked again.
        builder.setAlwaysShow(true);
        return builder.build();
    }

}
