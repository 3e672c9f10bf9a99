/*
 * A request is posted to the main looper, where startOnMain replaces any earlier Session, builds
 * an address filter and a low-latency scan, and arms that session's timeout. Each Session owns its
 * own scan callback and timeout runnable, so late events from a replaced scan reach only that old
 * Session, whose done flag makes finish ignore them. Scanner callbacks post back to the main
 * looper before calling finish, so mSession and the done flags are touched on one thread. cleanup
 * is the one place that stops the scan, cancels the timeout and clears mSession.
 */
package jp.co.dradania.exilimconnectnext.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for one known device by address, for the reconnection of a saved peripheral.
 * scanStart reports exactly once: onResult(true, device) at the first advertisement seen, or
 * onResult(false, null) when nothing was seen within SCAN_TIMEOUT_MSEC (or the scan could not run).
 * scanStop ends a running scan without a report. Both may be called from any thread; the scan and
 * the callback run on the main looper.
 */
public class BleFindDevice {

    private static final String TAG = BleFindDevice.class.getSimpleName();

    public static final long SCAN_TIMEOUT_MSEC = 10000L;

    public interface Callback {
        void onResult(boolean didFind, BluetoothDevice device);
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** The running scan, or null. Only touched on the main looper. */
    private Session mSession;

    public BleFindDevice(Context context) {
        // The application context is kept when there is one, so this object does not hold on to an
        // Activity that was passed in.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void scanStart(final String address, final Callback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                startOnMain(address, callback);
            }
        });
    }

    public void scanStop() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                stopSession();
            }
        });
    }

    private void startOnMain(String address, Callback callback) {
        // A new request replaces a running one; the replaced request gets no result.
        stopSession();

        final Session session = new Session(address, callback);
        mSession = session;

        BluetoothLeScanner scanner = getScanner();
        // The new session is already current, so finish clears it and reports false right away on
        // the main looper. An address that checkBluetoothAddress rejects, such as one in
        // lower-case hex, also ends here.
        if (scanner == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.w(TAG, "scanStart(" + address + "): scanner not available");
            finish(session, false, null);
            return;
        }

        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().setDeviceAddress(address).build());
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        try {
            scanner.startScan(filters, settings, session.scanCallback);
            // scanner is set only after startScan returns, so cleanup calls stopScan only for a
            // scan that really started.
            session.scanner = scanner;
        } catch (SecurityException | IllegalStateException e) {
            Log.e(TAG, "startScan failed. " + e);
            finish(session, false, null);
            return;
        }
        Log.d(TAG, "scanStart(" + address + ")");

        // The timeout is armed only after a successful start. If a result arrives first, cleanup
        // removes it.
        mHandler.postDelayed(session.timeout, SCAN_TIMEOUT_MSEC);
    }

    /** Ends the current session without a result. */
    private void stopSession() {
        Session session = mSession;
        if (session != null) {
            cleanup(session);
        }
    }

    private void finish(Session session, boolean didFind, BluetoothDevice device) {
        // cleanup sets done, so a result posted after a timeout, a stop or a replacement is
        // dropped here. Example: the timeout fires at 10000 ms, and a found post queued just
        // before it then returns without a second onResult.
        if (session.done) {
            return;
        }
        // The scan and the timeout are already gone and mSession is cleared before the callback
        // runs, even if the callback throws.
        cleanup(session);
        Log.d(TAG, "onResult(" + didFind + ", " + session.address + ")");
        if (session.callback != null) {
            session.callback.onResult(didFind, device);
        }
    }

    private void cleanup(Session session) {
        session.done = true;
        mHandler.removeCallbacks(session.timeout);
        if (session.scanner != null) {
            try {
                session.scanner.stopScan(session.scanCallback);
            } catch (SecurityException | IllegalStateException e) {
                Log.w(TAG, "stopScan failed. " + e);
            }
            session.scanner = null;
        }
        if (mSession == session) {
            mSession = null;
        }
    }

    private BluetoothLeScanner getScanner() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = (manager != null) ? manager.getAdapter() : null;
        // A missing or disabled adapter gives null, and startOnMain then reports false.
        // getBluetoothLeScanner itself returns null while Bluetooth is off.
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        return adapter.getBluetoothLeScanner();
    }

    private class Session {
        final String address;
        final Callback callback;
        BluetoothLeScanner scanner;
        /**
         * Set once, by cleanup, and never cleared, so a Session cannot report or scan again.
         */
        boolean done;

        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "scan timeout (" + address + ")");
                finish(Session.this, false, null);
            }
        };

        final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                onFound(result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                if (results != null && !results.isEmpty()) {
                    // Only the first entry of a batch is examined; onFound still checks its
                    // address.
                    onFound(results.get(0));
                }
            }

            @Override
            public void onScanFailed(final int errorCode) {
                Log.w(TAG, "onScanFailed(" + errorCode + ")");
                // onScanFailed can arrive off the main looper, so finish is posted there, as
                // onFound does.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish(Session.this, false, null);
                    }
                });
            }
        };

        Session(String address, Callback callback) {
            this.address = address;
            this.callback = callback;
        }

        private void onFound(final ScanResult result) {
            if (result == null || result.getDevice() == null
                    || !address.equalsIgnoreCase(result.getDevice().getAddress())) {
                return;
            }
            // Several matching results can queue several posts; done lets only the first one
            // report.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    finish(Session.this, true, result.getDevice());
                }
            });
        }
    }
}
