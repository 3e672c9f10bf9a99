/*
 * Acts as the application object: it builds the app-wide managers in onCreate, keeps them for the
 * life of the process, and tears them down in willTerminate. Camera connection follows two inputs.
 * BLE broadcasts hand over an SSID and password, which lead to a Wi-Fi switch or a camera probe,
 * and network-state broadcasts start or stop that probe. A resolved service adds a CameraManager
 * to the camera list and starts connecting with the saved AppMode, which is then reset to NONE.
 * Results go back out as in-process local broadcasts, and lifecycle callbacks record the
 * foreground activity so background handlers know where to show alerts.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient.ConnectionState;
import jp.co.dradania.exilimconnectnext.ble.BleDevice;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraListManager;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.ImagePushManager;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.mt.params.APO;
import jp.co.dradania.exilimconnectnext.mt.params.MTVolume;
import jp.co.dradania.exilimconnectnext.mt.params.RTColor;
import jp.co.dradania.exilimconnectnext.mt.params.RTMode;
import jp.co.dradania.exilimconnectnext.scene.SceneAlbumApi;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.BleUtil;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;
import jp.co.dradania.exilimconnectnext.util.DelayedTask;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;
import jp.co.dradania.exilimconnectnext.util.LocationUpdater;
import jp.co.dradania.exilimconnectnext.util.NotificationUtil;
import jp.co.dradania.exilimconnectnext.util.PackageInfoUtil;
import jp.co.dradania.exilimconnectnext.util.ToastUtil;

public class App extends MultiDexApplication {

    /**
     * Local broadcast actions that carry a CameraAddressInfo under EXTRA_CAMERA_ADDRESS_INFO. LOST
     * is sent from removeCameraManager and onServiceLost, and RESOLVED from onServiceResolved.
     */
    public static final String ACTION_CAMERA_LOST = "CAMERA_LOST";
    public static final String ACTION_CAMERA_RESOLVED = "CAMERA_RESOLVED";
    /**
     * Used as the fallback camera address when the default shared preferences hold no camera_ip
     * value; CAMERA_PORT plays the same role for camera_port.
     */
    private static final String CAMERA_IP = "192.168.100.2";
    private static final int CAMERA_PORT = 80;
    /**
     * The same service type is given to BonjourClient and to CameraManager.examineExistence, so
     * both look for the same kind of service.
     */
    private static final String CAMERA_SERVICE_TYPE = "_remote-view._tcp";
    public static final String EXTRA_CAMERA_ADDRESS_INFO = "CAMERA_ADDRESS_INFO";
    /**
     * Passed to GeoTagMgr as its maximum entry count; this class never reads it again.
     */
    private static final int GEO_TAG_LIST_COUNT_MAX = 10000;
    private static final boolean USE_BONJOUR = false;
    private static final boolean USE_HTTPS = false;
    private static final String TAG = "App";

    /**
     * Fixed ID, so each progress update replaces the same notification and
     * cancelNotificationWithProgress can remove it.
     */
    private static final int NOTIFICATION_ID_WITH_PROGRESS = 1;
    private AppType mAppType;

    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks;
    /**
     * Holds the mode requested by startToConnectOrSaveAppMode until a connection actually starts;
     * startToConnect then resets it to NONE.
     */
    private AppMode mAppMode = AppMode.NONE;
    private BluetoothLeClient mBluetoothLeClient;
    /**
     * Only handed out through getConnectionTimer; nothing in this class schedules or cancels it.
     */
    private DelayedTask mConnectionTimer = new DelayedTask();
    /**
     * Starts at 2 so plain notifications never reuse the progress notification's ID 1. Each
     * postNotification takes the current value and then increments it, so each message stays as a
     * separate notification.
     */
    private int mNotificationId = 2;
    private CameraListManager mCameraListManager;
    /**
     * Written only by NetworkStateCheckerReceiver from the broadcast extra; it is false until the
     * first network-state broadcast arrives.
     */
    private boolean mIsConnected;
    private BleScanClient mBleScanClient;
    private BroadcastReceiverWithFilter mBLEActionReceiver;

    private BonjourClient mBonjourClient;
    private BroadcastReceiverWithFilter mBonjourReceiver;

    private ConnectionStatusMgr mConnectionStatusMgr;
    private GeoTagMgr mGeoTagMgr;
    private LocationMonitor mLocationMonitor;
    private LocationUpdater mLocationUpdater;
    private NetworkStateCheckerClient mNetworkStateCheckerClient;
    private OperationHistoryMgr mOperationHistoryMgr;
    /**
     * -1 means no shared album has been created; createSceneAlbumIdForOneTimeShare replaces it
     * with the new album's ID once the URL has been queued to the camera.
     */
    private long mSceneAlbumIdForOneTimeShare = -1;
    private SceneAlbumApi mSceneAlbumApi;
    private TranscodeManager mTranscodeManager;
    private WakeLockManager mWakeLockManager;
    private WiFiSwitchManager mWiFiSwitchManager;
    private BroadcastReceiverWithFilter mMTBLEActionReceiver;
    private boolean mDidShowMainActivity;

    /**
     * These activity fields are updated only by the lifecycle callbacks registered in onCreate;
     * mAppForegroundActivity keeps a live reference between an activity's start and its pause.
     */
    private String mForegroundActivity = null;
    private String mBackgroundActivity = null;
    private String mPrevActivity = null;
    private android.app.Activity mAppForegroundActivity = null;

    /**
     * This action is both received from the network-state checker and re-sent as a local broadcast
     * by broadcastNetworkStateChangd, with EXTRA_IS_CONNECTED in both cases.
     */
    public static final String ACTION_NETWORK_STATE_CHANGED = "jp.co.dradania.exilimconnectforgolf.servic.NetworkStateCheckerService.action.NETWORK_STATE_CHANGED";
    public static final String EXTRA_IS_CONNECTED = "jp.co.dradania.exilimconnectforgolf.servic.NetworkStateCheckerService.extra.IS_CONNECTED";

    private String mMTRemoteReturnActivity = null;
    private boolean mFinishFlag = false;
    private boolean mDidCheckPermissionForStorageAccessJustAfterStarting = false;

    /**
     * getConnectedSSID compares against this value; outside the golf app an SSID equal to it is
     * reported as null, meaning no usable SSID.
     */
    private static final String UNDECODED_SSID = "0x";

    /**
     * onServiceResolved picks one of these names by app type: golf first, then biz, otherwise the
     * plain name.
     */
    private static final String ALBUM_NAME = "EXILIM Connect";
    public static final String ALBUM_NAME_FOR_GOLF = "EXILIM Connect for GOLF";
    private static final String ALBUM_NAME_FOR_BIZ = "EXILIM Connect for Biz";

    /**
     * Works only because this class is the application object; the cast throws ClassCastException
     * if the application context is of another type.
     */
    public static App getApp(ContextWrapper context) {
        return (App) context.getApplicationContext();
    }

    /**
     * Reads a string from the package's manifest meta-data. It returns null when either argument
     * is null, when the meta-data bundle or key is missing, or when the lookup throws, because the
     * exception is swallowed. The key and the result are logged in every case except the
     * null-argument return.
     */
    private static String getMetaValue(Context context, String metaKey) {
        Bundle metaData = null;
        String apiKey = null;
        if (context == null || metaKey == null) {
            return null;
        }
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != ai) {
                metaData = ai.metaData;
            }
            if (null != metaData) {
                apiKey = metaData.getString(metaKey);
            }
        } catch (Exception e) {
        }

        Log.d(TAG, "\"" + metaKey + "\": \"" + apiKey + "\"");

        return apiKey;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, " ");
        Log.i(TAG, " ");
        Log.i(TAG, "onCreate");

        GoogleAnalyticsSender.initialize(this);
        // Must run before any isGolfApp, isBizApp or isNormalApp check below, since all three
        // compare against mAppType.
        mAppType = AppType.fromString(getPackageName());
        mWiFiSwitchManager = new WiFiSwitchManager(this);
        // The BLE receivers, scan client and BLE client exist only when both the OS version and
        // the hardware support BLE. Otherwise they stay null, and every wrapper below that checks
        // mBluetoothLeClient or mBleScanClient quietly does nothing.
        if (BleUtil.isAvalableWithOSVersion() && BleUtil.isAvalableWithHardware(this)) {
            mBLEActionReceiver = new BLEActionReceiver();
            mBLEActionReceiver.register(this);
            // The MT status receiver is registered only in the golf app; willTerminate unregisters
            // it under the same check.
            if (isGolfApp()) {
                mMTBLEActionReceiver = new MTBLEActionReceiver(this);
                mMTBLEActionReceiver.register(this);
            }
            mBleScanClient = new BleScanClient(this);
            mBluetoothLeClient = new BluetoothLeClient(this);
        }

        mCameraListManager = new CameraListManager(this);
        mNetworkStateCheckerClient = new NetworkStateCheckerClient(this, new NetworkStateCheckerReceiver());

        mBonjourClient = new BonjourClient(this, CAMERA_SERVICE_TYPE);
        // Only the biz app gets a LocationMonitor, so getLocationMonitor returns null in the other
        // app types.
        if (isBizApp()) {
            mLocationMonitor = new LocationMonitor(this);
        }
        mLocationUpdater = new LocationUpdater(this);
        mWakeLockManager = new WakeLockManager(this);
        mTranscodeManager = new TranscodeManager(this);

        mGeoTagMgr = new GeoTagMgr(this, GEO_TAG_LIST_COUNT_MAX);

        if (SceneAlbumApi.isAvailable()) {
            mSceneAlbumApi = new SceneAlbumApi(this);
        }

        // The 10 passed here is the history size handed to OperationHistoryMgr.
        mOperationHistoryMgr = new OperationHistoryMgr(this, 10);
        mConnectionStatusMgr = new ConnectionStatusMgr(this);

        // The BLE client and Wi-Fi manager are started only after every manager is constructed, so
        // any callback they raise finds the other fields already set.
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.onCreate();
        }
        if (mWiFiSwitchManager != null) {
            mWiFiSwitchManager.onCreate();
        }

        // Location updates for geotagging start at launch only outside the golf app, only with a
        // paired camera, and only when the embed-geotag preference is on.
        if (!isGolfApp()) {
            if (hasPairingCamera() && AppPreferences.getEmbedGeoTag(this)) {
                getLocationUpdater().start();
            }
        }

        // Clears whatever ImagePushManager has stored, so no push entries carry over into this
        // process.
        ImagePushManager.removeAll(this);

        mConnectionStatusMgr.start();
        GoogleAnalyticsSender.logNotificationStatus(true);

        // Only the started and paused callbacks do any work. Pause clears the foreground fields
        // before the next activity's start sets them again. For example, going from A to B gives
        // foreground A, then null with background A, then foreground B.
        mActivityLifecycleCallbacks = new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }
            @Override
            public void onActivityStarted(Activity activity) {
                mForegroundActivity = activity.getClass().getSimpleName();
                mBackgroundActivity = null;
                mAppForegroundActivity = activity;
            }
            @Override
            public void onActivityResumed(Activity activity) {
            }
            @Override
            public void onActivityPaused(Activity activity) {
                mForegroundActivity = null;
                mBackgroundActivity = activity.getClass().getSimpleName();
                mAppForegroundActivity = null;
            }
            @Override
            public void onActivityStopped(Activity activity) {
            }
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
        registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
    }

    /**
     * The platform does not call onTerminate on production devices, so the cleanup in
     * willTerminate runs from here only where the platform does invoke it.
     */
    @Override
    public void onTerminate() {
        Log.d(TAG, "onTerminate");
        willTerminate();
        super.onTerminate();
    }

    public String getForegroundActivity() {
        return mForegroundActivity;
    }

    public String getBackgroundActivity() {
        return mBackgroundActivity;
    }

    public android.app.Activity getAppForegroundActivity() {
        return mAppForegroundActivity;
    }

    public GeoTagMgr getGeoTagMgr() {
        return mGeoTagMgr;
    }

    public SceneAlbumApi getSceneAlbumApi() {
        return mSceneAlbumApi;
    }

    public OperationHistoryMgr getOperationHistoryMgr() {
        return mOperationHistoryMgr;
    }

    public LocationMonitor getLocationMonitor() {
        return mLocationMonitor;
    }

    public LocationUpdater getLocationUpdater() {
        return mLocationUpdater;
    }

    /**
     * mLocationUpdater is created unconditionally in onCreate, so this delegation needs no null
     * check.
     */
    public boolean isEnableLocationSetting() {
        return mLocationUpdater.isEnableLocationSetting();
    }

    public DelayedTask getConnectionTimer() {
        return mConnectionTimer;
    }

    public AppType getAppType() {
        return mAppType;
    }

    public boolean isNormalApp() {
        return getAppType() == AppType.NORMAL;
    }

    public boolean isGolfApp() {
        return getAppType() == AppType.GOLF;
    }

    public boolean isBizApp() {
        return getAppType() == AppType.BIZ;
    }

    /**
     * Fixed answer; both this and isShowTranscodeProgressExplicitly always return true.
     */
    public boolean isReturnToTopWhenPause() {
        return true;
    }

    public long getSceneAlbumIdForOneTimeShare() {
        return mSceneAlbumIdForOneTimeShare;
    }

    public void setSceneAlbumIdForOneTimeShare(long sceneAlbumId) {
        mSceneAlbumIdForOneTimeShare = sceneAlbumId;
    }

    private AppMode getAppMode() {
        return mAppMode;
    }

    public void setAppMode(AppMode appMode) {
        Log.i(TAG, "setAppMode(" + appMode + ")");
        mAppMode = appMode;
    }

    /**
     * Delegates to mWiFiSwitchManager, which willTerminate sets to null, so this must not be
     * called after termination.
     */
    public boolean isWifiEnabled() {
        return mWiFiSwitchManager.isWifiEnabled();
    }

    /**
     * Reflects the last network-state broadcast, not a live query of the Wi-Fi system service.
     */
    public boolean isWiFiConnected() {
        return mIsConnected;
    }

    public boolean isBleScanStarted() {
        return (mBleScanClient != null && mBleScanClient.isStarted());
    }

    /**
     * An empty camera list always gives false. With a paired camera, the current SSID must be one
     * the BLE client knows. Without pairing, any non-null SSID counts. For example, an unpaired
     * app on a network whose SSID is reported as the undecoded marker gets null from
     * getConnectedSSID and so returns false.
     */
    public boolean isUnderCameraWiFi() {
        boolean result = false;
        if (!isCameraListEmpty()) {
            if (hasPairingCamera()) {
                String displayName = getConnectedSSID();
                result = mBluetoothLeClient.isExistsWithSSID(displayName);
            } else {
                if (getConnectedSSID() != null) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Same as isUnderCameraWiFi except that the unpaired branch is gone, so without a paired
     * camera the result is always false.
     */
    public boolean isUnderPairingCameraWiFi() {
        boolean result = false;
        if (!isCameraListEmpty()) {
            if (hasPairingCamera()) {
                String displayName = getConnectedSSID();
                result = mBluetoothLeClient.isExistsWithSSID(displayName);
            }
        }
        return result;
    }

    /**
     * In the golf app the manager's SSID is returned as is. Otherwise the undecoded marker is
     * turned into null, and any other value, including null, is read from the manager again and
     * returned.
     */
    public String getConnectedSSID() {
        String displayName;
        if (isGolfApp()) {
            displayName = mWiFiSwitchManager.getConnectedSSID();
        } else {
            displayName = mWiFiSwitchManager.getConnectedSSID();
            if (displayName != null && displayName.equals(UNDECODED_SSID)) {
                displayName = null;
            } else {
                displayName = mWiFiSwitchManager.getConnectedSSID();
            }
        }
        return displayName;
    }

    /**
     * Discovery is stopped before leaving for system settings. If no activity can handle the
     * settings intent, an error alert is shown instead, and no result ever arrives for
     * requestCode.
     */
    public void showWifiSetting(android.app.Activity activity, int requestCode) {
        stopBonjourService();
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        if (PackageInfoUtil.isFoundActivity(this, intent)) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            AlertUtil.errorAlert(activity, R.string.can_not_show_wi_fi_setting_panel_from_this_application);
        }
    }

    /**
     * Same pattern as showWifiSetting for location settings, except that the camera probe is left
     * running.
     */
    public void showGPSSetting(android.app.Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (PackageInfoUtil.isFoundActivity(this, intent)) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            AlertUtil.errorAlert(activity, R.string.can_not_show_wi_fi_setting_panel_from_this_application);
        }
    }

    public void postNotification(String title, String message) {
        NotificationUtil.postNotification(this, R.drawable.app_statusbar, R.drawable.app, title, message, mNotificationId++);
    }

    /**
     * Unlike postNotification, this reuses the fixed ID, so repeated calls with a rising progress
     * value update one notification.
     */
    public void postNotificationWithProgress(String title, String message, int progress, int progressMax) {
        NotificationUtil.postNotificationWithProgress(this, R.drawable.app_statusbar, R.drawable.app, title, message, progress, progressMax, NOTIFICATION_ID_WITH_PROGRESS);
    }

    public void cancelNotificationWithProgress() {
        NotificationUtil.cancel(this, NOTIFICATION_ID_WITH_PROGRESS);
    }

    public void acquireWakeLock() {
        mWakeLockManager.acquire();
    }

    public void releaseWakeLock() {
        mWakeLockManager.release();
    }

    /**
     * The flag only ever goes from false to true; nothing in this class resets it.
     */
    public void onResumeOnMainActivity() {
        Log.d(TAG, "onResumeOnMainActivity: mDidShowMainActivity = " + mDidShowMainActivity);

        if (!mDidShowMainActivity) {
            mDidShowMainActivity = true;
        }
    }

    public boolean didShowMainActivity() {
        return mDidShowMainActivity;
    }

    public void willResume() {
        // NetworkReceiverの登録
        startNetworkStateCheckerService();
    }

    /**
     * Each owned component is shut down and its field set to null, so a second call skips those
     * components. stopBonjourService, the network checker, the location updater and the wake lock
     * are stopped without such guards. The MT receiver is released only under the golf check,
     * matching where onCreate registered it.
     */
    public void willTerminate() {
        if (mBLEActionReceiver != null) {
            mBLEActionReceiver.unregister(this);
            mBLEActionReceiver = null;
        }
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.onTerminate();
            mBluetoothLeClient = null;
        }
        if (mWiFiSwitchManager != null) {
            mWiFiSwitchManager.onTerminate();
            mWiFiSwitchManager = null;
        }
        if (mConnectionStatusMgr != null) {
            mConnectionStatusMgr.stop();
            mConnectionStatusMgr = null;
        }
        if (mTranscodeManager != null) {
            mTranscodeManager.onTerminate();
            mTranscodeManager = null;
        }
        if (isGolfApp()) {
            if (mMTBLEActionReceiver != null) {
                mMTBLEActionReceiver.unregister(this);
                mMTBLEActionReceiver = null;
            }
        }
        stopBonjourService();
        stopNetworkStateCheckerService();
        getLocationUpdater().stop();
        releaseWakeLock();
    }

    public boolean isShowTranscodeProgressExplicitly() {
        return true;
    }

    /**
     * The foreground check is made when the push completes. The delayed task still starts the
     * probe only if Wi-Fi is connected when it runs a second later.
     */
    public void onCompleteImagePush() {
        // 前面にActivityがなければ、1秒後にBonjour再開を試行しておく。
        if (getAppForegroundActivity() == null) {
            HandlerUtil.postOnMainLooper(new Runnable() {
                @Override
                public void run() {
                    reSrartBonjourServiceIfWiFiConnected();
                }
            }, 1000);
        }
    }

    public void transcode(String url) {
        if (mTranscodeManager != null) {
            mTranscodeManager.transcode(url);
        }
    }

    public void startBleScan() {
        if (mBleScanClient != null) {
            mBleScanClient.start();
        }
    }

    public void stopBleScan() {
        if (mBleScanClient != null) {
            mBleScanClient.stop();
        }
    }

    /**
     * Reports false when BLE is unavailable, since no client was created.
     */
    public boolean hasPairingCamera() {
        boolean hasDevice = false;
        if (mBluetoothLeClient != null) {
            hasDevice = mBluetoothLeClient.hasPairingCamera();
        }
        return hasDevice;
    }

    /**
     * Returns null rather than an empty list when BLE is unavailable; getBleDisplayNameList and
     * the MT list getters behave the same way.
     */
    public List<String> getBleAddressList() {
        List<String> addressList = null;
        if (mBluetoothLeClient != null) {
            addressList = mBluetoothLeClient.getAddressList();
        }
        return addressList;
    }

    public List<String> getBleDisplayNameList() {
        List<String> addressList = null;
        if (mBluetoothLeClient != null) {
            addressList = mBluetoothLeClient.getDisplayNameList();
        }
        return addressList;
    }

    /**
     * Falls back to NOT_PAIRING when there is no BLE client, whatever address is given.
     */
    public ConnectionState getConnectionState(String address) {
        ConnectionState state = ConnectionState.NOT_PAIRING;
        if (mBluetoothLeClient != null) {
            state = mBluetoothLeClient.getConnectionState(address);
        }
        return state;
    }

    public void connectToBleDevice(BleDevice bleDevice, String replaceAddress, boolean isPairingMode) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.connectToBleDevice(bleDevice, replaceAddress, isPairingMode);
        }
    }

    public void disconnectFromBleDevice(String address) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.disconnectFromBleDevice(address);
        }
    }

    public void stopConnectToPeripheral(String address, boolean doDisconnectRequest) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.stopConnectToPeripheral(address, doDisconnectRequest);
        }
    }

    public void wakeupBleDevice(String address, int delayMsec) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.wakeupBleDevice(address, delayMsec);
        }
    }

    /**
     * A null address does nothing. Otherwise the peripheral is stopped with a disconnect request.
     * If that leaves no paired camera, automatic sorting to a scene album is turned off, and
     * location updates are stopped when geotag embedding is on, undoing the start made in
     * onCreate.
     */
    public void unpairWithCamera(String address) {
        Log.i(TAG, "unpairWithCamera(" + address + ")");
        if (address != null) {
            stopConnectToPeripheral(address, true /* doDisconnectRequest */);
            if (! hasPairingCamera()) {
                AppPreferences.setAutoSortingToSceneAlbumID(false, this);
                if (AppPreferences.getEmbedGeoTag(this)) {
                    getLocationUpdater().stop();
                }
            }
        }
    }

    /**
     * Built from the device list stored in preferences rather than from the BLE client, so it
     * includes devices the client is not connected to. Entries with no SSID appear as null.
     */
    public List<String> getSSIDList () {
        List<String> displayNameList = new ArrayList<>();
        List<PeripheralInfo> bleList = AppPreferences.getBleDeviceInfos(this);
        if (bleList.size() > 0) {
            for (PeripheralInfo i : bleList) {
                displayNameList.add(i.getSSID());
            }
        }
        return displayNameList;
    }

    /**
     * Only the first stored device's SSID is removed from the Wi-Fi manager's saved networks; a
     * null or empty SSID, or no stored devices, does nothing.
     */
    public void deletePeripheralAP() {
        List<PeripheralInfo> bleList = AppPreferences.getBleDeviceInfos(this);
        if (bleList.size() > 0) {
            String displayName = bleList.get(0).getSSID();
            if (displayName != null && !displayName.isEmpty()) {
                if (mWiFiSwitchManager != null) {
                    if (mWiFiSwitchManager.deleteAp(displayName)) {
                        Log.i(TAG, "deletePeripheralAP: " + displayName);
                    }
                }
            }
        }
    }

    /**
     * The first stored device's saved network is deleted first. Then the stored device whose
     * display name equals the currently connected SSID receives the new password, and the loop
     * stops at the first match. If nothing matches, only the deletion takes effect.
     */
    public void updatePeripheralPassword(String password) {
        Log.i(TAG, "updatePassword()");
        deletePeripheralAP();
        String displayName = getConnectedSSID();
        List<PeripheralInfo> bleList = AppPreferences.getBleDeviceInfos(this);
        if (bleList != null) {
            for (PeripheralInfo i : bleList) {
                if (i.getDisplayName().equals(displayName)) {
                    mBluetoothLeClient.updatePeripheralPassword(i.getDeviceAddress(), password);
                    break;
                }
            }
        }
    }

    /**
     * Used after image pushes and from the delayed task in onCompleteImagePush, so the probe
     * restarts only while the last network-state broadcast said connected.
     */
    public void reSrartBonjourServiceIfWiFiConnected() {
        Log.d(TAG, "reSrartBonjourServiceIfWiFiConnected: isWiFiConnected=" + isWiFiConnected());

        if (isWiFiConnected()) {
            startBonjourService();
        }
    }

    /**
     * Wraps the single address in a list and returns the first matching manager, or null when the
     * list manager finds none.
     */
    public CameraManager cameraManagerFromAddress(CameraAddressInfo inCameraAddressInfo) {
        List<CameraManager> cameraManagers = cameraManagerList(Arrays.asList(inCameraAddressInfo));
        if (cameraManagers == null || cameraManagers.isEmpty()) {
            return null;
        }
        return cameraManagers.get(0);
    }

    // CameraManagerを除去し、CAMERA_LOSTを通知する
    public void removeCameraManager(final CameraManager inCameraManager) {
        HandlerUtil.postOnMainLooper(new Runnable() {
            @Override
            public void run() {
                CameraManager cam = inCameraManager;
                if (cam != null) {
                    CameraAddressInfo caminfo = cam.getCameraAddressInfo();
                    mCameraListManager.removeCameraManager(inCameraManager);
                    if (caminfo != null) {
                        broadcastCameraAddressInfo(ACTION_CAMERA_LOST, caminfo);
                    }
                }
            }
        }, 150);
    }

    // Camera一覧が空である
    public boolean isCameraListEmpty() {
        return mCameraListManager.isEmpty();
    }

    /**
     * A null SSID or the currently joined SSID is always allowed. Any other SSID is allowed only
     * when no camera in the list is connected. For example, with a connected camera on network A,
     * a request for A returns true and a request for B returns false.
     */
    public boolean shouldScanWithSSID(String inSSID) {
        Log.v(TAG, "shouldScanWithSSID(" + inSSID + ")");
        boolean should = true;
        if (inSSID != null) {
            Log.v(TAG, "shouldScanWithSSID: Current SSID = " + mWiFiSwitchManager.getWifiSSID());
            // inSSIDが、現在接続しているAP or CameraのSSIDであれば使用可
            if (inSSID.equals(mWiFiSwitchManager.getWifiSSID())) {
                Log.v(TAG, "shouldScanWithSSID: will return true");
                should = true;
            } else {
                // どのCameraにも接続していなければ使用可
                Log.v(TAG, "shouldScanWithSSID: !mCameraListManager.existsConnectedCamera()=" + (!mCameraListManager.existsConnectedCamera()));
                should = !mCameraListManager.existsConnectedCamera();
            }
        } else {
            Log.v(TAG, "shouldScanWithSSID: will return true (inSSID is null)");
            should = true;
        }
        return should;
    }

    public CameraManager firstCameraManager() {
        return mCameraListManager.firstCameraManager();
    }

    public List<CameraManager> cameraManagerList(List<CameraAddressInfo> inCameraAddressList) {
        return mCameraListManager.cameraManagerListFromCameraAddressList(inCameraAddressList);
    }

    /**
     * The mode is saved first, so it survives even when no connection can start now. With a paired
     * camera, the app waits when the current network is not a known camera network and the SSID is
     * missing, there is no camera manager, or the SSID differs from the first camera's name. For
     * example, if the phone is on an unknown network and the list is empty, it waits, and the
     * saved mode is used once a resolved service calls startToConnect.
     */
    public void startToConnectOrSaveAppMode(AppMode appMode) {
        Log.i(TAG, "startToConnectOrSaveAppMode(" + appMode + ")");
        // AppModeを保存し、ペアリング済みCameraのWi-Fiに未接続であれば接続を待つ
        setAppMode(appMode);
        CameraManager camera = firstCameraManager();

        String displayName = getConnectedSSID();
        boolean isWaitingForCameraWiFi =
                (hasPairingCamera() && !isUnderCameraWiFi() && (displayName == null || camera == null || ! displayName.equals(camera.getCamName())) )
                ;
        // When not waiting: an empty list starts the probe, and the connection begins later in
        // onServiceResolved. Otherwise the first manager is connected unless it is already
        // connected.
        if (!isWaitingForCameraWiFi) {
            if (mCameraListManager.isEmpty()) { //既にCAMERAを保持していないか？保持していないなら
                startBonjourService();
            } else {
                if (camera != null) {
                    if (!camera.isConnected()) {
                        startToConnect(firstCameraManager());
                    } else {
                        Log.w(TAG, "CameraManager already exixst " + camera);
                    }
                }
            }
        }
    }

    /**
     * The saved mode is cleared only when a manager existed and startConnect was actually called,
     * so a null manager leaves the mode for the next attempt.
     */
    private void startToConnect(CameraManager inCameraManager) {
        if (startConnect(inCameraManager, getAppMode()) ) {
            setAppMode(AppMode.NONE);
        }
    }

    /**
     * Returns true once the connection sequence has been started; it does not wait for the
     * connection to succeed.
     */
    private boolean startConnect(CameraManager inCameraManager, AppMode inAppMode) {
        Log.d(TAG, "startConnect(" + inCameraManager + ", \"" + inAppMode + "\")");
        if ( inCameraManager != null ) {
            inCameraManager.startConnect(inAppMode);
            return true;
        }
        return false;
    }

    /**
     * ssid must be non-null because it is dereferenced at once. When the target differs from the
     * current network and the first camera is in LIVEVIEW or WEBSERVER mode, the request is
     * dropped with only a debug toast, so the current session is left alone.
     */
    private void switchToApOrSearchCamera(String ssid, String password) {
        Log.d(TAG, "switchToApOrSearchCamera(" + ssid + ")");
        boolean shouldWakeupCam = false;
        if (!ssid.equals(mWiFiSwitchManager.getWifiSSID())) {
            CameraManager cameraManager = mCameraListManager.firstCameraManager();
            if (cameraManager != null &&
                    (cameraManager.getAppMode().equals(AppMode.LIVEVIEW) || cameraManager.getAppMode().equals(AppMode.WEBSERVER))) {
                shouldWakeupCam = true;
            }
        }

        if (shouldWakeupCam) {
            ToastUtil.debug(this, "wakeup通知を無視しました。");
        } else {
            // A successful switch request clears the camera list, so managers found on the old
            // network are dropped and discovery after the switch starts empty. If the device is
            // already on the target network, the same connect-or-probe steps as in
            // startToConnectOrSaveAppMode run instead.
            if (switchToAp(ssid, password)) {
                mCameraListManager.clear();
            } else {
                if (mCameraListManager.isEmpty()) {
                    startBonjourService();
                } else {
                    CameraManager cameraManager = firstCameraManager();
                    if (cameraManager != null) {
                        if ( !cameraManager.isConnected() ) {
                            startToConnect(firstCameraManager());
                        } else {
                            Log.w(TAG, "CameraManager already exixst " + cameraManager);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only when a switch was requested. It returns false when the Wi-Fi manager is
     * gone or the device is already on that SSID, and the caller then tries to connect on the
     * current network.
     */
    private boolean switchToAp(String ssid, String password) {
        boolean result = false;
		Log.d(TAG, "switchToAp: " + ssid);
		if (mWiFiSwitchManager == null) {
			return false;
		}
        String currentSSID = mWiFiSwitchManager.getWifiSSID();
		Log.i(TAG, "CurrentSSID=\"" + currentSSID + "\"");

		if (!ssid.equals(currentSSID )) {
			mWiFiSwitchManager.switchToAp(ssid, password);
			result =  true;
		} else {
			Log.d(TAG, "Already in \"" + currentSSID + "\"");
			ToastUtil.debug(this, String.format("すでに%sのAPに接続済みです。", currentSSID));
		}
		return result;
	}

    /**
     * Pairs the capture time reported by the camera with the current location. When no valid
     * location is available, nothing is stored and only a warning is logged.
     */
    private void didReceiveImageCaptureTime(long imageCaptureTime) {
        if (getGeoTagMgr() != null) {
            if (getLocationUpdater().isLocationValid()) {
                getGeoTagMgr().insert(imageCaptureTime, getLocationUpdater().getLocation());
            } else {
                Log.w(TAG, "didReceiveImageCaptureTime(" + imageCaptureTime + "): location is not valid.");
            }
        }
    }

    // 共有シーンAlbumを作成し、そのWeb URLをカメラへ書き込む
    private void createSceneAlbumIdForOneTimeShare(String address, String reqId, String albumName) {
        Log.d(TAG, "createSceneAlbumIdForOneTimeShare(" + address + ", " + reqId + ", " + albumName + ")");
        // Each step needs the one before it: API version 2 or higher, a new album ID other than
        // -1, album info, then a non-null web URL. Only after all four is the URL written to the
        // camera with a 200 ms delay and the ID kept for one-time sharing. Any failure is logged
        // and nothing is written.
        if (getSceneAlbumApi() != null) {
            int version = getSceneAlbumApi().getVersion(this, 0);
            Log.d(TAG, "ApiVersion=" + version);
            if (version >= 2) {
                long id = getSceneAlbumApi().addSharedAlbum(albumName);
                if (id != -1) {
                    SceneAlbumApi.Album album = getSceneAlbumApi().getAlbum(id);
                    if (album != null) {
                        Log.d(TAG, "Album id=" + id + ", webAlbumUrl=" + album.webAlbumUrl);
                        if (album.webAlbumUrl != null) {
                            mBluetoothLeClient.writeSceneAlbumWebUri(address, reqId, album.webAlbumUrl, 200);
                            setSceneAlbumIdForOneTimeShare(id);
                        } else {
                            Log.e(TAG, "Album id=" + id + ", webAlbumUrl is null.");
                        }
                    } else {
                        Log.e(TAG, "Fail to get album (id=" + id + ") info");
                    }
                } else {
                    Log.e(TAG, "Fail to create album (" + albumName + ")");
                }
            } else {
                Log.e(TAG, "API Version is " + version);
            }
        }
    }

    /**
     * Handles BLE client broadcasts registered in onCreate. It runs on the thread that delivers
     * the broadcast, and its actions lead into switchToApOrSearchCamera, geotag storage, or album
     * creation.
     */
    private class BLEActionReceiver extends BroadcastReceiverWithFilter {
        // BLEから受け取る情報を通知するためのReceiver

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            switch(action) {

                // Credentials arrive after pairing, so the device switches to or searches for the
                // camera and the operation is recorded in the history manager.
                case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_SSID_AND_PASSWORD":
                    String ssid = intent.getStringExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.SSID");
                    String password = intent.getStringExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.PASSWORD");
                    switchToApOrSearchCamera(ssid, password);
                    getOperationHistoryMgr().addOperationHistory("Paring");
                    break;

                case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_NO_SSID_AND_PASSWORD":
                    Log.i(TAG, "onReceive(" + action + ")");
                    break;
                case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DEVICE_CONNECTED":
                    // 接続完了
                    Log.i(TAG, "onReceive(" + action + ")");
                    break;

                // The camera is woken with a 250 ms delay. One second later a wake lock is taken
                // and the same switch-or-search runs with the credentials from the captured
                // intent. The wake lock stays held until releaseWakeLock is called elsewhere.
                case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.CONNECTION_REQUEST_BY_SERVER":
                    wakeupBleDevice(intent.getStringExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.ADDRESS"), 250);
                    HandlerUtil.postOnMainLooper(new Runnable() {
                        @Override
                        public void run() {
                            acquireWakeLock();
                            String ssid = intent.getStringExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.SSID");
                            String password = intent.getStringExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.PASSWORD");
                            switchToApOrSearchCamera(ssid, password);
                        }
                    }, 1000);
                break;

                case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.RECEIVE_NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIM":
                    // A missing extra gives 0, which is still passed on and stored as a geotag
                    // time when a valid location exists.
                    long imageCaptureTime = intent.getLongExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.IMAGE_CAPTURE_TIME", 0);
                    didReceiveImageCaptureTime(imageCaptureTime);
                    break;

                case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.RECEIVE_ONE_TIME_SHARE_ALBUM_NAME":
                    String reqId = intent.getStringExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.REQUEST_ID");
                    String albumName = intent.getStringExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.ALBUM_NAME");
                    String address = intent.getStringExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.ADDRESS");
                    createSceneAlbumIdForOneTimeShare(address, reqId, albumName);
                    break;
                // Timeout messages and errors are shown only through ToastUtil.debug.
                case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.TIMEOUT":
                    String message = intent.getStringExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.MESSAGE");
                    ToastUtil.debug(App.this, message);
                    break;

                case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.ERROR":
                    ToastUtil.debug(App.this,
                            "Bluetooth Smartで深刻なエラーが発生しました。カメラの電源をオンにしてから、再度お試しください。");
                    break;

                default:
                    Log.w(TAG, "Unknown action=" + action);
                    break;
            }
        }

        /**
         * The listed actions match the cases above, so the default branch only logs actions
         * outside this set.
         */
        @Override
        public IntentFilter filter() {
            return filterWithActions(
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_SSID_AND_PASSWORD",
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_NO_SSID_AND_PASSWORD",
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DEVICE_CONNECTED",
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.CONNECTION_REQUEST_BY_SERVER",
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.RECEIVE_NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIM",
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.RECEIVE_ONE_TIME_SHARE_ALBUM_NAME",
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.TIMEOUT",
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.ERROR");
        }
    }

    /**
     * Created and registered by startBonjourService and removed by stopBonjourService, so these
     * results arrive only while a probe is active.
     */
    private class BonjourReceiver extends BroadcastReceiverWithFilter {
        // BonjourServiceの探索を通知するためのReceiver

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            NsdServiceInfo serviceInfo = intent.getParcelableExtra("jp.co.dradania.exilimconnectforgolf.app.BonjourClient.EXTRA_SERVICE_INFO");
            // The attribute extra is cast without a check; a serializable of another type would
            // throw ClassCastException here.
            Map<String, String> attribute = (HashMap<String, String>)intent.getSerializableExtra("jp.co.dradania.exilimconnectforgolf.app.BonjourClient.EXTRA_ATTRIBUTE");

            switch (action) {
                // Discovery is stopped right after the first resolved service has been handled, so
                // later services are not reported until the probe is started again.
                case "jp.co.dradania.exilimconnectforgolf.app.BonjourClient.ACTION_SERVICE_RESOLVED":
                    onServiceResolved(serviceInfo, attribute);
                    stopBonjourService();
                    break;

                // After a lost service the probe restarts immediately so the camera can be found
                // again.
                case "jp.co.dradania.exilimconnectforgolf.app.BonjourClient.ACTION_SERVICE_LOST":
                    onServiceLost(serviceInfo);
                    startBonjourService(); // 再探索
                    break;

                default:
                    Log.w(TAG, "Unknown action=" + action);
            }
        }

        @Override
        public IntentFilter filter() {
            return filterWithActions(
                    "jp.co.dradania.exilimconnectforgolf.app.BonjourClient.ACTION_SERVICE_RESOLVED",
                    "jp.co.dradania.exilimconnectforgolf.app.BonjourClient.ACTION_SERVICE_LOST");
        }
    }

    private void onServiceResolved(NsdServiceInfo serviceInfo, Map<String, String> attribute) {
        // サービス発見時に呼ばれ、発見したサービスのCameraInfoを通知して接続を開始する
        CameraAddressInfo info = CameraAddressInfo
                .createFromNsdServiceInfo(serviceInfo, attribute);
        // A service whose info cannot be built is ignored. The RESOLVED broadcast goes out before
        // the manager is added, and the connection starts with the saved AppMode. If no manager
        // can be found for the info, startToConnect receives null and the mode is kept.
        if (info != null) {
            broadcastCameraAddressInfo(ACTION_CAMERA_RESOLVED, info);

            mCameraListManager.addCameraManagerIfNeed(
                    info,
                    (mWiFiSwitchManager != null ? mWiFiSwitchManager.getNetwork() : null),
                    (isGolfApp() ? ALBUM_NAME_FOR_GOLF : (isBizApp() ? ALBUM_NAME_FOR_BIZ : ALBUM_NAME)));

            CameraManager mgr = mCameraListManager.findWithCameraAddressInfo(info);
            startToConnect(mgr);
        }
    }

    /**
     * Only a service name that matches a listed camera produces a CAMERA_LOST broadcast; unknown
     * names are ignored.
     */
    private void onServiceLost(NsdServiceInfo serviceInfo) {
        // サービス消失時に呼ばれ、消失したサービスのCameraInfoを発行する
        CameraAddressInfo info = mCameraListManager.removeCameraManagerIfNeed(serviceInfo.getServiceName());
        if (info != null) {
            broadcastCameraAddressInfo(ACTION_CAMERA_LOST, info);
        }
    }

    /**
     * Passed to NetworkStateCheckerClient in onCreate and the only writer of mIsConnected.
     */
    private class NetworkStateCheckerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case ACTION_NETWORK_STATE_CHANGED:
                    mIsConnected = intent.getBooleanExtra(EXTRA_IS_CONNECTED, false);
                    Log.d(TAG, "NetworkStateChecker isConnected=" + isWiFiConnected());
                    // When connected, the camera probe starts. When disconnected, pending camera
                    // connection sequences are cancelled, the list is cleared and the probe stops.
                    // Either way the new state is re-broadcast locally afterwards.
                    if (isWiFiConnected()) {
                        startBonjourService();
                    } else {
                        mCameraListManager.cancelCameraConnectionSequence();
                        mCameraListManager.clear();

                        stopBonjourService();
                    }
                    broadcastNetworkStateChangd();

                    // Posted rather than run inline, so the location updater restarts after this
                    // receiver returns; the golf app skips it.
                    HandlerUtil.postOnMainLooper(new Runnable() {
                        @Override
                        public void run() {
                            if (!isGolfApp()) {
                                getLocationUpdater().reStart();
                            }
                        }
                    });
                    break;

                default:
                    Log.w(TAG, "Unknown action=" + action);
            }
        }
    }

    /**
     * Started from willResume and stopped in willTerminate.
     */
    private void startNetworkStateCheckerService() {
        mNetworkStateCheckerClient.start();
    }

    private void stopNetworkStateCheckerService() {
        mNetworkStateCheckerClient.stop();
    }

    /**
     * The receiver is registered before the probe so that a resolve or lost result sent during the
     * probe is not missed. The probe uses the camera IP and port of the settings camera_ip and
     * camera_port (the fixed ones by default), the fixed service type, and the Wi-Fi manager's
     * network when there is one.
     */
    private void startBonjourService() {
        // The receiver is created once and kept until stopBonjourService sets it to null. The
        // probe passes the app's network from the Wi-Fi manager, or null after termination.
        if (mBonjourReceiver == null) {
            mBonjourReceiver = new BonjourReceiver();
        }
        mBonjourReceiver.register(this);
        CameraManager.examineExistence(
                App.this,
                CAMERA_SERVICE_TYPE,
                "SA10G-XXXXXX",
                PreferenceManager.getDefaultSharedPreferences(this).getString("camera_ip", CAMERA_IP),
                PreferenceManager.getDefaultSharedPreferences(this).getInt("camera_port", CAMERA_PORT),
                (mWiFiSwitchManager!= null)?mWiFiSwitchManager.getNetwork():null);
    }

    /**
     * Stops the discovery client even when no receiver is registered, and unregisters and drops
     * the receiver only when one exists.
     */
    private void stopBonjourService() {
        mBonjourClient.stop();

        if (mBonjourReceiver != null) {
            mBonjourReceiver.unregister(App.this);
            mBonjourReceiver = null;
        }
    }

    private void broadcastCameraAddressInfo(String action, CameraAddressInfo cameraAddressInfo) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_CAMERA_ADDRESS_INFO, cameraAddressInfo);
        sendLocalBroadcast(intent);
    }

    private void broadcastNetworkStateChangd() {
        Intent intent = new Intent(ACTION_NETWORK_STATE_CHANGED);
        intent.putExtra(EXTRA_IS_CONNECTED, isWiFiConnected());
        sendLocalBroadcast(intent);
    }

    /**
     * LocalBroadcastManager delivers only inside this process, so these camera and network
     * broadcasts reach only the app's own receivers.
     */
    private void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The MT variants mirror the camera ones: NOT_PAIRING, false or null when no BLE client
     * exists, otherwise delegated to the MT methods of the client.
     */
    public ConnectionState getConnectionStateForMT(String address) {
        ConnectionState state = ConnectionState.NOT_PAIRING;
        if (mBluetoothLeClient != null) {
            state = mBluetoothLeClient.getConnectionStateForMT(address);
        }
        return state;
    }

    public boolean hasPairingMT() {
        boolean hasDevice = false;
        if (mBluetoothLeClient != null) {
            hasDevice = mBluetoothLeClient.hasPairingMT();
        }
        return hasDevice;
    }

    /**
     * Calls the same client method as connectToBleDevice; only the name separates MT connections
     * here.
     */
    public void connectToBleDeviceForMT(BleDevice inDevice, String replaceAddress, boolean isPairingMode) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.connectToBleDevice(inDevice, replaceAddress, isPairingMode);
        }
    }

    public List<String> getMTBleAddressList() {
        List<String> addressList = null;
        if (mBluetoothLeClient != null) {
            addressList = mBluetoothLeClient.getMTAddressList();
        }
        return addressList;
    }

    public List<String> getMTBleDisplayNameList() {
        List<String> displayNameList = null;
        if (mBluetoothLeClient != null) {
            displayNameList = mBluetoothLeClient.getMTDisplayNameList();
        }
        return displayNameList;
    }

    public void stopConnectToPeripheralForMT(String inAddress, boolean inDoRequestDisconnection) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.stopConnectToPeripheralForMT(inAddress, inDoRequestDisconnection);
        }
    }

    /**
     * Unlike unpairWithCamera, this only stops the MT peripheral and leaves preferences and
     * location updates untouched.
     */
    public void unpairWithMT(String address) {
        Log.i(TAG, "unpairWithMT(" + address + ")");
        if (address != null) {
            stopConnectToPeripheralForMT(address, true /* doDisconnectRequest */);
        }
    }

    /**
     * Collects the display names of the stored MT devices, not their SSIDs; the result is empty
     * when none are stored.
     */
    public List<String> getMTSSIDList () {
        List<String> displayNameList = new ArrayList<>();
        List<PeripheralInfoForMT> bleList = AppPreferences.getMTBleDeviceInfos(this);
        if (bleList.size() > 0) {
            for (PeripheralInfoForMT i : bleList) {
                displayNameList.add(i.getDisplayName());
            }

        }
        return displayNameList;
    }

    /**
     * True when at least one known MT address reports CONNECTED, and false when BLE is
     * unavailable. The loop checks every address without stopping early.
     */
    public boolean isConnectMT() {
        List<String> addressList = getMTBleAddressList();
        if (addressList == null) {
            return false;
        }
        boolean isConnect = false;

        for (String address : addressList) {
            ConnectionState state = getConnectionStateForMT(address);
            if (state == ConnectionState.CONNECTED) {
                isConnect = true;
            }
        }
        return isConnect;
    }

    /**
     * These read and write wrappers pass the delay in milliseconds straight to the BLE client and
     * silently do nothing when BLE is unavailable, so callers get no signal that a request was
     * dropped.
     */
    public void writeMTGolfControlPoint(String address, byte byteParam1, byte byteParam2, long delayMsec) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.writeMTGolfControlPoint(address, byteParam1, byteParam2, delayMsec);
        }
    }

    public void writeMTGolfControlPoint(String address, byte byteParam1, long delayMsec) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.writeMTGolfControlPoint(address, byteParam1, delayMsec);
        }
    }

    public void writeMTGolfConfiguration(String address, boolean isLeftHanded, long delayMsec) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.writeMTGolfConfiguration(address, isLeftHanded, delayMsec);
        }
    }

    public void writeWLANSSID(String address,  String ssid, long delayMsec) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.writeWLANSSID(address, ssid, delayMsec);
        }
    }

    public void writeWLANPassword(String address,  String pass, long delayMsec) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.writeWLANPassword(address, pass, delayMsec);
        }
    }

    public void writeMTTime(String address,  Date date, long delayMsec) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.writeMTTime(address, date, delayMsec);
        }
    }

    public void writeVolumeLevel(String address, MTVolume level, long delayMsec) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.writeVolumeLevel(address, level, delayMsec);
        }
    }

    public void readVolumeLevel(String address, long delayMsec) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.readVolumeLevel(address, delayMsec);
        }
    }

    public void writeAPO(String address, APO param, long delayMsec) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.writeAPO(address, param, delayMsec);
        }
    }

    public void readAPO(String address, long delayMsec) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.readAPO(address, delayMsec);
        }
    }

    public void readBatteryLevel(String address, long delayMsec) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.readBatteryLevel(address, delayMsec);
        }
    }

    public void readCalibrationStatus(String address, long delayMsec) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.readCalibrationStatus(address, delayMsec);
        }
    }

    public void readMTVersion(String address, long delayMsec) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.readMTVersion(address, delayMsec);
        }
    }

    public void tryConnectBleForMT(String address) {
        if (mBluetoothLeClient != null) {
            mBluetoothLeClient.tryConnectBleForMT(address);
        }
    }

    /**
     * Registered only in the golf app and given the App so it can find the current foreground
     * activity for alerts.
     */
    private class MTBLEActionReceiver extends BroadcastReceiverWithFilter {
        // BLEから受け取る情報を通知するためのReceiver

        App mApp;

        private MTBLEActionReceiver(App inApp) {
            mApp = inApp;
        }

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            switch(action) {
                case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_MT_STATUS":
                    // A missing status extra defaults to 0 and so shows the low-battery alert.
                    // Only 0 and 1 produce alerts; other values, and any status arriving while no
                    // activity is in the foreground, are ignored.
                    int status = intent.getIntExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.MT_STATUS", 0);
                    Activity activity = mApp.getAppForegroundActivity();
                    if (activity != null) {
                        switch (status){
                            case 0:
                                AlertUtil.errorAlert(activity, R.string.mt_low_bnattery_message);
                                break;
                            case 1:
                                AlertUtil.errorAlert(activity, R.string.mt_over_heat_message);
                                break;
                        }
                    }
                    break;

                default:
                    Log.w(TAG, "Unknown action=" + action);
                    break;
            }
        }

        @Override
        public IntentFilter filter() {
            return filterWithActions(
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_MT_STATUS",
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.ERROR");
        }
    }

    /**
     * Resets mirror, RT colour and RT mode preferences to fixed values; no other preferences are
     * touched.
     */
    public void clearPreferenceInfos() {
        AppPreferences.setMirror(true, this);
        AppPreferences.setRTColor(RTColor.RT_WHITE_COLOR, this);
        AppPreferences.setRTMode(RTMode.GOLF_RT_F, this);
    }

    public String getPrevActivity() {
        return mPrevActivity;
    }

    public void setPrevActivity(String prevActivity) {
        mPrevActivity = prevActivity;
    }

    public boolean getMTFinishState() {
        return mFinishFlag;
    }

    /**
     * Plain flag storage for the MT screens; this class only stores it and never reads it itself,
     * and the same holds for the storage-permission flag below.
     */
    public void setMTFinishState(boolean finishFlag) {
        mFinishFlag = finishFlag;
    }

    public boolean didCheckPermissionForStorageAccessJustAfterStarting() {
        return mDidCheckPermissionForStorageAccessJustAfterStarting;
    }

    public void setDidCheckPermissionForStorageAccessJustAfterStarting(boolean didCheck) {
        mDidCheckPermissionForStorageAccessJustAfterStarting = didCheck;
    }
}
