package jp.co.dradania.exilimconnectnext.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * WifiManager.enableNetwork(id, true) disables every other saved network. This one-shot receiver
 * enables them again as soon as Wi-Fi reports the next connection, so the phone can still return
 * to its usual networks later.
 */
public class ReenableAllApsWhenNetworkStateChanged extends BroadcastReceiverWithFilter {
    private static final String TAG = ReenableAllApsWhenNetworkStateChanged.class.getSimpleName();

    private static ReenableAllApsWhenNetworkStateChanged sScheduled;

    /**
     * Waits for the next "Wi-Fi connected" state change, then re-enables all saved networks and
     * stops listening. Calling it again while it is waiting does nothing more.
     */
    public static synchronized void schedule(Context context) {
        if (sScheduled != null) {
            Log.d(TAG, "schedule: already scheduled.");
            return;
        }
        ReenableAllApsWhenNetworkStateChanged receiver = new ReenableAllApsWhenNetworkStateChanged();
        sScheduled = receiver;
        receiver.registerFormal(context);
        Log.d(TAG, "schedule: waiting for the next Wi-Fi connection.");
    }

    private static synchronized boolean finish(ReenableAllApsWhenNetworkStateChanged receiver) {
        if (sScheduled != receiver) {
            return false;
        }
        sScheduled = null;
        return true;
    }

    @Override
    public IntentFilter filter() {
        return filterWithActions(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is sticky: the state from before the switch arrives first and is skipped.
        if (isInitialStickyBroadcast()) {
            return;
        }
        if (!WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            return;
        }
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (networkInfo == null || !networkInfo.isConnected()) {
            return;
        }
        if (!finish(this)) {
            return;
        }
        unregisterFormal(context);

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            Log.i(TAG, "Wi-Fi connected: re-enabling all saved networks.");
            WiFiUtil.enableAllAp(wifiManager);
        }
    }
}
