/*
 * Shows and edits the settings of one MT device, identified by the address passed in
 * EXTRA_ADDRESS. onPostCreate hands that address to a SetupMTFragment, which loads its entries
 * from XML and, on each resume, asks App to read the device's APO, volume, battery level and
 * version. The answers come back as local broadcasts and update the entries. Volume or APO changes
 * go the other way, from the preference screen through App's write calls to the device. While
 * resumed, the activity also listens for BLE status broadcasts. Unless the app is the golf app
 * with at least one MT connected, it shows a network error alert whose OK button returns to
 * MainActivity.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.mt.params.APO;
import jp.co.dradania.exilimconnectnext.mt.params.MTVolume;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;

/**
 * MTの設定画面です。<br>
 *
 */
public class MTSetupActivity extends PreferenceActivity {

    private static final String TAG = MTSetupActivity.class.getSimpleName();

    private App mApp;
    /**
     * Registered in onResume and unregistered in onPause, so connection checks run only while this
     * screen is in front.
     */
    private BroadcastReceiverWithFilter mBleStatusReceiver = new BleStatusReceiver();

    /**
     * EXTRA dataにMTのアドレス文字列を付属してください。<br>
     */
    public static final String EXTRA_ADDRESS = "ADDRESS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.i(TAG, "onPostCreate:");
        // The address is copied into the fragment's arguments under the same key. Without an
        // intent, or without the extra, the fragment gets null as its address.
        Bundle bundle = new Bundle();
        Intent intent = getIntent();
        if (intent != null) {
            bundle.putString(EXTRA_ADDRESS, intent.getStringExtra(EXTRA_ADDRESS));
        }

