/*
 * Shows a camera's settings screen. The activity passes the camera address from its launching
 * intent to a preference fragment. The fragment picks a preference layout from the camera's model
 * flags, reads current values from the camera through asynchronous API calls, and sends the user's
 * changes back. Reset and SD format are long jobs: the command is sent, a progress HUD is shown, a
 * Timer polls the job's status, and a receiver listens for a completion broadcast, and whichever
 * reports the end first stops both through one shared path. When the activity comes to the front
 * without Wi-Fi, it returns to MainActivity.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Fragment;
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
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.CameraServiceApi;
import jp.co.dradania.exilimconnectnext.camera.params.Cause;
import jp.co.dradania.exilimconnectnext.camera.params.Resp;
import jp.co.dradania.exilimconnectnext.camera.params.SleepTime;
import jp.co.dradania.exilimconnectnext.camera.params.TransferSize;
import jp.co.dradania.exilimconnectnext.camera.params.Volume;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;

import org.json.JSONObject;

/**
 * Hosts SetupCameraFragment as the whole content view and watches the connection while in the
 * foreground, sending the user back to MainActivity when Wi-Fi is down on resume.
 */
public class SetupCameraActivity extends PreferenceActivity {

    /**
     * Key for the CameraAddressInfo parcelable, used both as the intent extra and as the fragment
     * argument; the fragment also passes it on to the date/time and password screens so they
     * resolve the same camera.
     */
    public static final String EXTRA_ADDRESS = "ADDRESS";

