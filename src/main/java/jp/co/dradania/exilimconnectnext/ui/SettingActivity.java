/*
 * Settings screen whose preference XML is chosen by app variant and hosted in a fragment. The
 * activity creates that fragment in onPostCreate and passes it an optional camera address taken
 * from the launching intent. The activity keeps the application's location monitor connected
 * between onStart and onStop, and forwards location-settings results to the fragment by its tag.
 * The fragment sends preference clicks to other screens or actions, starts or stops location
 * updates when the geotag switch changes, and runs the pairing reset flow. It also keeps the
 * camera setup entry enabled only while that camera is ready, refreshing it on connection
 * broadcasts while resumed.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.MenuItem;

import java.io.File;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.golf.view.activity.LessonActivity;
import jp.co.dradania.exilimconnectnext.scene.SceneLauncher;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;
import jp.co.dradania.exilimconnectnext.util.PackageInfoUtil;

/*
設定画面
 */
public class SettingActivity extends PreferenceActivity {

    private static final String TAG = SettingActivity.class.getSimpleName();

    /**
     * Key for a CameraAddressInfo, used both as an intent extra and as a fragment argument. The
     * same key is reused when forwarding the address to the setup screens.
     */
    public static final String EXTRA_ADDRESS = "ADDRESS";

    /**
     * Request code for the location settings prompt that appears when geotagging is switched on.
     * Both onActivityResult methods handle it.
     */
    public static final int REQUEST_CHECK_SETTINGS = 1001;