        Fragment fragment = new SetupMTFragment();
        fragment.setArguments(bundle);
        // Replacing android.R.id.content puts the settings fragment in place of the activity's own
        // content area.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume:");
        // mApp is assigned before the receiver is registered, because checkedConnectMT reads it
        // whenever a status broadcast arrives.
        mApp = App.getApp(this);
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_m03_1);
        mBleStatusReceiver.register(this);
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause:");
        mBleStatusReceiver.unregister(this);
        super.onPause();
    }

    private void returnToTopForEnterForeground(App app) {
        // The alert's OK button is the only caller of finishActivityToTop, so this screen stays
        // open until the user dismisses the error.
        AlertUtil.showAlert(this, 0, R.string.network_error, R.string.network_error_message, R.string.ok, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishActivityToTop();
            }
        });
    }

    private void finishActivityToTop() {
        final Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP finishes every activity above an existing MainActivity in the task so that it
        // comes to the front, and then this screen finishes too.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Returns as soon as any MT address in App's list reports CONNECTED. In every other case the
     * alert is shown: when the app is not the golf app, when the list is empty, or when no address
     * is connected. For example, with two addresses where only the second is connected, the loop
     * returns on the second.
     */
    private void checkedConnectMT() {
        if (mApp.isGolfApp()) {
            for (String address : mApp.getMTBleAddressList()) {
                if (mApp.getConnectionStateForMT(address) == BluetoothLeClient.ConnectionState.CONNECTED) {
                    return;
                }
            }
        }

        returnToTopForEnterForeground(mApp);
    }

    /**
     * BLE STATUSのレシーバーです。<br>
     */
    private class BleStatusReceiver extends BroadcastReceiverWithFilter {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every filtered action runs the same check, connects as well as disconnects. So a
            // connect event while an MT is connected does nothing, and any event with none
            // connected raises the alert.
            checkedConnectMT();
        }

        @Override
        public IntentFilter filter() {
            // These actions decide which BLE events re-run checkedConnectMT while the activity is
            // resumed.
            return filterWithActions("jp.co.dradania.exilimconnectforgolf.ble.ACTION_GATT_DISCONNECTED",
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_SSID_AND_PASSWORD",
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_NO_SSID_AND_PASSWORD",
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.SERVICE_CONNECTED",
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.SERVICE_DISCONNECTED",
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DEVICE_CONNECTED",
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.CANCEL_CONNECT"
            );
        }
    }

    /**
     * Keeps one MT's settings in step in both directions for the address from its arguments. It
     * reads current values from the device on every resume and writes volume and APO when they
     * change.
     */
    public static class SetupMTFragment extends PreferenceFragment {
        private static final String TAG = SetupMTFragment.class.getSimpleName();
        private App mApplicationContext;
        private String mAddress;
        private BroadcastReceiver mMTReceiver;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.i(TAG, "onCreate:");
            mApplicationContext = App.getApp(getActivity());
            mMTReceiver = new MTReceiver(getActivity());
            // getArguments is not null here, because MTSetupActivity always sets a Bundle before
            // committing this fragment.
            mAddress = getArguments().getString(MTSetupActivity.EXTRA_ADDRESS);
            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.pref_setup_mt);
            SwitchPreference setupMTSwitchApo = (SwitchPreference) this.findPreference("mt_switch_apo");
            if (null != setupMTSwitchApo) {
                // Turning the switch on enables the APO list and writes APO.FIFTEEN to the device.
                // Turning it off disables the list, writes APO.OFF and also stores OFF through
                // AppPreferences. Returning true lets the switch keep its new state.
                setupMTSwitchApo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        final ListPreference mtApoPreference = (ListPreference) findPreference("mt_apo");
                        if ((boolean) newValue) {
                            mtApoPreference.setEnabled(true);
                            setAPO(APO.fromInt(APO.FIFTEEN.intValue()));
                        } else {
                            mtApoPreference.setEnabled(false);
                            setAPO(APO.fromInt(APO.OFF.intValue()));

                            final Context context = getActivity();
                            AppPreferences.setMTAPO(APO.OFF, context);
                        }
                        return true;
                    }
                });
            }

            final ListPreference mtApoPreference = (ListPreference) this.findPreference("mt_apo");
            final Context context = getActivity();
            // The switch and the list start from the locally stored APO, so they show the last
            // known value until the device's own reply reaches MTReceiver.
            if (AppPreferences.getMTAPO(context).intValue() == APO.OFF.intValue()) {
                setupMTSwitchApo.setChecked(false);
                mtApoPreference.setEnabled(false);
            } else {
                setupMTSwitchApo.setChecked(true);
                mtApoPreference.setEnabled(true);
            }

            ListPreference mtVolumePreference = (ListPreference) this.findPreference("mt_volume");
            // getEntry is null when the stored value matches no entry value, and then the summary
            // from the XML is kept.
            if (mtVolumePreference.getEntry() != null) {
                mtVolumePreference.setSummary(mtVolumePreference.getEntry());
            }

            ListPreference mtApoPref = (ListPreference) this.findPreference("mt_apo");
            if (mtApoPref.getEntry() != null) {
                mtApoPref.setSummary(mtApoPref.getEntry());
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // The preference listener and the MT receiver are registered before the four read
            // requests below, so replies delivered as these local broadcasts find a listener.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(mOnPreferenceChangeListener);
            IntentFilter filter = new IntentFilter("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_MT_BATTERY_LEVEL");
            filter.addAction("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_MT_VERSION");
            filter.addAction("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_MT_APO");
            filter.addAction("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_MT_VOLUME_LEVEL");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMTReceiver, filter);
            // The reads run on every resume, so coming back to this screen refreshes APO, volume,
            // battery and version from the device.
            mApplicationContext.readAPO(mAddress, 500);
            mApplicationContext.readVolumeLevel(mAddress, 500);
            mApplicationContext.readBatteryLevel(mAddress, 500);
            mApplicationContext.readMTVersion(mAddress, 500);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mOnPreferenceChangeListener);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMTReceiver);
        }

        /**
         * Handles only the mt_volume and mt_apo keys. For each, it refreshes the summary, reads
         * the value back through AppPreferences and writes it to the device at mAddress. Other
         * keys, including the APO switch, are ignored here; the switch has its own change
         * listener.
         */
        private SharedPreferences.OnSharedPreferenceChangeListener mOnPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals("mt_volume")) {
                    ListPreference volumePref = (ListPreference) findPreference(key);
                    setSummary(volumePref);
                    MTVolume volume = AppPreferences.getMTVolume(getActivity());
                    setVolume(volume);
                } else if (key.equals("mt_apo")) {
                    ListPreference apoPref = (ListPreference) findPreference(key);
                    setSummary(apoPref);
                    APO apo = AppPreferences.getMTAPO(getActivity());
                    setAPO(apo);
                }
            }
        };


        private void setVolume(MTVolume volume) {
            mApplicationContext.writeVolumeLevel(mAddress, volume, 200);
        }

        /**
         * Used both by the switch listener and by list changes, so every APO change from this
         * screen reaches the same device address.
         */
        private void setAPO(APO apo) {
            mApplicationContext.writeAPO(mAddress, apo, 200);
        }

        /**
         * Only a ListPreference gets a summary, the label of its chosen entry. Null or keyless
         * preferences are ignored.
         */
        private void setSummary(@Nullable Preference preference) {
            if (preference != null && preference.hasKey()) {
                if (preference instanceof ListPreference) {
                    ListPreference listPreference = (ListPreference) preference;
                    listPreference.setSummary(listPreference.getEntry());
                }
            }
        }

        /**
         * Turns each MT reply broadcast into changes to the matching entry. Each payload's first
         * byte carries the value. mAct is the activity captured when the fragment was created, and
         * it serves as the context for AppPreferences writes.
         */
        private class MTReceiver extends BroadcastReceiver {
            Activity mAct;

            public MTReceiver(Activity cont) {
                mAct = cont;
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                switch (action) {
                    case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_MT_BATTERY_LEVEL":
                        final byte[] batteryLevels = intent.getByteArrayExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.BATTERY_LEVEL");
                        ByteBuffer buffer = ByteBuffer.wrap(batteryLevels);
                        buffer.order(ByteOrder.LITTLE_ENDIAN);
                        // & 0xFF reads the byte as unsigned, so 0xC8 gives 200 rather than -56.
                        // Little-endian order has no effect on a single byte.
                        int battery = buffer.get() & 0xFF;
                        Log.d(TAG, "ACTION_DID_RECEIVE_MT_BATTERY_LEVEL:" + battery);
                        Preference batteryPref = findPreference("mt_battery");
                        // Levels map to icons in four bands: up to 25, 26 to 50, 51 to 75, and
                        // above 75. For example, a level of 60 takes the third branch.
                        if (battery <= 25) {
                            batteryPref.setIcon(R.drawable.ico_remote_battery4);
                        } else if ((battery > 25) && (battery <= 50)) {
                            batteryPref.setIcon(R.drawable.ico_remote_battery3);
                        } else if ((battery > 50) && (battery <= 75)) {
                            batteryPref.setIcon(R.drawable.ico_remote_battery7);
                        } else {
                            batteryPref.setIcon(R.drawable.ico_remote_battery6);
                        }
                        break;
                    case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_MT_VERSION":
                        final byte[] versions = intent.getByteArrayExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.EXTRA_MT_VERSION");
                        // The bytes are decoded with the platform default charset, which is UTF-8
                        // on Android.
                        String version = new String(versions);
                        Log.d(TAG, "ACTION_DID_RECEIVE_MT_VERSION:" + version);
                        Preference versionPref = findPreference("mt_version");
                        versionPref.setSummary(version);
                        break;
                    case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_MT_APO":
                        final byte[] apoValues = intent.getByteArrayExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.EXTRA_MT_APO");
                        ByteBuffer byteBuffer = ByteBuffer.wrap(apoValues);
                        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        int apo = byteBuffer.get() & 0xFF;
                        SwitchPreference setupMTSwitchApo = (SwitchPreference) findPreference("mt_switch_apo");
                        final ListPreference mtApoPreference = (ListPreference) findPreference("mt_apo");
                        if (null != setupMTSwitchApo && mtApoPreference != null) {
                            // OFF turns the switch off, disables the list and stores OFF. Any
                            // other value turns the switch on, stores that value and then looks
                            // for the matching label.
                            if (APO.fromInt(apo).equals(APO.OFF)) {
                                setupMTSwitchApo.setChecked(false);
                                mtApoPreference.setEnabled(false);
                                AppPreferences.setMTAPO(APO.OFF, mAct);
                            } else {
                                setupMTSwitchApo.setChecked(true);
                                mtApoPreference.setEnabled(true);
                                AppPreferences.setMTAPO(APO.fromInt(apo), mAct);
                                CharSequence[] entryValues = mtApoPreference.getEntryValues();
                                CharSequence[] entries = mtApoPreference.getEntries();
                                if (entryValues != null) {
                                    for (int i = 0; i < entryValues.length; i++) {
                                        // Entry values are compared as decimal strings, so a byte
                                        // of 15 matches entry value "15". If nothing matches, the
                                        // summary keeps its previous text.
                                        if (entryValues[i].toString().equals(String.valueOf(apo))) {
                                            Log.d(TAG, "ACTION_DID_RECEIVE_MT_APO:" + apo);
                                            mtApoPreference.setSummary(entries[i]);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_MT_VOLUME_LEVEL":
                        final byte[] volume = intent.getByteArrayExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.EXTRA_MT_VOLUME_LEVEL");
                        ByteBuffer volBuffer = ByteBuffer.wrap(volume);
                        volBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        int volumeLevel = volBuffer.get() & 0xFF;
                        // The device's level is stored locally first. The summary then comes from
                        // the list's chosen entry, and is overwritten by the label whose entry
                        // value equals the level, if there is one.
                        AppPreferences.setMTVolume(MTVolume.fromInt(volumeLevel), mAct);

                        ListPreference mtVolumePreference = (ListPreference) findPreference("mt_volume");
                        if (mtVolumePreference != null) {
                            setSummary(mtVolumePreference);
                        }
                        CharSequence[] entryValues = mtVolumePreference.getEntryValues();
                        CharSequence[] entries = mtVolumePreference.getEntries();
                        if (entryValues != null) {
                            for (int i = 0; i < entryValues.length; i++) {
                                // Same decimal-string match as for APO: a level of 3 matches entry
                                // value "3".
                                if (entryValues[i].toString().equals(String.valueOf(volumeLevel))) {
                                    Log.d(TAG, "ACTION_DID_RECEIVE_MT_VOLUME_LEVEL:" + volumeLevel);
                                    mtVolumePreference.setSummary(entries[i]);
                                }
                            }
                        }
                        break;
                    default:
                        // Reached only for an action that the filter registered in onResume has no
                        // case for here.
                        Log.w(TAG, "Unknown action: \"" + action + "\"");
                        break;
                }
            }
        }
    }
}
