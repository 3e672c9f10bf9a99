/*
 * Connects the device to a Wi-Fi access point by SSID and manages the saved Wi-Fi configurations.
 * connectAp first tries the Android Q request path, connectApAndroidQ, which waits on a semaphore
 * until a NetworkCallback reports an outcome. If that fails, it falls back to the
 * saved-configuration path: find or add a WifiConfiguration, raise its priority above all others,
 * save it, enable it exclusively and reassociate. If that path also fails, it makes one last
 * exclusive enable. Instances share the WifiManager, the semaphore and the currently registered
 * callback; the static helpers work on whatever manager is passed in.
 */
package jp.co.dradania.exilimconnectnext.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Utility class for WiFi.
 */
public class WiFiUtil {
    static final String TAG = WiFiUtil.class.getSimpleName();

    /**
     * A Last priority setting value.
     */
    private static final int MAX_PRIORITY = 999999;

    /**
     * Security types used by createWifiConfiguration and connectApAndroidQ to choose key
     * management; any other value adds no key-management setting.
     */
    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_WPA = 2;

    /**
     * Constructor.
     */
    public WiFiUtil(WifiManager wifiManager) {
        mWifiManager = wifiManager;
    }

    /**
     * Set once in the constructor and used by every instance method, so it must not be null.
     */
    private WifiManager mWifiManager;

    /**
     * Wait for WiFi is enabled.
     */
    public static void waitWifiEnabled(WifiManager wifiManager) {
        // Polls until the state reads enabled and only then returns. Enabling is requested only on
        // the first pass, so the loop never re-sends the request while the state changes.
        boolean bDidRequestEnable = false;
        while (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            if (!bDidRequestEnable) {
                wifiManager.setWifiEnabled(true);
                bDidRequestEnable = true;
            }
        }
    }

    /**
     * Get current connecting SSID.
     */
    public static String getConnectedSSID(ConnectivityManager connectivityManager,
                                          WifiManager wifiManager) {
        // ---------------- Check ConnectivityManager
        if (connectivityManager == null) {
            Log.w(TAG, "[SSID] Cannot get ConnectivityManager");
            return null;
        }

        // Missing or disconnected network info is only logged; the method still goes on to read
        // the SSID from WifiManager.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            Log.d(TAG, "[SSID] NetworkInfo is invalid. info="+info);
        }