    private static final String TAG = SetupCameraActivity.class.getSimpleName();

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so it only receives
     * broadcasts while this activity is in the foreground.
     */
    private BroadcastReceiverWithFilter mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here rather than in onResume so the same receiver instance is registered and
        // unregistered on every resume/pause pair.
        mReceiver = new CameraLostReceiverReturnToTop(this);
    }


    /**
     * Builds and installs the fragment once the activity's creation has finished.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.i(TAG, "onPostCreate:");
        // The bundle is set even when there is no intent; then the address key is absent,
        // getParcelable in the fragment returns null, no camera manager is resolved and the screen
        // stays empty.
        Bundle arguments = new Bundle();
        Intent intent = getIntent();
        if (intent != null){
            arguments.putParcelable(EXTRA_ADDRESS, intent.getParcelableExtra(EXTRA_ADDRESS));
        }

        Fragment fragment = new SetupCameraFragment();
        fragment.setArguments(arguments);
        // replace swaps out any fragment already in the content container, so a recreated activity
        // does not end up with two settings fragments on top of each other.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // The action bar's Up button just finishes this screen and returns to whatever activity
        // lies beneath it.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every return to the foreground, so a Wi-Fi loss while the user was away is caught
     * here before any camera call is made.
     */
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume:");
        mReceiver.register(this);
        App app = App.getApp(this);
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_j05_1);
        // The fragment reaches the camera through HTTP tasks, so without Wi-Fi the screen is left
        // instead of issuing calls that cannot succeed.
        if (!app.isWiFiConnected()) {
            returnToTopForEnterForeground(app);
        }
    }

    /**
     * Unregisters before calling super, mirroring the registration in onResume so each register
     * has exactly one matching unregister.
     */
    protected void onPause() {
        Log.i(TAG, "onPause:");
        mReceiver.unregister(this);
        super.onPause();
    }

    /**
     * Golf app builds leave at once; other builds first show a network error alert, and its OK
     * button leaves the same way.
     */
    private void returnToTopForEnterForeground(App app) {
        if (app.isGolfApp()) {
            finishActivityToTop();
        }
        else {
            showNetworkErrorAlertToTop();
        }
    }

    /**
     * Only the positive button is given a listener, so tapping OK is what returns the user to
     * MainActivity.
     */
    private void showNetworkErrorAlertToTop(){
        AlertUtil.showAlert(this, 0,
                R.string.network_error, R.string.fail_to_connect_via_wi_fi, R.string.ok, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishActivityToTop();
                    }
        });
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing MainActivity in the task
     * and brings it forward; finish() then also closes this screen.
     */
    private void finishActivityToTop() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        finish();
    }

    /**
     * Preference screen for one camera: it chooses the layout, mirrors camera values into
     * preferences, writes changes back, and runs the reset and format jobs with polling plus a
     * completion broadcast.
     */
    public static class SetupCameraFragment extends PreferenceFragment {

        private static final String TAG = SetupCameraFragment.class.getSimpleName();

        /**
         * Preference keys from the XML layouts; a layout may lack any of them, in which case
         * findPreference returns null and onCreate skips that preference.
         */
        private static final String CAMERA_VERSION = "camera_version";
        private static final String CHANGE_AUTO_TRANSFER_MODE = "change_auto_transfer_mode";
        private static final String LACATION_SETTING = "location_setting";

        /**
         * Resolved once in onCreate from the address argument; it stays null when no address was
         * passed or none matches, and every camera call checks it before use.
         */
        private CameraManager mCameraManager;

        private App mApplicationContext;

        /**
         * Non-null only while a reset or format poll is running; cancelTimerAndDismissHud and
         * onDestroy use it as the "job in progress" flag.
         */
        private Timer mTimer;

        /**
         * Non-null only while the progress HUD is shown, which keeps showHud from stacking a
         * second HUD.
         */
        private CopyingHudFragment mCopyingHud;

        /**
         * Registered when a reset or format starts and unregistered together with the timer
         * cancel, so it is only listening during a job.
         */
        private CameraTaskCompleteReceiver mTaskCompleteReceiver = new CameraTaskCompleteReceiver();

        /**
         * The first status query goes out 250 ms after the job starts and then every 1000 ms, for
         * example at 0.25 s, 1.25 s and 2.25 s, until a reply or broadcast ends the poll.
         */
        public static final long POLLING_DELEY = 250L;
        public static final long POLLING_PERIOD = 1000L;

        /**
         * Picks the layout from the camera's flags, wires the two switches, and starts the
         * asynchronous reads of current values.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.i(TAG, "onCreate:");
            mApplicationContext = App.getApp(getActivity());

            // Relies on the activity always supplying an arguments bundle.
            Bundle arguments = getArguments();
            CameraAddressInfo address = arguments.getParcelable(SetupCameraActivity.EXTRA_ADDRESS);
            if (address != null) {
                mCameraManager = mApplicationContext.cameraManagerFromAddress(address);
            }

            // With no camera manager, no preferences are added and nothing below runs, leaving an
            // empty screen.
            if (mCameraManager != null) {
                // The model-specific layouts need both the FR series flag and a setup menu; any
                // other camera gets the generic layout.
                boolean canAdopt = mCameraManager.isCameraSeriesFR() && mCameraManager.hasCameraSetupMenu();
                if (canAdopt) {
                    // Checks run in order and the first match wins; for example, a non-wide golf
                    // camera that also has the volume command gets pref_setup_camera_fr, not
                    // fr100ca.
                    if (!mCameraManager.isWideCamera()) {
                        if (mCameraManager.isGolfCamera()) {
                            addPreferencesFromResource(R.xml.pref_setup_camera_fr);
                        }
                        else if (mCameraManager.isKx1500H()) {
                            addPreferencesFromResource(R.xml.pref_setup_camera_kx1500h);
                        }
                        else if (mCameraManager.isKx1544()) {
                            addPreferencesFromResource(R.xml.pref_setup_camera_kx1544);
                        }
                        else if (mCameraManager.hasVolumeCommand()) {
                            addPreferencesFromResource(R.xml.pref_setup_camera_fr100ca);
                        }
                        else {
                            addPreferencesFromResource(R.xml.pref_setup_camera_fr100);
                        }
                    }
                    else {
                        // Among wide cameras only the Kx1503 gets its own layout; the rest share
                        // the fr layout with golf cameras.
                        if (mCameraManager.isKx1503Camera()) {
                            addPreferencesFromResource(R.xml.pref_setup_camera_fr200ca);
                        }
                        else {
                            addPreferencesFromResource(R.xml.pref_setup_camera_fr);
                        }
                    }
                }
                else {
                    addPreferencesFromResource(R.xml.pref_setup_camera);
                }

                // Null when the chosen layout has no auto transfer switch; then the camera is not
                // queried and no listener is attached.
                SwitchPreference autoTransferCheckBox = (SwitchPreference)findPreference(CHANGE_AUTO_TRANSFER_MODE);
                if (autoTransferCheckBox != null) {
                    // The switch is set from the camera's reply when it arrives; until then it
                    // shows whatever state the preference already holds.
                    getAutoTransferFromCamera();
                    autoTransferCheckBox.setOnPreferenceChangeListener(
                            new Preference.OnPreferenceChangeListener() {
                                @Override
                                public boolean onPreferenceChange(Preference preference,
                                                                  Object newValue) {
                                    // Returning true lets the switch flip at once; the camera
                                    // reply only re-applies the same value when the camera accepts
                                    // it.
                                    setAutoTransferToCamera((Boolean) newValue);
                                    return true;
                                }
                            });
                }

                // Both the camera manager's connecting state and the app's Wi-Fi state must hold.
                boolean hasConnecion = mCameraManager.isConnecting() && mApplicationContext.isWiFiConnected();

                boolean hasMenu = mCameraManager.hasCameraSetupMenu();

                boolean isBleConnected = false;

                // One connected BLE device is enough, so the loop stops at the first; an empty
                // address list leaves the flag false and the switch disabled.
                for (String address_ : mApplicationContext.getBleAddressList()) {
                    if (mApplicationContext.getConnectionState(address_) == BluetoothLeClient.ConnectionState.CONNECTED) {
                        isBleConnected = true;
                        break;
                    }
                }
                // Auto transfer is editable only while Wi-Fi and at least one BLE link are connected
                if (hasConnecion &&
                        hasMenu && isBleConnected) {
                    if (autoTransferCheckBox != null) {
                        autoTransferCheckBox.setEnabled(true);
                    }
                }
                else {
                    if (autoTransferCheckBox != null) {
                        autoTransferCheckBox.setEnabled(false);
                    }
                }
                /*----------------------
                * Setting Location
                 ----------------------*/
                SwitchPreference locationSettingCheckBox = (SwitchPreference)findPreference(LACATION_SETTING);
                // Unlike auto transfer, the location switch is not enabled or disabled by
                // connection state; it only gets its value and listener.
                if (locationSettingCheckBox != null) {
                    // readSupportedValues below also calls getLocationSetting when the camera
                    // reports location support, so the camera can be queried for it twice.
                    getLocationSetting();
                    locationSettingCheckBox.setOnPreferenceChangeListener(
                            new Preference.OnPreferenceChangeListener() {
                                @Override
                                public boolean onPreferenceChange(Preference preference,
                                                                  Object newValue) {
                                    return onLocationSettingPreferenceChange((Boolean) newValue);

                                }
                            });
                }

                // Starts one asynchronous read for each value the camera reports it supports;
                // their replies fill the preferences in any order.
                readSupportedValues();

            }

        }

        /**
         * getPreferenceScreen is null when onCreate added no layout, which is why both lifecycle
         * methods check it.
         */
        @Override
        public void onResume() {
            super.onResume();
            if (getPreferenceScreen() != null) {
                // Registered only while the fragment is resumed, so list changes reach the camera
                // only while the screen is visible.
                getPreferenceScreen().getSharedPreferences().
                        registerOnSharedPreferenceChangeListener(mOnPreferenceChangeListener);
            }
        }

        @Override
        public void onPause(){
            super.onPause();
            if (getPreferenceScreen() != null) {
                getPreferenceScreen().getSharedPreferences().
                        unregisterOnSharedPreferenceChangeListener(mOnPreferenceChangeListener);
            }
        }

        /**
         * Stops a poll that is still running so the Timer thread makes no further calls into a
         * destroyed fragment; the HUD is not dismissed here.
         */
        @Override
        public void onDestroy() {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
                mTaskCompleteReceiver.unregister(getActivity());
            }
            super.onDestroy();
        }

        /**
         * Dispatches clicks by preference key and returns true for every key, whether or not it is
         * listed below.
         */
        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

            String key = preference.getKey();

            // A String switch compares keys with equals; keys with no case, such as the switches
            // and lists, fall through to the return.
            switch (key){
                case "reset":
                    // Asks for confirmation first; only the reset button has a listener, and it
                    // starts resetCamera.
                    AlertUtil.okCancelAlert(getActivity(),
                            R.string.reset_camera_title,
                            R.string.reset_camera_message,
                            R.string.reset,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    resetCamera();
                                }
                            });
                    break;

                case "change_datetime":{
                    Intent intent = new Intent(getActivity(), SetupDateTimeActivity.class);
                    // Passes on the same address so the date/time screen resolves the same camera
                    // manager.
                    intent.putExtra(SetupCameraActivity.EXTRA_ADDRESS, mCameraManager.getCameraAddressInfo());
                    startActivity(intent);
                    break;
                }

                case "change_password":{
                    Intent intent = new Intent(getActivity(), SetupPasswordActivity.class);
                    intent.putExtra(SetupCameraActivity.EXTRA_ADDRESS, mCameraManager.getCameraAddressInfo());
                    startActivity(intent);
                    break;
                }

                // Formatting takes two confirmations: this alert, and a second one shown by
                // formatSDCard.
                case "format":
                    AlertUtil.okCancelAlert(getActivity(),
                            R.string.format_sd_card_title,
                            R.string.format_sd_card_message,
                            R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Posting runs formatSDCard in a later main-looper turn, after
                                    // this click callback has returned, rather than inside it.
                                    HandlerUtil.postOnMainLooper(new Runnable() {
                                        @Override
                                        public void run() {
                                            formatSDCard();
                                        }
                                    });

                                }
                            });
                    break;
            }

            return true;
        }

        /**
         * Handles changes to the three list preferences: it refreshes the summary to the chosen
         * entry's label, then sends the typed value from AppPreferences to the camera.
         */
        private SharedPreferences.OnSharedPreferenceChangeListener mOnPreferenceChangeListener =
                new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(
                            SharedPreferences sharedPreferences, String key) {
                        // setValueIndex in the read-back callbacks also persists the value, so
                        // while this listener is registered, a read-back that changes the stored
                        // value also triggers a set call with that same value.
                        if (key.equals("camera_volume")) {
                            ListPreference preference = (ListPreference)findPreference(key);
                            // The summary is the label paired with the stored value; for example,
                            // a stored value found at index 1 shows the second entry label.
                            int index = preference.findIndexOfValue(sharedPreferences.getString(key, ""));
                            setSummary(preference, preference.getEntries()[index]);

                            // The camera receives the typed value that AppPreferences reads from
                            // the stored setting, not the raw string from the list.
                            setVolume(AppPreferences.getCameraVolume(getActivity()));
                        }
                        else if (key.equals("sleep_time")) {
                            ListPreference preference = (ListPreference)findPreference(key);
                            int index = preference.findIndexOfValue(sharedPreferences.getString(key, ""));
                            setSummary(preference, preference.getEntries()[index]);

                            setSleepTime(AppPreferences.getSleepTime(getActivity()));
                        }
                        else if (key.equals("TRANSFER_SIZE")) {
                            ListPreference preference = (ListPreference)findPreference(key);
                            int index = preference.findIndexOfValue(sharedPreferences.getString(key, ""));
                            setSummary(preference, preference.getEntries()[index]);

                            setTransferSize(AppPreferences.getTransferSize(getActivity()));
                        }
                    }
                };

        /**
         * Always returns true, so the location switch flips at once; the camera's reply only
         * re-applies the value on success.
         */
        private Boolean onLocationSettingPreferenceChange(Boolean value) {

            setLocationSetting(value);

            return true;
        }

        /**
         * Writes the version into the row's summary; a null version leaves the summary as it was,
         * and a layout without the row is ignored.
         */
        private void setupCameraVersionPreference(String camVer) {
            Preference cameraVersion = findPreference(CAMERA_VERSION);
            if (cameraVersion != null) {
                if (camVer != null) {
                    cameraVersion.setSummary(camVer);
                }
            }
        }

        /**
         * A reply of 1 checks the switch, 0 unchecks it, and any other value is only logged; any
         * exception in the callback, such as a missing switch, is printed and dropped.
         */
        private void getAutoTransferFromCamera() {
            Log.i(TAG, "getAutoTransferFromCamera");
            if (mCameraManager != null) {
                mCameraManager.getApi().getAutoTransfer(
                        new JsonHttpURLConnectionTask.CompletionHandler() {
                            @Override
                            public void onResponse(HttpURLConnectionResponse response,
                                                   JSONObject jsonObject, Exception e) {
                                try {
                                    if (HttpURLConnectionResponse.isOK(response)) {
                                        int resp = CameraServiceApi.getRespByInt(jsonObject);
                                        if (resp == 0 || resp == 1) {
                                            SwitchPreference autoTransferCheckBox
                                                    = (SwitchPreference)findPreference(CHANGE_AUTO_TRANSFER_MODE);
                                            autoTransferCheckBox.setChecked(resp == 1);
                                        }
                                        else {
                                            Log.w(TAG, "Unknown resp=" + resp);
                                        }
                                    }
                                    else {
                                        Log.e(TAG, "getAutoTransferFromCamera fail");
                                    }
                                }
                                catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                );
            }
        }

        /**
         * Updates the switch only when both the HTTP response and the camera's own response code
         * report success; otherwise the switch keeps the state the user gave it.
         */
        private void setAutoTransferToCamera(final boolean on) {
            Log.i(TAG, "setAutoTransferToCamera:" + on);
            if (mCameraManager != null) {
                mCameraManager.getApi().setAutoTransfer(on,
                        new JsonHttpURLConnectionTask.CompletionHandler() {
                            @Override
                            public void onResponse(HttpURLConnectionResponse response,
                                                   JSONObject jsonObject, Exception e) {
                                try {
                                    if (HttpURLConnectionResponse.isOK(response)
                                            && CameraServiceApi.isRespOK(jsonObject)) {
                                        SwitchPreference autoTransferCheckBox
                                                = (SwitchPreference)findPreference(CHANGE_AUTO_TRANSFER_MODE);
                                        autoTransferCheckBox.setChecked(on);
                                    }
                                }
                                catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                );
            }
        }

        /**
         * The HUD and receiver come before the command so that a completion broadcast arriving
         * soon after the command is not missed; the poll is scheduled last.
         */
        private void resetCamera() {
            showHud(R.string.fmt_reseting);
            mTaskCompleteReceiver.register(getActivity());
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_j10_2);

            paramReset();

            // java.util.Timer runs its task on its own background thread, so each
            // confirmFinishParamReset call starts off the main thread.
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    confirmFinishParamReset();
                }
            }, POLLING_DELEY, POLLING_PERIOD);
        }

        /**
         * Second format confirmation, worded differently for the golf app; on OK it runs the same
         * HUD, receiver, command and poll sequence as resetCamera.
         */
        private void formatSDCard() {

            AlertUtil.okCancelAlert(getActivity(),
                    R.string.format_sd_card_title_2,
                    mApplicationContext.isGolfApp() ? R.string.format_sd_card_message_2__golf_ : R.string.format_sd_card_message_2,
                    R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showHud(R.string.fmt_formating);
                            mTaskCompleteReceiver.register(getActivity());
                            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_j05_4);

                            sdFormat();

                            // Same 250 ms delay and 1000 ms period as the reset poll, ended by the
                            // same cancelTimerAndDismissHud path.
                            mTimer = new Timer();
                            mTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    confirmFinishSdFormat();
                                }
                            }, POLLING_DELEY, POLLING_PERIOD);
                        }
                    }
            );
        }

        /**
         * Listens for "COMMAND_FROM_CAMERA" broadcasts and forwards only the two job-end commands,
         * with their CAUSE extra, to onTaskCompleted.
         */
        private class CameraTaskCompleteReceiver extends BroadcastReceiverWithFilter {
            @Override
            public IntentFilter filter() {
                return filterWithActions("COMMAND_FROM_CAMERA");
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "COMMAND_FROM_CAMERA":
                        CameraManager.Command command
                                = (CameraManager.Command)intent.getSerializableExtra("COMMAND");

                        // Commands other than STOP_PARAM_RESET and STOP_SD_FORMAT have no case and
                        // are ignored.
                        switch (command) {
                            case STOP_PARAM_RESET:
                            case STOP_SD_FORMAT: {
                                Cause cause
                                        = (Cause)intent.getSerializableExtra("CAUSE");
                                onTaskCompleted(command, cause);
                                break;
                            }
                        }
                        break;
                    default:
                    break;
                }
            }
        }

        /**
         * A broadcast completion ends the poll at once, whether or not it succeeded. A cause that
         * is not OK is shown as an error alert through the main looper; a finished reset reads the
         * values back.
         */
        private void onTaskCompleted(CameraManager.Command command, Cause cause) {
            Log.i(TAG, "onTaskCompleted(" + command + ", " + cause + ")");
            // Returns early when a poll reply already ended the job; a poll reply still in flight
            // may also call readBackAfterReset, so the read-back can run twice.
            cancelTimerAndDismissHud();
            if (!cause.isOk()) {
                // The parameters are copied into final locals so the anonymous Runnable below can
                // capture them.
                final CameraManager.Command errCommand = command;
                final Cause errCause = cause;
                HandlerUtil.postOnMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        AlertUtil.errorAlert(getActivity(), "Command=" + errCommand + ", Cause=" + errCause);
                    }
                });
            } else if (command == CameraManager.Command.STOP_PARAM_RESET) {
                // The camera's report usually comes before a poll sees the end, so the reset
                // values are read back here as well.
                readBackAfterReset();
            }
        }

        /**
         * Reads the volume unconditionally, and readSupportedValues reads it again when the camera
         * has the volume command, so it may be requested twice.
         */
        private void readBackAfterReset() {
            getVolume();
            readSupportedValues();
        }

        /**
         * Each read is issued only when the camera reports support for it; the calls are
         * independent, and a failure in one does not stop the others.
         */
        private void readSupportedValues() {
            if (mCameraManager != null) {
                if (mCameraManager.hasCamVersionCommand()) {
                    getCamVersion();
                }
                if (mCameraManager.hasVolumeCommand()) {
                    getVolume();
                }
                if (mCameraManager.hasSleepCommand()) {
                    getSleepTime();
                }
                if (mCameraManager.hasTransferSize()) {
                    getTransferSize();
                }
                if (mCameraManager.hasLocationSetting()) {
                    getLocationSetting();
                }
            }
        }

        /**
         * Sends the reset command and only handles failure here; success does nothing, because the
         * poll or the broadcast decides when the job has ended.
         */
        private void paramReset() {
            if (mCameraManager != null) {
                mCameraManager.getApi().paramReset(
                        new JsonHttpURLConnectionTask.CompletionHandler() {
                            @Override
                            public void onResponse(HttpURLConnectionResponse response,
                                                   JSONObject jsonObject, Exception e) {
                                try {
                                    if (HttpURLConnectionResponse.isOK(response)) {
                                        Resp resp = CameraServiceApi.getResp(jsonObject);
                                        if (!resp.isSuccess()) {
                                            Log.w(TAG, "paramReset: unknown resp=" + resp);
                                            // The error alert does not stop the timer; polling
                                            // goes on until a status reply or broadcast ends it.
                                            showParamResetErrorAlert();
                                        }
                                    }
                                    else {
                                        Log.e(TAG, "paramReset fail");
                                        showParamResetErrorAlert();
                                    }
                                }
                                catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                );
            }
        }

        /**
         * Poll step: success ends the poll and reads values back, IN_PROGRESS keeps polling, and
         * any other code or a failed HTTP response shows the error and ends the poll.
         */
        private void confirmFinishParamReset() {
            if (mCameraManager != null) {
                mCameraManager.getApi().getParamReset(
                        new JsonHttpURLConnectionTask.CompletionHandler() {
                            @Override
                            public void onResponse(HttpURLConnectionResponse response,
                                                   JSONObject jsonObject, Exception e) {
                                try {
                                    if (HttpURLConnectionResponse.isOK(response)) {
                                        Resp resp = CameraServiceApi.getResp(jsonObject);
                                        if (resp.isSuccess()) {
                                            cancelTimerAndDismissHud();
                                            readBackAfterReset();
                                        }
                                        else if (resp != Resp.IN_PROGRESS) {
                                            Log.w(TAG, "getParamReset: unknown resp=" + resp);
                                            showParamResetErrorAlert();
                                            cancelTimerAndDismissHud();
                                        }
                                    }
                                    else {
                                        Log.e(TAG, "getParamReset fail");
                                        showParamResetErrorAlert();
                                        cancelTimerAndDismissHud();
                                    }
                                }
                                catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                );
            }
        }

        /**
         * Shows the reset error alert and reports the reset-error screen resource to the analytics
         * sender.
         */
        private void showParamResetErrorAlert() {
            AlertUtil.errorAlert(getActivity(),
                    R.string.reset_error_title,
                    R.string.reset_error_message);
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_j10_3);

        }

        /**
         * Sends the format command; as with paramReset, only failures are handled here, and the
         * poll keeps running after the alert.
         */
        private void sdFormat() {
            if (mCameraManager != null) {
                mCameraManager.getApi().sdFormat(
                        new JsonHttpURLConnectionTask.CompletionHandler() {
                            @Override
                            public void onResponse(HttpURLConnectionResponse response,
                                                   JSONObject jsonObject, Exception e) {
                                try {
                                    if (HttpURLConnectionResponse.isOK(response)) {
                                        Resp resp = CameraServiceApi.getResp(jsonObject);
                                        if (!resp.isSuccess()) {
                                            Log.w(TAG, "sdFormat: unknown resp=" + resp);
                                            showSdFormatErrorAlert();
                                        }
                                    }
                                    else {
                                        Log.e(TAG, "sdFormat fail");
                                        showSdFormatErrorAlert();
                                    }
                                }
                                catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                );
            }
        }

        /**
         * Same three-way handling as confirmFinishParamReset, except that a successful format ends
         * the poll without reading any values back.
         */
        private void confirmFinishSdFormat() {
            if (mCameraManager != null) {
                mCameraManager.getApi().getSdFormat(
                        new JsonHttpURLConnectionTask.CompletionHandler() {
                            @Override
                            public void onResponse(HttpURLConnectionResponse response,
                                                   JSONObject jsonObject, Exception e) {
                                try {
                                    if (HttpURLConnectionResponse.isOK(response)) {
                                        Resp resp = CameraServiceApi.getResp(jsonObject);
                                        if (resp.isSuccess()) {
                                            cancelTimerAndDismissHud();
                                        }
                                        else if (resp != Resp.IN_PROGRESS) {
                                            Log.w(TAG, "getSdFormat: unknown resp=" + resp);
                                            showSdFormatErrorAlert();
                                            cancelTimerAndDismissHud();
                                        }
                                    }
                                    else {
                                        Log.e(TAG, "getSdFormat fail");
                                        showSdFormatErrorAlert();
                                        cancelTimerAndDismissHud();
                                    }
                                }
                                catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                );
            }
        }

        /**
         * Shows the format error alert and reports the format-error screen resource to the
         * analytics sender.
         */
        private void showSdFormatErrorAlert() {
            AlertUtil.errorAlert(getActivity(),
                    R.string.format_error_title,
                    R.string.format_error_message);
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_j05_5);
        }

        /**
         * On HTTP failure the row shows "--" so it is not left blank; on success the response
         * string is used, and a null string leaves the summary unchanged.
         */
        private void getCamVersion() {
            if (mCameraManager != null) {
                mCameraManager.getApi().getCamVersion(
                        new JsonHttpURLConnectionTask.CompletionHandler() {
                            @Override
                            public void onResponse(HttpURLConnectionResponse response,
                                                   JSONObject jsonObject, Exception e) {
                                try {
                                    if (HttpURLConnectionResponse.isOK(response)) {
                                        String resp =
                                                CameraServiceApi.getRespString(jsonObject);
                                        setupCameraVersionPreference(resp);
                                    }
                                    else {
                                        Log.e(TAG, "getCamVersion fail");
                                        setupCameraVersionPreference("--");
                                    }
                                }
                                catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                );
            }
        }

        /**
         * The reply integer selects the list entry whose value is its string form; for example, a
         * reply of 2 selects the entry valued "2", and Volume.fromInt supplies the logged text.
         */
        private void getVolume() {
            if (mCameraManager != null) {
                mCameraManager.getApi().getVolume(
                        new JsonHttpURLConnectionTask.CompletionHandler() {
                            @Override
                            public void onResponse(HttpURLConnectionResponse response,
                                                   JSONObject jsonObject, Exception e) {
                                try {
                                    if (HttpURLConnectionResponse.isOK(response)) {
                                        int resp =
                                                CameraServiceApi.getRespByInt(jsonObject);
                                        Volume val = Volume.fromInt(resp);
                                        Log.i(TAG, "getVolume: " + val);
                                        ListPreference volume = (ListPreference)findPreference("camera_volume");
                                        if (volume != null) {
                                            // With no entry selected yet, the summary becomes the
                                            // Volume's text; otherwise it is refreshed only when
                                            // empty, and setSummary with null falls back to the
                                            // selected entry label.
                                            if (volume.getEntry() == null) {
                                                volume.setValueIndex(volume.findIndexOfValue(String.valueOf(resp)));
                                                volume.setSummary(val.toString());
                                            } else {
                                                volume.setValueIndex(volume.findIndexOfValue(String.valueOf(resp)));
                                                if (TextUtils.isEmpty(volume.getSummary())) {
                                                    setSummary(volume, null);
                                                }
                                            }
                                        }
                                    }
                                    else {
                                        Log.e(TAG, "getVolume fail");
                                    }
                                }
                                catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                );
            }
        }

        /**
         * Only logs an HTTP failure; the list keeps the user's choice whatever the camera replies.
         */
        private void setVolume(Volume volume) {
            if (mCameraManager != null) {
                mCameraManager.getApi().setVolume(volume,
                        new JsonHttpURLConnectionTask.CompletionHandler() {
                            @Override
                            public void onResponse(HttpURLConnectionResponse response,
                                                   JSONObject jsonObject, Exception e) {
                                try {
                                    if (HttpURLConnectionResponse.isOK(response)) {
                                        //Nop
                                    }
                                    else {
                                        Log.e(TAG, "setVolume fail");
                                    }
                                }
                                catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                );
            }
        }

        /**
         * Same fill logic as getVolume, except that on first fill biz cameras keep their existing
         * summary instead of the SleepTime text.
         */
        private void getSleepTime() {
            if (mCameraManager != null) {
                mCameraManager.getApi().getSleepTime(
                        new JsonHttpURLConnectionTask.CompletionHandler() {
                            @Override
                            public void onResponse(HttpURLConnectionResponse response,
                                                   JSONObject jsonObject, Exception e) {
                                try {
                                    if (HttpURLConnectionResponse.isOK(response)) {
                                        int resp =
                                                CameraServiceApi.getRespByInt(jsonObject);
                                        SleepTime val = SleepTime.fromInt(resp);
                                        Log.i(TAG, "getSleepTime: " + val);
                                        ListPreference volume = (ListPreference)findPreference("sleep_time");
                                        if (volume != null) {
                                            if (volume.getEntry() == null) {
                                                volume.setValueIndex(volume.findIndexOfValue(String.valueOf(resp)));
                                                if (!mCameraManager.isBizCamera()) {
                                                    volume.setSummary(val.toString());
                                                }
                                            } else {
                                                volume.setValueIndex(volume.findIndexOfValue(String.valueOf(resp)));
                                                if (TextUtils.isEmpty(volume.getSummary())) {
                                                    setSummary(volume, null);
                                                }
                                            }
                                        }
                                    }
                                    else {
                                        Log.e(TAG, "getSleepTime fail");
                                    }
                                }
                                catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                );
            }
        }

        /**
         * Only logs an HTTP failure; the sleep time list is not reverted.
         */
        private void setSleepTime(SleepTime time) {
            if (mCameraManager != null) {
                mCameraManager.getApi().setSleepTime(time,
                        new JsonHttpURLConnectionTask.CompletionHandler() {
                            @Override
                            public void onResponse(HttpURLConnectionResponse response,
                                                   JSONObject jsonObject, Exception e) {
                                try {
                                    if (HttpURLConnectionResponse.isOK(response)) {
                                        //Nop
                                    }
                                    else {
                                        Log.e(TAG, "setSleepTime fail");
                                    }
                                }
                                catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                );
            }
        }

        /**
         * Same fill logic as getSleepTime, including the biz camera exception, applied to the
         * TRANSFER_SIZE list.
         */
        private void getTransferSize() {
            if (mCameraManager != null) {
                mCameraManager.getApi().getTransferSize(
                        new JsonHttpURLConnectionTask.CompletionHandler() {
                            @Override
                            public void onResponse(HttpURLConnectionResponse response,
                                                   JSONObject jsonObject, Exception e) {
                                try {
                                    if (HttpURLConnectionResponse.isOK(response)) {
                                        int resp =
                                                CameraServiceApi.getRespByInt(jsonObject);
                                        TransferSize val = TransferSize.fromInt(resp);
                                        Log.i(TAG, "getTransferSize: " + val);
                                        ListPreference  volume = (ListPreference)findPreference("TRANSFER_SIZE");
                                        if (volume != null) {
                                            if (volume.getEntry() == null) {
                                                volume.setValueIndex(volume.findIndexOfValue(String.valueOf(resp)));
                                                if (!mCameraManager.isBizCamera()) {
                                                    volume.setSummary(val.toString());
                                                }
                                            } else {
                                                volume.setValueIndex(volume.findIndexOfValue(String.valueOf(resp)));
                                                if (TextUtils.isEmpty(volume.getSummary())) {
                                                    setSummary(volume, null);
                                                }
                                            }
                                        }
                                    }
                                    else {
                                        Log.e(TAG, "getTransferSize fail");
                                    }
                                }
                                catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                );
            }
        }

        /**
         * Only logs an HTTP failure; the transfer size list is not reverted.
         */
        private void setTransferSize(TransferSize size) {
            if (mCameraManager != null) {
                mCameraManager.getApi().setTransferSize(size,
                        new JsonHttpURLConnectionTask.CompletionHandler() {
                            @Override
                            public void onResponse(HttpURLConnectionResponse response,
                                                   JSONObject jsonObject, Exception e) {
                                try {
                                    if (HttpURLConnectionResponse.isOK(response)) {
                                        //Nop
                                    }
                                    else {
                                        Log.e(TAG, "setTransferSize fail");
                                    }
                                }
                                catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                );
            }
        }

        /**
         * Same 0/1 handling as getAutoTransferFromCamera, applied to the location switch; other
         * values are only logged.
         */
        private void getLocationSetting() {
            Log.i(TAG, "getLocationSetting");
            if (mCameraManager != null) {
                mCameraManager.getApi().getLocationSetting(
                        new JsonHttpURLConnectionTask.CompletionHandler() {
                            @Override
                            public void onResponse(HttpURLConnectionResponse response,
                                                   JSONObject jsonObject, Exception e) {
                                try {
                                    if (HttpURLConnectionResponse.isOK(response)) {
                                        int resp = CameraServiceApi.getRespByInt(jsonObject);
                                        if (resp == 0 || resp == 1) {
                                            SwitchPreference autoTransferCheckBox
                                                    = (SwitchPreference) findPreference(LACATION_SETTING);
                                            autoTransferCheckBox.setChecked(resp == 1);
                                        } else {
                                            Log.w(TAG, "Unknown resp=" + resp);
                                        }
                                    } else {
                                        Log.e(TAG, "getAutoTransferFromCamera fail");
                                    }
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                );
            }
        }

        /**
         * Like setAutoTransferToCamera: the switch is set to the sent value only when both the
         * HTTP response and the camera's response code report success.
         */
        private void setLocationSetting(final boolean on) {
            Log.i(TAG, "setLocationSetting:" + on);
            if (mCameraManager != null) {
                mCameraManager.getApi().setLocationSetting(on,
                        new JsonHttpURLConnectionTask.CompletionHandler() {
                            @Override
                            public void onResponse(HttpURLConnectionResponse response,
                                                   JSONObject jsonObject, Exception e) {
                                try {
                                    if (HttpURLConnectionResponse.isOK(response)
                                            && CameraServiceApi.isRespOK(jsonObject)) {
                                        SwitchPreference autoTransferCheckBox
                                                = (SwitchPreference)findPreference(LACATION_SETTING);
                                        autoTransferCheckBox.setChecked(on);
                                    }
                                }
                                catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                );
            }
        }
        /**
         * Does nothing when no poll is running. Otherwise ends the poll started by resetCamera or
         * the format confirmation, stops listening for the completion broadcast and removes
         * the HUD. Whichever of the poll result or the broadcast arrives first takes this path.
         */
        private void cancelTimerAndDismissHud() {
            if (mTimer == null) {
                return;
            }
            mTimer.cancel();
            mTimer = null;
            // The mTimer null check above ensures the receiver is unregistered once per
            // registration, even when both the poll and the broadcast reach this method.
            mTaskCompleteReceiver.unregister(getActivity());
            dismissHud();
        }

        /**
         * Shows the HUD only if none is up, so a second call keeps the first message; with no
         * cancel button, the HUD goes away only through dismissHud.
         */
        private void showHud(int messageRes) {
            if (mCopyingHud == null) {
                mCopyingHud = CopyingHudFragment.newInstance()
                        .setTitle("")
                        .setMessage(messageRes)
                        .setHasCancelButton(false)
                        .setIsShowActivityIndicator(true)
                        .show(getActivity());
            }
        }

        /**
         * Clearing the field lets the next job's showHud create a fresh HUD.
         */
        private void dismissHud() {
            if (mCopyingHud != null) {
                mCopyingHud.dismiss();
                mCopyingHud = null;
            }
        }

        /**
         * Acts only on keyed list preferences; a null summary falls back to the selected entry's
         * label, for example "Low" when the second of the entries "Off" and "Low" is selected.
         */
        private void setSummary(Preference preference, CharSequence summary) {
            Log.i(TAG, "Will setSummary(" + preference + ", " + summary + ")");
            if (preference != null && preference.hasKey()) {
                if (preference instanceof ListPreference) {
                    ListPreference listPreference = (ListPreference)preference;
                    listPreference.setSummary(summary != null ? summary : listPreference.getEntry());
                    Log.i(TAG, "Did setSummary(" + preference + ", " + summary + ")");
                }
            }
        }

    }

}
