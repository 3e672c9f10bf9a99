/*
 * Shows nearby BLE cameras so the user can pick one to pair with, then hands the chosen device to
 * ConnectToCameraViaBleActivity and closes itself. Scanning itself lives in the App object: this
 * screen starts and stops it through startOrStopScan, and receives results and status changes as
 * broadcasts through BleScanReceiver, which is registered in onResume and unregistered in onPause.
 * Each detected-devices broadcast is filtered by isCamera and loaded into BleDevicesAdapter, and a
 * list tap goes through onItemClick to didSelectBleDevice. A request to turn Bluetooth on can come
 * from a status broadcast or from a device with no name, and its result arrives in
 * onActivityResult.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.ble.BleDevice;
import jp.co.dradania.exilimconnectnext.util.BleUtil;
import jp.co.dradania.exilimconnectnext.util.DelayedTask;

/**
 * Bluetoothペアリング用Activity.
 */
public class PairingActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = "PairingActivity";

    /**
     * Delay handed to mDelayedResume before the first automatic scan starts after each resume.
     */
    private static final int RESUME_DELAY = 1500;
    private static final int REQUESTCODE_ENABLE_BLE = 1234;// a number for onActivityResult
    private static final int REQUESTCODE_ACCESS_COARSE_LOCATION = 123;
    private static final int REQUESTCODE_LOCATION_SOURCE_SETTINGS = 234;

    /**
     * Device names must start with this prefix to be listed; the prefix is also cut from the name
     * shown in each row.
     */
    private static String CASIO_BLE_DEV_PREFIX = "EX-";
    /**
     * Names that end with this suffix are left out of the list, even when they carry the prefix.
     */
    private static String CASIO_BLE_DEV_PAIRED_SUFFIX = " ";

    private App mApplicationContext;
    private ProgressBar mActivityIndicator;
    private BleDevicesAdapter mBleDevicesAdapter;
    /**
     * The last device array received by didDetectDevices, kept so that an identical broadcast does
     * not rebuild the list.
     */
    private Parcelable[] mPrevDeviceArray;
    private BroadcastReceiver mBroadcastReceiver;
    private Button mScanButton;
    /**
     * Holds the pending delayed scan start so that onPause can cancel it.
     */
    private DelayedTask mDelayedResume = new DelayedTask();

    @Override
    protected void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_pairing);
        //noinspection ConstantConditions
        mApplicationContext = App.getApp(this);
        // Created once here, but registered only between onResume and onPause.
        mBroadcastReceiver = new BleScanReceiver();
        //Set ActionBar
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        //Set to ListView.
        mBleDevicesAdapter = new BleDevicesAdapter(this, R.layout.ble_device_item, new ArrayList<BleDevice>());
        ListView camerasListView = (ListView) findViewById(R.id.camerasListView);
        camerasListView.setAdapter(mBleDevicesAdapter);
        camerasListView.setOnItemClickListener(this);
        //Set a start/stop button for scan.
        List<String> addresses;
        mActivityIndicator = (ProgressBar) findViewById(R.id.paringActivityIndicator);
        mScanButton = (Button) findViewById(R.id.scanButton);
        mScanButton.setOnClickListener(this);
        // When BleUtil reports that BLE is not available on this OS version, both buttons stay
        // disabled and no scan is ever started from this screen.
        mScanButton.setEnabled(BleUtil.isAvalableWithOSVersion());
        View bluetoothSettingButton = findViewById(R.id.bluetoothSettingButton);
        bluetoothSettingButton.setOnClickListener(this);
        bluetoothSettingButton.setEnabled(BleUtil.isAvalableWithOSVersion());
        // In golf app, disconnect from peripherals that are currently connected.
        if (mApplicationContext.isGolfApp()) {
            addresses = mApplicationContext.getBleAddressList();

            for (String address : addresses) {
                if (mApplicationContext.getConnectionState(address) == BluetoothLeClient.ConnectionState.CONNECTED) {
                    mApplicationContext.stopConnectToPeripheral(address, false);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        IntentFilter intentFilter = new IntentFilter("jp.co.dradania.exilimconnectforgolf.blescanservice.action.DEVICE_DETECTED");
        intentFilter.addAction("jp.co.dradania.exilimconnectforgolf.blescanservice.action.BLE_STATUS");
        // Registered on every resume and balanced by unregisterReceiver in onPause; only these two
        // actions reach BleScanReceiver.
        registerReceiver(mBroadcastReceiver, intentFilter);
        // Start scanning after a delay only if BLE is available on this OS version and hardware.
        if (!BleUtil.isAvalableWithOSVersion()) {
            mActivityIndicator.setVisibility(View.INVISIBLE);
        } else if (!BleUtil.isAvalableWithHardware(this)) {
            mActivityIndicator.setVisibility(View.INVISIBLE);
        } else {
            mDelayedResume.start(new Runnable() {
                @Override
                public void run() {
                    // startOrStopScan changes views, so it is moved onto the UI thread whatever
                    // thread DelayedTask runs its Runnable on.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startOrStopScan(true);
                        }
                    });
                }
            }, RESUME_DELAY);
        }

        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_c01_1_android);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        // Cancelled first, so a start that is still waiting cannot begin a scan after the screen
        // has gone to the background.
        mDelayedResume.cancelStart();
        // Same availability check as onResume, so stopBleScan is only called where a scan could
        // have been started.
        if (BleUtil.isAvalableWithOSVersion() && BleUtil.isAvalableWithHardware(this)) {
            startOrStopScan(false);
        }
        unregisterReceiver(mBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onItemClick(final AdapterView<?> inParent, final View inView, final int inPosition, final long inId) {
        List<String> theNameList = mApplicationContext.getBleDisplayNameList();
        Log.w(TAG, "onItemClick: theNameList.size()=" + theNameList.size());
        // With two or more stored display names, the user picks a name in a dialog and that name
        // is passed on as the address extra. With fewer, nothing is asked.
        if (theNameList.size() >= 2) {
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_c01_6_android);
            SelectPairingCameraFragment.newInstance()
                    .setTitle(R.string.switching_camera_view_title)
                    .setMessage(R.string.switching_camera_view_message)
                    .setOnItemSelectListener(new SelectPairingCameraFragment.OnItemSelectListener() {
                        @Override
                        public void onCameraSelect(SelectPairingCameraFragment dialog, String cameraName) {
                            didSelectBleDevice(inParent, inPosition, cameraName);
                            dialog.dismiss();
                        }
                    })
                    .show(this);
        } else {
            // The golf app with exactly one stored name passes the first entry of the address
            // list; any other case passes null, so no ADDRESS extra is added.
            didSelectBleDevice(inParent, inPosition, mApplicationContext.isGolfApp() && theNameList.size()>=1 ? mApplicationContext.getBleAddressList().get(0) : null);
        }
    }

    //Button onClick
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bluetoothSettingButton:
                // The scan is stopped before the system Bluetooth settings open. onPause would
                // also stop it, but the button and indicator are reset here straight away.
                startOrStopScan(false);
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                break;
            case R.id.scanButton:
                // Toggles the scan, based on the App's own scan flag rather than on the button
                // text.
                startOrStopScan(!mApplicationContext.isBleScanStarted());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem inItem) {
        boolean theResult;
        final int theItemId = inItem.getItemId();

        switch (theItemId) {
            // The action-bar up arrow, enabled in onCreate, just closes this screen.
            case android.R.id.home:
                this.finish();
                theResult = true;
                break;
            default:
                theResult = super.onOptionsItemSelected(inItem);
                break;
        }
        return theResult;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
        // Log if BLE turned on, else finish an activity.
        if (requestCode == REQUESTCODE_ENABLE_BLE) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Log.i(TAG, "BLE will turn on..");
                    break;
                case Activity.RESULT_CANCELED:
                    Log.w(TAG, "User has rejected to turn on Bluetooth or an error has occurred");
                    this.finish();
                    break;
            }
        }
    }

    /**
     * Starts or stops BLE scanning and updates the scan button and indicator.
     *
     * @param inIsStart if execute scan.
     */
    private void startOrStopScan(boolean inIsStart) {
        // Each branch checks the App's scan flag first, so calling twice in a row causes no second
        // start or stop and no second UI change.
        if (inIsStart) {
            if (!mApplicationContext.isBleScanStarted()) {
                mApplicationContext.startBleScan();
                mScanButton.setText(R.string.stop_scan);
                mActivityIndicator.setVisibility(View.VISIBLE);
            }
        } else {
            if (mApplicationContext.isBleScanStarted()) {
                mApplicationContext.stopBleScan();
                mScanButton.setText(R.string.scan);
                mActivityIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Called when detected devices.
     *
     * @param inParcelableArray array of detected {@link BleDevice}s.
     */
    private void didDetectDevices(Parcelable[] inParcelableArray) {
        if (mBleDevicesAdapter != null) {
            // The list is rebuilt only when the previous array is null and the new one is not, or
            // when both exist and differ by Arrays.equals. Example: previous null and new of size
            // 2 gives a rebuild; previous of size 2 and new null gives none.
            boolean isArrayChanged = true;

            if (mPrevDeviceArray != null && inParcelableArray != null) {
                isArrayChanged = !Arrays.equals(mPrevDeviceArray, inParcelableArray);
            } else if (mPrevDeviceArray != null || inParcelableArray == null) {
                isArrayChanged = false;
            }
            if (isArrayChanged) {
                BleDevice theDev;

                // The list is cleared before refilling, so devices missing from the new array drop
                // out of it.
                mBleDevicesAdapter.clear();
                for (Parcelable aParcel : inParcelableArray) {
                    theDev = (BleDevice) aParcel;
                    if (isCamera(theDev)) {
                        Log.i(TAG, "\"" + theDev.getDevice().getName() + "\" (" + theDev.getDeviceAddress() + ")");
                        mBleDevicesAdapter.add(theDev);
                    }
                }
                mBleDevicesAdapter.notifyDataSetChanged();
            }

            // Stored even when it is null or unchanged, so after a null broadcast the next
            // non-null array always rebuilds the list.
            mPrevDeviceArray = inParcelableArray;
        }
    }

    /**
     * Called when received status changing.
     *
     * @param inStatus status of BLE.
     */
    private void didReceiveStatus(int inStatus) {
        // On status 1, start an activity Intent prompting to turn on BLE.
        if (inStatus == 1) {
            BleUtil.showEnableBleActivity(this, REQUESTCODE_ENABLE_BLE);
        }
    }

    /**
     * Binds BleDevice items to rows inflated from the layout id given to the constructor, reusing
     * recycled rows through ViewHolder.
     */
    public class BleDevicesAdapter extends ArrayAdapter<BleDevice> {
        private LayoutInflater mLayoutInflater;
        private int mLayoutId;

        public BleDevicesAdapter(Context inContext, int inResourceId,
                                 List<BleDevice> inBleDeviceList) {
            // Resource 0 is given to ArrayAdapter because getView inflates mLayoutId itself.
            super(inContext, 0, inBleDeviceList);
            mLayoutInflater = (LayoutInflater) inContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLayoutId = inResourceId;
        }

        @Override
        public View getView(final int inPosition, View inView, final ViewGroup inParent) {
            ViewHolder theViewHolder;

            // A new row is inflated only when there is no recycled view; a recycled view already
            // carries its ViewHolder in its tag.
            if (inView == null) {
                inView = mLayoutInflater.inflate(mLayoutId, inParent, false);
                theViewHolder = new ViewHolder();
                theViewHolder.bleDeviceNameTextview = (TextView) inView
                        .findViewById(R.id.bleDeviceNameTextview);
                theViewHolder.rssiTextview = (TextView) inView
                        .findViewById(R.id.rssiTextview);
                theViewHolder.scanRecordTextview = (TextView) inView
                        .findViewById(R.id.scanRecordTextview);
                inView.setTag(theViewHolder);
            } else {
                theViewHolder = (ViewHolder) inView.getTag();
            }

            BleDevice theBleDevice = getItem(inPosition);
            String theName = theBleDevice.getDevice().getName();
            // Example: "EX-F1" is shown as "F1". A null name shows the no_name string.
            if (theName != null && theName.startsWith(CASIO_BLE_DEV_PREFIX)) {
                theName = theName.substring(CASIO_BLE_DEV_PREFIX.length());
            }
            theViewHolder.bleDeviceNameTextview.setText(theName == null ? getString(R.string.no_name) : theName);
            // Cleared on every bind, so a recycled row never keeps text from an earlier device.
            theViewHolder.rssiTextview.setText("");

            return inView;
        }
    }

    private class BleScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent inIntent) {
            final String theAction = inIntent.getAction();

            switch (theAction) {
                case "jp.co.dradania.exilimconnectforgolf.blescanservice.action.DEVICE_DETECTED":
                    final Parcelable[] theParcelableArray = inIntent
                            .getParcelableArrayExtra("arrayBleDevices");
                    didDetectDevices(theParcelableArray);
                    break;
                case "jp.co.dradania.exilimconnectforgolf.blescanservice.action.BLE_STATUS":
                    // The default of 0 means a broadcast without this extra never triggers the
                    // enable request, which needs status 1.
                    final int theStatus = inIntent.getIntExtra("jp.co.dradania.exilimconnectforgolf.blescanservice.extra.BLE_STATUS", 0);

                    didReceiveStatus(theStatus);
                    break;
                default:
                    Log.w(TAG, "Unknown action=" + theAction);
                    break;
            }

        }
    }

    /**
     * Parts of ListView's item.
     */
    static class ViewHolder {
        TextView bleDeviceNameTextview;
        TextView rssiTextview;
        TextView scanRecordTextview;
    }

    /**
     * Check whether this device is camera or not.
     *
     * @param inBleDevice target device.
     * @return This device is camera(true) or not(false).
     */
    private boolean isCamera(BleDevice inBleDevice) {
        String theDeviceName = inBleDevice.getDevice().getName();
        if (theDeviceName != null && theDeviceName.startsWith(CASIO_BLE_DEV_PREFIX)) {
            // Example: "EX-F1" is true and "EX-F1 " is false; a null name or a name without the
            // prefix falls through to false.
            return !theDeviceName.endsWith(CASIO_BLE_DEV_PAIRED_SUFFIX);
        }

        return false;
    }

    /**
     * Starting pairing activity.
     *
     * @param inParent   parent view.
     * @param inPosition position of clicked device.
     * @param address    address passed to the pairing activity, or null.
     */
    private void didSelectBleDevice(AdapterView<?> inParent, int inPosition, String address) {
        // The cast holds because onCreate sets a BleDevicesAdapter on the only list that uses this
        // listener.
        BleDevicesAdapter theBleDevicesAdapter = (BleDevicesAdapter) inParent.getAdapter();

        BleDevice theListItem = theBleDevicesAdapter.getItem(inPosition);
        if (theListItem != null) {
            String theName = theListItem.getDevice().getName();
            if (theName != null) {
                // Start BLE pairing activity by selected device.
                Intent theIntent = new Intent(PairingActivity.this, ConnectToCameraViaBleActivity.class);
                // The BleDevice is put in as a Parcelable, the same type the scan broadcast
                // delivers.
                theIntent.putExtra("SELECTED_BLE_DEVICE", theListItem);
                if (address != null) {
                    theIntent.putExtra("ADDRESS", address);
                }
                startActivity(theIntent);
                // Closed after the start, so going back from the connection screen does not return
                // to this list.
                this.finish();
            } else {
                // Start an Activity for turning on Bluetooth if the device
                // name is unavailable.
                BleUtil.showEnableBleActivity(this, REQUESTCODE_ENABLE_BLE);
            }
        }
    }
}