    @Override
    protected void onStart() {
        // The location monitor may be absent, so both this connect and the disconnect in onStop
        // are guarded.
        App app = App.getApp(this);
        if (app.getLocationMonitor() != null) {
            app.getLocationMonitor().connect();
        }
        super.onStart();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Bundle args = new Bundle();

        Intent intent = getIntent();
        if (intent != null) {
            // When the extra is missing, the parcelable is null and the fragment has no camera,
            // which leaves the setup entry disabled.
            CameraAddressInfo addressInfo = intent.getParcelableExtra(EXTRA_ADDRESS);
            args.putParcelable(EXTRA_ADDRESS, addressInfo);
        }

        SettingFragment fragment = new SettingFragment();
        fragment.setArguments(args);
        // onActivityResult uses the tag set here to find the fragment again.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment, SettingFragment.class.getSimpleName()).commit();
        // Reports this screen view to analytics.
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_j01_1);
    }

    @Override
    protected void onStop() {
        App app = App.getApp(this);
        if (app.getLocationMonitor() != null) {
            app.getLocationMonitor().disconnect();
        }
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A REQUEST_CHECK_SETTINGS result goes to the fragment so it can turn the geotag switch
        // back off on cancel. If the fragment cannot be found, default handling runs instead.
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                String tag = SettingFragment.class.getSimpleName();
                SettingFragment settingFragment = (SettingFragment) getFragmentManager().findFragmentByTag(tag);
                if (settingFragment != null) {
                    settingFragment.onActivityResult(requestCode, resultCode, data);
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        private static final String TAG = SettingFragment.class.getSimpleName();

        /**
         * These keys must match the preference XML. KEY_VSESION and KEY_VSESION_INFO mark the
         * entries whose titles receive the app name and the version.
         */
        private static final String KEY_VSESION = "version";
        private static final String KEY_VSESION_INFO = "versionInfo";
        private static final String KEY_SETUP_CAMERA = "setup_camera";
        private static final String KEY_CATEGORY_CAMERA = "category_camera";
        private static final String KEY_CATEGORY_MT = "category_mt";

        /**
         * While this is true, the geo tag list entry is kept. Setting it to false removes the
         * entry from the category_images group in onCreate.
         */
        private static final boolean SHOW_GEO_TAG_LIST = true;

        /**
         * Camera passed in through the arguments, possibly null. It selects the CameraManager in
         * updateEnabledStateForSetupCamera and is forwarded to the setup screens.
         */
        private CameraAddressInfo mAddressInfo;

        private App mApplicationContext;

        /**
         * Registered in onResume and unregistered in onPause, so the setup entry is refreshed only
         * while the screen is in front.
         */
        private BroadcastReceiverWithFilter mConnectingStatusReceiver = new ConnectingStatusReceiver();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Log.i(TAG, "onCreate:");

            mApplicationContext = App.getApp(getActivity());

            // The two variants load different preference files, so findPreference below can return
            // null and each use is checked.
            if (mApplicationContext.isBizApp()) {
                addPreferencesFromResource(R.xml.pref_biz_setting);
            } else {
                addPreferencesFromResource(R.xml.pref_general);
            }

            Bundle args = getArguments();
            // Expects arguments to be set, as onPostCreate does.
            mAddressInfo = args.getParcelable(EXTRA_ADDRESS);

            Preference preference = findPreference(KEY_VSESION);
            if (preference != null) {
                preference.setTitle(String.format(getString(R.string.about_xx), PackageInfoUtil.getApplicationName(getActivity())));
            }
            preference = findPreference(KEY_VSESION_INFO);
            if (preference != null) {
                preference.setTitle(String.format(getString(R.string.version_xx), PackageInfoUtil.getVersionName(getActivity())));
            }

            // Sets the initial enabled state; onResume and the receiver recompute it later.
            updateEnabledStateForSetupCamera();

            Preference geoTagListPreference = findPreference("geo_tag_list");
            if (geoTagListPreference != null && !SHOW_GEO_TAG_LIST) {
                ((PreferenceGroup) findPreference("category_images")).removePreference(geoTagListPreference);
            }

            // In the golf app no change listener is attached. Toggling geotag there only saves the
            // value, without a prompt or any change to location updates.
            if (!mApplicationContext.isGolfApp()) {
                Preference geotagPreference = findPreference("embed_geotag");
                if (geotagPreference != null) {
                    geotagPreference.setOnPreferenceChangeListener(this);
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Recomputed here because the connection may have changed while the screen was hidden
            // and the receiver was unregistered.
            updateEnabledStateForSetupCamera();
            mConnectingStatusReceiver.register(getActivity());
        }

        @Override
        public void onPause() {
            mConnectingStatusReceiver.unregister(getActivity());
            super.onPause();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                case REQUEST_CHECK_SETTINGS:
                    // On cancel the switch is turned back off. setChecked does not call the change
                    // listener, so location updates are stopped here directly, under the same
                    // golf-app and pairing conditions as onPreferenceChange.
                    switch (resultCode) {
                        case Activity.RESULT_OK:
                            Log.d(TAG, "Location enabled by user");
                            break;
                        case Activity.RESULT_CANCELED:
                            Log.d(TAG, "Location not enabled, user cancelled.");
                            SwitchPreference switchPreference = (SwitchPreference) findPreference("embed_geotag");
                            if (switchPreference != null) {
                                switchPreference.setChecked(false);
                                if (!mApplicationContext.isGolfApp() && mApplicationContext.hasPairingCamera()) {
                                    mApplicationContext.getLocationUpdater().stop();
                                }
                            }
                            break;
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // Returns true for every key, unknown ones included, so each click counts as handled
            // here.
            switch (preference.getKey()) {
                case KEY_CATEGORY_CAMERA:
                    navigateToSetupCategoryCamera();
                    break;

                case KEY_SETUP_CAMERA:
                    navigateToSetupCamera();
                    break;

                case KEY_CATEGORY_MT:
                    startActivity(new Intent(getActivity(), SetupCategoryMTActivity.class));
                    break;

                case "operations_guide":
                    startActivity(new Intent(getActivity(), OperationsGuideActivity.class));
                    break;

                case "MediaBrowser":
                    // Builds a media folder path under external storage, with a different folder
                    // name for the golf app, and passes it to the browser as the PATH extra.
                    File dir = new File(Environment.getExternalStorageDirectory(), mApplicationContext.isGolfApp() ? "EXILIM Connect for GOLF" : "EXILIM Connect");
                    Intent newIntent = new Intent(getActivity(), MediaBrowserActivity.class);
                    newIntent.putExtra("PATH", dir.getPath());
                    startActivity(newIntent);
                    break;

                case "lesson":
                    startActivity(new Intent(getActivity(), LessonActivity.class));
                    break;

                case "share_by_album":
                    // Opens album settings only when SceneLauncher reports its app as installed;
                    // otherwise it asks the user to install it.
                    if (SceneLauncher.isInstalled(getActivity())) {
                        startActivity(new Intent(getActivity(), AlbumSettingActivity.class));
                    } else {
                        SceneLauncher.showConfirmInstallAlert(true, getActivity(), "casio_exc_top", null);
                    }
                    break;

                case "reset_settings":
                    // Resets the stored preferences, then shows a fixed confirmation message.
                    AppPreferences.reset(getActivity());
                    AlertUtil.infoAlert(getActivity(), "設定をリセットしました");
                    break;

                case "clear_blesettings":
                    clearBLESettings();
                    break;

                case "use_policy":
                    startActivity(new Intent(getActivity(), UsePolicyActivity.class));
                    break;

                case "privacy_policy":
                    startActivity(new Intent(getActivity(), PrivacyPolicyActivity.class));
                    break;

                case "introduction":
                    startActivity(new Intent(getActivity(), Introduction.class));
                    break;

                case "status_confirmation":
                    startActivity(new Intent(getActivity(), StatusActivity.class));
                    break;

                case "license_info":
                    startActivity(new Intent(getActivity(), LicenseInfoActivity.class));
                    break;

                case "geo_tag_list":
                    startActivity(new Intent(getActivity(), GeoTagListActivity.class));
                    break;

                default:
                    break;
            }
            return true;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Log.v(TAG, "onPreferenceChange(" + preference + ", " + newValue + ")");

            switch (preference.getKey()) {
                case "embed_geotag":
                    // A switch preference delivers a Boolean, which is unboxed here.
                    boolean isEnabled = (boolean) newValue;
                    // Turning the switch on asks the user to enable device location settings, and
                    // the answer arrives as REQUEST_CHECK_SETTINGS in onActivityResult. Location
                    // updates below still start right away, without waiting for that answer.
                    if (isEnabled && mApplicationContext.getLocationMonitor() != null) {
                        mApplicationContext.getLocationMonitor().promptTheUserToChangeLocationSettings(getActivity(), REQUEST_CHECK_SETTINGS);
                    }

                    // Updates run only outside the golf app and only while a camera is paired.
                    if (!mApplicationContext.isGolfApp() && mApplicationContext.hasPairingCamera()) {
                        if (isEnabled) {
                            mApplicationContext.getLocationUpdater().start();
                        } else {
                            mApplicationContext.getLocationUpdater().stop();
                        }
                    }
                    break;
            }

            return true;
        }

        private void navigateToSetupCategoryCamera() {
            Intent intent = new Intent(getActivity(), SetupCategoryCameraActivity.class);
            // mAddressInfo may be null, in which case the extra is null too.
            intent.putExtra(SettingActivity.EXTRA_ADDRESS, mAddressInfo);
            startActivity(intent);
        }

        private void navigateToSetupCamera() {
            Intent intent = new Intent(getActivity(), SetupCameraActivity.class);
            intent.putExtra(SettingActivity.EXTRA_ADDRESS, mAddressInfo);
            startActivity(intent);
        }

        private void clearBLESettings() {
            // More than one paired name shows a picker first and then the confirmation; zero or
            // one goes straight to confirmation. With two names the picker opens. With one name,
            // confirming unpairs addresses.get(0). With zero, the alert still appears, but
            // confirming does nothing because the address list is empty.
            List<String> displayNames = mApplicationContext.getBleDisplayNameList();
            int size = displayNames.size();
            if (size > 1) { // 複数台接続時、台選択可能
                SelectPairingCameraFragment fragment = SelectPairingCameraFragment.newInstance().setTitle(R.string.reset_pairing_with_camera)
                        .setMessage(R.string.reset_pairing_view_message)
                        .setOnItemSelectListener(new SelectPairingCameraFragment.OnItemSelectListener() {
                            @Override
                            public void onCameraSelect(final SelectPairingCameraFragment inSelf, final String inAddress) {
                                showResetPairingAlert(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Unpairs the chosen address, then closes the picker.
                                        // Cancelling the alert leaves the picker open for another
                                        // choice.
                                        mApplicationContext.unpairWithCamera(inAddress);
                                        inSelf.dismiss();
                                    }
                                });
                            }
                        });
                fragment.show(getActivity());
            } else {
                showResetPairingAlert(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<String> addresses = mApplicationContext.getBleAddressList();
                        if (addresses != null && !addresses.isEmpty()) {
                            mApplicationContext.unpairWithCamera(addresses.get(0));
                        }
                    }
                });
            }
        }

        private void showResetPairingAlert(final DialogInterface.OnClickListener listener) {
            final AlertDialogFragment fragment = AlertDialogFragment.newInstance();
            fragment.setTitle(R.string.reset_paring_title);
            fragment.setMessage(R.string.reset_paring_message_android);
            fragment.setPositiveButton(R.string.reset_paring);
            fragment.setPositiveButtonListener(listener);
            fragment.setNegativeButton(R.string.cancel);
            // Because the negative listener is empty, cancel only closes the alert.
            fragment.setNegativeButtonListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 何もしない
                }
            });
            fragment.showAlert(getActivity());
        }

        private void clearMTBLESettings() {
            mApplicationContext.getMTBleDisplayNameList();
            // On confirmation, unpairs only the first MT address, if there is one.
            showResetMTPairingAlert(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    List<String> addresses = mApplicationContext.getMTBleAddressList();
                    if (addresses != null && !addresses.isEmpty()) {
                        mApplicationContext.unpairWithMT(addresses.get(0));
                    }
                }
            });
        }

        private void showResetMTPairingAlert(final DialogInterface.OnClickListener listener) {
            final AlertDialogFragment fragment = AlertDialogFragment.newInstance();
            fragment.setTitle(R.string.reset_paring_title);
            fragment.setMessage(R.string.mt_reset_paring_message);
            fragment.setPositiveButton(R.string.reset_paring);
            fragment.setPositiveButtonListener(listener);
            fragment.setNegativeButton(R.string.cancel);
            fragment.setNegativeButtonListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 何もしない
                }
            });
            fragment.showAlert(getActivity());
        }

        private void updateEnabledStateForSetupCamera() {
            CameraManager cameraManager = null;
            if (mAddressInfo != null) {
                cameraManager = mApplicationContext.cameraManagerFromAddress(mAddressInfo);
            }
            Preference preference = findPreference(KEY_SETUP_CAMERA);
            if (preference != null) {
                // The entry is enabled only when all of these hold: a camera was passed in and has
                // a manager, isConnecting and isAppModeFree return true, Wi-Fi is connected, and
                // the camera has a setup menu. For example, a connected camera whose app mode is
                // not free leaves the entry disabled.
                boolean isEnabled = (cameraManager != null && cameraManager.isConnecting() && cameraManager.isAppModeFree() && mApplicationContext.isWiFiConnected() && cameraManager.hasCameraSetupMenu());
                preference.setEnabled(isEnabled);
            }
        }

        private class ConnectingStatusReceiver extends BroadcastReceiverWithFilter {

            @Override
            public IntentFilter filter() {
                // Any of these actions (camera resolved or lost, network state, connection status,
                // or a command from the camera) triggers a recompute. The broadcast's contents are
                // not read.
                return filterWithActions("CAMERA_RESOLVED", "CAMERA_LOST",
                        "jp.co.dradania.exilimconnectforgolf.servic.NetworkStateCheckerService.action.NETWORK_STATE_CHANGED",
                        "CONNECTION_STATUS_CHANGED", "COMMAND_FROM_CAMERA");
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                updateEnabledStateForSetupCamera();
            }
        }
    }
}