        // ---------------- Check WifiManager
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            Log.w(TAG, "[SSID] WifiManager is invalid");
            return null;
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            Log.d(TAG, "[SSID] WifiInfo is invalid");
            return null;
        }

        String ssid = wifiInfo.getSSID();
        if (ssid != null) {
            // WifiInfo reports UTF-8 SSIDs wrapped in double quotes. Stripping every quote lets
            // the result be compared with a bare name, e.g. "\"CAM\"" becomes "CAM".
            ssid = ssid.replace("\"", "");
        }
        return ssid;
    }

    /**
     * Connect SSID name.
     */
    public int connectAp(String bssid, String ssid, String password,
                         int ndwpaType, Context context) {
        Log.v(TAG, "Enter connectAp(\"" + ssid + "\", \"****\")");

        // Only 0, 1 or 2 can be returned: the step codes 3 to 9 set below are reset when the
        // last-effort block runs, which leaves 0 on success, 1 when no configuration exists and 2
        // when the final enable fails.
        int retType = 0;
        boolean bDidConnect = false;

        // Looked up before the Q attempt so that the fallback path can reuse an existing saved
        // configuration.
        WifiConfiguration theWifiConfiguration = findWifiConfiguration(ssid);
        Log.v(TAG, "connectAp: theWifiConfiguration = " + theWifiConfiguration);

        // ---------------- Android Q 以降で新方式の場合
        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            // Any nonzero result, such as an unsupported security type or a wrong SSID after
            // waiting, drops through to the saved-configuration path.
            if (0 == connectApAndroidQ(bssid, ssid, password, ndwpaType, context)) {
                return 0;
            }
        }

        // A failed add returns a configuration with networkId -1, or null. Either one makes the
        // connect block below break at once and go to the last effort.
        if (theWifiConfiguration == null) {
            // ---------------- Add network configuration under old process.
            theWifiConfiguration = addWifiConfiguration(bssid, ssid, password, ndwpaType);

        }else {
            if (theWifiConfiguration.networkId != -1) {
                Log.v(TAG, "Did find configuration: " + theWifiConfiguration.SSID
                        + ", priority=" + theWifiConfiguration.priority);
            }
            else {
                Log.w(TAG, "Did find configuration (but description is -1): " + theWifiConfiguration.SSID
                        + ", priority=" + theWifiConfiguration.priority);
            }
        }

        // ---------------- Connect AP
        do {
            // Stops before changing priorities when the configuration was not saved, so there is
            // no id for updateNetwork to act on.
            if (theWifiConfiguration == null || theWifiConfiguration.networkId == -1) {
                break;
            }

            // -------- Set max priority
            int nextPriority = getMaxPriority() + 1;
            // Priorities are kept below 999999. When the next value would reach it, all networks
            // are renumbered first; with 4 saved networks at 7, 30, 500 and 999998 they become 0
            // to 3 and this one gets 4.
            if (nextPriority >= MAX_PRIORITY) {
                nextPriority = shiftPriorityAndSave();
                // Looked up again so the object reflects the renumbered, saved state before its
                // priority is overwritten.
                theWifiConfiguration = findWifiConfiguration(ssid);
            }
            theWifiConfiguration.priority = nextPriority;

            // updateNetwork returns the network id on success or -1, and that id is used for the
            // enable that follows.
            int netId = mWifiManager.updateNetwork(theWifiConfiguration);
            if (netId == -1) {
                Log.w(TAG, "Fail to WifiManager::updateNetwork() for set priority");
                retType = 3;
                break;
            }

            // Enables without disabling other networks so the configuration is active before it is
            // saved.
            if (!mWifiManager.enableNetwork(netId, false)) {
                Log.e(TAG, "Fail to WifiManager::enableNetwork(false)");
                retType = 4;
                break;
            }

            if (!mWifiManager.saveConfiguration()) {
                Log.e(TAG, "Fail to WifiManager::saveConfiguration()");
                retType = 6;
                break;
            }

            // -------- Re-fetch WifiConfiguration after saving
            theWifiConfiguration = findWifiConfiguration(ssid);
            // The saved list is read again because later calls need the id under which the
            // configuration now exists.
            if (theWifiConfiguration == null) {
                Log.e(TAG, "Fail to find configuration: after enableNetwork,saveConfiguration.");
                retType = 7;
                break;
            }

            // -------- Enable to connect for this SSID and not enable other networks
            ReenableAllApsWhenNetworkStateChanged.schedule(context);

            // Passing true disables every other saved network, so only this SSID stays a candidate
            // for connection. The scheduled task is set up just before this call.
            if (!mWifiManager.enableNetwork(theWifiConfiguration.networkId, true)) {
                Log.e(TAG, "Fail to WifiManager::enableNetwork(true)");
                retType = 8;
                break;
            }

            // Forces the supplicant to associate again, now with only the chosen network enabled.
            if (!mWifiManager.reassociate()) {
                Log.e(TAG, "Fail to WifiManager::reassociate()");
                retType = 9;
                break;
            }

            bDidConnect = true;
        } while (false);

        // ---------------- If setting failed, last effort
        if (!bDidConnect) {
            // Reached after any failure in the block above, including a missing configuration, so
            // the earlier error code is replaced by the outcome of this last attempt.
            retType = 0;
            do {
                // Looked up afresh because the block above may have broken before or after saving
                // changes.
                theWifiConfiguration = findWifiConfiguration(ssid);

                if (theWifiConfiguration == null) {
                    Log.e(TAG, "Fail to find configuration: (Plan-B)");
                    retType = 1;
                    break;
                }

                ReenableAllApsWhenNetworkStateChanged.schedule(context);

                // A successful enable here leaves retType at 0 even though priority and
                // reassociation were skipped.
                if (mWifiManager.enableNetwork(theWifiConfiguration.networkId, true)) {
                    Log.d(TAG, "WifiManager::enableNetwork(true) succeeded (Plan-B)");
                } else {
                    Log.e(TAG, "Fail to WifiManager::enableNetwork(true) (Plan-B)");
                    retType = 2;
                }
            } while (false);
        }

        Log.v(TAG, "Exit connectAp(\"" + ssid + "\", \"****\"), error="+ retType);

        return retType;
    }

    /**
     * Update AP
     */
    public void updateAp(String ssid, String password, Context context) {
        Log.v(TAG, "Enter updateAp(\"" + ssid + "\", \"****\")");

        // Updating requires a saved configuration with a real id; an unknown SSID makes the method
        // log and return without changes.
        boolean bHasNetworkConfigured = false;

        WifiConfiguration theWifiConfiguration = findWifiConfiguration(ssid);
        if (theWifiConfiguration == null) {
            // Found nothing to update
            Log.v(TAG, "Configuration not found for \"" + ssid + "\"");

        } else {
            if (theWifiConfiguration.networkId != -1) {
                bHasNetworkConfigured = true;
            }
            else {
                Log.w(TAG, "Did find configuration (but description is -1): " + theWifiConfiguration.SSID
                        + ", priority=" + theWifiConfiguration.priority);
            }
        }

        // ---------------- Update password.
        do {
            if (!bHasNetworkConfigured) {
                break;
            }

            // Update password.
            theWifiConfiguration.preSharedKey = convertToQuotedString(password);
            // Runs the same save, enable-exclusively and reassociate sequence as connectAp. Each
            // failure is only logged, since the method returns nothing.
            int netId = mWifiManager.updateNetwork(theWifiConfiguration);
            if (netId == -1) {
                Log.w(TAG, "Fail to WifiManager::updateNetwork() for set preSharedKey");
                break;
            }

            if (!mWifiManager.enableNetwork(netId, false)) {
                Log.e(TAG, "Fail to WifiManager::enableNetwork(false)");
                break;
            }

            if (!mWifiManager.saveConfiguration()) {
                Log.e(TAG, "Fail to WifiManager::saveConfiguration()");
                break;
            }

            // -------- Re-fetch WifiConfiguration after saving
            theWifiConfiguration = findWifiConfiguration(ssid);
            // The configuration is fetched again after saving so the exclusive enable uses the
            // stored network id.
            if (theWifiConfiguration == null) {
                Log.e(TAG, "Fail to find configuration: \"" + ssid
                        + "\" after enableNetwork,saveConfiguration.");
                break;
            }

            // -------- Enable to connect for this SSID and not enable other networks
            ReenableAllApsWhenNetworkStateChanged.schedule(context);

            if (!mWifiManager.enableNetwork(theWifiConfiguration.networkId, true)) {
                Log.e(TAG, "Fail to WifiManager::enableNetwork(true)");
                break;
            }

            if (!mWifiManager.reassociate()) {
                Log.e(TAG, "Fail to WifiManager::reassociate()");
                break;
            }
        } while (false);

        // Reached on every path, whether or not the update succeeded.
        Log.v(TAG, "Exit updateAp(\"" + ssid + "\", \"****\")");
    }

    /**
     * Delete the SSID passed as an argument from the connection destination.
     */
    public static boolean deleteAp(WifiManager wifiManager, String ssid) {
        // Only the first configuration whose SSID matches the quoted name is removed. The method
        // returns true only if both the removal and the save succeed, and false when nothing
        // matches or the list is null.
        List<WifiConfiguration> listConfiguredNetworks = wifiManager.getConfiguredNetworks();
        if (listConfiguredNetworks != null) {
            for (WifiConfiguration wifiConfiguration : listConfiguredNetworks) {
                // Saved SSIDs are stored quoted, so the argument is quoted before comparing; a
                // name that is already quoted is left as it is.
                if ((wifiConfiguration.SSID != null) && wifiConfiguration.SSID.equals(convertToQuotedString(ssid))) {
                    if (wifiManager.removeNetwork(wifiConfiguration.networkId)) {
                        if (wifiManager.saveConfiguration()) {
                            return true;
                        } else {
                            Log.e(TAG, "Fail to WifiManager::saveConfiguration() after removeNetwork.");
                            return false;
                        }
                    } else {
                        Log.e(TAG, "Fail to removeNetwork");
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Enable all AP.
     */
    public static void enableAllAp(WifiManager wifiManager) {
        // Enables every saved network without disabling others, which undoes an exclusive enable,
        // and then asks the manager to reconnect.
        List<WifiConfiguration> listConfiguredNetworks = wifiManager.getConfiguredNetworks();
        if (listConfiguredNetworks != null) {
            for (WifiConfiguration wifiConfiguration : listConfiguredNetworks) {
                wifiManager.enableNetwork(wifiConfiguration.networkId, false);
            }
        }
        wifiManager.reconnect();
    }

    /**
     * addWifiConfiguration: Add WiFi configuration.
     */
    private WifiConfiguration addWifiConfiguration(String bssid, String ssid, String password, int ndwpaType) {
        // The new configuration has networkId -1. If the add or the save fails, this unsaved
        // object is returned unchanged, which connectAp treats as not saved.
        WifiConfiguration wifiConfiguration = createWifiConfiguration(bssid, ssid, password, ndwpaType);
        if (mWifiManager.addNetwork(wifiConfiguration) != -1) {
            Log.d(TAG, "Did addNetwork: " + wifiConfiguration.SSID);

            if (mWifiManager.saveConfiguration()) {
                // Replaced by the stored copy so the caller receives the real network id; this
                // becomes null if the lookup fails.
                wifiConfiguration = findWifiConfiguration(ssid);
                if (wifiConfiguration == null) {
                    Log.e(TAG, "Fail to find configuration: \"" + ssid + "\" after saveConfiguration.");
                }
            } else {
                Log.e(TAG, "Fail to WifiManager::saveConfiguration() after addNetwork.");
            }
        } else {
            Log.e(TAG, "Fail to addNetwork");
        }
        return wifiConfiguration;
    }

    /**
     * findWifiConfiguration to find a configuration which has the SSID passed as an argument
     */
    private WifiConfiguration findWifiConfiguration(String ssid) {
        // Returns the first saved configuration whose quoted SSID matches, or null if none matches
        // or the list is null.
        List<WifiConfiguration> listConfiguredNetworks = mWifiManager.getConfiguredNetworks();
        if (listConfiguredNetworks != null) {
            for (WifiConfiguration wifiConfiguration : listConfiguredNetworks) {
                if ((wifiConfiguration.SSID != null) && wifiConfiguration.SSID.equals(convertToQuotedString(ssid))) {
                    return wifiConfiguration;
                }
            }
        }
        return null;
    }

    /**
     * getMaxPriority: highest priority among the configured networks.
     */
    private int getMaxPriority() {
        // Starts at 0, so when the list is empty or all priorities are negative the result is 0
        // and the next priority is 1.
        int maxPriority = 0;
        List<WifiConfiguration> listConfiguredNetworks = mWifiManager.getConfiguredNetworks();
        for (WifiConfiguration wifiConfiguration : listConfiguredNetworks) {
            if (wifiConfiguration.priority > maxPriority) {
                maxPriority = wifiConfiguration.priority;
            }
        }
        return maxPriority;
    }

    /**
     * shiftPriorityAndSave: renumbers priorities from 0 in ascending order and returns the next free value.
     */
    private int shiftPriorityAndSave() {
        // Sorts ascending and assigns 0 to n-1 in that order. For example, priorities 12, 3 and
        // 999998 become 1, 0 and 2, and 3 is returned as the next free value.
        List<WifiConfiguration> listConfiguredNetworks = mWifiManager.getConfiguredNetworks();
        sortByPriority(listConfiguredNetworks);
        int priority = listConfiguredNetworks.size();
        for (int i = 0; i < priority; i++) {
            final WifiConfiguration config = listConfiguredNetworks.get(i);
            config.priority = i;
            mWifiManager.updateNetwork(config);
        }
        mWifiManager.saveConfiguration();
        // Results of the individual updateNetwork calls and of the save are not checked.
        return priority;
    }

    /**
     * sortByPriority: sorts in ascending order of priority.
     */
    private void sortByPriority(final List<WifiConfiguration> configurations) {
        // Collections.sort is stable, so networks with equal priority keep their listed order and
        // get consecutive numbers.
        Collections.sort(configurations, new Comparator<WifiConfiguration>() {
            @Override
            public int compare(WifiConfiguration object1, WifiConfiguration object2) {
                return object1.priority - object2.priority;
            }
        });
    }

    /**
     * createWifiConfiguration
     *
     * @param ssid     SSID string for this access point, such as "TEST"
     * @param password Password which is "Shared Key" in ANDROID system network.
     * @param type     Security type. (Refer WiFiUtil.SECURITY_-prefixed constants)
     * @return WifiConfiguration WifiConfiguration of created object.
     */
    private WifiConfiguration createWifiConfiguration(String bssid, String ssid, String password,
                                                      int type) {
        //--- NetworkId = -1 (Invalid)
        WifiConfiguration config = new WifiConfiguration();

        // ---------------- Set the press AP information to config.
        config.SSID = convertToQuotedString(ssid);
        // Stored as passed, so a null BSSID leaves the configuration unrestricted to any
        // particular access point.
        config.BSSID = bssid;

        // ---------------- Set WPA type
        config.status = WifiConfiguration.Status.ENABLED;

        // SECURITY_NONE and SECURITY_WEP both use KeyMgmt.NONE; WEP additionally puts the quoted
        // password in key slot 0 and allows both WEP key lengths.
        if (type == SECURITY_NONE) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (type == SECURITY_WEP) {
            config.wepKeys[0] = convertToQuotedString(password);
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        } else if (type == SECURITY_WPA) {
            // For WPA the passphrase is quoted and both WPA and RSN protocols with TKIP and CCMP
            // ciphers are allowed.
            config.preSharedKey = convertToQuotedString(password);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        }

        return config;
    }

    /**
     * @param string Target string
     * @return Target string that is surrounded by double quotation marks
     */
    public static String convertToQuotedString(String string) {
        // Null and empty input both return an empty string rather than a pair of quotes.
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        int lastPos = string.length() - 1;
        // Requires a length of at least 2, so a lone quote character gets wrapped, while
        // "\"TEST\"" is returned unchanged and "TEST" becomes "\"TEST\"".
        if (lastPos > 0 && (string.charAt(0) == '"') && (string.charAt(lastPos) == '"')) {
            return string;
        }
        return "\"" + string + "\"";
    }


    /**
     * Starts with no permits, so acquire in connectApAndroidQ blocks until a callback releases
     * one.
     */
    private final Semaphore mConnectEvent = new Semaphore(0);

    /**
     * The callback currently registered for a Q request, or null. After a successful connection it
     * stays registered so the network remains bound.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Unbinds the process and unregisters the callback. IllegalArgumentException is caught because
     * onUnavailable and onLost may already have unregistered it themselves.
     */
    private void releaseNetworkCallback(ConnectivityManager connectivityManager) {
        if (networkCallback != null) {
            connectivityManager.bindProcessToNetwork(null);
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (IllegalArgumentException ex) {
                Log.d(TAG, "releaseNetworkCallback: already unregistered");
            }
            // Cleared so a later call does nothing until a new request is made.
            networkCallback = null;
        }
    }

    /**
     * Android 10 以降の AP切替処理.
     */
    private int connectApAndroidQ(String bssid, String ssid, String password,
                                  int ndwpaType, Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Returns 0 without making a request when the device is already on this SSID; ssid must
        // not be null, since equals is called on it.
        String ssid1 = WiFiUtil.getConnectedSSID(connectivityManager, mWifiManager);
        Log.i(TAG, "connectApAndroidQ: (1)ssid = " + ssid1);
        if (ssid.equals(ssid1)) {
            Log.i(TAG, "connectApAndroidQ: already connected.");
            return 0;
        }

        WifiNetworkSpecifier.Builder specifierBuilder =
                new WifiNetworkSpecifier.Builder()
                        .setSsid(ssid);
        // Only open networks and WPA2 with a non-null passphrase are requested. WEP, unknown types
        // and WPA without a password return 1 so connectAp falls back.
        if (ndwpaType == SECURITY_WPA && password != null) {
            specifierBuilder.setWpa2Passphrase(password);
        } else if (ndwpaType != SECURITY_NONE) {
            return 1;
        }
        WifiNetworkSpecifier specifier = specifierBuilder.build();
        // Dropping the INTERNET capability lets a camera access point with no internet access
        // satisfy the request.
        NetworkRequest request =
                new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .setNetworkSpecifier(specifier)
                        .build();

        // Each callback releases exactly one permit, so the acquire below returns once whatever
        // the outcome. The callbacks unregister themselves.
        releaseNetworkCallback(connectivityManager);
        // Removes permits left over from an earlier request, so this wait cannot return before a
        // new callback fires.
        mConnectEvent.drainPermits();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.i(TAG, "ConnectApAndroidQ: onAvailable: network = " + network);
                // connectApAndroidQ is called only on Q and later, so within it this check always
                // takes the bindProcessToNetwork branch.
                if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) { //Android6.0 以降の場合
                    connectivityManager.bindProcessToNetwork(network); //bindProcesToNetworkを使う
                } else {//Android5.1.1 以前の場合
                    ConnectivityManager.setProcessDefaultNetwork(network);// setProcessDefaultNetworkを使う。
                }

                // The callback stays registered on success; releaseNetworkCallback later unbinds
                // and unregisters it.
                mConnectEvent.release();
            }

            @Override
            public void onUnavailable() {
                Log.i(TAG, "ConnectApAndroidQ: onUnavailable:");
                // Self-unregistration leaves networkCallback non-null, which is why
                // releaseNetworkCallback catches the exception when called again.
                connectivityManager.unregisterNetworkCallback(this);

                // ------ acquire() から抜ける
                mConnectEvent.release();
            }
            @Override
            public void onLost(Network network) {
                Log.i(TAG, "connectApAndroidQ: onLost:");
                // Drops the process binding to the lost network before waking the waiting thread.
                connectivityManager.bindProcessToNetwork(null);
                connectivityManager.unregisterNetworkCallback(this);

                // ------ acquire() から抜ける
                mConnectEvent.release();
            }
        };
        // After this call, the current thread blocks below until one of the three callbacks fires.
        connectivityManager.requestNetwork(request, networkCallback);


        // ------ 接続待ち
        try {
            Log.i(TAG, "connectApAndroidQ: availablePermits() = " + mConnectEvent.availablePermits());
            // An interrupt is only logged, and the SSID check below still decides the result.
            mConnectEvent.acquire();
        }catch (InterruptedException ex) {
            Log.e(TAG, "connectApAndroidQ: ex = " + ex);
        }

        // ------ 今回指定したSSIDへの接続に切り替えられたか
        String ssid2 = WiFiUtil.getConnectedSSID(connectivityManager, mWifiManager);

        Log.i(TAG, "connectApAndroidQ: (2)ssid = " + ssid2);
        // Success is judged by the SSID actually connected after the wait, not by which callback
        // fired.
        if (ssid.equals(ssid2)) {
            Log.i(TAG, "connectApAndroidQ: connected.");

        } else {
            // On a mismatch the binding and registration are released so the fallback path starts
            // clean.
            releaseNetworkCallback(connectivityManager);
            return 1;
        }

        return 0;
    }
}
