package jp.co.dradania.exilimconnectnext.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Started service that scans for every advertising BLE device while the pairing screens are shown.
 * Start it with the boolean extra "scanState": true starts the scan, false stops it and the service.
 * Results are sent as broadcasts restricted to this package:
 * ACTION_DEVICE_DETECTED with EXTRA_ARRAY_BLE_DEVICES = all {@link BleDevice}s seen since the scan
 * started (in the order they were first seen, with the latest RSSI), and ACTION_BLE_STATUS with
 * EXTRA_BLE_STATUS = BLE_STATUS_DISABLED when Bluetooth is off or missing, BLE_STATUS_SCAN_FAILED when
 * the scan could not run. The receivers filter the names themselves.
 */
public class BleScanService extends Service {

    private static final String TAG = BleScanService.class.getSimpleName();

    public static final String EXTRA_SCAN_STATE = "scanState";

    public static final String ACTION_DEVICE_DETECTED = "jp.co.dradania.exilimconnectforgolf.blescanservice.action.DEVICE_DETECTED";
    public static final String ACTION_BLE_STATUS = "jp.co.dradania.exilimconnectforgolf.blescanservice.action.BLE_STATUS";
    public static final String EXTRA_ARRAY_BLE_DEVICES = "arrayBleDevices";
    public static final String EXTRA_BLE_STATUS = "jp.co.dradania.exilimconnectforgolf.blescanservice.extra.BLE_STATUS";

    /** Bluetooth is switched off or the device has no adapter; the UI asks to enable it. */
    public static final int BLE_STATUS_DISABLED = 1;
    /** The scanner reported an error. */
    public static final int BLE_STATUS_SCAN_FAILED = 2;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Devices seen since the scan started, keyed by address. Only touched on the main looper. */
    private final Map<String, BleDevice> mDevices = new LinkedHashMap<>();
    private BluetoothLeScanner mScanner;
    private boolean mIsScanning;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mIsScanning && addResult(result)) {
                        broadcastDevices();
                    }
                }
            });
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mIsScanning || results == null) {
                        return;
                    }
                    boolean added = false;
                    for (ScanResult result : results) {
                        added |= addResult(result);
                    }
                    if (added) {
                        broadcastDevices();
                    }
                }
            });
        }

        @Override
        public void onScanFailed(final int errorCode) {
            Log.w(TAG, "onScanFailed(" + errorCode + ")");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mIsScanning = false;
                    mScanner = null;
                    broadcastStatus(BLE_STATUS_SCAN_FAILED);
                }
            });
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean scanState = (intent != null) && intent.getBooleanExtra(EXTRA_SCAN_STATE, false);
        Log.d(TAG, "onStartCommand scanState=" + scanState);
        if (scanState) {
            startScan();
        } else {
            stopScan();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopScan();
        super.onDestroy();
    }

    private void startScan() {
        if (mIsScanning) {
            // Already scanning: send what is known so a newly registered screen is up to date.
            broadcastDevices();
            return;
        }
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = (manager != null) ? manager.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) {
            Log.w(TAG, "Bluetooth is not available.");
            broadcastStatus(BLE_STATUS_DISABLED);
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            broadcastStatus(BLE_STATUS_DISABLED);
            return;
        }
        mDevices.clear();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        try {
            scanner.startScan(null, settings, mScanCallback);
        } catch (SecurityException | IllegalStateException e) {
            Log.e(TAG, "startScan failed. " + e);
            broadcastStatus(BLE_STATUS_SCAN_FAILED);
            return;
        }
        mScanner = scanner;
        mIsScanning = true;
        Log.d(TAG, "scan started");
    }

    private void stopScan() {
        if (mScanner != null) {
            try {
                mScanner.stopScan(mScanCallback);
            } catch (SecurityException | IllegalStateException e) {
                Log.w(TAG, "stopScan failed. " + e);
            }
            mScanner = null;
            Log.d(TAG, "scan stopped");
        }
        mIsScanning = false;
    }

    /**
     * Records one result. Returns true when the list changed: a new device, or a known one whose
     * name or RSSI changed.
     */
    private boolean addResult(ScanResult result) {
        if (result == null || result.getDevice() == null) {
            return false;
        }
        BleDevice device = new BleDevice(result);
        String address = device.getDeviceAddress();
        BleDevice known = mDevices.get(address);
        if (known != null && known.equals(device) && known.getRssi() == device.getRssi()) {
            return false;
        }
        // Replaced rather than updated, so arrays already broadcast never change. A known address
        // keeps its place in the order.
        mDevices.put(address, device);
        return true;
    }

    private void broadcastDevices() {
        List<BleDevice> list = new ArrayList<>(mDevices.values());
        Intent intent = new Intent(ACTION_DEVICE_DETECTED);
        intent.putExtra(EXTRA_ARRAY_BLE_DEVICES, list.toArray(new Parcelable[list.size()]));
        sendLocalPackageBroadcast(intent);
    }

    private void broadcastStatus(int status) {
        Intent intent = new Intent(ACTION_BLE_STATUS);
        intent.putExtra(EXTRA_BLE_STATUS, status);
        sendLocalPackageBroadcast(intent);
    }

    private void sendLocalPackageBroadcast(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
