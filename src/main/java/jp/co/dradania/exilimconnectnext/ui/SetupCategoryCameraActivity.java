/*
 * Shows the camera setup category screen. The activity copies the camera address from its
 * launching intent into a bundle and hands that bundle to a preference fragment, which it places
 * in the content area. The fragment enables the setup-camera entry only while the camera for that
 * address is connecting, is in free app mode, has a setup menu, and Wi-Fi is up. It rechecks this
 * on create, on resume, and whenever one of the listed camera or network broadcasts arrives. Entry
 * clicks open the status or camera setup screens, or start a confirm-then-unpair flow for
 * Bluetooth LE pairings.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Fragment;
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
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;

/**
 * The Class SetupCategoryCameraActivity.
 * Setup For Camera LandingPage Activity
 */
public class SetupCategoryCameraActivity extends PreferenceActivity {

    private static final String TAG = SettingActivity.class.getSimpleName();

    /**
     * Key for the camera's CameraAddressInfo, used both as the intent extra and as the fragment
     * argument; the fragment forwards it under the same key to SetupCameraActivity.
     */
    public static final String EXTRA_ADDRESS = "ADDRESS";


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The bundle is always set as the fragment's arguments, even when there is no intent, so
        // the fragment's getArguments is non-null; the address inside it may still be null.
        Bundle bundle = new Bundle();
        Intent intent = getIntent();
        if (intent != null) {
            CameraAddressInfo addressInfo = intent.getParcelableExtra(EXTRA_ADDRESS);
            bundle.putParcelable(EXTRA_ADDRESS, addressInfo);
        }

        // replace swaps out whatever fragment holds the content view, so the preference list
        // becomes the screen's only content.
        Fragment scc = new SettingCategoryCameraFragment();
        scc.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(
                android.R.id.content, scc).commit();

        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_j01_1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume:");

