/*
 * Runs the app's top screen. It builds the button grid and the connection-status area, sends
 * button taps to the pairing, remote view, photo and settings screens, and keeps the status icons
 * in step with broadcasts. onResume blocks entry until the terms and introduction are accepted and
 * then refreshes the status views. After a 1.5 second delay, onResume_next restarts camera search
 * and asks for storage and location permissions; onPause cancels that delay and unregisters the
 * three receivers onResume registered. Two cursor loaders over the image-push providers animate
 * the get-image button and feed the copy-progress HUD. The layout, SSID-text and icon updaters
 * share mCurrentLayoutConnectionStatus and mTextSSID..mTextSSID3, so they must run in that order.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.Manifest;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.ImagePushManager;
import jp.co.dradania.exilimconnectnext.camera.ImagePushPhaseProvider;
import jp.co.dradania.exilimconnectnext.camera.ImagePushProvider;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.camera.params.CameraApiVersion;
import jp.co.dradania.exilimconnectnext.camera.params.ConnectedCameraAppMode;
import jp.co.dradania.exilimconnectnext.camera.params.ImagePushTransferType;
import jp.co.dradania.exilimconnectnext.exilim_album.ExilimAlbumLauncher;
import jp.co.dradania.exilimconnectnext.exilim_analyzer.ExilimAnaLyzerLauncher;
import jp.co.dradania.exilimconnectnext.runtimepermission.ActivityWithPermissionUtil;
import jp.co.dradania.exilimconnectnext.runtimepermission.PermissionUtil;
import jp.co.dradania.exilimconnectnext.scene.SceneLauncher;
import jp.co.dradania.exilimconnectnext.snapstory.SnapStoryNotificationMgr;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.BleUtil;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;
import jp.co.dradania.exilimconnectnext.util.DelayedTask;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;

/**
 * cameraApplication First screen
 */
public class MainActivity extends ActivityWithPermissionUtil implements View.OnClickListener, LoaderManager.LoaderCallbacks<android.database.Cursor> {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Public so other screens can use it. Results with this code come from the screen opened by
     * startMTCameraConnectActivity, and onActivityResult turns them into the two
     * back-from-activity flags.
     */
    public static final int REQUEST_CODE_CAMERA_CONNECT = 10;

    /**
     * Request codes matched in onActivityResult. Codes 1 to 3 schedule a service restart two
     * seconds after the child screen returns, 8 restarts at once, 7 handles the terms outcome, and
     * 4, 5, 6 and 9 are ignored.
     */
    private static final int REQUEST_CODE_RECEIVE_PHOTO = 1;
    private static final int REQUEST_CODE_MULTI_VIEW = 2;
    private static final int REQUEST_CODE_LIVE = 3;
    private static final int REQUEST_CODE_PAIRING = 4;
    private static final int REQUEST_CODE_SETTING = 5;
    private static final int REQUEST_CODE_ALBUM_SETTING = 6;
    private static final int REQUEST_CODE_USEPOLICY = 7;
    private static final int REQUEST_CODE_WIFI_SETTING = 8;
    private static final int REQUEST_CODE_SELECT_DEVICE = 9;
    /**
     * Milliseconds onResume_next waits before restarting camera search, re-enabling the buttons
     * and asking for permissions. onPause cancels a wait that has not fired yet.
     */
    private static final int RESUME_DELAY = 1500;
    /**
     * Loader IDs that both onCreateLoader and onLoadFinished switch on, to tell the per-image
     * cursor from the overall push-phase cursor.
     */
    private static final int LOADER_ID_IMAGES = 0;
    private static final int LOADER_ID_PHASE = 1;

    /**
     * Callback for showSelectBleDeviceAlert. The address is null when no device is paired, none of
     * the paired devices is connected, or the phone is joined to an unpaired camera's network.
     */
    public interface DeviceSelectHandler {
        public void onDeviceSelected(String inAddress);
    }

    /**
     * Buttons that get this activity as click listener in onCreate and are enabled or disabled
     * together by setEnableToViews. Ids missing from the inflated layout are skipped in both
     * places.
     */
    final int[] VIEW_IDS = new int[] {
            R.id.button_look_in, R.id.button_pairing, R.id.button_remote,
            R.id.button_status, R.id.button_scene, R.id.button_snap_story,
            R.id.button_get_image, R.id.button_setting, R.id.button_setting_41,
    };

    /**
     * Views hidden once in onCreate. The message label among them reappears only through
     * updateMessageLabel.
     */
    final int[] HIDE_VIEW_IDS = new int[] {
            R.id.text_layoutinfo, R.id.res_layoutinfo, R.id.mesage_label
    };

    /**
     * Text views of the active connection layout. updateCameraSSID fills them, and
     * updateCameraIcon and setCameraIconImageFromConnectionLayout later read their text back, so
     * they hold stale views until updateCameraSSID has run for the current layout.
     */
    private TextView mTextSSID;
    private TextView mTextSSID2;
    private TextView mTextSSID3;
    /**
     * Pairing and camera icon views. The updaters re-point these fields at the views of whichever
     * layout or row is active, so each field refers to different views over time.
     */
    private ImageView mIconPairing;
    private ImageView mIconPairing2;
    private ImageView mImageCamera;
    private ImageView mImageCamera2;
    private ImageView mImageCamera3;
    private ImageButton mButtonGetImage;
    private TextView mMessageLabel;

    /**
     * The three alternative connection-status layouts, looked up only outside isGolfApp.
     * updateCameraConnectionLayout shows exactly one of them and stores it in
     * mCurrentLayoutConnectionStatus. That field stays null whenever isGolfOrBiz is true, because
     * every caller of that method is guarded by !isGolfOrBiz.
     */
    private View mLayoutConnectionStatus;
    private View mLayoutConnectionStatus2;
    private View mLayoutConnectionStatus3;
    private View mCurrentLayoutConnectionStatus;

    /**
     * Non-null only while the auto-transfer HUD is showing. showCopyingHud creates it once and
     * dismissCopyingHud clears it.
     */
    private CopyingHudFragment mCopyingHud;
    /**
     * Camera address last taken from a connection broadcast or from a connected camera manager. It
     * is passed as the ADDRESS extra to child screens and used to look up the manager when a push
     * is cancelled.
     */
    private CameraAddressInfo mAddress;
    /**
     * Image-push mode learned on connection. AUTO blocks both connect helpers and makes the
     * get-image button open the HUD; null makes that button only log. It is cleared once the push
     * phase reaches COMPLETE.
     */
    private ImagePushTransferType mTransferType;
    private TranslateAnimation mReceivePhotoAnime;

    private App mApp;

    /**
     * Each receiver is registered in onResume and unregistered in onPause, so status updates only
     * reach this screen while it is in the foreground.
     */
    private BroadcastReceiverWithFilter mBleStatusReceiver = new BleStatusReceiver();
    private BroadcastReceiverWithFilter mCameraExistenceReceiver = new CameraExistenceReceiver();
    private BroadcastReceiverWithFilter mConnectionSeqenceReceiver = new ConnectionSeqenceReceiver();

    /**
     * Both are set when a REQUEST_CODE_CAMERA_CONNECT result comes back; the first is also set by
     * startToSearchCameraIfNeed after some MT screens. startToSearchCameraIfNeed consumes the
     * first flag and receiveConnectionSeqenceMessage consumes the second, each on its next pass.
     */
    private boolean mIsBackActivityForResume = false;
    private boolean mIsBackActivityConnectReceiver = false;
    /**
     * SSID that was connected when the camera reported it is unsupported, recorded only in the
     * normal app. isConnectedCameraNotPairing and isCantSupportCameraSSID compare against it to
     * flag that network.
     */
    private String mCantSupportCameraSSID;

    /**
     * Set when the terms screen returns without acceptance. The following onResume then finishes
     * this activity instead of reopening the terms screen.
     */
    private boolean mNotConfirmed;

    /**
     * True from the moment a permission request starts until its result handler or dialog resets
     * it. onResume_next reads it so that a resume caused by the request itself does not start a
     * second chain of requests.
     */
    private boolean mIsRequestingPermissions = false;

    private DelayedTask mDelayedResume = new DelayedTask();

    /**
     * Limits the background-location notice to one showing per activity instance.
     */
    private boolean mIsCollectingUserLocationAlerted = false;

    private void setTransferType(ImagePushTransferType inTransferType) {
        mTransferType = inTransferType;
    }

