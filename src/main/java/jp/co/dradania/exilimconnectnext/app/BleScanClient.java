/*
 * Asks the BLE scan service to start or stop scanning by sending it a startService intent whose
 * boolean extra "scanState" is true or false. mIsStarted records the last request, so a repeated
 * start or stop only logs a warning and sends no second intent.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import jp.co.dradania.exilimconnectnext.ble.BleScanService;

/**
 * The client for {@link jp.co.dradania.exilimconnectnext.ble.BleScanService}.
 * This class starts and stops {@link jp.co.dradania.exilimconnectnext.ble.BleScanService}.
 */
public class BleScanClient {

    private static final String TAG = BleScanClient.class.getSimpleName();

    /**
     * True between a start request and the matching stop request; it tracks what was asked, not
     * whether the service is actually scanning.
     */
    private boolean mIsStarted;

    private Context mContext;

    public BleScanClient(Context context) {
        mContext = context;
    }

    public boolean isStarted() {
        return mIsStarted;
    }

    public void start() {
        if (!isStarted()) {
            Log.d(TAG, "start");

            //1.Start the ble scan.
            Intent serviceIntent = new Intent(BleScanClient.this.getContext().getApplicationContext(), BleScanService.class);
            serviceIntent.putExtra("scanState", true);
            getContext().startService(serviceIntent);

            //2.Build the intent filter (it is not registered here).
            IntentFilter intentFilter = new IntentFilter("jp.co.dradania.exilimconnectforgolf.blescanservice.action.DEVICE_DETECTED");
            intentFilter.addAction("jp.co.dradania.exilimconnectforgolf.blescanservice.action.BLE_STATUS");

            mIsStarted = true;

        } else {
            Log.w(TAG, "Already started.");
        }
    }

    public void stop() {
        if (isStarted()) {
            Log.d(TAG, "stop");

            //BLE Scan stop.
            Intent serviceIntent = new Intent(this.getContext().getApplicationContext(), BleScanService.class);
            serviceIntent.putExtra("scanState", false);
            // The stop request is sent as another command through startService with scanState
            // false rather than through stopService, so the service receives it the same way as
            // the start command.
            this.getContext().startService(serviceIntent);

            mIsStarted = false;

        } else {
            Log.w(TAG, "Already stopped.");
        }
    }

    private Context getContext() {
        return mContext;
    }
}