        // Sent on every resume, so the first show reports this screen as well as the one sent from
        // onPostCreate, which runs just before the first onResume.
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_j05_1);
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
            // The action bar home button just finishes this screen, and returning true stops
            // further handling of the item.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected( item );
    }

    public static class SettingCategoryCameraFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        private static final String TAG = SettingCategoryCameraFragment.class.getSimpleName();

        private static final String KEY_SETUP_CAMERA = "setup_camera";

        private App mApplicationContext;

        /**
         * Created with the fragment, but it only listens between onResume and onPause.
         */
        private BroadcastReceiverWithFilter mConnectingStatusReceiver = new ConnectingStatusReceiver();

        /**
         * Address of the camera this screen configures; it is null when the activity got no
         * address, which keeps the setup entry disabled.
         */
        private CameraAddressInfo mAddressInfo;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.i(TAG, "onCreate:");

            addPreferencesFromResource(R.xml.pref_setup_category_camera);

            mApplicationContext = App.getApp(getActivity());

            Bundle bundle = getArguments();
            // Relies on the activity having set arguments; getParcelable yields null when no
            // address was passed.
            mAddressInfo = bundle.getParcelable(EXTRA_ADDRESS);

            // Runs once here so the entry shows the right state before the first resume.
            updateEnabledStateForSetupCamera();
        }

        @Override
        public void onResume() {
            super.onResume();

            // Refreshed on resume because broadcasts sent while paused are not received;
            // registering just after this refresh covers later changes.
            updateEnabledStateForSetupCamera();

            mConnectingStatusReceiver.register(getActivity());
        }

        @Override
        public void onPause() {

            mConnectingStatusReceiver.unregister(getActivity());

            super.onPause();
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                                             Preference preference) {

            // Preference keys must be non-null, because a switch on a null String throws
            // NullPointerException.
            switch (preference.getKey()) {
                case "status_confirmation":
                    Intent statusIntent = new Intent(getActivity(), StatusActivity.class);
                    startActivity(statusIntent);
                    break;
                case KEY_SETUP_CAMERA:
                    Intent intent = new Intent(getActivity(), SetupCameraActivity.class);
                    // Forwards the same address, so the setup screen works on this camera.
                    intent.putExtra(EXTRA_ADDRESS, mAddressInfo);
                    startActivity(intent);
                    break;
                case "clear_blesettings":
                    clearBLESettings();
                    break;
                default:
                    break;
            }

            // Returns true for every key, including unmatched ones, so the click always counts as
            // handled.
            return true;
        }

        @Override
        public boolean onPreferenceChange(final Preference preference, Object newValue) {
            Log.v(TAG, "onPreferenceChange(" + preference + ", " + newValue + ")");

            switch (preference.getKey()) {
                case "embed_geotag":
                    // Location updates are only started or stopped outside the golf app and while
                    // a camera is paired; in any other case the value just changes.
                    if (mApplicationContext.isGolfApp() == false &&
                            mApplicationContext.hasPairingCamera()) {
                        // The cast requires the geotag preference to hold a Boolean value, as a
                        // checkbox or switch does.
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

        /**
         * Enables the entry only when all five checks pass; for example, a camera that is
         * connecting with Wi-Fi up but not in free app mode gives false. A null address or no
         * matching manager leaves cm null and disables the entry, and a layout without the key is
         * skipped.
         */
        private void updateEnabledStateForSetupCamera() {

            CameraManager cm = null;
            if (mAddressInfo != null)
                cm = mApplicationContext.cameraManagerFromAddress(mAddressInfo);

            Preference pref = findPreference(KEY_SETUP_CAMERA);

            if (pref != null)
                pref.setEnabled(cm != null && cm.isConnecting()
                        && cm.isAppModeFree() && mApplicationContext.isWiFiConnected()
                        && cm.hasCameraSetupMenu());
        }

        private void clearBLESettings() {
            // 接続先のカメラを選択
            if (mApplicationContext.getBleDisplayNameList().size() > 1) {
                SelectPairingCameraFragment.newInstance()
                        .setTitle(R.string.reset_pairing_with_camera)
                        .setMessage(R.string.reset_pairing_view_message)
                        .setOnItemSelectListener(
                                (inSelf, inAddress) ->
                                        showResetPairingAlert((i, i2) -> {
                                            mApplicationContext.unpairWithCamera(inAddress);
                                            inSelf.dismiss();
                                        }))
                        .show(getActivity());
                return;
            }
            // With zero or one display name, confirming unpairs the first stored address; a null
            // or empty address list makes the confirm do nothing.
            showResetPairingAlert((i, i2) -> {
                List<String> addressList = mApplicationContext.getBleAddressList();
                if (addressList != null && !addressList.isEmpty()) {
                    mApplicationContext.unpairWithCamera(addressList.get(0));
                }
            });
        }

        /**
         * Builds a two-button alert whose positive button runs the caller's listener; the negative
         * button's listener does nothing.
         */
        private void showResetPairingAlert(DialogInterface.OnClickListener listener) {
            AlertDialogFragment fragment = AlertDialogFragment.newInstance();
            fragment.setTitle(R.string.reset_paring_title);
            fragment.setMessage(R.string.reset_paring_message_android);
            fragment.setPositiveButton(R.string.reset_paring);
            fragment.setPositiveButtonListener(listener);
            fragment.setNegativeButton(R.string.cancel);
            fragment.setNegativeButtonListener((i, i2) -> {});
            fragment.showAlert(getActivity());
        }

        /**
         * Each of the listed actions triggers a fresh enabled-state check; the intent's contents
         * are not read.
         */
        private class ConnectingStatusReceiver extends BroadcastReceiverWithFilter {

            @Override
            public void onReceive(Context context, Intent intent) {
                updateEnabledStateForSetupCamera();
            }

            @Override
            public IntentFilter filter() {
                return filterWithActions(
                        "CAMERA_RESOLVED",
                        "CAMERA_LOST",
                        "jp.co.dradania.exilimconnectforgolf.servic.NetworkStateCheckerService.action.NETWORK_STATE_CHANGED",
                        "CONNECTION_STATUS_CHANGED",
                        "COMMAND_FROM_CAMERA"
                        );
            }
        }
    }
}
