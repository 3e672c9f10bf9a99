/*
 * Connects to a camera's Wi-Fi access point and tracks which SSID is connected. switchToAp stores
 * the target and starts a scan. WiFiScanReceiver passes each set of results to
 * onScanResultsAvailable, which either calls WiFiUtil.connectAp and broadcasts
 * ACTION_WIFI_AP_SCANNED locally, or scans again. NetworkStateChangedReceiver, registered in
 * onCreate, updates the lock-guarded connected SSID when supplicant or network state changes. On
 * Lollipop and later, RequestNetworkCallback binds the process to available networks and unbinds a
 * lost one. onTerminate undoes onCreate's registration and any pending scan.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;
import jp.co.dradania.exilimconnectnext.util.NetworkUtil;
import jp.co.dradania.exilimconnectnext.util.WiFiUtil;

public class WiFiSwitchManager {
    private static final String TAG = WiFiSwitchManager.class.getSimpleName();

    /**
     * Sent locally once a scan leads to a connect attempt, carrying EXTRA_SSID and the int
     * EXTRA_ERROR returned by connectAp.
     */
    public static final String ACTION_WIFI_AP_SCANNED = "WIFI_AP_SCANNED";
    public static final String EXTRA_ERROR = "ERROR";
    public static final String EXTRA_SSID  = "SSID";

    /**
     * Set by switchToAp and cleared after a connect attempt or by onTerminate. It keeps the scan
     * receiver from being registered twice.
     */
    private boolean mIsWiFiScanning = false;

    private Context mContext = null;

    private WifiManager mWifiManager = null;

    private BroadcastReceiverWithFilter mWiFiScanReceiver = null;
    private BroadcastReceiverWithFilter mNetworkStateChangedReceiver = null;

    /**
     * Read by onScanResultsAvailable; a later switchToAp overwrites them even while a scan is
     * pending.
     */
    private String mSSID = null;
    private String mPassword = null;

    /**
     * Set only when setProcessDefaultNetwork succeeds, and cleared when that network is lost.
     */
    private Network mNetwork = null;
    /**
     * An empty string, not null, means no known connection; guarded by mConnectedSSIDLock.
     */
    private String mConnectedSSID = "";

    private ReentrantReadWriteLock mConnectedSSIDLock = new ReentrantReadWriteLock();


    public WiFiSwitchManager(Context context) {
        mContext = context;

        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        mWiFiScanReceiver = new WiFiScanReceiver();
        mNetworkStateChangedReceiver = new NetworkStateChangedReceiver();
    }

    private Context getContext() {
        return mContext;
    }

    public Network getNetwork() {
        return mNetwork;
    }

    public void onCreate() {
        mNetworkStateChangedReceiver.registerFormal(getContext());

        // NetworkCallback and process binding need API 21, so older devices rely on the broadcasts
        // alone.
        if(Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            NetworkUtil.requestNetwork(getContext(), new RequestNetworkCallback());
        }
    }

    public void onTerminate() {
        mNetworkStateChangedReceiver.unregisterFormal(getContext());
        // The scan receiver is registered only while a scan is pending, so it is unregistered only
        // in that case.
        if (mIsWiFiScanning) {
            mWiFiScanReceiver.unregisterFormal(getContext());
            mIsWiFiScanning = false;
        }
    }

    public void switchToAp(String ssid, String password) {
        mSSID = ssid;
        mPassword = password;

        // A call during a pending scan only swaps the target, and the outstanding scan then uses
        // the new SSID and password.
        if (!mIsWiFiScanning) {
            mIsWiFiScanning = true;

            Log.v(TAG, "Will start scan for SSID: \"" + ssid + "\"");

            // Called before the receiver is registered and startScan is issued.
            WiFiUtil.waitWifiEnabled(mWifiManager);
            mWiFiScanReceiver.registerFormal(getContext());
            mWifiManager.startScan();
        } else {
            Log.w(TAG, "Scan started for SSID: \"" + ssid + "\"");
        }
    }

    public boolean deleteAp(String ssid) {
        return WiFiUtil.deleteAp(mWifiManager, ssid);
    }

    public String getConnectedSSID() {
        return WiFiUtil.getConnectedSSID((ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE), mWifiManager);
    }

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    /**
     * Only COMPLETED and DISCONNECTED act; other supplicant states leave the stored SSID
     * unchanged.
     */
    private void didChnagedSupplicantState(SupplicantState supplicantState) {
        if (supplicantState == SupplicantState.COMPLETED) {
            Log.v(TAG,"SUPPLICANT_STATE_CHANGED ---> Connected");

            setWifiSSID();
        } else if (supplicantState == SupplicantState.DISCONNECTED) {
            Log.v(TAG, "SUPPLICANT_STATE_CHANGED ---> Disconnected");

            clrWifiSSID();
        }
    }

    private void didChnagedNetworkState(NetworkInfo networkInfo) {
        String typeName = networkInfo.getTypeName();
        // Events whose type name is not exactly "WIFI" are ignored.
        if (typeName.equals("WIFI")) {
            Log.v(TAG, "NETWORK_STATE_CHANGED: " + networkInfo.getDetailedState() + ", \"" + networkInfo.getExtraInfo() + "\"");

            if (networkInfo.isConnected()) {
                Log.d(TAG, "NETWORK_STATE_CHANGED --> Connected " + networkInfo);

                if(Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                    // Each Wi-Fi connect event makes a new request with a fresh callback, so the
                    // process can be bound again.
                    NetworkUtil.requestIfNetwork(getContext(), new RequestNetworkCallback());
                }

                setWifiSSID();
            }
        }
    }

    private class NetworkStateChangedReceiver extends BroadcastReceiverWithFilter {
        @Override
        public IntentFilter filter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                    SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    // A broadcast without the new state is skipped rather than passed on as null.
                    if (supplicantState != null) {
                        didChnagedSupplicantState(supplicantState);
                    }
                    break;

                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (networkInfo != null) {
                        didChnagedNetworkState(networkInfo);
                    }
                    break;

                default:
                    Log.w(TAG, "Unknown action: \"" + action + "\"");
                    break;
            }
        }
    }

    private class WiFiScanReceiver extends BroadcastReceiverWithFilter {
        @Override
        public IntentFilter filter() {
            return new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only scan-result broadcasts trigger handling, matching the filter above.
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                onScanResultsAvailable();
            }
        }
    }

    /**
     * Example: with mSSID "CAM" and results "HOME" then "CAM", CAM's BSSID is taken and the loop
     * stops. Below Android 10 (Q), a miss leaves bsid null and starts another scan with the
     * receiver still registered, so this repeats until the SSID appears. From Q on, bsid is
     * overwritten with a fixed value, so a connect attempt follows the first result set whether or
     * not the SSID was found. mSSID is copied once so the whole pass uses the same target.
     */
    private void onScanResultsAvailable() {
        String bsid = null;
        String theSSID = mSSID;

        // WiFiスキャン結果よりBSIDを取得(BSIDは端末毎）
        List<ScanResult> mWifiScanResults = mWifiManager.getScanResults();
        for (ScanResult result : mWifiScanResults) {
            Log.v(TAG, "\"" + result.SSID + "\" (" + result.BSSID + ")");
            if (theSSID.equals(result.SSID)) {
                bsid = result.BSSID;
                break;
            }
        }

        if(Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            bsid = "00:00:00:00:00:00";
        }

        if (bsid != null) {
            // WiFi設定
            WiFiUtil util = new WiFiUtil(mWifiManager);
            int theError = util.connectAp(bsid, theSSID, mPassword, 2, getContext());

            // The receiver is unregistered only after connectAp returns, which lets the next
            // switchToAp register again.
            mWiFiScanReceiver.unregisterFormal(getContext());
            mIsWiFiScanning = false;

            Intent intent = new Intent(ACTION_WIFI_AP_SCANNED);
            intent.putExtra(EXTRA_SSID, theSSID);
            Log.i(TAG, "theSSID = " + theSSID + ", theError = " + theError);
            intent.putExtra(EXTRA_ERROR, theError);
            sendLocalBroadcast(intent);
        } else {
            // 再スキャン
            mWifiManager.startScan();
        }
    }

    private void clrWifiSSID() {
        ReentrantReadWriteLock.WriteLock lock = mConnectedSSIDLock.writeLock();
        try {
            lock.lock();
            mConnectedSSID = "";
            Log.i(TAG, "[SSID] Clear");
        } finally {
            lock.unlock();
        }
    }

    /**
     * A null from getConnectedSSID leaves the previous value in place instead of clearing it.
     */
    private void setWifiSSID() {
        String ssid = getConnectedSSID();
        if (ssid != null) {
            ReentrantReadWriteLock.WriteLock lock = mConnectedSSIDLock.writeLock();
            try {
                lock.lock();
                mConnectedSSID = ssid;
                Log.i(TAG, "[SSID] Set=\"" + ssid + "\"");
            } finally {
                lock.unlock();
            }
        } else {
            Log.v(TAG, "[SSID] sill null..");
        }
    }

    /**
     * Returns "" when disconnected or never connected; the read lock pairs with the write lock in
     * setWifiSSID and clrWifiSSID.
     */
    public String getWifiSSID() {
        ReentrantReadWriteLock.ReadLock lock = mConnectedSSIDLock.readLock();
        try {
            lock.lock();
            return mConnectedSSID;
        } finally {
            lock.unlock();
        }
    }

    private void sendLocalBroadcast(Intent intent) {
        // LocalBroadcastManager delivers only inside this app's process.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    // ------------------------------------------------------------------
    // class : WiFiSwitchManager.RequestNetworkCallback
    // ------------------------------------------------------------------
    class RequestNetworkCallback extends ConnectivityManager.NetworkCallback {
        /**
         * The process is rebound only when its default network differs from the offered one.
         * mNetwork changes only on success, so a failed bind keeps the previous value.
         */
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);

            Log.v(TAG, "onAvailable(" + network + ")");

            Network defaultNetwork = null;
            defaultNetwork = ConnectivityManager.getProcessDefaultNetwork();
            if (defaultNetwork == null || !defaultNetwork.equals(network)) {
                if (ConnectivityManager.setProcessDefaultNetwork(network)) {
                    WiFiSwitchManager.this.mNetwork = network;
                    Log.d(TAG, "Success setProcessDefaultNetwork(" + network + ")");
                } else {
                    Log.w(TAG, "Fail setProcessDefaultNetwork(" + network + ")");
                }
            }
        }

        @Override
        public void onLost(Network network) {
            // mNetwork and the process default network are reset when they refer to the lost network.
            Log.v(TAG, "onLost(" + network + ")");
            // equals against a null mNetwork is simply false, so nothing is cleared when no
            // network was bound.
            if (network.equals(WiFiSwitchManager.this.mNetwork)) {
                WiFiSwitchManager.this.mNetwork = null;
            }
            if (network.equals(ConnectivityManager.getProcessDefaultNetwork())) {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
        }
    }

}
