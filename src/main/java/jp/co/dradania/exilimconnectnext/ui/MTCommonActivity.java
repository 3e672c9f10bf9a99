/*
 * Base activity for MT screens that keeps them open only while an MT device stays connected over
 * BLE, and provides the jump to live view. Subclasses get the shared App, the SWITCH_MODE byte
 * from the launching intent, and a flag set when a GATT disconnect broadcast arrives. While a
 * subclass is in the foreground, any of seven BLE status broadcasts triggers a check of all MT
 * addresses. If none is CONNECTED, or this is not the golf app, the stack is cleared back to
 * MainActivity and remote capture on the first camera is wound down.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.RemoteCaptureManager;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.golf.view.activity.MTMeasureActivity;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;

public class MTCommonActivity extends FragmentActivity {
    private static final String TAG = MTCommonActivity.class.getSimpleName();

    /**
     * Registered in onResume and unregistered in onPause, so the connection check runs only while
     * a subclass is in the foreground.
     */
    private BroadcastReceiverWithFilter mBleStatusReceiver = new BleStatusReceiver();

    /**
     * Read from the SWITCH_MODE extra, 0 when absent; toLiveView passes it on and may overwrite it
     * with 7.
     */
    public byte mSwitchMode;

    public App mApp;

    /**
     * Set to true on a GATT disconnect broadcast and never reset in this class.
     */
    protected boolean mIsGATTDisconnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = App.getApp(this);
        mSwitchMode = getIntent().getByteExtra("SWITCH_MODE", (byte) 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBleStatusReceiver.register(this);
    }

    @Override
    protected void onPause() {
        mBleStatusReceiver.unregister(this);
        super.onPause();
    }

    public String getAddress() {
        List<String> address = mApp.getMTBleAddressList();
        // Returns the first MT BLE address, or null for a null or empty list.
        return address != null && !address.isEmpty() ? address.get(0) : null;
    }

    public void toLiveView() {
        // A disconnected manager gets a wake-up at its address with 0 passed, and the app is asked
        // to connect or save LIVEVIEW mode while this screen stays. A connected one opens
        // MTRemoteCaptureActivity with SWITCH_MODE, ADDRESS and FIRST=true. With no manager,
        // SWITCH_MODE 1 opens MTRemoteCaptureActivity without an address; any other value is
        // replaced by 7 and MTMeasureActivity opens.
        CameraManager theCameraManager = mApp.firstCameraManager();
        if (theCameraManager != null) {
            if (!theCameraManager.isConnected()) {
                mApp.wakeupBleDevice(theCameraManager.getCameraAddressInfo().getAddress(), 0);
                mApp.startToConnectOrSaveAppMode(AppMode.LIVEVIEW);
            } else {
                Intent remoteIntent = new Intent(MTCommonActivity.this, MTRemoteCaptureActivity.class);
                remoteIntent.putExtra("SWITCH_MODE", mSwitchMode);
                remoteIntent.putExtra("ADDRESS",
                        theCameraManager.getCameraAddressInfo());
                remoteIntent.putExtra("FIRST", true);
                startActivity(remoteIntent);
                finish();
            }
        } else {
            if (mSwitchMode == 1) {
                Intent remoteIntent = new Intent(MTCommonActivity.this, MTRemoteCaptureActivity.class);
                remoteIntent.putExtra("SWITCH_MODE", mSwitchMode);
                startActivity(remoteIntent);
                finish();
            } else {
                mSwitchMode = 7;
                Intent measureActIntent = new Intent(MTCommonActivity.this, MTMeasureActivity.class);
                measureActIntent.putExtra("SWITCH_MODE", mSwitchMode);
                startActivity(measureActIntent);
                finish();
            }
        }
    }

    private class BleStatusReceiver extends BroadcastReceiverWithFilter {
        @Override
        public IntentFilter filter() {
            return filterWithActions(
                    "jp.co.dradania.exilimconnectforgolf.ble.ACTION_GATT_DISCONNECTED",
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_SSID_AND_PASSWORD",
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_NO_SSID_AND_PASSWORD",
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.SERVICE_CONNECTED",
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.SERVICE_DISCONNECTED",
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DEVICE_CONNECTED",
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.CANCEL_CONNECT"
            );
        }

        @Override
        public void onReceive(Context inContext, Intent inIntent) {
            final String action = inIntent.getAction();
            if (action.equals("jp.co.dradania.exilimconnectforgolf.ble.ACTION_GATT_DISCONNECTED")) {
                mIsGATTDisconnected = true;
            }

            // Every filtered action, not only a disconnect, triggers the connection check.
            checkedConnectMT();
        }
    }

    private void checkedConnectMT() {
        // Stays false outside the golf app, so the check always finishes to the top there.
        boolean isConnected = false;
        if (mApp.isGolfApp()) {
            for (String address : mApp.getMTBleAddressList()) {
                BluetoothLeClient.ConnectionState connectionState = mApp.getConnectionStateForMT(address);
                if (connectionState == BluetoothLeClient.ConnectionState.CONNECTED) {
                    isConnected = true;
                    break;
                }
            }
        }
        if (!isConnected) {
            finishActivityToTop();
        }
    }

    private void finishActivityToTop() {
        Log.d(TAG, "finishActivityToTop");
        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing MainActivity and removes the activities
        // above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        CameraManager theCameraManager = mApp.firstCameraManager();
        if (theCameraManager != null) {
            // Remote capture is switched off. If a remote capture manager exists, it is marked to
            // disconnect, its live view is ended, and capture and look-in are stopped before this
            // screen finishes.
            theCameraManager.startRemoteCapture(false);
            RemoteCaptureManager theRemoteCaptureManager = theCameraManager.getRemoteCaptureManager();
            if (theRemoteCaptureManager != null) {
                theRemoteCaptureManager.setNeedDisconnect(true);
                theRemoteCaptureManager.endLive();
                theCameraManager.stopRemoteCapture();
                theCameraManager.stopLookIn(true);
            }
        }

        finish();
    }
}
