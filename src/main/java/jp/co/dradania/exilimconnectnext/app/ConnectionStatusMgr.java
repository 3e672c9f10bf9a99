/*
 * Keeps the connection-status provider's table in step with the device's Wi-Fi and BLE state.
 * start() registers the broadcast receivers and then writes the current Wi-Fi and BLE rows. After
 * that, the broadcasts trigger the refreshes. Each refresh deletes every row of one Type through
 * removeWithType and inserts new rows through insert, so each type always holds a fresh snapshot
 * rather than a history. The BLE receiver is created only when BleUtil reports OS and hardware
 * support, so mBLEActionReceiver stays null otherwise, and stop() has to allow for that.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

import jp.co.dradania.exilimconnectnext.util.BleUtil;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;

public class ConnectionStatusMgr {
    private static final String TAG = ConnectionStatusMgr.class.getSimpleName();
    private static final Uri CONTENT_URI = ConnectionStatusProvider.Columns.CONTENT_URI;

    private BroadcastReceiverWithFilter mBLEActionReceiver;
    private BroadcastReceiverWithFilter mNetworkStateChangedReceiver;
    private App mApplicationContext;

    /**
     * Kinds of row in the provider's type column; intValue() is the number actually stored.
     */
    public enum Type {
        NONE(0),
        WIFI(1),
        BLE(2);

        private final int mValue;

        private Type(int value) {
            mValue = value;
        }

        /** enum から int 値を取得 */
        public int intValue() {
            return mValue;
        }

        /**
         * Linear scan over the constants; an unknown value such as 5 falls through to NONE instead
         * of throwing.
         */
        public static Type fromInt(int value) {
            for (Type t : Type.values()) {
                if (value == t.intValue()) {
                    return t;
                }
            }
            return Type.NONE;
        }
    }

    /**
     * The Wi-Fi receiver is created here, but the BLE receiver is created only in start(), and
     * only when BLE is available.
     */
    public ConnectionStatusMgr(App applicationContext) {
        mNetworkStateChangedReceiver = new NetworkStateChangedReceiver();
        mApplicationContext = applicationContext;
    }

    private Context getContext() {
        return mApplicationContext;
    }

    /**
     * The two update calls at the end fill the table straight away, so readers see rows before the
     * first broadcast arrives.
     */
    public void start() {
        if (BleUtil.isAvalableWithOSVersion() && BleUtil.isAvalableWithHardware(getContext())) {
            mBLEActionReceiver = new BLEActionReceiver();
            mBLEActionReceiver.register(getContext());
        }
        mNetworkStateChangedReceiver.registerFormal(getContext());
        updateWiFiStatus();
        updateBleStatus();
    }

    public void stop() {
        mNetworkStateChangedReceiver.unregisterFormal(getContext());
        // Null when start() found no BLE support, or when start() never ran.
        if (mBLEActionReceiver != null) {
            mBLEActionReceiver.unregister(getContext());
        }
    }

    private void didChnagedSupplicantState(SupplicantState newState) {
    }

    /**
     * Only a connected Wi-Fi NetworkInfo rewrites the Wi-Fi row. A disconnect does not change it
     * here; the row is rewritten on the next connected broadcast or the next start().
     */
    private void didChnagedNetworkState(NetworkInfo networkInfo) {
        String network = networkInfo.getTypeName();
        if (network.equals("WIFI") && networkInfo.isConnected()) {
            updateWiFiStatus();
        }
    }

    private void didChangedBleState() {
        updateBleStatus();
    }

    /**
     * With no display names, it inserts one NOT_PAIRING placeholder, or two when isGolfApp() is
     * false. Otherwise it inserts one row per address and adds one placeholder in a non-golf app
     * that has exactly one address. Example: non-golf app, one paired address, giving one real row
     * plus one placeholder, two rows in all. The name list needs at least as many entries as the
     * address list, because names are read by the same index.
     */
    private void updateBleStatus() {
        removeWithType(Type.BLE);
        List<String> bleNameList = mApplicationContext.getBleDisplayNameList();
        // True when the list is null or empty.
        if (!(bleNameList!=null && bleNameList.size() > 0)) {
            insert(Type.BLE, "", BluetoothLeClient.ConnectionState.NOT_PAIRING.intValue());
            if (!mApplicationContext.isGolfApp()) {
                insert(Type.BLE, "", BluetoothLeClient.ConnectionState.NOT_PAIRING.intValue());
            }
            return;
        }

        int index = 0;
        // Addresses and display names are paired by position, so entry 0 of each describes the
        // same device.
        for (String bleAddress : mApplicationContext.getBleAddressList()) {
            BluetoothLeClient.ConnectionState state = mApplicationContext.getConnectionState(bleAddress);
            insert(Type.BLE, bleNameList.get(index), state.intValue());
            index++;
        }
        if (!mApplicationContext.isGolfApp() && mApplicationContext.getBleAddressList().size()==1) {
            insert(Type.BLE, "", BluetoothLeClient.ConnectionState.NOT_PAIRING.intValue());
        }
    }

    /**
     * Connected gives the SSID with status 1; otherwise the name is empty and the status is 0.
     */
    private void updateWiFiStatus() {
        removeWithType(Type.WIFI);

        String ssid = connectedSSID();
        if (ssid != null) {
            insert(Type.WIFI, ssid, 1);
        } else {
            insert(Type.WIFI, "", 0);
        }
    }

    /**
     * The type is stored as an integer but passed as a string bind argument. Returns the number of
     * deleted rows.
     */
    private int removeWithType(Type type) {
        String[] columnArgs = {String.valueOf(type.intValue())};
        String where = ConnectionStatusProvider.Columns.TYPE + "=?";
        return getContext().getContentResolver().delete(CONTENT_URI, where, columnArgs);
    }

    private String connectedSSID() {
        String ssid = mApplicationContext.getConnectedSSID();
        // Each of these values is treated as no connection, so the Wi-Fi row gets status 0.
        if (ssid == null || ssid.equals("") || ssid.equals("0x") || ssid.equals("<unknown ssid>")) {
            return null;
        }
        return ssid;
    }

    /**
     * Writes one row through the provider. The provider throws if the database insert fails.
     */
    public void insert(Type type, String name, int connectionState) {
        ContentValues values = new ContentValues();
        values.put(ConnectionStatusProvider.Columns.TYPE, type.intValue());
        values.put(ConnectionStatusProvider.Columns.NAME, name);
        values.put(ConnectionStatusProvider.Columns.STATUS, connectionState);
        getContext().getContentResolver().insert(CONTENT_URI, values);
    }

    private class NetworkStateChangedReceiver extends BroadcastReceiverWithFilter {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // The extra may be absent; in that case the broadcast is ignored.
                if (networkInfo != null) {
                    didChnagedNetworkState(networkInfo);
                }
                break;

            case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                // The supplicant state is passed on to a handler whose body is empty.
                SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                if (state != null) {
                    didChnagedSupplicantState(state);
                }
                break;

            default:
                Log.w(TAG, "Unknown action: \"" + action + "\"");
                break;
            }
        }

        @Override
        public IntentFilter filter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            return filter;
        }
    }

    /**
     * Any of the filtered actions triggers the same full BLE refresh; the intent's contents are
     * not read.
     */
    private class BLEActionReceiver extends BroadcastReceiverWithFilter {
        @Override
        public void onReceive(Context context, Intent intent) {
            didChangedBleState();
        }

        @Override
        public IntentFilter filter() {
            // Four custom actions; adding another one here is enough to make it refresh the BLE
            // rows.
            return filterWithActions(
                    "jp.co.dradania.exilimconnectforgolf.ble.ACTION_GATT_DISCONNECTED",
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_SSID_AND_PASSWORD",
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.ACTION_DELETE_PERIPHERAL_INFO",
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DEVICE_CONNECTED");
        }
    }
}