    @Override
    public void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_main);
        {
            Intent wIntent = getIntent();
            if (wIntent != null) {
                Log.i(TAG, "Uri: \"" + wIntent.getData() + "\"");
            }
        }
        mApp = App.getApp(this);
        {
            for (int id : HIDE_VIEW_IDS)
                findViewById(id).setVisibility(View.GONE);
        }
        // layout init
        if (!mApp.isGolfApp()) {
            // Only outside the golf app are these layouts looked up; in the golf app the fields
            // stay null and only the isGolfOrBiz paths touch the status area.
            mLayoutConnectionStatus = findViewById(R.id.connection_status_1);
            mLayoutConnectionStatus2 = findViewById(R.id.connection_status_2);
            mLayoutConnectionStatus3 = findViewById(R.id.connection_status_3);
        }
        mIconPairing = (ImageView) findViewById(R.id.icon_pairing);
        mIconPairing2 = (ImageView) findViewById(R.id.icon_pairing2);
        mImageCamera = (ImageView) findViewById(R.id.image_camera);
        mButtonGetImage = (ImageButton) findViewById(R.id.button_get_image);
        mMessageLabel = (TextView) findViewById(R.id.mesage_label);
        for (int id : VIEW_IDS)
            setOnClickListener(id);

        // The second pairing icon and the get-image button start hidden. The pairing updaters show
        // the icon only for more than one paired device, and the loader callbacks show the button
        // while a push runs.
        mIconPairing2.setVisibility(View.GONE);
        mButtonGetImage.setVisibility(View.GONE);
        setGetImageButtonVisibility(false);
        // Decided once at creation: the snap story button and the alternate setting button either
        // together replace the plain setting button, or both stay hidden.
        setupSnapStoryIconVisibility();
        // CursorLoader delivers each cursor to onLoadFinished now, and again when the provider
        // notifies a change on its URI. These deliveries drive the push animation and the HUD
        // progress.
        getLoaderManager().initLoader(LOADER_ID_IMAGES, null, this);
        getLoaderManager().initLoader(LOADER_ID_PHASE, null, this);
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        mApp.willTerminate();
        HandlerUtil.postOnMainLooper(new Runnable() {
            @Override
            public void run() {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 2000L);
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

        // With Wi-Fi connected the buttons stay disabled until the delayed task in onResume_next
        // turns them back on about 1.5 seconds later. Without Wi-Fi they are usable at once.
        if (mApp.isWiFiConnected())
            setEnableToViews(false);
        else
            setEnableToViews(true);

        Log.i(TAG, "onResume");
        mBleStatusReceiver.register(this);
        mCameraExistenceReceiver.register(this);
        mConnectionSeqenceReceiver.register(this);
        mApp.setMTFinishState(false);

        if (!AppPreferences.getTermsOfUseAccepted(this)) {
            // terms of use not accepted yet
            if (mNotConfirmed) {
                finish();

            } else {
                startActivityForResult(intentWithClass(UsePolicyActivity.class), REQUEST_CODE_USEPOLICY);
            }
        } else if (!AppPreferences.getIntroductionAccepted(this) && !mApp.isBizApp()) {
            // opening mode
            startActivity(intentWithClass(Introduction.class)
                    .putExtra("IsOpeningMode", true)
            );

        } else {
            // Each of these updaters reads fields the one before it sets (the chosen layout, then
            // the SSID texts), so their order must be kept. onResume_next runs the same sequence
            // again.
            if (!isGolfOrBiz()) {
                updateCameraConnectionLayout();
                updateCameraSSID();
                updateParingIcon();
            }
            updateCameraIcon();

            if (isGolfOrBiz()) {
                updateCameraAndMTSSID();
                updateParingIconForMT();
            }

            // The notice appears at most once per instance. onResume_next waits for the OK tap, so
            // the permission requests it starts come after the explanation.
            if (!mIsCollectingUserLocationAlerted
                    && !PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                // The flag is set before the dialog is shown, so a resume while the dialog is
                // still up goes straight to onResume_next.
                mIsCollectingUserLocationAlerted = true;
                // show the alert
                AlertUtil.showAlert(MainActivity.this, 0,
                        getString(R.string.collecting_user_location_title),
                        getString(R.string.collecting_user_location_message),
                        R.string.ok, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onResume_next();
                    }
                });

            } else {
                onResume_next();
            }
        }
    }

    /**
     * Finishes resuming: notifies App, schedules the delayed search and permission chain, and
     * repeats the status refresh so the views reflect state after any notice dialog.
     */
    private void onResume_next() {
        mApp.onResumeOnMainActivity();

        // request permissions only when no permission request is in progress
        final boolean willRequestPermission = !mIsRequestingPermissions;

        // onPause cancels this task, so leaving the screen within 1.5 seconds skips the search,
        // the button re-enabling and the permission requests until the next resume.
        mDelayedResume.start(new Runnable() {
            @Override
            public void run() {
                mApp.willResume();
                GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_b02_1);
                startToSearchCameraIfNeed();
                // Turns back on the buttons that onResume disabled when Wi-Fi was connected.
                HandlerUtil.postOnMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        setEnableToViews(true);
                    }
                });

                // Storage is asked first only until App records that check as done; its completion
                // then runs the three location checks. Otherwise the location checks start
                // directly. The three location checks start one after another without waiting for
                // each other's results.
                if (willRequestPermission) {
                    if (!mApp.didCheckPermissionForStorageAccessJustAfterStarting()) {
                        checkPermissionForStorageAccess(new Runnable() {
                            @Override
                            public void run() {
                                checkPermissionForLocation();
                                checkPermissionForFineLocation();
                                checkPermissionForBackgroundLocation();
                            }
                        });
                    } else {
                        checkPermissionForLocation();
                        checkPermissionForFineLocation();
                        checkPermissionForBackgroundLocation();
                    }
                }
            }
        }, RESUME_DELAY);

        if (!isGolfOrBiz()) {
            updateCameraConnectionLayout();
            updateCameraSSID();
            updateParingIcon();
        }
        updateCameraIcon();

        if (isGolfOrBiz()) {
            updateCameraAndMTSSID();
            updateParingIconForMT();
        }
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        stopReceivePhotoAnime();
        mDelayedResume.cancelStart();
        mBleStatusReceiver.unregister(this);
        mCameraExistenceReceiver.unregister(this);
        mConnectionSeqenceReceiver.unregister(this);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_look_in:
                // view
                if(mApp.isWifiEnabled()) {
                    showSelectBleDeviceAlert(R.string.look_in_camera_s_photo, new DeviceSelectHandler() {
                        @Override
                        public void onDeviceSelected(String inAddress) {
                            // In the golf app with an MT address list, the MT connect screen is
                            // used when some MT device is connected and pairing is needed.
                            // Otherwise control falls through to the plain camera connect screen
                            // below.
                            if (mApp.isGolfApp() && mApp.getMTBleAddressList() != null) {
                                boolean isNeedPairing = true;
                                final CameraManager wCameraManager = mApp.firstCameraManager();
                                // isNeedPairing is false only for a golf camera whose API version
                                // is below VERSION_800. Such a camera skips the MT loop's branch
                                // entirely.
                                if (wCameraManager != null && wCameraManager.isGolfCamera() && wCameraManager.getApiVersion().compareTo(CameraApiVersion.VERSION_800) < 0) {
                                    isNeedPairing = false;
                                }
                                for (String wAddress : mApp.getMTBleAddressList()) {
                                    if (mApp.getConnectionStateForMT(wAddress) == BluetoothLeClient.ConnectionState.CONNECTED && isNeedPairing) {
                                        // Both outcomes return, so the first qualifying MT address
                                        // decides. Wifi mode 1 goes with the selected address when
                                        // it is connected, and mode 0 with null otherwise.
                                        if (wCameraManager != null || (mApp.getBleAddressList() != null && mApp.getBleAddressList().size() >= 1)) {
                                            if (mApp.getConnectionState(inAddress) == BluetoothLeClient.ConnectionState.CONNECTED) {
                                                startMTCameraConnectActivity(AppMode.WEBSERVER, 1, inAddress);
                                            } else {
                                                //カメラが見つからなかった
                                                startMTCameraConnectActivity(AppMode.WEBSERVER, 0, null);
                                            }
                                            return;
                                        }
                                    }
                                }
                            }
                            // Wifi mode 1 carries the connected camera's address. Mode 0 with null
                            // opens the connect screen without a device.
                            if (mApp.getConnectionState(inAddress) == BluetoothLeClient.ConnectionState.CONNECTED) {
                                startCameraConnectActivity(AppMode.WEBSERVER, 1, inAddress);
                            } else {
                                //カメラが見つからなかった
                                startCameraConnectActivity(AppMode.WEBSERVER, 0, null);
                            }
                        }
                    });
                }
                else {
                    showWiFiOffAlert();
                }
                break;
            case R.id.button_pairing:
                // With Wi-Fi enabled, it checks OS and then hardware support for Bluetooth LE
                // before opening device selection in the golf app or pairing elsewhere. With Wi-Fi
                // off, only the golf app still goes on to device selection, and the others get the
                // Wi-Fi-off alert.
                if(mApp.isWifiEnabled()) {
                    if (BleUtil.isAvalableWithOSVersion()) {
                        if (BleUtil.isAvalableWithHardware(this)) {
                            if (mApp.isGolfApp()) {
                                startActivityForResult(intentWithClass(SelectToDeviceActivity.class), REQUEST_CODE_SELECT_DEVICE);
                            } else {
                                startActivityForResult(intentWithClass(PairingActivity.class), REQUEST_CODE_PAIRING);
                            }
                        } else {
                            AlertUtil.errorAlert(MainActivity.this, R.string.hardware_not_support_bluetooth_le);
                        }
                    } else {
                        AlertUtil.errorAlert(MainActivity.this, R.string.os_not_support_bluetooth_le);
                    }
                    break;
                }
                else {
                    if(mApp.isGolfApp()){
                        if (BleUtil.isAvalableWithOSVersion()) {
                            if (BleUtil.isAvalableWithHardware(this)) {
                                startActivityForResult(intentWithClass(SelectToDeviceActivity.class), REQUEST_CODE_SELECT_DEVICE);
                            } else {
                                AlertUtil.errorAlert(MainActivity.this, R.string.hardware_not_support_bluetooth_le);
                            }
                        } else {
                            AlertUtil.errorAlert(MainActivity.this, R.string.os_not_support_bluetooth_le);
                        }
                        break;
                    }else {
                        showWiFiOffAlert();
                    }
                }
                break;
            case R.id.button_remote:
                // remote
                if(mApp.isWifiEnabled()) {
                    boolean showLiveView = true;
                    // In the golf app the first BLE address and the first MT address are used
                    // instead of asking the user. Each is an empty string when its list is null or
                    // empty, and getConnectionState is then asked about that empty string.
                    if (mApp.isGolfApp()) {
                        boolean isNeedPairing = true;
                        final CameraManager wCameraManager = mApp.firstCameraManager();
                        if (wCameraManager != null && wCameraManager.isGolfCamera() && wCameraManager.getApiVersion().compareTo(CameraApiVersion.VERSION_800) < 0) {
                            isNeedPairing = false;
                        }
                        String wMTAddress = "";
                        if (mApp.getMTBleAddressList() != null && mApp.getMTBleAddressList().size() > 0) {
                            wMTAddress = mApp.getMTBleAddressList().get(0);
                        }
                        String wBleAddress = "";
                        if (mApp.getBleAddressList() != null && mApp.getBleAddressList().size() > 0) {
                            wBleAddress = mApp.getBleAddressList().get(0);
                        }
                        // When both the camera and the MT device are connected and pairing is
                        // needed, the MT connect screen opens with wifi mode 1 and the camera
                        // address. MTCameraConnectActivity opens without extras only when there is
                        // neither a camera manager nor any BLE address. Both paths return.
                        if (mApp.getConnectionState(wBleAddress) == BluetoothLeClient.ConnectionState.CONNECTED) {
                            if (mApp.getConnectionStateForMT(wMTAddress) == BluetoothLeClient.ConnectionState.CONNECTED && isNeedPairing) {
                                if (wCameraManager != null || (mApp.getBleAddressList() != null && mApp.getBleAddressList().size() >= 1)) {
                                    boolean isCameraConnected = false;
                                    if (mApp.getConnectionState(wBleAddress) == BluetoothLeClient.ConnectionState.CONNECTED) {
                                        startMTCameraConnectActivity(AppMode.LIVEVIEW, 1, wBleAddress);
                                        isCameraConnected = true;
                                    }
                                    if (!isCameraConnected) {
                                        //カメラが見つからなかった
                                        startMTCameraConnectActivity(AppMode.LIVEVIEW, 0, null);
                                    }
                                    return;
                                }
                                startActivity(new Intent(this, MTCameraConnectActivity.class));
                                return;
                            }
                        }
                        // Reached when the camera is not connected or pairing is not needed. A
                        // connected MT device still routes to the MT screens, with mode 0 when
                        // cameras are listed and Wi-Fi is connected, and it suppresses the
                        // live-view picker below.
                        if (mApp.getConnectionStateForMT(wMTAddress) == BluetoothLeClient.ConnectionState.CONNECTED) {
                            if (!mApp.isCameraListEmpty() && mApp.isWiFiConnected()) {
                                startMTCameraConnectActivity(AppMode.LIVEVIEW, 0, null);
                            } else {
                                startActivity(new Intent(this, MTCameraConnectActivity.class));
                            }
                            showLiveView = false;
                        }
                    }
                    if (showLiveView) {
                        showSelectBleDeviceAlert(R.string.live_view, new DeviceSelectHandler() {
                            @Override
                            public void onDeviceSelected(String inAddress) {
                                if (mApp.getConnectionState(inAddress) == BluetoothLeClient.ConnectionState.CONNECTED) {
                                    // The golf and biz apps connect at once. Other apps show a
                                    // remote-capture warning and connect only when OK is tapped.
                                    if (mApp.isGolfApp() || mApp.isBizApp()) {
                                        startCameraConnectActivity(AppMode.LIVEVIEW, 1, inAddress);
                                    } else {
                                        // warn before starting remote capture
                                        AlertUtil.showAlert(MainActivity.this,
                                                0, R.string.operation_history_live_view,
                                                R.string.start_remote_capture_warning,
                                                R.string.ok, R.string.cancel,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        startCameraConnectActivity(AppMode.LIVEVIEW, 1, inAddress);
                                                    }
                                                });
                                    }
                                } else {
                                    //カメラが見つからなかった
                                    startCameraConnectActivity(AppMode.LIVEVIEW, 0, null);
                                }
                            }
                        });
                    }
                }else {
                    showWiFiOffAlert();
                }
                break;
            case R.id.button_status:
                // e-Camera(album)
                if (mApp.isBizApp()) {
                    SceneLauncher.launchWithReferer(this, "casio_exc_top", null);
                } else if(mApp.isGolfApp()) {
                    ExilimAnaLyzerLauncher.launch(this, null);
                } else {
                    ExilimAlbumLauncher.launch(this, null);
                }
                break;
            case R.id.button_scene:
                // scene
                SceneLauncher.launchWithReferer(this, "casio_exc_top", null);
                break;
            case R.id.button_snap_story:
                // snap story
                SnapStoryNotificationMgr.launch(this, null);
                break;
            case R.id.button_get_image:
                // get image (auto transfer & pull)
                if (mTransferType == null) {
                    Log.w(TAG, "TransferType is null, but image-push button is appear");
                    break;
                }
                if (mTransferType == ImagePushTransferType.AUTO) {
                    showCopyingHud(); // auto transfer
                    break;
                }
                // download picture from camera
                startActivityForResult(intentWithClass(ReceivePhotoActivity.class)
                        .putExtra("ADDRESS", mAddress), REQUEST_CODE_RECEIVE_PHOTO);
                break;
            case R.id.button_setting:
            // Both setting buttons open the same screen; setupSnapStoryIconVisibility shows only
            // one of them.
            case R.id.button_setting_41:
                // setting
                startActivityForResult(intentWithClass(SettingActivity.class)
                        .putExtra("ADDRESS", mAddress), REQUEST_CODE_SETTING);
                break;
            default:
        }
    }

    @Override
    protected void onActivityResult(int inRequestCode, int inResultCode, Intent inData) {
        Log.i(TAG, "onActivityResult(" + inRequestCode + ", " + inResultCode + ", " + inData + ")");
        switch (inRequestCode) {
            case REQUEST_CODE_RECEIVE_PHOTO:
            case REQUEST_CODE_MULTI_VIEW:
            case REQUEST_CODE_LIVE:
                // Restart waits two seconds after the receive, multi-view or live screens return,
                // while a return from Wi-Fi settings restarts at once.
                HandlerUtil.postOnMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        mApp.reSrartBonjourServiceIfWiFiConnected();
                    }
                }, 2000L);
                break;
            case REQUEST_CODE_CAMERA_CONNECT:
                // Marks that the MT connect screen just returned. The next camera search and the
                // next ready message then skip reopening a mode screen, once each.
                mIsBackActivityForResume = true;
                mIsBackActivityConnectReceiver = true;
                break;
            case REQUEST_CODE_WIFI_SETTING:
                mApp.reSrartBonjourServiceIfWiFiConnected();
                break;
            case REQUEST_CODE_USEPOLICY:
                // A refusal only sets mNotConfirmed; the finish happens in the following onResume.
                // An acceptance logs the install status and the pairing count, which is 0 when the
                // display name list is null, and stores the count the sender returns.
                if (!AppPreferences.getTermsOfUseAccepted(this)) {
                    Log.i(TAG, "Terms of use not accepted. finish this activity.");
                    mNotConfirmed = true;
                    break;
                }

                //App Status log
                GoogleAnalyticsSender.logOtherAppInstallStatus();
                //paring数ログ
                List<String> wBleList = mApp.getBleDisplayNameList();
                int wSize = 0;
                if (wBleList != null) {
                    wSize = wBleList.size();
                }
                int wPairingCount = GoogleAnalyticsSender.logParingCount(wSize);
                AppPreferences.setParingCount(wPairingCount, this);
                break;
            case REQUEST_CODE_SETTING:
            case REQUEST_CODE_PAIRING:
            case REQUEST_CODE_ALBUM_SETTING:
            case REQUEST_CODE_SELECT_DEVICE:
            default:
                break;
        }
    }

    // LoaderCallbacks<Cursor>

    @Override
    public Loader<Cursor> onCreateLoader(int inLoaderID, Bundle inArgs) {
        // The image cursor is sorted by ui_index, so onLoadFinished reads the lowest index first.
        // The phase cursor has no order, and unknown IDs get null.
        switch (inLoaderID) {
            case LOADER_ID_IMAGES:
                return new CursorLoader(this,
                        ImagePushProvider.ImagePushProviderColumns.CONTENT_URI, null, null, null,
                        "ui_index ASC");
            case LOADER_ID_PHASE:
                return new CursorLoader(this,
                    ImagePushPhaseProvider.ImagePushPhaseProviderColumns.CONTENT_URI,
                    null, null, null, null);
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor inData) {
        // Only the first row of each cursor is read. An empty cursor is logged and ignored,
        // leaving the animation and the HUD as they were.
        switch (loader.getId()) {
            case LOADER_ID_IMAGES:
                if (inData.moveToFirst()) {
                    // first
                    onImagePushEachImagePhaseChanged(
                        ImagePushManager.Phase.fromInt(inData.getInt(inData
                            .getColumnIndex("phase"))), inData);
                } else {
                    Log.w(TAG, "Fail Cursor.moveToFirst() onLoadFinished(" + loader.getId() + ")");
                }
                break;
            case LOADER_ID_PHASE:
                if (inData.moveToFirst()) {
                    // first
                    ImagePushManager.Phase wPhase = ImagePushManager.Phase
                            .fromInt(inData.getInt(inData.getColumnIndex("phase")));
                    // Phase and error code come from the same first row, so the alert below
                    // reports the error of the state just shown.
                    final ImagePushManager.Error theError = ImagePushManager.Error.fromInt(
                            inData.getInt(inData.getColumnIndex("error_code")));
                    onImagePushPhaseChanged(wPhase, inData);

                    // サムネイルの取込みに失敗したまま完了した場合に、Web APIエラーを通知します。
                    if (wPhase.equals(ImagePushManager.Phase.COMPLETE)
                        && theError.equals(ImagePushManager.Error.DOWNLOAD_THUMBNAIL_FAILED)) {
                        MainActivity theActivity = this;
                        HandlerUtil.postOnMainLooper(new Runnable() {
                            public void run() {
                                AlertUtil.errorAlert(theActivity,
                                        getString(R.string.error),
                                        String.format(getString(R.string.fmt_web_api_error),
                                                theError));
                            }
                        });
                    }
                } else {
                    Log.w(TAG, "Fail Cursor.moveToFirst() onLoadFinished(" + loader.getId() + ")");
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private void onImagePushPhaseChanged(ImagePushManager.Phase inPhase, Cursor inCursor) {
        // Any phase other than COMPLETE starts the bouncing get-image button, which does nothing
        // if it is already visible. COMPLETE stops it, posts HUD dismissal and a new camera
        // search, and clears the transfer type so AUTO no longer blocks connect actions.
        if (inPhase != ImagePushManager.Phase.COMPLETE) {
            startReceivePhotoAnime();
        } else {
            stopReceivePhotoAnime();
            HandlerUtil.postOnMainLooper(new Runnable() {
                public void run() {
                    dismissCopyingHud();
                    startToSearchCameraIfNeed();
                }
            });
            setTransferType(null);
        }
    }

    private void onImagePushEachImagePhaseChanged(ImagePushManager.Phase inPhase, Cursor inCursor) {
        // The length column may be absent. When it is present, length and total_length give the
        // HUD percentage: 3000 of 12000 shows 25. The phase argument is not used here.
        int inColumnIndex = inCursor.getColumnIndex("length");
        if (inColumnIndex != -1)
            setProgressForCopyingHud(inCursor.getLong(inColumnIndex),
                    inCursor.getLong(inCursor.getColumnIndex("total_length")));
    }

    private boolean isGolfOrBiz() {
        return mApp.isGolfApp() || mApp.isBizApp();
    }

    /**
     * Either replays an already connected camera into its mode screen, or restarts the service.
     * With no camera manager it always restarts. In golf or biz, returning from one of the three
     * MT screens named by getPrevActivity sets the back flag; with that flag set it restarts only
     * when the camera is disconnected, skipping the replay once.
     */
    private void startToSearchCameraIfNeed() {
        Log.d(TAG, "startToSearchCameraIfNeed");
        CameraManager theCameraManager = mApp.firstCameraManager();
        if(theCameraManager != null) {
            if(isGolfOrBiz()) {
                if(mApp.getPrevActivity() != null
                        && (mApp.getPrevActivity().equals(MTCameraConnectActivity.class.getSimpleName())
                                || mApp.getPrevActivity().equals(ChooseMtModeActivity.class.getSimpleName())
                                || mApp.getPrevActivity().equals(MTMultiViewActivity.class.getSimpleName()))) {
                    // The previous-activity name is cleared here so the same return is not counted
                    // twice.
                    mIsBackActivityForResume = true;
                    mApp.setPrevActivity(null);
                }
                if (mIsBackActivityForResume) {
                    mIsBackActivityForResume = false;
                    // check if app connected camera
                    if (!theCameraManager.isConnected()) {
                        mApp.reSrartBonjourServiceIfWiFiConnected();
                    }
                }else {
                    if(!simulateReceiveConnectionOk(theCameraManager)) {
                        mApp.reSrartBonjourServiceIfWiFiConnected();
                    }
                }
            }else {
                if(!simulateReceiveConnectionOk(theCameraManager)) {
                    mApp.reSrartBonjourServiceIfWiFiConnected();
                }
            }
        }else {
            mApp.reSrartBonjourServiceIfWiFiConnected();
        }
    }

    /**
     * Feeds the connected camera's address, transfer type and mode through receiveConnectionOk as
     * if a ready message had arrived. Returns false with no side effects when the manager is null
     * or not connected.
     */
    private boolean simulateReceiveConnectionOk(CameraManager inCameraManager) {
        if (inCameraManager != null && inCameraManager.isConnected()) {
            mAddress = inCameraManager.getCameraAddressInfo();
            setTransferType(inCameraManager.getTransferType());

            // get mode and handle it as if the connection had just been established
            ConnectedCameraAppMode wConnectedCameraAppMode = inCameraManager.getMode();
            receiveConnectionOk(mAddress, wConnectedCameraAppMode, mTransferType);
            return true;
        }
        return false;
    }

    private void receiveConnectionOk(CameraAddressInfo inAddress,
                                     ConnectedCameraAppMode inConnectedCameraAppMode,
                                     ImagePushTransferType inTransferType) {
        // LIVE opens remote capture, and WEB opens multi-view (the MT variant in the golf app with
        // an MT connected); each gets the address and FIRST=true. PUSH only records the transfer
        // type, and other modes do nothing.
        switch (inConnectedCameraAppMode) {
            case LIVE:
                startActivityForResult(intentWithClass(RemoteCaptureActivity.class)
                        .putExtra("ADDRESS", inAddress)
                        .putExtra("FIRST", true), REQUEST_CODE_LIVE);
                break;
            case PUSH:
                // The get-image button is not shown here; it appears once the phase loader reports
                // a phase other than COMPLETE.
                setTransferType(inTransferType);
                break;
            case WEB: // multi-view
                if(mApp.isGolfApp() && mApp.isConnectMT()) {
                    startActivityForResult(intentWithClass(MTMultiViewActivity.class)
                            .putExtra("ADDRESS", inAddress)
                            .putExtra("FIRST", true), REQUEST_CODE_MULTI_VIEW);
                }else {
                    startActivityForResult(intentWithClass(MultiViewActivity.class)
                            .putExtra("ADDRESS", inAddress)
                            .putExtra("FIRST", true), REQUEST_CODE_MULTI_VIEW);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the MESSAGE extra of PHASE broadcasts. A non-null ADDRESS extra replaces mAddress
     * first, so case 5 passes the newest address on.
     */
    private void receiveConnectionSeqenceMessage(int inMessage, Intent inIntent) {
        // set if has
        CameraAddressInfo wAddress =
                inIntent.getParcelableExtra("ADDRESS");
        if (wAddress != null)
            mAddress = wAddress;

        switch (inMessage) {
            // Message 1 clears the message label.
            case 1:
                updateMessageLabel(null);
                break;
            case 5:
                // app is ready to use
                if(isGolfOrBiz() && mIsBackActivityConnectReceiver) {
                    mIsBackActivityConnectReceiver = false;
                }else {
                    // MODE and TRANSFER_TYPE extras are cast straight to their enums, and the
                    // transfer type is stored before receiveConnectionOk reads it back.
                    ConnectedCameraAppMode wMode = (ConnectedCameraAppMode) inIntent.getSerializableExtra("MODE");
                    setTransferType((ImagePushTransferType) inIntent.getSerializableExtra("TRANSFER_TYPE"));
                    receiveConnectionOk(mAddress, wMode, mTransferType);
                    updateMessageLabel(null);
                }
                break;
            case 6:
                // get name(PREDECESSOR) & show "SOME is using the camera app..."
                String wFormerUser = inIntent.getStringExtra("PREDECESSOR");
                if (wFormerUser != null)
                    updateMessageLabel(String.format(getString(R.string.xx_using_camera), wFormerUser));
                else
                    updateMessageLabel(null);
                break;
            case 2:
                // show "this camera don't support"
                updateMessageLabel(getString(R.string.can_t_support_this_camera));
                if (mApp.isNormalApp()) {
                    mCantSupportCameraSSID = mApp.getConnectedSSID();
                }
                break;
            default:
                break;
        }
    }

    private void showCopyingHud() {
        // Creates the HUD only when none is showing, so repeated taps keep a single instance. The
        // cancel button is hidden for a golf camera at mAddress. Otherwise cancelling asks that
        // camera's manager to stop the push.
        if (mCopyingHud == null) {
            mCopyingHud = CopyingHudFragment.newInstance()
                    .setTitle(R.string.auto_transfer)
                    .setMessage(R.string.receiving_images_from_the_camera)
                    .show(this);

            if (mAddress != null) {
                CameraManager wCameraManager = mApp.cameraManagerFromAddress(mAddress);
                if (wCameraManager != null && wCameraManager.isGolfCamera()){
                    mCopyingHud.setHasCancelButton(false);
                }

            }
            mCopyingHud.setOnCancelButtonListener(new CopyingHudFragment.OnCancelButtonListener() {
                @Override
                public void onCancelButton(CopyingHudFragment inCopyingHudFragment) {
                    // cancel the image push on the camera
                    if (mAddress != null) {
                        CameraManager inCameraManager = mApp.cameraManagerFromAddress(mAddress);
                        if (inCameraManager != null) {
                            inCameraManager.cancelImagePush();
                        }
                    }
                }
            });
        }
    }

    private void setProgressForCopyingHud(long inCurrent, long inTotal) {
        if (mCopyingHud != null) {
            // Float division of current by total, times 100. A total of 0 gives infinity or NaN
            // instead of an exception.
            mCopyingHud.setProgress((float) inCurrent / inTotal * 100);
        }
    }

    private void dismissCopyingHud() {
        if (mCopyingHud != null) {
            mCopyingHud.dismiss();
            // Clearing the field lets the next showCopyingHud build a fresh HUD.
            mCopyingHud = null;
        }
    }

    private void startReceivePhotoAnime() {
        // move
        if (mButtonGetImage.getVisibility() == View.GONE) {
            mButtonGetImage.setVisibility(View.VISIBLE);
            mReceivePhotoAnime =
                    new TranslateAnimation(0, 0, 0, -20.0F);
            mReceivePhotoAnime.setDuration(400);
            mReceivePhotoAnime.setRepeatCount(Animation.INFINITE);
            mReceivePhotoAnime.setRepeatMode(Animation.REVERSE);
            mReceivePhotoAnime.setFillAfter(true);
            mReceivePhotoAnime.setInterpolator(new AccelerateDecelerateInterpolator());
            mButtonGetImage.startAnimation(mReceivePhotoAnime);
        }
    }

    private void stopReceivePhotoAnime() {
        // hide
        if (mButtonGetImage.getVisibility() == View.VISIBLE) {
            if (mReceivePhotoAnime != null && mReceivePhotoAnime.getRepeatCount() != 0) {
                mReceivePhotoAnime.setDuration(0);
                mReceivePhotoAnime.setRepeatCount(0);
                mReceivePhotoAnime.setFillAfter(false);
                mReceivePhotoAnime.setInterpolator(new CycleInterpolator(0));
                mButtonGetImage.startAnimation(mReceivePhotoAnime);
            }

            mButtonGetImage.setVisibility(View.GONE);
        }

    }

    private void setGetImageButtonVisibility(boolean inIsVisible){
        mButtonGetImage.setVisibility(inIsVisible ? View.VISIBLE : View.GONE);
    }

    private void updateCameraConnectionLayout() {
        // Hides all three layouts and shows one, picked by the paired-address count and by whether
        // the current network is an unpaired camera. More than one address gives layout 3 for an
        // unpaired camera, else 2. Exactly one gives 2 or 1, and none or null gives 1. For
        // example, one paired camera while joined to another camera's network shows layout 2.
        CharSequence wConnectedSSID = mApp.getConnectedSSID();

        mLayoutConnectionStatus.setVisibility(View.GONE);
        mLayoutConnectionStatus2.setVisibility(View.GONE);
        mLayoutConnectionStatus3.setVisibility(View.GONE);

        // The message label is cleared when joined to any network other than the recorded
        // unsupported one.
        if (wConnectedSSID != null && !wConnectedSSID.equals(mCantSupportCameraSSID)) {
            updateMessageLabel(null);
        }

        if (mApp.getBleAddressList() != null && mApp.getBleAddressList().size() > 1) {
            if (isConnectedCameraNotPairing()) {
                mCurrentLayoutConnectionStatus = mLayoutConnectionStatus3;
            } else {
                mCurrentLayoutConnectionStatus = mLayoutConnectionStatus2;
            }
        } else if (mApp.getBleAddressList() != null && mApp.getBleAddressList().size() == 1) {
            if (isConnectedCameraNotPairing()) {
                mCurrentLayoutConnectionStatus = mLayoutConnectionStatus2;
            } else {
                mCurrentLayoutConnectionStatus = mLayoutConnectionStatus;
            }
        } else {
            mCurrentLayoutConnectionStatus = mLayoutConnectionStatus;
        }

        mCurrentLayoutConnectionStatus.setVisibility(View.VISIBLE);
    }

    private boolean isConnectedCameraNotPairing() {
        // True only when joined to an SSID missing from the paired list that either equals the
        // first camera manager's name or is the recorded unsupported SSID. Not being joined gives
        // false.
        CharSequence wConnectedSSID = mApp.getConnectedSSID();
        boolean isPairing = false;
        for (String wSSID : mApp.getSSIDList()) {
            if (wSSID.equals(wConnectedSSID)) {
                isPairing = true;
                break;
            }
        }
        if (wConnectedSSID != null && !isPairing) {
            if ((mApp.firstCameraManager() != null && mApp.firstCameraManager().getCamName().equals(wConnectedSSID))
                    || wConnectedSSID.equals(mCantSupportCameraSSID)) {
                return true;
            }
        }
        return false;
    }

    private void updateCameraSSID() {
        // Fills the texts of the layout that updateCameraConnectionLayout chose, so it must run
        // after that method.
        List<String> wSSIDList = mApp.getSSIDList();

        if (mCurrentLayoutConnectionStatus.equals(mLayoutConnectionStatus)) {

            CharSequence wConnectedSSID = mApp.getConnectedSSID();

            mTextSSID = (TextView) mCurrentLayoutConnectionStatus.findViewById(R.id.text_ssid);

            if (wSSIDList != null && !wSSIDList.isEmpty()) {
                mTextSSID.setText(wSSIDList.get(0));
            } else {
                // With no paired SSID, the connected SSID is shown only when a camera manager
                // exists; otherwise the text is blank.
                if (wConnectedSSID == null || mApp.firstCameraManager() == null) {
                    wConnectedSSID = "";
                }
                mTextSSID.setText(wConnectedSSID);
            }
            // The text is kept while invisible because updateCameraIcon compares it with the
            // connected SSID.
            mTextSSID.setVisibility(View.INVISIBLE);
        } else if (mCurrentLayoutConnectionStatus.equals(mLayoutConnectionStatus2)) {
            // Layout 2 shows the first paired SSID, then the second paired SSID, or the connected
            // SSID when only one is paired. Layout 3 also puts the connected SSID in its third
            // slot.
            mTextSSID = (TextView) mCurrentLayoutConnectionStatus.findViewById(R.id.text_ssid_2a);
            mTextSSID.setText(
                    wSSIDList != null && !wSSIDList.isEmpty() ? wSSIDList.get(0) : "");
            mTextSSID2 = (TextView) mCurrentLayoutConnectionStatus.findViewById(R.id.text_ssid_2b);
            mTextSSID2.setText(
                    wSSIDList.size() > 1 ? wSSIDList.get(1) : mApp.getConnectedSSID());

        } else if (mCurrentLayoutConnectionStatus.equals(mLayoutConnectionStatus3)) {
            mTextSSID = (TextView) mCurrentLayoutConnectionStatus.findViewById(R.id.text_ssid_3a);
            mTextSSID.setText(
                    wSSIDList != null && !wSSIDList.isEmpty() ? wSSIDList.get(0) : ""
            );
            mTextSSID2 = (TextView) mCurrentLayoutConnectionStatus.findViewById(R.id.text_ssid_3b);
            mTextSSID2.setText(
                    wSSIDList.size() > 1 ? wSSIDList.get(1) : mApp.getConnectedSSID()
            );
            mTextSSID3 = (TextView) mCurrentLayoutConnectionStatus.findViewById(R.id.text_ssid_3c);
            mTextSSID3.setText(mApp.getConnectedSSID());
        }
    }

    private void updateCameraAndMTSSID() {
        // Acts only with an MT paired. The camera slot gets the first paired SSID, else the
        // connected SSID, blanked when that is null or there is no camera manager; the MT slot
        // gets the first MT SSID.
        if(mApp.hasPairingMT()) {
            List<String> wSSIDList = mApp.getSSIDList();
            List<String> wMTSSIDList = mApp.getMTSSIDList();
            TextView theCameraTextSSID = (TextView) findViewById(R.id.text_ssid_2a_mt);
            TextView theMTTextSSID = (TextView) findViewById(R.id.text_ssid_2b_mt);

            CharSequence wConnectedSSID = mApp.getConnectedSSID();
            if (wSSIDList != null && !wSSIDList.isEmpty()) {
                theCameraTextSSID.setText(wSSIDList.get(0));
            } else {
                if (wConnectedSSID == null || mApp.firstCameraManager() == null) {
                    wConnectedSSID = "";
                }
                theCameraTextSSID.setText(wConnectedSSID);
            }

            theMTTextSSID.setText(wMTSSIDList.get(0));
        }
    }

    private void updateCameraIcon() {

        if(isGolfOrBiz()) {
            LinearLayout theCameraAndMTLayout = (LinearLayout) findViewById(R.id.icon_pairing_layout);
            LinearLayout theCameraAndMTLayout2a = (LinearLayout) findViewById(R.id.icon_pairing_layout_2a);
            if(mApp.hasPairingMT()) {
                theCameraAndMTLayout.setVisibility(View.GONE);
                theCameraAndMTLayout2a.setVisibility(View.VISIBLE);
                mImageCamera = (ImageView) findViewById(R.id.image_camera_2a_mt);
                if (!(mApp.isCameraListEmpty()) && mApp.isWiFiConnected()) {
                    mImageCamera.setImageResource(R.drawable.ico_top_camera_on);
                } else {
                    mImageCamera.setImageResource(R.drawable.ico_top_camera_off);
                }
            }else {
                theCameraAndMTLayout.setVisibility(View.VISIBLE);
                theCameraAndMTLayout2a.setVisibility(View.GONE);
                mImageCamera = (ImageView) findViewById(R.id.image_camera);
                if (!(mApp.isCameraListEmpty()) && mApp.isWiFiConnected()) {
                    mImageCamera.setImageResource(R.drawable.ico_top_camera_on);
                } else {
                    mImageCamera.setImageResource(R.drawable.ico_top_camera_off);
                }
            }
        }else {
            List<String> wSSIDList = mApp.getSSIDList();
            String wConnectedSSID = mApp.getConnectedSSID();

            if (mCurrentLayoutConnectionStatus.equals(mLayoutConnectionStatus)) {
                mImageCamera = (ImageView) mCurrentLayoutConnectionStatus.findViewById(R.id.image_camera);
                setCameraIconImageFromConnectionLayout(mImageCamera, false, mTextSSID);

                if (wConnectedSSID != null && !wConnectedSSID.isEmpty()) {
                    if (wConnectedSSID.equals(mTextSSID.getText())) {
                        setCameraIconImageFromConnectionLayout(mImageCamera, true, mTextSSID);
                    }
                }
            } else if (mCurrentLayoutConnectionStatus.equals(mLayoutConnectionStatus2)) {
                mImageCamera = (ImageView) mCurrentLayoutConnectionStatus.findViewById(R.id.image_camera_2a);
                mImageCamera2 = (ImageView) mCurrentLayoutConnectionStatus.findViewById(R.id.image_camera_2b);

                setCameraIconImageFromConnectionLayout(mImageCamera, false, mTextSSID);
                setCameraIconImageFromConnectionLayout(mImageCamera2, false, mTextSSID2);

                if (wConnectedSSID != null && !wConnectedSSID.isEmpty()) {
                    if (wConnectedSSID.equals(mTextSSID.getText())) {
                        setCameraIconImageFromConnectionLayout(mImageCamera, true, mTextSSID);
                    } else if (wConnectedSSID.equals(mTextSSID2.getText())
                            || (wConnectedSSID != null && mApp.firstCameraManager() != null)) {
                        setCameraIconImageFromConnectionLayout(mImageCamera2, true, mTextSSID2);
                    }
                }
            } else if (mCurrentLayoutConnectionStatus.equals(mLayoutConnectionStatus3)) {
                mImageCamera = (ImageView) mCurrentLayoutConnectionStatus.findViewById(R.id.image_camera_3a);
                mImageCamera2 = (ImageView) mCurrentLayoutConnectionStatus.findViewById(R.id.image_camera_3b);
                mImageCamera3 = (ImageView) mCurrentLayoutConnectionStatus.findViewById(R.id.image_camera_3c);

                // In layout 3 the third slot is always lit, since updateCameraSSID put the
                // connected SSID there.
                setCameraIconImageFromConnectionLayout(mImageCamera, false, mTextSSID);
                setCameraIconImageFromConnectionLayout(mImageCamera2, false, mTextSSID2);
                setCameraIconImageFromConnectionLayout(mImageCamera3, true, mTextSSID3);
            }
        }
    }

    private void updateParingIcon() {
        //multi paring
        List<String> wBleAddressList = mApp.getBleAddressList();

        if (mApp.isNormalApp()) {
            if (mCurrentLayoutConnectionStatus.equals(mLayoutConnectionStatus)) {
                mIconPairing = (ImageView) mCurrentLayoutConnectionStatus.findViewById(R.id.icon_pairing);
            } else if (mCurrentLayoutConnectionStatus.equals(mLayoutConnectionStatus2)) {
                mIconPairing = (ImageView) mCurrentLayoutConnectionStatus.findViewById(R.id.icon_pairing_2a);
                mIconPairing2 = (ImageView) mCurrentLayoutConnectionStatus.findViewById(
                        R.id.icon_pairing_2b);
            } else if (mCurrentLayoutConnectionStatus.equals(mLayoutConnectionStatus3)) {
                mIconPairing = (ImageView) mCurrentLayoutConnectionStatus.findViewById(R.id.icon_pairing_3a);
                mIconPairing2 = (ImageView) mCurrentLayoutConnectionStatus.findViewById(
                        R.id.icon_pairing_3b);
            }
        }

        if (wBleAddressList != null) {
            mIconPairing2.setVisibility(wBleAddressList.size() > 1 ? View.VISIBLE : View.GONE);
            if (wBleAddressList.size() > 0) {
                int i = 0;
                for (String wDeviceAddress : wBleAddressList) {
                    int wResId = resIDFromConnectionState(mApp.getConnectionState(wDeviceAddress));

                    if (i == 0) {
                        mIconPairing.setImageResource(wResId);
                    } else {
                        mIconPairing2.setImageResource(wResId);
                    }
                    i++;
                }
            } else {
                mIconPairing.setImageResource(
                        resIDFromConnectionState(BluetoothLeClient.ConnectionState.NOT_PAIRING));
            }
        } else {
            mIconPairing.setImageResource(resIDFromConnectionState(BluetoothLeClient.ConnectionState.NOT_PAIRING));
        }
    }

    private void updateParingIconForMT() {
        // With an MT paired and listed, the MT icon shows its first address's state, and one
        // camera icon ends with the state of the last BLE address in the loop. Without an MT it
        // works like updateParingIcon, except that the first icon is forced off for an unpaired
        // connected camera and the second is hidden in the biz app.
        List<String> wBleAddressList = mApp.getBleAddressList();
        List<String> wMTBleAddressList = mApp.getMTBleAddressList();
        if (mApp.hasPairingMT()) {
            if (wMTBleAddressList != null && wMTBleAddressList.size() >= 1) {
                ImageView theIconMT = (ImageView) findViewById(R.id.icon_mt);
                if (mApp.getConnectionStateForMT(mApp.getMTBleAddressList().get(0)) == BluetoothLeClient.ConnectionState.CONNECTED) {
                    theIconMT.setImageResource(R.drawable.ico_top_tracker_on);
                } else {
                    theIconMT.setImageResource(R.drawable.ico_top_tracker_off);
                }
                mIconPairing = (ImageView) findViewById(R.id.icon_pairing_2a_mt);
                if (wBleAddressList != null) {
                    if (wBleAddressList.size() > 0) {
                        for (String wDeviceAddress : wBleAddressList) {
                            int wResId = resIDFromConnectionState(mApp.getConnectionState(wDeviceAddress));

                            mIconPairing.setImageResource(wResId);
                        }
                    } else {
                        mIconPairing.setImageResource(resIDFromConnectionState(BluetoothLeClient.ConnectionState.NOT_PAIRING));
                    }
                }

            }
        } else {
            mIconPairing = (ImageView) findViewById(R.id.icon_pairing);

            if (wBleAddressList != null) {
                // mIconPairing2 is shown only for more than one device, never in the biz app
                mIconPairing2.setVisibility(wBleAddressList.size() > 1 ? View.VISIBLE : View.GONE);
                if (mApp.isBizApp()) {
                    mIconPairing2.setVisibility(View.GONE);
                }
                if (wBleAddressList.size() > 0) {
                    int i = 0;
                    for (String wDeviceAddress : wBleAddressList) {
                        int wResId = resIDFromConnectionState(mApp.getConnectionState(wDeviceAddress));

                        if (i == 0) {
                            mIconPairing.setImageResource(wResId);
                            if (isConnectedCameraNotPairing()) {
                                mIconPairing.setImageResource(R.drawable.ico_top_pairing_off);
                            }
                        } else {
                            mIconPairing2.setImageResource(wResId);
                        }
                        i++;
                    }
                } else {
                    mIconPairing.setImageResource(resIDFromConnectionState(BluetoothLeClient.ConnectionState.NOT_PAIRING));
                }
            } else {
                mIconPairing.setImageResource(resIDFromConnectionState(BluetoothLeClient.ConnectionState.NOT_PAIRING));
            }
        }
    }

    private void updateMessageLabel(CharSequence inText) {
        // Null hides the label without clearing its text, so
        // isMessageDisplayedCantSupportThisCamera can still match hidden text;
        // isVisibleMessageDisplayedCantSupportThisCamera adds the visibility check.
        if (inText != null) {
            mMessageLabel.setVisibility(View.VISIBLE);
            mMessageLabel.setText(inText);
        } else {
            mMessageLabel.setVisibility(View.GONE);
        }
    }

    private void setEnableToViews(boolean inEnable) {
        for (int id : VIEW_IDS) {
            View v = findViewById(id);
            if (v != null)
                v.setEnabled(inEnable);
        }
    }

    private boolean isMessageDisplayedCantSupportThisCamera() {
        // Matches the label text only, whatever its visibility. Both connect helpers use it to
        // refuse connecting.
        return getString(R.string.can_t_support_this_camera).equals(mMessageLabel.getText());
    }

    private boolean isVisible(View inView) {
        return inView.getVisibility() == View.VISIBLE;
    }

    private boolean isVisibleMessageDisplayedCantSupportThisCamera() {
        return isMessageDisplayedCantSupportThisCamera() && isVisible(mMessageLabel);
    }

    private void setVisibilityByID(int inViewID, boolean inIsVisible) {
        View v = findViewById(inViewID);
        if (v != null)
            v.setVisibility(inIsVisible ? View.VISIBLE : View.GONE);
    }

    private int resIDFromConnectionState(BluetoothLeClient.ConnectionState inConnectionState) {
        // Only DEVICE_OFF and CONNECTED get a drawable; every other state, NOT_PAIRING included,
        // yields the transparent color. Golf and biz use fixed drawables, while the others follow
        // the active layout.
        int wResID = android.R.color.transparent;
        switch (inConnectionState) {
            case DEVICE_OFF:
                wResID = isGolfOrBiz() ? R.drawable.ico_top_pairing_off : pairingIconResIDFromConnectionLayout(false);
                break;
            case CONNECTED:
                wResID = isGolfOrBiz() ? R.drawable.ico_top_pairing : pairingIconResIDFromConnectionLayout(true);
                break;
            default:
                break;
        }
        return wResID;
    }

    private int pairingIconResIDFromConnectionLayout(boolean inIsWiFiOn) {
        // Picks the layout-2, layout-3 or single-layout variant of the on or off pairing drawable.
        // It needs mCurrentLayoutConnectionStatus to be set, and resIDFromConnectionState calls it
        // only outside isGolfOrBiz.
        return mCurrentLayoutConnectionStatus.equals(mLayoutConnectionStatus2)
                ? inIsWiFiOn
                  ? R.drawable.ico_top_pairing_2_on
                  : R.drawable.ico_top_pairing_2_off
                : mCurrentLayoutConnectionStatus.equals(mLayoutConnectionStatus3)
                  ? inIsWiFiOn ? R.drawable.ico_top_pairing_3_on : R.drawable.ico_top_pairing_3_off
                  : inIsWiFiOn ? R.drawable.ico_top_pairing_on : R.drawable.ico_top_pairing_off;
    }

    /*
     * Sets the camera icon for the current connection layout.
     * A camera that can't be supported gets an animated icon.
     */
    private void setCameraIconImageFromConnectionLayout(ImageView inImageCamera,
                                                        boolean inIsOn,
                                                        TextView inText) {
        // The unsupported-camera animation takes priority over on and off. In layout 3 the third
        // image view gets the 3s drawables and the other two get the 3b drawables.
        String wSSID = inText.getText().toString();

        int wResId;

        if (mCurrentLayoutConnectionStatus.equals(mLayoutConnectionStatus2)) {
            if (isCantSupportCameraSSID(wSSID)) {
                wResId = R.drawable.cant_support_camera_animation_2;

            } else if (inIsOn) {
                wResId = R.drawable.ico_top_camera_2_on;
            } else {
                wResId = R.drawable.ico_top_camera_2_off;
            }

        } else if (mCurrentLayoutConnectionStatus.equals(mLayoutConnectionStatus3)) {
            if (inImageCamera.equals(mImageCamera3)) {
                if (isCantSupportCameraSSID(wSSID)) {
                    wResId = R.drawable.cant_support_camera_animation_3s;
                } else if (inIsOn) {
                    wResId = R.drawable.ico_top_camera_3s_on;
                } else {
                    wResId = R.drawable.ico_top_camera_3s_off;
                }
            } else {
                if (isCantSupportCameraSSID(wSSID)) {
                    wResId = R.drawable.cant_support_camera_animation_3b;
                } else if (inIsOn) {
                    wResId = R.drawable.ico_top_camera_3b_on;
                } else {
                    wResId = R.drawable.ico_top_camera_3b_off;
                }
            }

        } else {
            if (isCantSupportCameraSSID(wSSID)) {
                wResId = R.drawable.cant_support_camera_animation;
            } else if (inIsOn) {
                wResId = R.drawable.ico_top_camera_on;
            } else {
                wResId = R.drawable.ico_top_camera_off;
            }
        }

        inImageCamera.setImageResource(wResId);

        // A frame animation does not play just by being set, so it is started here. The cast
        // relies on these four resources being animation drawables.
        if (wResId == R.drawable.cant_support_camera_animation
                || wResId == R.drawable.cant_support_camera_animation_2
                || wResId == R.drawable.cant_support_camera_animation_3s
                || wResId == R.drawable.cant_support_camera_animation_3b) {
            //FrameAnimation
            AnimationDrawable frameAnimation = (AnimationDrawable) inImageCamera.getDrawable();
            frameAnimation.start();
        }
    }

    private void setupSnapStoryIconVisibility() {
        boolean show = SnapStoryNotificationMgr.isShow(this, mApp);
        // Snap story and the second setting button appear together; otherwise only the first
        // setting button shows.
        setVisibilityByID(R.id.button_snap_story, show);
        setVisibilityByID(R.id.button_setting_41, show);
        setVisibilityByID(R.id.button_setting, !show);
    }

    private boolean isCantSupportCameraSSID(String inSSID) {
        // Requires the unsupported text to be visible. Then an empty SSID matches when no address
        // is paired, and a non-empty SSID matches when it equals mCantSupportCameraSSID. For
        // example, with the label shown and slot text equal to the recorded SSID, that slot
        // animates.
        return isVisibleMessageDisplayedCantSupportThisCamera()
                && ((mApp.getBleAddressList().size() == 0 && (inSSID == null || inSSID.isEmpty()))
                    || (inSSID != null && !inSSID.isEmpty() && inSSID.equals(mCantSupportCameraSSID)));
    }

    private void startCameraConnectActivity(AppMode inAppMode, int inWifiMode, String inAddress) {
        // Refuses while an AUTO push runs or while the unsupported text is in the label. Otherwise
        // it wakes the chosen BLE device, records the mode with App and opens the connect screen
        // without waiting for a result.
        if (mTransferType != null
            && mTransferType == ImagePushTransferType.AUTO) {
            Log.w(TAG, "startCameraConnectActivity: transferType is \"" + mTransferType + "\"");
            return;
        }

        if (isMessageDisplayedCantSupportThisCamera()) {
            AlertUtil.errorAlert(MainActivity.this,
                    R.string.can_t_support_this_camera);
            return;
        }

        if (inAddress != null) {
            mApp.wakeupBleDevice(inAddress, 0);
        }
        mApp.startToConnectOrSaveAppMode(inAppMode);
        Intent intent = new Intent(this, CameraConnectActivity.class);
        intent.putExtra("APP_MODE", inAppMode);
        intent.putExtra("WIFI_MODE", inWifiMode);
        startActivity(intent);
    }

    private void startMTCameraConnectActivity(AppMode inAppMode, int inWifiMode, String inAddress) {
        // Same checks and wake-up as startCameraConnectActivity, but opens the MT connect screen
        // for a result under REQUEST_CODE_CAMERA_CONNECT, which sets the back flags in
        // onActivityResult.
        if (mTransferType != null
            && mTransferType == ImagePushTransferType.AUTO) {
            Log.w(TAG, "startMTCameraConnectActivity: transferType is \"" + mTransferType + "\"");
            return;
        }

        if (isMessageDisplayedCantSupportThisCamera()) {
            AlertUtil.errorAlert(MainActivity.this,
                    R.string.can_t_support_this_camera);
            return;
        }

        if (inAddress != null) {
            mApp.wakeupBleDevice(inAddress, 0);
        }
        mApp.startToConnectOrSaveAppMode(inAppMode);

        Intent intent = new Intent(this, MTCameraConnectActivity.class);
        intent.putExtra("APP_MODE", inAppMode);
        intent.putExtra("WIFI_MODE", inWifiMode);
        startActivityForResult(intent, REQUEST_CODE_CAMERA_CONNECT);

    }

    private void showSelectBleDeviceAlert(final int inTitle, final DeviceSelectHandler inHandler) {
        // Resolves a device before calling the handler. With more than one paired name it logs an
        // analytics screen and shows a picker that calls the handler and then dismisses itself.
        // With one or zero names it passes the first connected address or null. With no list, or
        // while joined to an unpaired camera, it passes null.
        if (inHandler == null)
            return;

        List<String> wBleDisplayNameList = mApp.getBleDisplayNameList();
        if (wBleDisplayNameList != null && !isConnectedCameraNotPairing()) {
            if (wBleDisplayNameList.size() > 1) {// more than 2 ble devices

                int wTitle;
                // The analytics screen follows the caller's title; any title other than look-in
                // uses the live-view screen.
                switch (inTitle) {
                    case R.string.look_in_camera_s_photo:
                        //GA Screennを取得
                        wTitle = R.string.ga_screen_d01_1;
                        break;
                    case R.string.live_view:
                    default:
                        wTitle = R.string.ga_screen_e01_1;
                }
                GoogleAnalyticsSender.sendGAScreen(wTitle);

                SelectPairingCameraFragment.newInstance()
                        .setTitle(inTitle)
                        .setMessage(R.string.pairing_cameras_select_camera)
                        .setHasCancelButton(false)
                        .setOnItemSelectListener(
                                new SelectPairingCameraFragment.OnItemSelectListener() {
                                    @Override
                                    public void onCameraSelect(
                                            SelectPairingCameraFragment inFragment,
                                            String inAddress) {
                                        inHandler.onDeviceSelected(inAddress);
                                        inFragment.dismiss();
                                    }
                                })
                        .show(this);
            } else {// one or no(= null) existence
                String wDeviceAddress = null;
                // Scans the BLE address list, not the name list; the first connected address wins.
                for (String wAddress : mApp.getBleAddressList()) {
                    if (mApp.getConnectionState(wAddress) == BluetoothLeClient.ConnectionState.CONNECTED) {
                        wDeviceAddress = wAddress;
                        break;
                    }
                }
                inHandler.onDeviceSelected(wDeviceAddress);
            }
        } else {// no ble pairing now
            inHandler.onDeviceSelected(null);
        }
    }

    private void showWiFiOffAlert() {
        // The single button opens Wi-Fi settings for a result, which then restarts the service
        // through REQUEST_CODE_WIFI_SETTING.
        AlertUtil.showAlert(this, 0, R.string.wi_fi_is_off,
                R.string.to_connect_to_the_camera_turn_the_smartphone_s_wi_fi_on,
                R.string.to_wi_fi_settings, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mApp.showWifiSetting(MainActivity.this, REQUEST_CODE_WIFI_SETTING);
                    }
                });
    }

    private void checkPermissionForLocation() {
        // Requests coarse location and reacts to the first result. A permanent refusal offers OS
        // settings, a plain denial offers asking again by re-entering this method, and a grant
        // clears the flag. A null or empty result list leaves mIsRequestingPermissions set.
        Log.i(TAG, "checkPermissionForLocation");
        // 一度リクエストを送っているため、flagを上げる準備をする
        mIsRequestingPermissions = true;
        requestPermissionAndRun(Manifest.permission.ACCESS_COARSE_LOCATION, new PermissionUtil.PermissionRequestListener() {
            @Override
            public void onReceiveResult(List<PermissionUtil.RequestedPermission> inList) {
                if (inList != null && !inList.isEmpty()) {
                    switch (inList.get(0).result) {
                        case NOT_REQUESTABLE:
                        case REQUESTED_AND_NOT_REREQUESTABLE:
                            showErrorDialogForAccessLocationInfoToRegisterCamera(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 位置情報許可ダイアログでOKをタップされた場合の処理
                                    // OSの設定画面を開く
                                    mIsRequestingPermissions = false;
                                    PermissionUtil.startOsSettingsActivity(MainActivity.this);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 位置情報許可ダイアログでキャンセルされた場合の処理
                                    // 許可ダイアログの表示は連続で許可をキャンセルされた場合　
                                    // OSの設定でパーミッションリクエストの許可の選択が必要となる
                                    mIsRequestingPermissions = false;
                                }
                            });
                            break;
                        // Allow re-enters this method, which sets the flag again. Only Cancel ends
                        // the loop, so the user can be asked repeatedly.
                        case REQUESTED_AND_DENIED:
                            showErrorDialogForAccessLocationInfoToRegisterCamera(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 位置情報許可ダイアログでOKをタップされた場合の処理
                                    // 位置情報の許可ダイアログを表示する
                                    checkPermissionForLocation();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 位置情報許可ダイアログでキャンセルされた場合の処理
                                    // 許可ダイアログの表示は連続で許可をキャンセルされた場合　
                                    // OSの設定でパーミッションリクエストの許可の選択が必要となる
                                    mIsRequestingPermissions = false;
                                }
                            });
                            break;
                        case ALREADY_GRANTED:
                        case REQUESTED_AND_GRANTED:
                            // リクエストを完了する
                            mIsRequestingPermissions = false;
                        default:
                    }
                }
            }
        });
    }

    private void checkPermissionForFineLocation() {
        // Same flow as checkPermissionForLocation for fine location; its retry path re-enters this
        // method.
        Log.i(TAG, "checkPermissionForFineLocation");
        // 一度リクエストを送っているため、flagを上げる準備をする
        mIsRequestingPermissions = true;
        requestPermissionAndRun(Manifest.permission.ACCESS_FINE_LOCATION, new PermissionUtil.PermissionRequestListener() {
            @Override
            public void onReceiveResult(List<PermissionUtil.RequestedPermission> inList) {
                if (inList != null && !inList.isEmpty()) {
                    switch (inList.get(0).result) {
                        case NOT_REQUESTABLE:
                        case REQUESTED_AND_NOT_REREQUESTABLE:
                            showErrorDialogForAccessLocationInfoToRegisterCamera(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 位置情報許可ダイアログでOKをタップされた場合の処理
                                    // OSの設定画面を開く
                                    mIsRequestingPermissions = false;
                                    PermissionUtil.startOsSettingsActivity(MainActivity.this);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 位置情報許可ダイアログでキャンセルされた場合の処理
                                    // 許可ダイアログの表示は連続で許可をキャンセルされた場合　
                                    // OSの設定でパーミッションリクエストの許可の選択が必要となる
                                    mIsRequestingPermissions = false;
                                }
                            });
                            break;
                        case REQUESTED_AND_DENIED:
                            showErrorDialogForAccessLocationInfoToRegisterCamera(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 位置情報許可ダイアログでOKをタップされた場合の処理
                                    // 位置情報の許可ダイアログを表示する
                                    checkPermissionForFineLocation();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 位置情報許可ダイアログでキャンセルされた場合の処理
                                    // 許可ダイアログの表示は連続で許可をキャンセルされた場合　
                                    // OSの設定でパーミッションリクエストの許可の選択が必要となる
                                    mIsRequestingPermissions = false;
                                }
                            });
                            break;
                        case ALREADY_GRANTED:
                        case REQUESTED_AND_GRANTED:
                            // リクエストを完了する　
                            mIsRequestingPermissions = false;
                        default:
                    }
                }
            }
        });
    }

    private void checkPermissionForBackgroundLocationBody() {
        // Same flow for background location. Its retry re-enters this body directly and skips the
        // version check, which already passed.
        Log.i(TAG, "checkPermissionForBackgroundLocationBody");
        // 一度リクエストを送っているため、flagを上げる準備をする
        mIsRequestingPermissions = true;
        requestPermissionAndRun(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                new PermissionUtil.PermissionRequestListener() {
                    @Override
                    public void onReceiveResult(List<PermissionUtil.RequestedPermission> inList) {
                        if (inList != null && !inList.isEmpty()) {
                            switch (inList.get(0).result) {
                                case NOT_REQUESTABLE:
                                case REQUESTED_AND_NOT_REREQUESTABLE:
                                    showErrorDialogForAccessLocationInfoToRegisterCamera(
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // 位置情報許可ダイアログでOKを
                                                // タップされた場合の処理
                                                // OSの設定画面を開く
                                                mIsRequestingPermissions = false;
                                                PermissionUtil.startOsSettingsActivity(
                                                        MainActivity.this);
                                            }
                                        }, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // 位置情報許可ダイアログでキャンセル
                                                // された場合の処理 許可ダイアログの
                                                // 表示は連続で許可をキャンセル
                                                // された場合　 OSの設定で
                                                // パーミッションリクエストの許可
                                                // の選択が必要となる
                                                mIsRequestingPermissions = false;
                                            }
                                        });
                                    break;
                                case REQUESTED_AND_DENIED:
                                    showErrorDialogForAccessLocationInfoToRegisterCamera(
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // 位置情報許可ダイアログでOKを
                                                // タップされた場合の処理
                                                // 位置情報の許可ダイアログを表示する
                                                checkPermissionForBackgroundLocationBody();
                                            }
                                        }, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // 位置情報許可ダイアログでキャンセル
                                                // された場合の処理 許可ダイアログの
                                                // 表示は連続で許可をキャンセル
                                                // された場合　 OSの設定で
                                                // パーミッションリクエストの許可
                                                // の選択が必要となる
                                                mIsRequestingPermissions = false;
                                            }
                                        });
                                    break;
                                case ALREADY_GRANTED:
                                case REQUESTED_AND_GRANTED:
                                    // リクエストを完了する
                                    mIsRequestingPermissions = false;
                                default:
                            }
                        }
                    }
                });
    }

    private void checkPermissionForBackgroundLocation() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Androidのバージョンが10未満であれば認証処理は必要ない
            Log.i(TAG, "skip checkPermissionForBackgroundLocationBody()");
            return;
        }
        checkPermissionForBackgroundLocationBody();
    }

    private void checkPermissionForStorageAccess(final Runnable inCompletion) {
        // Any answer other than NOT_REQUESTABLE marks the startup check done and runs inCompletion
        // on the main looper, so the location checks follow whether or not storage was granted.
        // NOT_REQUESTABLE shows a dialog instead. Allow opens OS settings without marking the
        // check done or running inCompletion, so the next resume asks again; Cancel marks it done
        // and continues.
        Log.i(TAG, "checkPermissionForStorageAccess");
        mIsRequestingPermissions = true;
        requestPermissionAndRun( Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionUtil.PermissionRequestListener() {
            public void onReceiveResult(List<PermissionUtil.RequestedPermission> inRequestedPermissionList) {
                if (inRequestedPermissionList != null && !inRequestedPermissionList.isEmpty()) {
                    switch (inRequestedPermissionList.get(0).result) {
                        case ALREADY_GRANTED:
                        case REQUESTED_AND_GRANTED:
                        case REQUESTED_AND_DENIED:
                        case REQUESTED_AND_NOT_REREQUESTABLE:
                            mApp.setDidCheckPermissionForStorageAccessJustAfterStarting(true);
                            HandlerUtil.postOnMainLooper(new Runnable() {
                                public void run() {
                                    mIsRequestingPermissions = false;
                                    inCompletion.run();
                                }
                            });
                            break;
                        case NOT_REQUESTABLE:
                            // show an alert
                            AlertDialogFragment alertDialog = AlertDialogFragment.newInstance();
                            alertDialog.setMessage(R.string.storage_access_is_not_allowed);
                            alertDialog.setPositiveButton(R.string.allow);
                            alertDialog.setNegativeButton(R.string.cancel);
                            alertDialog.setPositiveButtonListener(new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mIsRequestingPermissions = false;
                                    PermissionUtil.startOsSettingsActivity(MainActivity.this);
                                }
                            });
                            alertDialog.setNegativeButtonListener(new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mApp.setDidCheckPermissionForStorageAccessJustAfterStarting(true);
                                    HandlerUtil.postOnMainLooper(new Runnable() {
                                        public void run() {
                                            mIsRequestingPermissions = false;
                                            inCompletion.run();
                                        }
                                    });
                                }
                            });
                            alertDialog.showAlert(MainActivity.this);
                            break;
                    }
                }
            }
        });
    }

    private void showErrorDialogForAccessLocationInfoToRegisterCamera(DialogInterface.OnClickListener inPositiveFunc, DialogInterface.OnClickListener inNegativeFunc) {
        // show the alert dialog
        AlertDialogFragment alertDialog = AlertDialogFragment.newInstance();
        alertDialog.setTitle(R.string.error);
        alertDialog.setMessage(R.string.camera_registration_requires_acquisition_of_location_info);
        alertDialog.setPositiveButton(R.string.allow);
        alertDialog.setNegativeButton(R.string.cancel);
        alertDialog.setPositiveButtonListener(inPositiveFunc);
        alertDialog.setNegativeButtonListener(inNegativeFunc);
        alertDialog.showAlert(this);
    }

    /**
     * Setup a listener
     *
     * @param inViewID
     */
    private void setOnClickListener(int inViewID) {
        // Views missing from the layout are skipped, so a variant layout without some button still
        // loads.
        View unitView = findViewById(inViewID);
        if (unitView != null)
            unitView.setOnClickListener(this);
    }

    private Intent intentWithClass(Class<?> inClass) {
        return new Intent(this, inClass);
    }

    private class BleStatusReceiver extends BroadcastReceiverWithFilter {

        @Override
        public void onReceive(Context inContext, Intent inIntent) {
            if(isGolfOrBiz()) {
                updateCameraAndMTSSID();
                updateParingIconForMT();
            }else {
                updateCameraConnectionLayout();
                updateCameraSSID();
                updateParingIcon();
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public IntentFilter filter() {
            // Actions are matched as literal strings and must equal exactly what the broadcasters
            // send.
            return filterWithActions(
                    "jp.co.dradania.exilimconnectforgolf.ble.ACTION_GATT_DISCONNECTED",
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_SSID_AND_PASSWORD",
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_NO_SSID_AND_PASSWORD",
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.SERVICE_CONNECTED",
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.SERVICE_DISCONNECTED",
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DEVICE_CONNECTED",
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.CANCEL_CONNECT"
            );
        }
    }

    private class CameraExistenceReceiver extends BroadcastReceiverWithFilter {

        @Override
        public void onReceive(Context inContext, Intent inIntent) {
            if(!isGolfOrBiz()) {
                updateCameraConnectionLayout();
                updateCameraSSID();
            }
            updateCameraIcon();

            if(isGolfOrBiz()) {
                updateCameraAndMTSSID();
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public IntentFilter filter() {
            return filterWithActions("CAMERA_RESOLVED",
                    "CAMERA_LOST",
                    "jp.co.dradania.exilimconnectforgolf.servic.NetworkStateCheckerService.action.NETWORK_STATE_CHANGED",
                    "COMMAND_FROM_CAMERA");
        }
    }

    private class ConnectionSeqenceReceiver extends BroadcastReceiverWithFilter {

        @Override
        public void onReceive(Context inContext, Intent inIntent) {
            String wAction = inIntent.getAction();
            // Only the PHASE action is filtered. Its MESSAGE extra, 0 when absent, goes to
            // receiveConnectionSeqenceMessage, where 0 falls to the default case.
            switch (wAction) {
                case "PHASE":
                    int wMesssage =
                            inIntent.getIntExtra("MESSAGE", 0);
                    receiveConnectionSeqenceMessage(wMesssage, inIntent);
                    break;
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public IntentFilter filter() {
            return new IntentFilter("PHASE");
        }
    }
}
