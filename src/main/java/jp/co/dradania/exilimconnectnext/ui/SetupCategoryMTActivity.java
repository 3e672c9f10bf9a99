/*
 * Shows the MT setup category screen. The activity places a preference fragment in its content
 * area without arguments, and the fragment reads all state from the App object. The setup entry is
 * enabled only in the golf app and only while at least one stored MT Bluetooth LE address reports
 * CONNECTED. That check runs on create, on resume, and on each listed Bluetooth LE broadcast
 * received between resume and pause. Tapping the setup entry opens MTSetupActivity with the first
 * connected MT address, and the reset entry asks for confirmation before unpairing the first
 * stored MT address.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;

import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;

/**
 * The Class SetupCategoryMTActivity.
 * Setup for MT Activity
 */
public class SetupCategoryMTActivity extends PreferenceActivity {

    private static final String TAG = SettingActivity.class.getSimpleName();

    public static final String EXTRA_ADDRESS = "ADDRESS";

    private App mApplicationContext;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Unlike the camera screen, no address is passed in; the fragment finds connected MTs
        // itself.
        SettingCategoryMTFragment smt = new SettingCategoryMTFragment();
        getFragmentManager().beginTransaction().replace(
                android.R.id.content, smt).commit();
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_j01_1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume:");
        mApplicationContext = App.getApp(this);
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause:");
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch( item.getItemId() )
        {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected( item );
    }


    public static class SettingCategoryMTFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener {

        private static final String TAG = SettingCategoryMTFragment.class.getSimpleName();

        /**
         * Key of the setup entry, used both to find it for enabling and to recognise its clicks.
         */
        private static final String KEY_SETUP_MT = "setup_mt";

        private App mApplicationContext;
        /**
         * Created with the fragment, but it listens only between onResume and onPause.
         */
        private BroadcastReceiverWithFilter mBleStatusReceiver = new BleStatusReceiver();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.i(TAG, "onCreate:");
            addPreferencesFromResource(R.xml.pref_setup_category_mt);

            mApplicationContext = App.getApp(getActivity());

            // Sets the entry's state before the first resume.
            updateEnabledStateForCategoryMT();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registering before the refresh means no state change is missed between the check and
            // the start of listening.
            mBleStatusReceiver.register(getActivity());
            updateEnabledStateForCategoryMT();
        }

        @Override
        public void onPause() {
            mBleStatusReceiver.unregister(getActivity());
            super.onPause();
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                                             Preference preference) {
            // Keys must be non-null, because a switch on a null String throws
            // NullPointerException; keys with no case fall through and still return true.
            switch (preference.getKey()) {
                case KEY_SETUP_MT:
                    Intent intent = new Intent(getActivity(), MTSetupActivity.class);
                    // Takes the first address in list order whose state is CONNECTED; if none is
                    // connected, the address stays null.
                    String address = null;
                    for (String ad : mApplicationContext.getMTBleAddressList()) {
                        if (mApplicationContext.getConnectionStateForMT(ad)
                                == BluetoothLeClient.ConnectionState.CONNECTED) {
                            address = ad;
                            break;
                        }
                    }
                    // Even a null address is put under the extra key, so MTSetupActivity must cope
                    // with its absence.
                    intent.putExtra(EXTRA_ADDRESS, address);
                    startActivity(intent);
                    break;
                case "clear_mt_blesettings":
                    clearMTBLESettings();
                    break;
            }

            // Returns true for every key, so any click counts as handled.
            return true;
        }

        @Override
        public boolean onPreferenceChange(final Preference preference, Object newValue) {
            Log.v(TAG, "onPreferenceChange(" + preference + ", " + newValue + ")");

            switch (preference.getKey()) {
                case "embed_geotag":
                    // Location updates are only started or stopped outside the golf app and while
                    // a camera is paired; otherwise the change is just kept.
                    if (mApplicationContext.isGolfApp() == false &&
                            mApplicationContext.hasPairingCamera()) {
                        // The cast requires the geotag preference to hold a Boolean value.
                        if ((Boolean) newValue)
                            mApplicationContext.getLocationUpdater().start();
                        else
                            mApplicationContext.getLocationUpdater().stop();
                    }
                    break;
            }
            // Returning true lets the preference keep every new value.
            return true;
        }

        private void clearMTBLESettings() {
            mApplicationContext.getMTBleDisplayNameList();
            // The address list is read only when the positive button is pressed, so pairings
            // removed while the dialog is open are seen. Only the first address is unpaired, and a
            // null or empty list makes the confirm do nothing.
            showResetMTPairingAlert((i, i2) -> {
                List<String> addressList = mApplicationContext.getMTBleAddressList();
                if (addressList != null && !addressList.isEmpty()) {
                    mApplicationContext.unpairWithMT(addressList.get(0));
                }
            });
        }

        /**
         * Builds a two-button alert whose positive button runs the caller's listener; the negative
         * button's listener does nothing.
         */
        private void showResetMTPairingAlert(DialogInterface.OnClickListener listener) {
            AlertDialogFragment fragment = AlertDialogFragment.newInstance();
            fragment.setTitle(R.string.reset_paring_title);
            fragment.setMessage(R.string.mt_reset_paring_message);
            fragment.setPositiveButton(R.string.reset_paring);
            fragment.setPositiveButtonListener(listener);
            fragment.setNegativeButton(R.string.cancel);
            fragment.setNegativeButtonListener((i, i2) -> {});
            fragment.showAlert(getActivity());
        }

        /**
         * Disables the entry outside the golf app or when the address list is null; otherwise the
         * entry is enabled when any address reports CONNECTED. For example, two MTs with one
         * DISCONNECTED and one CONNECTED give true, and an empty list gives false. The layout must
         * contain the setup_mt key, since pref is used without a null check.
         */
        private void updateEnabledStateForCategoryMT() {
            Preference pref = findPreference(KEY_SETUP_MT);
            if (mApplicationContext.isGolfApp() == false ||
                    mApplicationContext.getMTBleAddressList() == null) {
                pref.setEnabled(false);
                return;
            }

            boolean isConnected = false;
            for (String mtBleAddress : mApplicationContext.getMTBleAddressList()) {
                if (mApplicationContext.getConnectionStateForMT(mtBleAddress)
                        == BluetoothLeClient.ConnectionState.CONNECTED) {
                    isConnected = true;
                    break;
                }
            }

            pref.setEnabled(isConnected);
        }

        /**
         * Any of these Bluetooth LE actions triggers a fresh enabled-state check; the intent's
         * contents are not read.
         */
        private class BleStatusReceiver extends BroadcastReceiverWithFilter {

            @Override
            public void onReceive(Context context, Intent intent) {
                updateEnabledStateForCategoryMT();
            }

            @Override
            public IntentFilter filter() {
                return filterWithActions(
                        "jp.co.dradania.exilimconnectforgolf.ble.ACTION_GATT_DISCONNECTED",
                        "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_SSID_AND_PASSWORD",
                        "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_NO_SSID_AND_PASSWORD",
                        "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.SERVICE_CONNECTED",
                        "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.SERVICE_DISCONNECTED",
                        "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DEVICE_CONNECTED",
                        "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.CANCEL_CONNECT",
                        "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.ACTION_DELETE_PERIPHERAL_INFO"
                );
            }
        }
    }
}
