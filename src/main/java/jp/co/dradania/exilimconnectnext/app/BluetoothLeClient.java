/*
 * Wraps a bound BluetoothLeService for the application. It keeps one BleDeviceContext per
 * peripheral address, scans for and connects to saved cameras and, when the app reports
 * isGolfApp(), to saved MT devices, and turns GATT events into in-process broadcasts for the rest
 * of the app. GATT events arrive as Context broadcasts in BluetoothLeReceiver, which passes each
 * one to the camera handlers first and then to the MT handlers. Camera pairing is a chain of
 * delayed reads and notification enables, each started by the previous result and run on a fresh
 * Timer thread, while the MT read and write methods sleep on the caller's thread instead. A
 * per-address isTryConnectBle flag and a 24 s timer guard the loop of scans, reconnects and
 * timeouts, and nothing connects until onCreate has loaded the saved peripherals and the bound
 * service has called back.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import jp.co.dradania.exilimconnectnext.ble.BleDevice;
import jp.co.dradania.exilimconnectnext.ble.BleFindDevice;
import jp.co.dradania.exilimconnectnext.ble.BluetoothLeService;
import jp.co.dradania.exilimconnectnext.ble.CameraGattAttributes;
import jp.co.dradania.exilimconnectnext.ble.mt.MTDecoder;
import jp.co.dradania.exilimconnectnext.ble.mt.MTGattAttributes;
import jp.co.dradania.exilimconnectnext.ble.mt.WaistAngleData;
import jp.co.dradania.exilimconnectnext.mt.params.APO;
import jp.co.dradania.exilimconnectnext.mt.params.MTVolume;
import jp.co.dradania.exilimconnectnext.util.ByteArrayUtil;
import jp.co.dradania.exilimconnectnext.util.DelayedTask;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;
import jp.co.dradania.exilimconnectnext.util.ThreadUtil;
import jp.co.dradania.exilimconnectnext.util.ToastUtil;

/**
 * Application Bluetooth Low Energy 処理ラッパークラス
 */
public class BluetoothLeClient {

    /**
     * Bluetooth Low Energy 接続状態
     */
    public enum ConnectionState {
        /**
         * Each constant carries a fixed code from 0 to 3 in mValue; fromInt maps a code back to a
         * constant and intValue hands it out. getConnectionState and getConnectionStateForMT only
         * ever return NOT_PAIRING, DEVICE_OFF or CONNECTED, so NONE appears only as the fallback
         * of fromInt.
         */
        NONE(0),
        NOT_PAIRING(1),
        DEVICE_OFF(2),
        CONNECTED(3);

        private final int mValue;

        private ConnectionState(int value) {
            mValue = value;
        }

        /**
         * Linear search over the four constants. A code with no match, such as fromInt(7) or
         * fromInt(-1), yields NONE rather than null, so a caller never has to check for null.
         */
        static public ConnectionState fromInt(int value) {
            for (ConnectionState type: ConnectionState.values()) {
                if (value == type.mValue) return type;
            }

            return ConnectionState.NONE;
        }

        public int intValue() { return mValue; }
    }

    // Broadcast Actions.
    public static final String ACTION_SERVICE_CONNECTED = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.SERVICE_CONNECTED";
    /**
     * Every ACTION_ and EXTRA_ string in this class is sent through LocalBroadcastManager by
     * sendLocalBroadcast, so a listener must register with LocalBroadcastManager, not with a
     * Context, to receive them. The strings are compared only by equality, so each one just has to
     * stay unique and match what listeners register for.
     */
    public static final String ACTION_SERVICE_DISCONNECTED = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.SERVICE_DISCONNECTED";
    public static final String ACTION_DEVICE_CONNECTED = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DEVICE_CONNECTED";
    public static final String ACTION_CONNECTION_REQUEST_BY_SERVER = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.CONNECTION_REQUEST_BY_SERVER";
    public static final String ACTION_DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC";
    public static final String ACTION_DID_RECEIVE_SSID_AND_PASSWORD = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_SSID_AND_PASSWORD";
    public static final String ACTION_RECEIVE_ONE_TIME_SHARE_ALBUM_NAME = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.RECEIVE_ONE_TIME_SHARE_ALBUM_NAME";
    public static final String ACTION_RECEIVE_NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.RECEIVE_NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIM";
    public static final String ACTION_DID_RECEIVE_SWING_DATA = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_SWING_DATA";
    public static final String ACTION_DELETE_PERIPHERAL_INFO = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.ACTION_DELETE_PERIPHERAL_INFO";
    public static final String ACTION_CANCEL_CONNECT = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.CANCEL_CONNECT";
    public static final String ACTION_DISCONNECTED_ERROR = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DISCONNECTED_ERROR";
    public static final String ACTION_DID_RECEIVE_NO_SSID_AND_PASSWORD = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_NO_SSID_AND_PASSWORD";
    public static final String ACTION_ERROR = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.ERROR";
    public static final String ACTION_TIMEOUT = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.TIMEOUT";
    // MT用のAction
    public static final String ACTION_DID_RECEIVE_WAIST_ANGLE_POINT_DATA = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_WAIST_ANGLE_POINT_DATA";
    /**
     * The MT actions in this group are sent only from onMTDataAvailable, which BluetoothLeReceiver
     * calls only when the app reports isGolfApp(); a non-golf build never emits them.
     */
    public static final String ACTION_DID_RECEIVE_WAIST_ANGLE_REALTIME_DATA = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_WAIST_ANGLE_REALTIME_DATA";
    public static final String ACTION_DID_RECEIVE_MT_GOLF_EVENT = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_MT_GOLF_EVENT";
    public static final String ACTION_DID_RECEIVE_MT_GOLF_CONTROL_POINT = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_MT_GOLF_CONTROL_POINT";
    public static final String ACTION_DID_RECEIVE_MT_BATTERY_LEVEL = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_MT_BATTERY_LEVEL";
    public static final String ACTION_DID_RECEIVE_MT_STATUS = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_MT_STATUS";
    public static final String ACTION_DID_RECEIVE_MT_VERSION = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_MT_VERSION";
    public static final String ACTION_DID_RECEIVE_MT_APO = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_MT_APO";
    public static final String ACTION_DID_RECEIVE_MT_VOLUME_LEVEL = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_MT_VOLUME_LEVEL";
    public static final String ACTION_DID_RECEIVE_CALIBRATION_STATUS = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_CALIBRATION_STATUS";

    // Additional data with an action.
    public static final String EXTRA_SSID = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.SSID";
    /**
     * EXTRA_SSID and EXTRA_PASSWORD travel together in ACTION_DID_RECEIVE_SSID_AND_PASSWORD and
     * ACTION_CONNECTION_REQUEST_BY_SERVER. EXTRA_ADDRESS names the peripheral in the
     * server-request, notification-state, album-name, capture-time and error broadcasts, and
     * EXTRA_MESSAGE carries the text of ACTION_TIMEOUT.
     */
    public static final String EXTRA_PASSWORD = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.PASSWORD";
    public static final String EXTRA_IMAGE_CAPTURE_TIME = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.IMAGE_CAPTURE_TIME";
    public static final String EXTRA_SWING_DATA = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.SWING_DATA";
    public static final String EXTRA_ERROR = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.ERROR";
    public static final String EXTRA_ADDRESS = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.ADDRESS";
    public static final String EXTRA_MESSAGE = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.MESSAGE";
    // MT用のExtra
    public static final String EXTRA_WAIST_ANGLE = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.WAIST_ANGLE";
    /**
     * The MT extras carry either a value decoded by MTDecoder (an int, a byte or a WaistAngleData)
     * or, for battery level, firmware version, APO and volume level, the raw characteristic bytes
     * exactly as received.
     */
    public static final String EXTRA_WAIST_ANGLE_FLAG = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.WAIST_ANGLE_FLAG";
    public static final String EXTRA_SWING_DATA_FLAG = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.SWING_DATA_FLAG";
    public static final String EXTRA_SWING_DATA_LENGTH = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.EXTRA_SWING_DATA_LENGTH";
    public static final String EXTRA_EVENT_ID = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.EVENT_ID";
    public static final String EXTRA_EVENT_STATUS = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.EVENT_STATUS";
    public static final String EXTRA_REQUEST_COMMAND_ID = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.REQUEST_COMMAND_ID";
    public static final String EXTRA_RESPONSE_VALUE = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.RESPONSE_VALUE";
    public static final String EXTRA_BATTERY_LEVEL = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.BATTERY_LEVEL";
    public static final String EXTRA_MT_STATUS = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.MT_STATUS";
    public static final String EXTRA_MT_VERSION = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.EXTRA_MT_VERSION";
    public static final String EXTRA_MT_APO = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.EXTRA_MT_APO";
    public static final String EXTRA_MT_VOLUME_LEVEL = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.EXTRA_MT_VOLUME_LEVEL";
    public static final String EXTRA_CALIBRATION_STATUS = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.CALIBRATION_STATUS";

    // One Time Share
    public static final String EXTRA_ALBUM_NAME = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.ALBUM_NAME";
    /**
     * EXTRA_REQUEST_ID and EXTRA_ALBUM_NAME are the two parts split from one album-name
     * notification in didReceiveOntimeShareAlbumName. EXTRA_CHARACTERISTIC_UUID is filled by
     * didReceiveError, and every caller of that method passes the UUID of the characteristic's
     * service, not of the characteristic.
     */
    public static final String EXTRA_REQUEST_ID = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.REQUEST_ID";
    public static final String EXTRA_CHARACTERISTIC_UUID = "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.CHARACTERISTIC_UUID";

    // Peripheral GATT services
    private static final UUID UUID_SERVICE_WIFI_CONNECTION = UUID.fromString(CameraGattAttributes.SERVICE_WIFI_CONNECTION);
    /**
     * Each UUID is parsed once when the class is initialised; UUID.fromString throws
     * IllegalArgumentException on a malformed string, which would make class initialisation fail.
     * Services found during discovery are stored in the device context, and later lookups of
     * characteristics go through those stored services.
     */
    private static final UUID UUID_SERVICE_APP_EXECUTION = UUID.fromString(CameraGattAttributes.SERVICE_APP_EXECUTION);
    private static final UUID UUID_SERVICE_GENERIC_ACCESS = UUID.fromString(CameraGattAttributes.SERVICE_GENERIC_ACCESS);
    private static final UUID UUID_SERVICE_ONE_TIME_SHARE = UUID.fromString(CameraGattAttributes.SERVICE_ONE_TIME_SHARE);
    private static final UUID UUID_SERVICE_NOTIFY_GET_LOCATION = UUID.fromString(CameraGattAttributes.SERVICE_NOTIFY_GET_LOCATION);
    // WiFi Connection characteristics
    private static final UUID UUID_WIFI_SSID = UUID.fromString(CameraGattAttributes.WIFI_SSID);
    /**
     * During pairing SSID and password are read in this order: didReceiveSSID issues the password
     * read after storing the SSID.
     */
    private static final UUID UUID_WIFI_PASSWORD = UUID.fromString(CameraGattAttributes.WIFI_PASSWORD);
    /**
     * Notifications on this characteristic are enabled after every successful device-name check,
     * and each notification becomes ACTION_CONNECTION_REQUEST_BY_SERVER.
     */
    private static final UUID UUID_CONNECTION_REQUEST_BY_SERVER = UUID.fromString(CameraGattAttributes.CONNECTION_REQUEST_BY_SERVER);

    /**
     * wakeupBleDevice writes a single byte to this characteristic to ask the camera to connect.
     */
    private static final UUID UUID_CONNECTION_REQUEST_BY_CLIENT = UUID.fromString(CameraGattAttributes.CONNECTION_REQUEST_BY_CLIENT);
    // APP1 Execution characteristics
    private static final UUID UUID_APP1_EXECUTION_REQUEST = UUID.fromString(CameraGattAttributes.APP1_EXECUTION_REQUEST);
    /**
     * APP1_EXECUTION is the second link of the notification chain in
     * onDisUpdateNotificationStateForCharacteristic; its data is routed to
     * didReceiveApp1Execution.
     */
    private static final UUID UUID_APP1_EXECUTION = UUID.fromString(CameraGattAttributes.APP1_EXECUTION);
    // APP2 Execution characteristics
    private static final UUID UUID_APP2_EXECUTION_REQUEST = UUID.fromString(CameraGattAttributes.APP2_EXECUTION_REQUEST);
    private static final UUID UUID_APP2_EXECUTION = UUID.fromString(CameraGattAttributes.APP2_EXECUTION);
    // OneTimeShare characteristics
    private static final UUID UUID_ONE_TIME_SHARE_ALBUM_NAME = UUID.fromString(CameraGattAttributes.ONE_TIME_SHARE_ALBUM_NAME);
    /**
     * The URL upload writes ALBUM_URL_SIZE once with the length, then ALBUM_URL once per segment;
     * ALBUM_NAME is only received, by notification.
     */
    private static final UUID UUID_ONE_TIME_SHARE_ALBUM_URL = UUID.fromString(CameraGattAttributes.ONE_TIME_SHARE_ALBUM_URL);
    private static final UUID UUID_ONE_TIME_SHARE_ALBUM_URL_SIZE = UUID.fromString(CameraGattAttributes.ONE_TIME_SHARE_ALBUM_URL_SIZE);
    // NotifyGetLocation characteristics
    private static final UUID UUID_NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME = UUID.fromString(CameraGattAttributes.NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME);
    // GenericAccess characteristics
    private static final UUID UUID_DEVICE_NAME = UUID.fromString(CameraGattAttributes.GENERIC_ACCESS_DEVICE_NAME);

    // MT service
    private static final UUID UUID_SERVICE_MT_GOLF = UUID.fromString(MTGattAttributes.SERVICE_MT_GOLF);
    /**
     * All four MT services have to be present before onMTServicesDiscovered enables MT
     * notifications and reports ACTION_SERVICE_CONNECTED.
     */
    private static final UUID UUID_SERVICE_MT_INFO = UUID.fromString(MTGattAttributes.SERVICE_MT_INFO);
    private static final UUID UUID_SERVICE_MT_WLAN_CONTROL = UUID.fromString(MTGattAttributes.SERVICE_MT_WLAN_CONTROL);
    private static final UUID UUID_SERVICE_MT_DEVICE_INFORMATION = UUID.fromString(MTGattAttributes.SERVICE_MT_DEVICE_INFORMATION);

    // MT characteristics
    private static final UUID UUID_WAIST_ANGLE = UUID.fromString(MTGattAttributes.WAIST_ANGLE);
    /**
     * Each MT characteristic is looked up in the service its read or write method uses: TIME,
     * VOLUME_LEVEL, AUTO_POWER_OFF_TIME and BATTERY_LEVEL in the MT info service, CONTROL_POINT,
     * CONFIGURATION and CALIBRATION_STATUS in the MT golf service, WLAN SSID and password in the
     * WLAN control service, and FIRMWARE_REVISION in the device information service.
     */
    private static final UUID UUID_SWING_DATA = UUID.fromString(MTGattAttributes.SWING_DATA);
    private static final UUID UUID_MT_GOLF_EVENT = UUID.fromString(MTGattAttributes.MT_GOLF_EVENT);
    private static final UUID UUID_MT_GOLF_CONTROL_POINT = UUID.fromString(MTGattAttributes.MT_GOLF_CONTROL_POINT);
    private static final UUID UUID_MT_GOLF_CONFIGURATION = UUID.fromString(MTGattAttributes.MT_GOLF_CONFIGURATION);
    private static final UUID UUID_CALIBRATION_STATUS = UUID.fromString(MTGattAttributes.CALIBRATION_STATUS);
    private static final UUID UUID_VOLUME_LEVEL = UUID.fromString(MTGattAttributes.VOLUME_LEVEL);
    private static final UUID UUID_AUTO_POWER_OFF_TIME = UUID.fromString(MTGattAttributes.AUTO_POWER_OFF_TIME);
    private static final UUID UUID_MT_TIME = UUID.fromString(MTGattAttributes.MT_TIME);
    private static final UUID UUID_MT_STATUS = UUID.fromString(MTGattAttributes.MT_STATUS);
    private static final UUID UUID_MT_BATTERY_LEVEL = UUID.fromString(MTGattAttributes.MT_BATTERY_LEVEL);
    private static final UUID UUID_WLAN_SSID = UUID.fromString(MTGattAttributes.WLAN_SSID);
    private static final UUID UUID_WLAN_PASSWORD = UUID.fromString(MTGattAttributes.WLAN_PASSWORD);
    private static final UUID UUID_MT_FIRMWARE_REVISION = UUID.fromString(MTGattAttributes.MT_FIRMWARE_REVISION);
    // Constants
    private static final long BLE_CONNECTION_TIMEOUT_MSEC = 24 * 1000;

    /**
     * DELAY_MSEC spaces the camera GATT steps, which run on Timer threads. The MT_ values are
     * slept on the calling thread: MT_READ_DELAY_MSEC before each MT notification enable, and
     * MT_WRITE_DELAY_MSEC again after a WLAN password write.
     */
    public static final int DELAY_MSEC = 200;
    public static final int MT_WRITE_DELAY_MSEC = 200;
    public static final int MT_WRITE_CALIB_DELAY_MSEC = 500;
    public static final int MT_READ_DELAY_MSEC = 500;

    private static final String TAG = BluetoothLeClient.class.getSimpleName();

    private App mApplicationContext;
    private SavedPeripheralInfoManager mSavedPeripheralInfoManager;
    /**
     * Null until onServiceConnected stores the bound service and again after onServiceDisconnected
     * clears it; while it is null getBleConnectionState reports -1 and the connect and disconnect
     * helpers post nothing.
     */
    private BluetoothLeService mBluetoothLeService;
    private BluetoothLeReceiver mBluetoothLeReceiver;
    private ServiceConnection mServiceConnection;
    /**
     * Becomes true only after onServiceConnected has finished, so unbindBleConnectionService calls
     * unbindService only for a binding whose service actually connected.
     */
    private boolean mDidBindService;
    /**
     * One context per peripheral address, shared by every callback through findWithAddress; this
     * class adds or replaces entries but never removes one.
     */
    private HashMap<String, BleDeviceContext> mDevices = new HashMap<String, BleDeviceContext>();
    /**
     * Set by the public connectToBleDevice and consumed once: didReceivePassword (camera) or
     * onMTServicesDiscovered (MT) removes this saved address before saving the new device, then
     * clears it; null means nothing is replaced.
     */
    private String mAddressForReplace;

    /**
     * Registered on the Context only while a segmented URL write is active; see
     * writeSceneAlbumWebUri and unregisterSegmentedWriteReceiver.
     */
    private BleSegmentedWriteReceiver mBleSegmentedWriteReceiver;
    // Address of the segmented write in progress; null while the receiver is not registered.
    private String mSegmentedWriteAddress;

    // MT用のManager
    private SavedPeripheralInfoManagerForMT mSavedMTPeripheralInfoManager;

    /**
     * The MT manager exists only when the app reports isGolfApp(); otherwise it stays null, which
     * getMTAddressList, hasPairingMT and onMTDataAvailable check for. Both receivers are created
     * here but registered later, one when the service binds and one when a URL upload starts.
     */
    public BluetoothLeClient(App applicationContext) {
        mApplicationContext = applicationContext;
        mSavedPeripheralInfoManager = new SavedPeripheralInfoManager(mApplicationContext);

        if (mApplicationContext.isGolfApp()) {
            mSavedMTPeripheralInfoManager = new SavedPeripheralInfoManagerForMT(mApplicationContext);
        }

        mBluetoothLeReceiver = new BluetoothLeReceiver();
        mBleSegmentedWriteReceiver = new BleSegmentedWriteReceiver();
    }

    public List<String> getAddressList() {
        return mSavedPeripheralInfoManager.getAddressList();
    }

    public List<String> getDisplayNameList() {
        return mSavedPeripheralInfoManager.getDisplayNameList();
    }

    public boolean isExistsWithSSID(String SSID) {
        return mSavedPeripheralInfoManager.isExistsWithSSID(SSID);
    }

    private App getApp() {
        return mApplicationContext;
    }

    /**
     * Saved peripherals are loaded before binding because onServiceConnected walks getAddressList
     * and getMTAddressList to create a context and start a connection for each. BIND_AUTO_CREATE
     * starts the service if needed; the ServiceConnection callbacks arrive later on the main
     * thread, so nothing connects during this call.
     */
    public void onCreate() {
        mSavedPeripheralInfoManager.load();

        if (getApp().isGolfApp()) {
            mSavedMTPeripheralInfoManager.load();
        }

        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                Log.d(TAG, "onServiceConnected");
                // The cast only holds for the in-process LocalBinder that BluetoothLeService
                // returns from binding.
                BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) service;
                mBluetoothLeService = binder.getService();
                // The service is initialised before the receiver is registered and before any
                // connect is started below.
                mBluetoothLeService.initialize();

                // Registering before the connects below means the first GATT broadcasts for these
                // addresses already have a receiver.
                registerReceiverForBleConnectionService();

                broadcastAction(ACTION_SERVICE_CONNECTED);

                // addNewDeviceContext replaces any context already held for the address, so after
                // a service reconnect each saved camera starts again from a fresh context with the
                // try flag false, which lets startConnectToPeripheral proceed.
                for (String peripheralAddress : getAddressList()) {
                    addNewDeviceContext(peripheralAddress);
                    startConnectToPeripheral(peripheralAddress);
                }

                // MT用の接続処理
                if (mApplicationContext.isGolfApp()) {
                    // Same for each saved MT address; startConnectToPeripheral also runs its own
                    // MT scan for any address that the MT manager holds.
                    for (String peripheralAddress : getMTAddressList()) {
                        addNewDeviceContext(peripheralAddress);
                        startConnectToPeripheral(peripheralAddress);
                    }
                }
                // Set last, after every connect has been started; unbindBleConnectionService
                // relies on it.
                mDidBindService = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.d(TAG, "onServiceDisconnected");
                // The service reference is dropped before the receiver is unregistered;
                // onServiceConnected registers the receiver again if the service returns.
                mBluetoothLeService = null;
                unregisterReceiverForBleConnectionService();

                broadcastAction(ACTION_SERVICE_DISCONNECTED);
            }
        };

        bindBleConnectionService();
    }

    /**
     * Only unbinds; the device contexts and saved peripheral info stay in memory.
     */
    public void onTerminate() {
        unbindBleConnectionService();
    }

    /**
     * Does nothing before onCreate has created mServiceConnection.
     */
    private void bindBleConnectionService() {
        if (mServiceConnection != null) {
            Intent service = new Intent(getApp(), BluetoothLeService.class);
            getApp().bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
            Log.w(TAG, "Did bindService: mDidBindService =" + mDidBindService);
        }
    }

    /**
     * Clears the flag before unbinding, so a second call does not unbind again.
     */
    private void unbindBleConnectionService() {
        if (mServiceConnection != null) {
            Log.w(TAG, "Will unbindService: mDidBindService =" + mDidBindService);
            if (mDidBindService) {
                mDidBindService = false;
                getApp().unbindService(mServiceConnection);
            }
        }
    }

    /**
     * These six actions drive every GATT callback of this class through BluetoothLeReceiver, so
     * they must match the strings the service broadcasts. They arrive through a Context receiver,
     * not through LocalBroadcastManager.
     */
    private void registerReceiverForBleConnectionService() {
        IntentFilter filter = new IntentFilter("jp.co.dradania.exilimconnectforgolf.ble.ACTION_GATT_CONNECTED");
        filter.addAction("jp.co.dradania.exilimconnectforgolf.ble.ACTION_GATT_DISCONNECTED");
        filter.addAction("jp.co.dradania.exilimconnectforgolf.ble.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("jp.co.dradania.exilimconnectforgolf.ble.ACTION_DATA_AVAILABLE");
        filter.addAction("jp.co.dradania.exilimconnectforgolf.ble.ACTION_DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC");
        filter.addAction("jp.co.dradania.exilimconnectforgolf.ble.ACTION_DID_WRITE_CHARACTERISTIC");

        registerAppReceiver(mBluetoothLeReceiver, filter);
    }

    /**
     * From API 33 (TIRAMISU) registerReceiver accepts an export flag, and RECEIVER_NOT_EXPORTED
     * limits delivery to broadcasts from this app's own package; older versions use the
     * two-argument form, which has no such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApp().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApp().registerReceiver(receiver, filter);
        }
    }

    private void unregisterReceiverForBleConnectionService() {
        getApp().unregisterReceiver(mBluetoothLeReceiver);
    }

    /**
     * Pairing is judged from the saved camera list as a whole, not for the given address. With at
     * least one paired camera, any state other than STATE_CONNECTED, including -1 while the
     * service is unbound, is reported as DEVICE_OFF.
     */
    public ConnectionState getConnectionState(final String peripheralAddress) {
        if (hasPairingCamera()) {
            if (getBleConnectionState(peripheralAddress) == BluetoothProfile.STATE_CONNECTED) {
                return ConnectionState.CONNECTED;
            } else {
                return ConnectionState.DEVICE_OFF;
            }
        } else {
            return ConnectionState.NOT_PAIRING;
        }
    }

    public boolean hasPairingCamera() {
        return mSavedPeripheralInfoManager.hasPairingCamera();
    }

    /**
     * Does nothing for an address without a context. Otherwise both the live context and the saved
     * entry change, so the next ACTION_CONNECTION_REQUEST_BY_SERVER for this camera already
     * carries the new password.
     */
    public void updatePeripheralPassword(String deviceAddress, String password) {
        Log.i(TAG, "updatePassword(" + deviceAddress + ", \"****\")");
        BleDeviceContext deviceContext = findWithAddress(deviceAddress);
        if (deviceContext != null) {
            deviceContext.setPassword(password);
            mSavedPeripheralInfoManager.updatePassword(deviceAddress, password);
        }
    }

    /**
     * Teardown runs only while a connect attempt is active. The flag is cleared first, so a scan
     * timeout that arrives afterwards only logs; then the 7 s wakeup retry and the scan are
     * cancelled and the link is closed. With isSync true the app's access point and the saved
     * entry are deleted too, so startConnectToPeripheral no longer finds PeripheralInfo for this
     * address. ACTION_DELETE_PERIPHERAL_INFO goes out whenever the address has a context, even if
     * nothing was active.
     */
    public void stopConnectToPeripheral(final String inAddress, boolean isSync) {
        Log.v(TAG, "stopConnectToPeripheral(" + inAddress + ", " + isSync + ")");
        BleDeviceContext deviceContext = findWithAddress(inAddress);
        if (deviceContext != null) {
            if (deviceContext.isTryConnectBle()) {
                deviceContext.setIsTryConnectBle(false);
                deviceContext.getBleFindWakeup().cancelStart();
                if (deviceContext.getBleFindDevice() != null)
                    deviceContext.getBleFindDevice().scanStop();
                disconnectFromBleDevice(inAddress);
            }
            // isSync also drops the saved entry, which ends automatic reconnection for this
            // address.
            if (isSync) {
                getApp().deletePeripheralAP();
                mSavedPeripheralInfoManager.removeWithAddress(inAddress);
            }

            broadcastAction(ACTION_DELETE_PERIPHERAL_INFO);
        }
    }

    /**
     * replaceAddress is kept for didReceivePassword or onMTServicesDiscovered, which delete that
     * saved entry once the new device is saved; passing null replaces nothing. The connection name
     * comes from BluetoothDevice.getName().
     */
    public void connectToBleDevice(BleDevice bleDevice, String replaceAddress, boolean isPairingMode) {
        Log.v(TAG, "connectToBleDevice(" + bleDevice + ", replace:" + replaceAddress + ", pairing:" + isPairingMode + ")");
        mAddressForReplace = replaceAddress;
        connectToBleDevice(bleDevice.getDeviceAddress(), bleDevice.getDevice().getName(), isPairingMode);
    }

    /**
     * The close is posted to the main looper, so it runs after this call returns; with no bound
     * service nothing is posted.
     */
    public void disconnectFromBleDevice(final String inAddress) {
        if (mBluetoothLeService != null) {
            HandlerUtil.postOnMainLooper(new Runnable() {
                @Override
                public void run() {
                    mBluetoothLeService.disconnectAndClose(inAddress);
                }
            });
        }
    }

    /**
     * Needs the WiFi connection service stored by onServicesDiscovered; without it the request is
     * only logged. With delayMsec 0 the context is also marked as trying to connect, which makes
     * startConnectToPeripheral ignore new attempts for this address and makes BleTimeoutTimerTask
     * retry instead of only reporting a timeout.
     */
    public void wakeupBleDevice(String inAddress, int delayMsec) {
        Log.d(TAG, "wakeupBleDevice(" + inAddress + ", " + delayMsec + ")");
        BleDeviceContext deviceContext = findWithAddress(inAddress);
        if (deviceContext != null) {
            if (deviceContext.getWiFiConnectionService() != null) {
                if (delayMsec == 0) {
                    deviceContext.setIsTryConnectBle(true);
                }

                // The request is the single byte 0x01, written with WRITE_TYPE_NO_RESPONSE, so the
                // peripheral sends no acknowledgement for it.
                byte[] value = new byte[1];
                value[0] = (byte) 1;
                writeCharacteristicDelayed(inAddress,
                        deviceContext.getWiFiConnectionService().getCharacteristic(UUID_CONNECTION_REQUEST_BY_CLIENT),
                        value,
                        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
                        delayMsec);
            } else {
                Log.w(TAG, "WiFiConnectionService is null");
            }
        }
    }

    /**
     * Starts a segmented upload: the size write here completes, BleSegmentedWriteReceiver sees the
     * completion and writeNextSegmentOfAlbumURL sends one segment per completed write until
     * getNextSegment returns null.
     */
    public void writeSceneAlbumWebUri(String inAddress, String header, String uri, int delayMsec) {
        Log.d(TAG, "writeSceneAlbumWebUri(" + inAddress + ", " + header + ", " + uri + " (" + uri.length() + "byte), " + delayMsec + ")");

        BleDeviceContext deviceContext = findWithAddress(inAddress);
        // Returns before any registration when the peripheral has no context or no one-time-share
        // service.
        if (deviceContext == null || deviceContext.getOneTimeShareService() == null)
            return;

        // The segmented-write receiver stays registered from here until writeNextSegmentOfAlbumURL
        // finds no segment left, a write fails or the link drops. Each completed write of URL_SIZE
        // or URL sends the next segment.
        IntentFilter filter = new IntentFilter("jp.co.dradania.exilimconnectforgolf.ble.ACTION_DID_WRITE_CHARACTERISTIC");
        // The receiver is registered only when no upload is active. A call during an active upload
        // keeps the single registration and only points mSegmentedWriteAddress at the new address,
        // so unregisterSegmentedWriteReceiver later ends it only for that address.
        synchronized (this) {
            if (mSegmentedWriteAddress == null) {
                registerAppReceiver(mBleSegmentedWriteReceiver, filter);
            }
            mSegmentedWriteAddress = inAddress;
        }

        // initAlbumURL receives header plus uri, so the segments carry the whole string, while the
        // size byte below counts uri alone.
        String absUri = header + uri;
        deviceContext.initAlbumURL(absUri);

        // An MTU of 64 is requested before the size write; how the string is cut into segments is
        // decided by BleDeviceContext.getNextSegment.
        mBluetoothLeService.requestMtu(inAddress, 64);
        byte[] value = new byte[1];
        // The cast keeps only the low 8 bits of the character count: a 40-character uri sends 40,
        // a 300-character one sends 44 (300 − 256).
        value[0] = (byte) uri.length();
        // The completion of this write is what BleSegmentedWriteReceiver turns into the first
        // segment write.
        writeCharacteristicDelayed(inAddress,
                deviceContext.getOneTimeShareService().getCharacteristic(UUID_ONE_TIME_SHARE_ALBUM_URL_SIZE),
                value,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                delayMsec);
    }

    /**
     * Entry point for automatic connection and for every retry. isTryConnectBle is the guard: a
     * second call for the same address does nothing until some path resets the flag, which each
     * retry path does just before calling back in. When the link is down and the address is a
     * saved camera it scans for the saved address, or re-checks every 2 s while shouldScanWithSSID
     * refuses. In the golf app the same scan-and-connect then runs for a saved MT address.
     */
    private void startConnectToPeripheral(final String inAddress) {
        Log.v(TAG, "startConnectToPeripheral(" + inAddress + ")");

        final BleDeviceContext theBleDeviceContext = findWithAddress(inAddress);

        if (theBleDeviceContext != null && !theBleDeviceContext.isTryConnectBle()) {

            theBleDeviceContext.setIsTryConnectBle(true);

            // -1 from an unbound service is not STATE_CONNECTED, so that case also takes the scan
            // path.
            if (getBleConnectionState(inAddress) != BluetoothProfile.STATE_CONNECTED) {
                final PeripheralInfo thePeripheralInfo = mSavedPeripheralInfoManager.findWithAddress(inAddress);
                // Without saved camera info or a BleFindDevice no scan starts; the flag set above
                // stays true until a stop, disconnect or timeout path resets it.
                if (thePeripheralInfo != null && theBleDeviceContext.getBleFindDevice() != null) {

                    // shouldScanWithSSID decides from the context's SSID whether scanning may
                    // start now; when it refuses, the deferred branch below checks again every 2
                    // s.
                    if (mApplicationContext.shouldScanWithSSID(theBleDeviceContext.getSSID())) {
                        theBleDeviceContext.getBleFindDevice().scanStart(thePeripheralInfo.getDeviceAddress(), new BleFindDevice.Callback() {

                            @Override
                            public void onResult(boolean didFind, BluetoothDevice device) {
                                if (didFind) {
                                    String deviceName = device.getName();
                                    // Outside pairing only a name ending in a space is accepted,
                                    // the same rule didReceiveDeviceName applies. Any other name,
                                    // including null, cancels the peripheral with isSync true,
                                    // deleting its saved entry, and broadcasts
                                    // ACTION_CANCEL_CONNECT.
                                    if (deviceName != null && deviceName.endsWith(" ")) {
                                        // Waits 50 ms on the scan callback's thread before
                                        // connecting.
                                        ThreadUtil.sleep(50);
                                        Log.d(TAG, "startConnectToPeripheral: scan find and connect to \"" + deviceName + "\".");
                                        connectToBleDevice(thePeripheralInfo.getDeviceAddress(), thePeripheralInfo.getName(), false);
                                    } else {
                                        Log.w(TAG, "startConnectToPeripheral: Will disconnect. scan getName(\"" + deviceName + "\") is invalid.");
                                        ToastUtil.debug(mApplicationContext, "[" + deviceName + "]はペアリングされてないデバイス名");
                                        stopConnectToPeripheral(inAddress, true);
                                        broadcastAction(ACTION_CANCEL_CONNECT);
                                    }
                                } else {
                                    // A stop clears the flag, so a scan timeout that arrives after
                                    // stopConnectToPeripheral only logs here.
                                    if (theBleDeviceContext.isTryConnectBle()) {
                                        Log.d(TAG, "startConnectToPeripheral: scan timeout and retry.");
                                        // Each retry waits 7 s and increments the count first: the
                                        // first and second timeouts (count 1 and 2) rescan, the
                                        // third (count 3 > 2) connects directly without a scan
                                        // hit. connectToBleDevice resets the count to 0, so the
                                        // next failure streak starts from scratch.
                                        theBleDeviceContext.getBleFindWakeup().start(new Runnable() {
                                            @Override
                                            public void run() {
                                                theBleDeviceContext.setScanRetryCount(theBleDeviceContext.getScanRetryCount() + 1);
                                                if (theBleDeviceContext.getScanRetryCount() > 2) {
                                                    Log.w(TAG, "Force connect to ble device..");
                                                    connectToBleDevice(thePeripheralInfo.getDeviceAddress(), thePeripheralInfo.getName(), false);
                                                } else {
                                                    ToastUtil.debug(mApplicationContext, "BLEスキャンをリトライ");
                                                    theBleDeviceContext.setIsTryConnectBle(false); // reset after scan timeout.
                                                    startConnectToPeripheral(inAddress);
                                                }
                                            }
                                        }, 7000);
                                    } else {
                                        Log.d(TAG, "startConnectToPeripheral: scan timeout.");
                                    }
                                }
                            }
                        });
                    } else {
                        Log.d(TAG, "startConnectToPeripheral: scan was deferred");
                        // Each deferral creates its own Timer thread; the flag is reset inside the
                        // task so the recursive call passes the guard. This repeats every 2 s for
                        // as long as shouldScanWithSSID refuses the context's SSID.
                        Timer theTimer = new Timer();
                        theTimer.schedule(new TimerTask() {
                            public void run() {
                                theBleDeviceContext.setIsTryConnectBle(false); // reset to scan again.
                                startConnectToPeripheral(inAddress);
                            }
                        }, 2000);
                    }
                }
            } else {
                Log.i(TAG, "startConnectToPeripheral already connected.");
            }


            // MT用の接続処理
            if (mApplicationContext.isGolfApp()) {
                // Runs for every address in the golf app, after the camera path, and acts only
                // when the MT manager holds the address. The try flag set above is shared, so both
                // paths belong to the same attempt.
                ConnectionState mtState = getConnectionStateForMT(inAddress);

                if (mtState != ConnectionState.CONNECTED) {

                    PeripheralInfoForMT mtPeripheralInfo = null;
                    if (mSavedMTPeripheralInfoManager != null) {
                        mtPeripheralInfo = mSavedMTPeripheralInfoManager.findWithAddress(inAddress);
                    }

                    // Without an MT manager or saved MT info nothing is scanned for MT.
                    if (mtPeripheralInfo != null && theBleDeviceContext.getBleFindDevice() != null) {

                        final PeripheralInfoForMT theMTPeripheralInfo = mtPeripheralInfo;
                        theBleDeviceContext.getBleFindDevice().scanStart(mtPeripheralInfo.getDeviceAddress(), new BleFindDevice.Callback() {

                            @Override
                            public void onResult(boolean didFind, BluetoothDevice device) {
                                if (didFind) {
                                    String deviceName = device.getName();
                                    // Same name rule as the camera path: only a name ending in a
                                    // space connects.
                                    if (deviceName != null && deviceName.endsWith(" ")) {
                                        ThreadUtil.sleep(50);
                                        Log.d(TAG, "startConnectToPeripheral for MT: scan find and connect to \"" + deviceName + "\".");
                                        connectToBleDevice(theMTPeripheralInfo.getDeviceAddress(), theMTPeripheralInfo.getName(), false);
                                    } else {
                                        Log.w(TAG, "startConnectToPeripheral for MT: Will disconnect. scan getName(\"" + deviceName + "\") is invalid.");
                                        ToastUtil.debug(mApplicationContext, "[" + deviceName + "]はペアリングされてないデバイス名");
                                        // An invalid name removes the saved MT entry through
                                        // stopConnectToPeripheralForMT instead of the camera
                                        // entry.
                                        stopConnectToPeripheralForMT(inAddress, true);
                                        broadcastAction(ACTION_CANCEL_CONNECT);
                                    }
                                } else {
                                    if (theBleDeviceContext.isTryConnectBle()) {
                                        Log.d(TAG, "startConnectToPeripheral for MT: scan timeout and retry.");
                                        // Same three-step retry as the camera path, with the same
                                        // 7 s wait and the same scan retry counter of the context.
                                        theBleDeviceContext.getBleFindWakeup().start(new Runnable() {
                                            @Override
                                            public void run() {
                                                theBleDeviceContext.setScanRetryCount(theBleDeviceContext.getScanRetryCount() + 1);
                                                if (theBleDeviceContext.getScanRetryCount() > 2) {
                                                    Log.w(TAG, "Force connect to ble device..");
                                                    connectToBleDevice(theMTPeripheralInfo.getDeviceAddress(), theMTPeripheralInfo.getName(), false);
                                                } else {
                                                    ToastUtil.debug(mApplicationContext, "BLEスキャンをリトライ");
                                                    theBleDeviceContext.setIsTryConnectBle(false); // reset after scan timeout.
                                                    startConnectToPeripheral(inAddress);
                                                }
                                            }
                                        }, 7000);
                                    } else {
                                        Log.d(TAG, "startConnectToPeripheral for MT: scan timeout.");
                                    }
                                }
                            }
                        });
                    }
                } else {
                    Log.i(TAG, "startConnectToPeripheral for MT already connected.");
                }
            }
        }
    }

    /**
     * Creates a context when the address is new, which is how a device that was never saved can be
     * paired. The 24 s timer is armed before the connect is posted to the main looper, so a
     * connect that never completes ends in BleTimeoutTimerTask. Without a bound service the
     * context is prepared but nothing connects.
     */
    private void connectToBleDevice(String inAddress, String name, boolean isPairingMode) {
        Log.i(TAG, "connectToBleDevice(" + inAddress + ", " + name + ", pairing:" + isPairingMode + ")");

        // The lookup is repeated after creation so both the existing and the new case continue
        // with the same reference.
        if (findWithAddress(inAddress) == null)
            addNewDeviceContext(inAddress);

        BleDeviceContext deviceContext = findWithAddress(inAddress);
        if (deviceContext != null) {
            // Reset on every connect, so a later run of scan timeouts counts from 0 again.
            deviceContext.setScanRetryCount(0);
            deviceContext.prepareConnect(inAddress, name, isPairingMode);

            // With no service bound the context is already prepared but neither the timer nor the
            // connect is started.
            if (mBluetoothLeService != null) {
                wakeupBleConnectionTimer(inAddress, "connectToBleDevice");
                HandlerUtil.postOnMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        mBluetoothLeService.connect(inAddress);
                    }
                });
            }
        } else {
            Log.w(TAG, "connectToBleDevice: DeviceContext not found.");
        }
    }

    /**
     * -1 means no service is bound; it never equals a BluetoothProfile state, so callers treat it
     * as not connected.
     */
    private int getBleConnectionState(String inAddress) {
        return (mBluetoothLeService == null) ? -1 : mBluetoothLeService.getConnectionState(inAddress);
    }

    /**
     * Sends one segment per completed write, 100 ms after the completion. A null segment ends the
     * sequence and unregisters the receiver. Unregistering a receiver that is no longer registered
     * throws IllegalArgumentException, so it is only unregistered through
     * unregisterSegmentedWriteReceiver.
     */
    private void writeNextSegmentOfAlbumURL(String inAddress){
        BleDeviceContext deviceContext = findWithAddress(inAddress);
        if (deviceContext != null) {
            byte[] segment = deviceContext.getNextSegment();
            if (segment != null) {
                writeCharacteristicDelayed(inAddress,
                        deviceContext.getOneTimeShareService().getCharacteristic(UUID_ONE_TIME_SHARE_ALBUM_URL),
                        segment,
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                        100);
            } else {
                unregisterSegmentedWriteReceiver(inAddress);
            }
        }
    }

    /**
     * Locks on this, the same monitor as the registration block in writeSceneAlbumWebUri, so
     * registering and unregistering cannot interleave. A call for another address, or with no
     * upload active, does nothing; that is why onDisconnected, didReceiveError and the end of the
     * upload may all call it for one address without unregistering twice.
     */
    private synchronized void unregisterSegmentedWriteReceiver(String inAddress) {
        if (mSegmentedWriteAddress != null && mSegmentedWriteAddress.equals(inAddress)) {
            mSegmentedWriteAddress = null;
            getApp().unregisterReceiver(mBleSegmentedWriteReceiver);
        }
    }

    /**
     * Copies saved credentials into the context; with no saved entry the context keeps whatever it
     * already holds.
     */
    private void prepareSSIDAndPassword(String inAddress) {
        BleDeviceContext deviceContext = findWithAddress(inAddress);
        PeripheralInfo thePeripheralInfo = mSavedPeripheralInfoManager.findWithAddress(inAddress);
        if (thePeripheralInfo != null) {
            deviceContext.setSSID(thePeripheralInfo.getSSID());
            deviceContext.setPassword(thePeripheralInfo.getPassword());
        }
    }

    /**
     * Validates the device name read after service discovery. The name must end in a space exactly
     * when the context is not in pairing mode: in pairing mode "ABC" passes and "ABC " fails,
     * while on reconnect "ABC " passes and "ABC" fails.
     */
    private void didReceiveDeviceName(final String inAddress, byte[] value) {
        BleDeviceContext deviceContext = findWithAddress(inAddress);
        String name = null;
        if (value != null) {
            // new String(value) decodes with the platform default charset.
            name = new String(value);
            Log.d(TAG, "Device name: \"" + name + "\"");
        }

        // A null name is rejected before endsWith could be called on it.
        if (name == null || deviceContext.isPairingMode() == name.endsWith(" ")) {
            Log.w(TAG, "Will disconnect. Characteristic DEVICE_NAME is invalid.");
            // The cancel runs DELAY_MSEC later through a DelayedTask instead of inside this
            // broadcast call; it deletes the saved entry (isSync true) and broadcasts
            // ACTION_CANCEL_CONNECT.
            DelayedTask theDelayedTask = new DelayedTask();
            theDelayedTask.start(new Runnable() {
                @Override
                public void run() {
                    stopConnectToPeripheral(inAddress, true);
                    broadcastAction(ACTION_CANCEL_CONNECT);
                }
            }, DELAY_MSEC);
        } else {
            if (deviceContext.isPairingMode()) { // ペアリング中はSSIDからペリフェラル情報をセットアップする
                // Pairing continues with the SSID read; the password read and saving of the device
                // follow in didReceiveSSID and didReceivePassword.
                readCharacteristicDelayed(inAddress, deviceContext.getWiFiConnectionService().getCharacteristic(UUID_WIFI_SSID), DELAY_MSEC);
            } else {
                // A saved peripheral finishes reconnecting here: listeners learn of the link,
                // enabling the server-request notification starts the chain in
                // onDisUpdateNotificationStateForCharacteristic, the credentials come from storage
                // and the 24 s timer is stopped.
                broadcastAction(ACTION_DEVICE_CONNECTED);
                if (deviceContext.getWiFiConnectionService() != null) {
                    setCharacteristicNotificationDelayed(inAddress, deviceContext.getWiFiConnectionService()
                            .getCharacteristic(UUID_CONNECTION_REQUEST_BY_SERVER), true, DELAY_MSEC);
                }
                prepareSSIDAndPassword(inAddress);
                cancelBleConnectionTimer(inAddress);
            }
        }
    }

    /**
     * A null SSID keeps the earlier value; the password read is issued in either case.
     */
    private void didReceiveSSID(String inAddress, String SSID) {
        BleDeviceContext deviceContext = findWithAddress(inAddress);
        if (SSID != null) {
            deviceContext.setSSID(SSID);
        }
        readCharacteristicDelayed(inAddress, deviceContext.getWiFiConnectionService().getCharacteristic(UUID_WIFI_PASSWORD), DELAY_MSEC);
    }

    /**
     * Ends the pairing read chain. The credentials are broadcast and the device is saved only when
     * both are set; otherwise ACTION_DID_RECEIVE_NO_SSID_AND_PASSWORD is sent and saved values are
     * tried at the end. In both cases the server-request notification is enabled, the timer stops
     * and pairing mode ends.
     */
    private void didReceivePassword(String inAddress, String password) {
        BleDeviceContext deviceContext = findWithAddress(inAddress);
        if (password != null) {
            deviceContext.setPassword(password);
        }

        if (deviceContext.getSSID() != null && deviceContext.getPassword() != null) {
            Intent intent = new Intent(ACTION_DID_RECEIVE_SSID_AND_PASSWORD);
            intent.putExtra(EXTRA_SSID, deviceContext.getSSID());
            intent.putExtra(EXTRA_PASSWORD, deviceContext.getPassword());
            sendLocalBroadcast(intent);

            // The replaced entry is removed before the new one is added, so a device that replaces
            // another is never listed twice.
            if (mAddressForReplace != null) {
                mSavedPeripheralInfoManager.removeWithAddress(mAddressForReplace);
                mAddressForReplace = null;
            }
            
            PeripheralInfo info = deviceContext.getPeripheralInfo();
            mSavedPeripheralInfoManager.add(info);
        } else {
            broadcastAction(ACTION_DID_RECEIVE_NO_SSID_AND_PASSWORD);
        }

        // This enable starts the same notification chain as on reconnect.
        if (deviceContext.getWiFiConnectionService() != null) {
            setCharacteristicNotificationDelayed(inAddress, deviceContext.getWiFiConnectionService().getCharacteristic(UUID_CONNECTION_REQUEST_BY_SERVER), true, DELAY_MSEC);
        }
        cancelBleConnectionTimer(inAddress);
        // After this the context follows the reconnect rule: its next DEVICE_NAME must end in a
        // space.
        deviceContext.setIsPairingMode(false);

        if (deviceContext.getSSID() == null || deviceContext.getPassword() == null) {
            prepareSSIDAndPassword(inAddress);
        }
    }

    /**
     * Forwards the camera's request together with the credentials held in the context; both extras
     * can be null when neither pairing nor saved info supplied them.
     */
    private void didReceiveConnectionRequestByServer(String inAddress) {
        Log.i(TAG, "Did receive connection request by server (" + inAddress + ")");
        BleDeviceContext deviceContext = findWithAddress(inAddress);
        if (deviceContext != null) {
            Intent intent = new Intent(ACTION_CONNECTION_REQUEST_BY_SERVER);
            intent.putExtra(EXTRA_ADDRESS, inAddress);
            intent.putExtra(EXTRA_SSID, deviceContext.getSSID());
            intent.putExtra(EXTRA_PASSWORD, deviceContext.getPassword());
            sendLocalBroadcast(intent);
        }
    }

    /**
     * The first two characters are the request ID and the rest the album name: "07Field" gives
     * "07" and "Field". The string needs at least two characters, since substring(0, 2) on a
     * shorter one throws StringIndexOutOfBoundsException.
     */
    private void didReceiveOntimeShareAlbumName(String inAddress, String str) {
        if (str != null) {
            String RequestId = str.substring(0, 2);
            String AlbumName = str.substring(2);
            Log.v(TAG, "didReceiveOntimeShareAlbumName(" + RequestId + ", " + AlbumName + ")");

            Intent intent = new Intent(ACTION_RECEIVE_ONE_TIME_SHARE_ALBUM_NAME);
            intent.putExtra(EXTRA_REQUEST_ID, RequestId);
            intent.putExtra(EXTRA_ALBUM_NAME, AlbumName);
            intent.putExtra(EXTRA_ADDRESS, inAddress);
            sendLocalBroadcast(intent);
        }
    }

    private void didReceiveNotifyGetLocationImageCaptureTime(String inAddress, long captureTime) {
        Log.v(TAG, "didReceiveNotifyGetLocationImageCaptureTime(" + captureTime + ")");

        Intent intent = new Intent(ACTION_RECEIVE_NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME);
        intent.putExtra(EXTRA_IMAGE_CAPTURE_TIME, captureTime);
        intent.putExtra(EXTRA_ADDRESS, inAddress);
        sendLocalBroadcast(intent);
    }

    /**
     * Called with a service UUID from every failed read or write. A failure in the one-time-share
     * service also ends the segmented upload for this address, because the failed write does not
     * advance it.
     */
    private void didReceiveError(final String inAddress, UUID uuid) {
        Log.v(TAG, "didReceiveError(" + uuid + ")");
        if (UUID_SERVICE_ONE_TIME_SHARE.equals(uuid)) {
            unregisterSegmentedWriteReceiver(inAddress);
        }

        Intent intent = new Intent(ACTION_ERROR);
        intent.putExtra(EXTRA_CHARACTERISTIC_UUID, uuid);
        intent.putExtra(EXTRA_ADDRESS, inAddress);
        sendLocalBroadcast(intent);
    }

    /**
     * Re-arms the 24 s timer at the GATT connection, so service discovery gets a full window of
     * its own.
     */
    private void onConnected(String inAddress) {
        BleDeviceContext deviceContext = findWithAddress(inAddress);
        if (deviceContext != null) {
            deviceContext.onConnected();
            wakeupBleConnectionTimer(inAddress, "ACTION_GATT_CONNECTED");
        }
    }

    /**
     * A non-success status is reported first: 133 as ACTION_DISCONNECTED_ERROR carrying the
     * status, any other by re-sending the GATT_DISCONNECTED action through LocalBroadcastManager.
     * That copy does not reach BluetoothLeReceiver, which is registered on the Context, so it
     * cannot loop back here. For a known address the link is then closed and a new attempt starts
     * 500 ms later.
     */
    private void onDisconnected(final String inAddress, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w(TAG, "onDisconnected(" + inAddress + ", " + status + ")");
            // status 133 は専用のエラーとして通知する
            if (status == 133) {
                Intent intent = new Intent(ACTION_DISCONNECTED_ERROR);
                intent.putExtra(EXTRA_ERROR, status);
                sendLocalBroadcast(intent);
            } else {
                // Local listeners registered for this action learn of the failed disconnect.
                broadcastAction("jp.co.dradania.exilimconnectforgolf.ble.ACTION_GATT_DISCONNECTED");
            }
        }

        BleDeviceContext deviceContext = findWithAddress(inAddress);
        if (deviceContext != null) {
            mApplicationContext.acquireWakeLock();
            cancelBleConnectionTimer(inAddress);
            unregisterSegmentedWriteReceiver(inAddress);
            disconnectFromBleDevice(inAddress);
            // startConnectToPeripheral returns at once while the flag is true, so without this
            // reset the scheduled reconnect below would be ignored.
            deviceContext.setIsTryConnectBle(false);

            // The reconnect runs on a new Timer thread after 500 ms, after the close posted above.
            Timer theTimer = new Timer();
            theTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    startConnectToPeripheral(inAddress);
                }
            }, 500);
        }
    }

    /**
     * Stores each camera service that is found and leaves missing ones unset. The DEVICE_NAME read
     * issued here starts the checks in didReceiveDeviceName, and the connection timer is re-armed
     * last so the name check gets a full 24 s.
     */
    private void onServicesDiscovered(String inAddress) {
        BleDeviceContext deviceContext = findWithAddress(inAddress);

        logCharacteristics(inAddress);

        // WiFi Connection service
        BluetoothGattService wifiConnectionService = mBluetoothLeService.getService(inAddress, UUID_SERVICE_WIFI_CONNECTION);
        if (wifiConnectionService != null) {
            deviceContext.setWiFiConnectionService(wifiConnectionService);

            // DEVICE_NAME is looked up in the WiFi connection service, not in the generic access
            // service.
            BluetoothGattCharacteristic deviceNameCharacteristic = deviceContext.getWiFiConnectionService().getCharacteristic(UUID_DEVICE_NAME);
            if (deviceNameCharacteristic != null) {
                readCharacteristicDelayed(inAddress, deviceNameCharacteristic, DELAY_MSEC);
            }
        }

        // APP 1/2 Execution services
        BluetoothGattService appExecutionService = mBluetoothLeService.getService(inAddress, UUID_SERVICE_APP_EXECUTION);
        if (appExecutionService != null) {
            deviceContext.setAppExecutionService(appExecutionService);
        }

        // One Time Share service
        BluetoothGattService oneTimeShareService = mBluetoothLeService.getService(inAddress, UUID_SERVICE_ONE_TIME_SHARE);
        if (oneTimeShareService != null) {
            deviceContext.setOneTimeShareService(oneTimeShareService);
        }

        // NOTIFY Get Location Service
        BluetoothGattService notifyGetLocationService = mBluetoothLeService.getService(inAddress, UUID_SERVICE_NOTIFY_GET_LOCATION);
        if (notifyGetLocationService != null) {
            deviceContext.setNotifyGetLocationService(notifyGetLocationService);
        }

        // Re-arming after discovery gives the device-name and credential reads their own window.
        wakeupBleConnectionTimer(inAddress, "ACTION_GATT_SERVICES_DISCOVERED");
    }

    /**
     * Dispatches camera characteristics by UUID; in the golf app BluetoothLeReceiver also passes
     * the same data to onMTDataAvailable. DEVICE_NAME, SSID and PASSWORD log and skip a null
     * value, while the server-request and APP1 notifications use only the fact that they arrived.
     */
    private void onDataAvailable(final String inAddress, UUID uuid, byte[] value) {
        if (uuid.equals(BluetoothLeClient.UUID_DEVICE_NAME)) {
            if (value != null) {
                didReceiveDeviceName(inAddress, value);
            } else {
                Log.i(TAG, "Characteristic value is null: " + uuid.toString());
            }
        } else if (uuid.equals(BluetoothLeClient.UUID_WIFI_SSID)) {
            if (value != null) {
                didReceiveSSID(inAddress, new String(value));
            } else {
                Log.i(TAG, "Characteristic value is null: " + uuid.toString());
            }
        } else if (uuid.equals(BluetoothLeClient.UUID_WIFI_PASSWORD)) {
            if (value != null) {
                didReceivePassword(inAddress, new String(value));
            } else {
                Log.i(TAG, "Characteristic value is null: " + uuid.toString());
            }
        } else if (uuid.equals(BluetoothLeClient.UUID_CONNECTION_REQUEST_BY_SERVER)) {
            didReceiveConnectionRequestByServer(inAddress);
        } else if (uuid.equals(BluetoothLeClient.UUID_APP1_EXECUTION)) {
            didReceiveApp1Execution(inAddress);
        } else if (uuid.equals(BluetoothLeClient.UUID_ONE_TIME_SHARE_ALBUM_NAME)) {
            // Album names are decoded as UTF-8, unlike SSID and password, which use the platform
            // default charset.
            String value_str = new String(value, Charset.forName("UTF-8"));
            didReceiveOntimeShareAlbumName(inAddress, value_str);
        } else if (uuid.equals(BluetoothLeClient.UUID_NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME)) {

            // Reads the first eight bytes as a big-endian signed long: bytes 00 00 00 00 00 00 01
            // 00 give 256. Fewer than eight bytes make getLong throw BufferUnderflowException.
            long value_long = ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN).getLong();

            Log.v(TAG, "IMAGE_CAPTURE_TIME: \"" + ByteArrayUtil.getHexStringFromBytes(value) + "\" (" + value.length + "byte)" + " => int64: " + value_long);

            didReceiveNotifyGetLocationImageCaptureTime(inAddress, value_long);
        }
    }

    /**
     * Enables notifications one after another, each only after the service confirms the previous
     * one: server request, then APP1 execution (also announcing
     * ACTION_DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC), then album name, then image
     * capture time. A missing service stops the chain at that step.
     */
    private void onDisUpdateNotificationStateForCharacteristic(String inAddress, UUID uuid) {
        BleDeviceContext deviceContext = findWithAddress(inAddress);
        if (uuid.equals(UUID_CONNECTION_REQUEST_BY_SERVER)) {
            if (deviceContext.getAppExecutionService() != null) {
                setCharacteristicNotificationDelayed(inAddress, deviceContext.getAppExecutionService()
                        .getCharacteristic(UUID_APP1_EXECUTION), true, DELAY_MSEC);
                Intent intent = new Intent(ACTION_DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC);
                intent.putExtra(EXTRA_ADDRESS, inAddress);
                sendLocalBroadcast(intent);
            }
        } else if (uuid.equals(UUID_APP1_EXECUTION)) {
            if (deviceContext.getOneTimeShareService() != null) {
                setCharacteristicNotificationDelayed(inAddress, deviceContext.getOneTimeShareService()
                        .getCharacteristic(UUID_ONE_TIME_SHARE_ALBUM_NAME), true, DELAY_MSEC);
            }
        } else if (uuid.equals(UUID_ONE_TIME_SHARE_ALBUM_NAME)) {
            if (deviceContext.getNotifyGetLocationService() != null) {
                setCharacteristicNotificationDelayed(inAddress, deviceContext.getNotifyGetLocationService()
                        .getCharacteristic(UUID_NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME), true, DELAY_MSEC);
            }
        }
    }

    private void onDidWriteCharacteristic(String inAddress, UUID uuid) {
        if (uuid.equals(UUID_CONNECTION_REQUEST_BY_CLIENT)) {
        }
    }

    /**
     * Each call creates its own Timer, so the read runs on a new background thread after
     * delayMsec. A false return from the service becomes ACTION_ERROR through didReceiveError; the
     * value itself arrives later as ACTION_DATA_AVAILABLE.
     */
    private void readCharacteristicDelayed(final String inAddress, final BluetoothGattCharacteristic inCharacteristic, long delayMsec) {
        if (inCharacteristic != null) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!mBluetoothLeService.readCharacteristic(inAddress, inCharacteristic)) {
                        Log.e(TAG, "Fail readCharacteristic (Service=" +
                                inCharacteristic.getService().getUuid() +
                                ", Characteristic=" +
                                inCharacteristic.getUuid().toString() +
                                ").");
                        didReceiveError(inAddress, inCharacteristic.getService().getUuid());
                    }
                }
            }, delayMsec);
        } else {
            Log.w(TAG, "readCharacteristicDelayed: Characteristic is null.");
        }
    }

    /**
     * Same scheduling as readCharacteristicDelayed: one Timer per call, and a rejected write
     * reported through didReceiveError with the service UUID.
     */
    private void writeCharacteristicDelayed(final String inAddress,
                                            final BluetoothGattCharacteristic inCharacteristic,
                                            final byte[] inData,
                                            final int inWriteType,
                                            long delayMsec) {
        if (inCharacteristic != null) {
            Timer theTimer = new Timer();
            theTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Value and write type are set on the characteristic only when the task fires,
                    // immediately before the write is handed to the service.
                    inCharacteristic.setValue(inData);
                    inCharacteristic.setWriteType(inWriteType);

                    if (!mBluetoothLeService.writeCharacteristic(inAddress, inCharacteristic)) {
                        Log.e(TAG, "Fail writeCharacteristic (Service=" + inCharacteristic.getService().getUuid() + ", " +
                                "Characteristic=" + inCharacteristic.getUuid().toString() + ")");
                        didReceiveError(inAddress, inCharacteristic.getService().getUuid());
                    }
                }
            }, delayMsec);
        } else {
            Log.w(TAG, "writeCharacteristicDelayed: Characteristic is null.");
        }
    }

    /**
     * The return value is not checked; progress comes from the
     * ACTION_DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC broadcast handled by
     * onDisUpdateNotificationStateForCharacteristic.
     */
    private void setCharacteristicNotificationDelayed(final String inAddress,
                                                      final BluetoothGattCharacteristic inCharacteristic,
                                                      final boolean isEnabled,
                                                      long delayMsec) {
        if (inCharacteristic != null) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mBluetoothLeService.setCharacteristicNotification(inAddress, inCharacteristic, isEnabled);
                }
            }, delayMsec);
        } else {
            Log.w(TAG, "setCharacteristicNotificationDelayed: Characteristic is null.");
        }
    }

    /**
     * Logs every service and characteristic UUID at verbose level; a null service list logs
     * nothing.
     */
    private void logCharacteristics(String inAddress) {
        List<BluetoothGattService> gattServices = mBluetoothLeService.getSupportedGattServices(inAddress);
        if (gattServices != null) {
            for (BluetoothGattService gattService : gattServices) {
                Log.v(TAG, "Service: " + gattService.getUuid().toString());
                if (gattService.getCharacteristics() != null) {
                    for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                        Log.v(TAG, "Characteristic: " + gattCharacteristic.getUuid().toString());
                    }
                }
            }
        }
    }

    /**
     * Schedules a BleTimeoutTimerTask after BLE_CONNECTION_TIMEOUT_MSEC (24 × 1000 = 24000 ms) on
     * the Timer the context hands back. It is called at connect, at GATT connection and after
     * discovery; cancelBleConnectionTimer is the counterpart.
     */
    private void wakeupBleConnectionTimer(String inAddress, String debugReason) {
        BleDeviceContext deviceContext = findWithAddress(inAddress);
        if (deviceContext != null) {
            Timer theTimer = deviceContext.wakeupBleConnectionTimer(debugReason);
            theTimer.schedule(new BleTimeoutTimerTask(inAddress), BLE_CONNECTION_TIMEOUT_MSEC);
        }
    }

    private void cancelBleConnectionTimer(String inAddress) {
        BleDeviceContext deviceContext = findWithAddress(inAddress);
        if (deviceContext != null) {
            deviceContext.cancelBleConnectionTimer();
        }
    }

    /**
     * Returns null for an address that has no context; most callers check for that.
     */
    private BleDeviceContext findWithAddress(String inAddress) {
        BleDeviceContext theBleDeviceContext = null;
        if (mDevices.containsKey(inAddress)) {
            theBleDeviceContext = mDevices.get(inAddress);
        }
        return theBleDeviceContext;
    }

    /**
     * HashMap.put replaces any context already held for the address, dropping its services, flags
     * and retry count.
     */
    private void addNewDeviceContext(String inAddress) {
        mDevices.put(inAddress, new BleDeviceContext(getApp()));
    }

    /**
     * Sends ACTION_TIMEOUT with the message in EXTRA_MESSAGE.
     */
    private void broatcastTimeout(String inMessage) {
        Intent intent = new Intent(ACTION_TIMEOUT);
        intent.putExtra(EXTRA_MESSAGE, inMessage);
        sendLocalBroadcast(intent);
    }

    private void broadcastAction(String inAction) {
        sendLocalBroadcast(new Intent(inAction));
    }

    /**
     * LocalBroadcastManager delivers only inside this process and only to receivers registered
     * with it.
     */
    private void sendLocalBroadcast(Intent inIntent) {
        LocalBroadcastManager.getInstance(getApp()).sendBroadcast(inIntent);
    }

    private void didReceiveApp1Execution(String inAddress) {

    }

    //
    // CLASS BluetoothLeReceiver
    //
    private class BluetoothLeReceiver extends BroadcastReceiver {
        /**
         * A Context receiver registered without a handler runs on the main thread. Each action is
         * routed by its address extra; camera handlers run first and, in the golf app, the MT
         * handlers follow with the same data. Write completions go only to
         * onDidWriteCharacteristic here, since segmented uploads have their own receiver.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String address = intent.getStringExtra("jp.co.dradania.exilimconnectforgolf.ble.EXTRA_ADDRESS");

            switch (action) {
                case "jp.co.dradania.exilimconnectforgolf.ble.ACTION_GATT_CONNECTED":
                    onConnected(address);
                    break;
                case "jp.co.dradania.exilimconnectforgolf.ble.ACTION_GATT_DISCONNECTED":
                    // A missing status defaults to GATT_SUCCESS, which onDisconnected treats as a
                    // normal disconnect with no error broadcast.
                    int status = intent.getIntExtra("jp.co.dradania.exilimconnectforgolf.ble.OPERATION_STATUS", BluetoothGatt.GATT_SUCCESS);
                    onDisconnected(address, status);
                    if (mApplicationContext.isGolfApp()) {
                        onMTDisconnected(address, status);
                    }
                    break;
                case "jp.co.dradania.exilimconnectforgolf.ble.ACTION_GATT_SERVICES_DISCOVERED":
                    onServicesDiscovered(address);
                    if (mApplicationContext.isGolfApp()) {
                        onMTServicesDiscovered(address);
                    }
                    break;
                case "jp.co.dradania.exilimconnectforgolf.ble.ACTION_DATA_AVAILABLE":
                    // The characteristic UUID and value are read once and shared by the camera and
                    // MT handlers.
                    UUID characteristicUuid = (UUID) intent.getSerializableExtra("jp.co.dradania.exilimconnectforgolf.ble.EXTRA_DATA_UUID");
                    byte[] value = intent.getByteArrayExtra("jp.co.dradania.exilimconnectforgolf.ble.EXTRA_DATA");
                    onDataAvailable(address, characteristicUuid, value);
                    if (mApplicationContext.isGolfApp()) {
                        onMTDataAvailable(address, characteristicUuid, value);
                    }
                    break;
                case "jp.co.dradania.exilimconnectforgolf.ble.ACTION_DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC":
                    UUID uuid = (UUID) intent.getSerializableExtra("jp.co.dradania.exilimconnectforgolf.ble.EXTRA_DATA_UUID");
                    onDisUpdateNotificationStateForCharacteristic(address, uuid);
                    if (mApplicationContext.isGolfApp()) {
                        onMTDisUpdateNotificationStateForCharacteristic(address, uuid);
                    }
                    break;
                case "jp.co.dradania.exilimconnectforgolf.ble.ACTION_DID_WRITE_CHARACTERISTIC":
                    UUID uuid_write = (UUID) intent.getSerializableExtra("jp.co.dradania.exilimconnectforgolf.ble.EXTRA_DATA_UUID");
                    onDidWriteCharacteristic(address, uuid_write);
                    break;
                default:
                    Log.w(TAG, "Unknown action: \"" + action + "\"");
                    break;
            }
        }
    }

    /**
     * Listens only while an upload is active and sees the same write-completion action as
     * BluetoothLeReceiver.
     */
    private class BleSegmentedWriteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "jp.co.dradania.exilimconnectforgolf.ble.ACTION_DID_WRITE_CHARACTERISTIC":
                    UUID uuid_write = (UUID) intent.getSerializableExtra("jp.co.dradania.exilimconnectforgolf.ble.EXTRA_DATA_UUID");
                    String address = intent.getStringExtra("jp.co.dradania.exilimconnectforgolf.ble.EXTRA_ADDRESS");
                    // Only URL_SIZE and URL completions advance the upload; completions of other
                    // writes are ignored.
                    if (uuid_write.equals(UUID_ONE_TIME_SHARE_ALBUM_URL_SIZE)) {
                        Log.d(TAG, "Did write: ALBUM_URL_SIZE");
                        writeNextSegmentOfAlbumURL(address);
                    } else if (uuid_write.equals(UUID_ONE_TIME_SHARE_ALBUM_URL)) {
                        Log.d(TAG, "Did write: ALBUM_URL");
                        writeNextSegmentOfAlbumURL(address);
                    }
                    break;
            }
        }
    }

    //
    // CLASS BleTimeoutTimerTask
    //
    private class BleTimeoutTimerTask extends TimerTask {
        /**
         * The address is fixed when the task is scheduled; the context is looked up again when the
         * task fires.
         */
        private String mAddress;

        public BleTimeoutTimerTask(String inAddress) {
            mAddress = inAddress;
        }

        /**
         * Runs on the context's Timer thread. If the attempt is still active it retries: for the
         * first saved MT address only when MT is not connected, for any other address after a
         * timeout broadcast and a disconnect. Each retry waits 500 ms and clears the flag so
         * startConnectToPeripheral accepts it. If no attempt is active it only broadcasts a
         * timeout asking to start again.
         */
        @Override
        public void run() {
            BleDeviceContext deviceContext = findWithAddress(mAddress);
            Log.d(TAG, "BleTimeoutTimerTask fires: isTryConnectBle=" + deviceContext.isTryConnectBle());

            // Only the first entry of the MT address list gets the MT branch; every other address
            // takes the camera timeout path.
            if (deviceContext.isTryConnectBle() ) {
                // MTの場合は未接続なら再接続のリトライをかける
                if (mApplicationContext.isGolfApp() &&
                        getMTAddressList() != null &&
                        getMTAddressList().size() > 0 &&
                        mAddress.equals(getMTAddressList().get(0))) {
                    if (getConnectionStateForMT(mAddress) != ConnectionState.CONNECTED) {
                        Log.d(TAG, "startConnectToPeripheral TimerTask not connect");
                        // Waits on the timer thread before clearing the flag and restarting, the
                        // same 500 ms spacing as the camera branch.
                        ThreadUtil.sleep(500);
                        deviceContext.setIsTryConnectBle(false);
                        startConnectToPeripheral(mAddress);
                    }
                } else {
                    Log.w(TAG, "didBleConnection: Wakeup connection timer timeout!");
                    broatcastTimeout("BLE接続タイムアウト。リトライ中");
                    disconnectFromBleDevice(mAddress);
                    ThreadUtil.sleep(500);
                    deviceContext.setIsTryConnectBle(false);
                    startConnectToPeripheral(mAddress);
                }
            } else {
                broatcastTimeout("BLE接続 or 列挙タイムアウト。やり直してください");
            }
        }
    }



    //
    // MT用のメソッド
    //

    public List<String> getMTAddressList() {
        // Null, not an empty list, when there is no MT manager; onServiceConnected and
        // BleTimeoutTimerTask check isGolfApp() or null first.
        return mSavedMTPeripheralInfoManager != null ? mSavedMTPeripheralInfoManager.getAddressList() : null;
    }

    public List<String> getMTDisplayNameList() {
        return mSavedMTPeripheralInfoManager.getDisplayNameList();
    }

    /**
     * Same three-way result as getConnectionState, but pairing is judged from the saved MT list.
     */
    public ConnectionState getConnectionStateForMT(final String peripheralAddress) {
        if (hasPairingMT()) {
            if (getBleConnectionState(peripheralAddress) == BluetoothProfile.STATE_CONNECTED) {
                return ConnectionState.CONNECTED;
            } else {
                return ConnectionState.DEVICE_OFF;
            }
        } else {
            return ConnectionState.NOT_PAIRING;
        }
    }

    /**
     * False when the app has no MT manager.
     */
    public boolean hasPairingMT() {
        if (mSavedMTPeripheralInfoManager != null) {
            return mSavedMTPeripheralInfoManager.hasPairingMT();
        }
        return false;
    }

    /**
     * Same teardown as stopConnectToPeripheral, but with isSync only the saved MT entry is
     * removed, even when the address has no context, and no access point is deleted.
     */
    public void stopConnectToPeripheralForMT(final String inAddress, boolean isSync) {
        Log.v(TAG, "stopConnectToPeripheralForMT(" + inAddress + ", " + isSync + ")");
        BleDeviceContext deviceContext = findWithAddress(inAddress);
        if (deviceContext != null) {
            if (deviceContext.isTryConnectBle()) {
                deviceContext.setIsTryConnectBle(false);
                deviceContext.getBleFindWakeup().cancelStart();
                if (deviceContext.getBleFindDevice() != null)
                    deviceContext.getBleFindDevice().scanStop();
                disconnectFromBleDevice(inAddress);
            }
            broadcastAction(ACTION_DELETE_PERIPHERAL_INFO);
        }

        // Removal does not depend on a context existing for the address.
        if (isSync) {
            if (mSavedMTPeripheralInfoManager != null) {
                mSavedMTPeripheralInfoManager.removeWithAddress(inAddress);
            }
        }
    }

    /**
     * Acts only for addresses in the app's MT BLE list: it re-sends the disconnect through
     * LocalBroadcastManager and clears the app's preference infos. It runs after onDisconnected,
     * which has already scheduled the reconnect.
     */
    private void onMTDisconnected(final String inAddress, int status) {
        if (inAddress == null) {
            return;
        }
        List<String> mtAddressList = mApplicationContext.getMTBleAddressList();
        for (String address : mtAddressList) {
            if (address.equals(inAddress)) {
                Log.w(TAG, "onMTDisconnected(" + inAddress + ", " + status + ")");
                broadcastAction("jp.co.dradania.exilimconnectforgolf.ble.ACTION_GATT_DISCONNECTED");
                mApplicationContext.clearPreferenceInfos();
                break;
            }
        }
    }

    /**
     * Runs for every discovered device in the golf app. Finding the MT golf service saves the
     * device as an MT peripheral, first dropping the entry in mAddressForReplace; the other three
     * services are stored when found. Notifications are enabled only when all four exist, on a new
     * thread because setMTNotification sleeps 500 ms per characteristic, and
     * ACTION_SERVICE_CONNECTED follows only after all of them.
     */
    private void onMTServicesDiscovered(final String inAddress) {
        BleDeviceContext deviceContext = findWithAddress(inAddress);

        logCharacteristics(inAddress);
        boolean isComplete = true;

        BluetoothGattService golfService = mBluetoothLeService.getService(inAddress, UUID_SERVICE_MT_GOLF);
        if (golfService != null) {
            deviceContext.setMTGolfService(golfService);
            // The replaced MT entry is removed before the new one is added, so one device never
            // appears twice in the MT list.
            if (mAddressForReplace != null) {
                mSavedMTPeripheralInfoManager.removeWithAddress(mAddressForReplace);
                mAddressForReplace = null;
            }

            PeripheralInfoForMT mtInfo = deviceContext.getPeripheralInfoForMT();
            mSavedMTPeripheralInfoManager.add(mtInfo);
        } else {
            isComplete = false;
        }

        BluetoothGattService mtInfoService = mBluetoothLeService.getService(inAddress, UUID_SERVICE_MT_INFO);
        if (mtInfoService != null) {
            deviceContext.setMTInfoService(mtInfoService);
        } else {
            isComplete = false;
        }

        BluetoothGattService mtWlanControlService = mBluetoothLeService.getService(inAddress, UUID_SERVICE_MT_WLAN_CONTROL);
        if (mtWlanControlService != null) {
            deviceContext.setMTWLanControlService(mtWlanControlService);
        } else {
            isComplete = false;
        }

        BluetoothGattService mtDeviceInformationService = mBluetoothLeService.getService(inAddress, UUID_SERVICE_MT_DEVICE_INFORMATION);
        if (mtDeviceInformationService != null) {
            deviceContext.setMTDeviceInformationService(mtDeviceInformationService);
        } else {
            isComplete = false;
        }

        // A camera without the MT services leaves isComplete false, so nothing more happens for it
        // here.
        if (isComplete) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    setMTNotification(inAddress);

                    broadcastAction(ACTION_SERVICE_CONNECTED);
                }
            }).start();
        }
    }

    /*
     * MTそれぞれのキャラクタリスティックのnotificationを有効化
     */
    private void setMTNotification(String inAddress) {
        // Walks the four MT services in a fixed order and enables every characteristic whose
        // properties include NOTIFY or INDICATE. All four services must be set, which
        // onMTServicesDiscovered checks before starting this thread.
        BleDeviceContext deviceContext = findWithAddress(inAddress);

        // MT Golf
        List<BluetoothGattCharacteristic> characteristicList = deviceContext.getMTGolfService().getCharacteristics();
        if (characteristicList.size() > 0) {
            for (BluetoothGattCharacteristic theCharacteristic : characteristicList) {
                // Properties 0x12 (READ | NOTIFY) pass because 0x12 & 0x10 is non-zero; a
                // read-only 0x02 is skipped.
                if ((theCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 ||
                        (theCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                    Log.d(TAG, "MT Golf CharacteristicNotification UUID=" + theCharacteristic.getUuid());
                    setMtCharacteristicNotificationDelayed(inAddress, theCharacteristic, true, MT_READ_DELAY_MSEC);
                }
            }
        }

        // MT Info
        characteristicList = deviceContext.getMTInfoService().getCharacteristics();
        if (characteristicList.size() > 0) {
            for (BluetoothGattCharacteristic theCharacteristic : characteristicList) {
                if ((theCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 ||
                        (theCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                    Log.d(TAG, "MT Info CharacteristicNotification UUID=" + theCharacteristic.getUuid());
                    setMtCharacteristicNotificationDelayed(inAddress, theCharacteristic, true, MT_READ_DELAY_MSEC);
                }
            }
        }

        // MT WLan Control
        characteristicList = deviceContext.getMTWLanControlService().getCharacteristics();
        if (characteristicList.size() > 0) {
            for (BluetoothGattCharacteristic theCharacteristic : characteristicList) {
                if ((theCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 ||
                        (theCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                    setMtCharacteristicNotificationDelayed(inAddress, theCharacteristic, true, MT_READ_DELAY_MSEC);
                }
            }
        }

        // MT Device Information
        characteristicList = deviceContext.getMTDeviceInformationService().getCharacteristics();
        if (characteristicList.size() > 0) {
            for (BluetoothGattCharacteristic theCharacteristic : characteristicList) {
                if ((theCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 ||
                        (theCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                    setMtCharacteristicNotificationDelayed(inAddress, theCharacteristic, true, MT_READ_DELAY_MSEC);
                }
            }
        }
    }

    /**
     * Each MT characteristic maps to exactly one broadcast, either decoded by MTDecoder or with
     * the raw bytes.
     */
    private void onMTDataAvailable(final String inAddress, UUID uuid, byte[] value) {
        // With an MT manager present, data from addresses it does not hold is dropped, so camera
        // traffic does not reach the MT decoders; without a manager nothing is filtered.
        if (mSavedMTPeripheralInfoManager != null && mSavedMTPeripheralInfoManager.findWithAddress(inAddress) == null) {
            return;
        }

        if (uuid.equals(BluetoothLeClient.UUID_MT_GOLF_EVENT)) {
            Log.d(TAG, "onMTDataAvailable mt golf event");
            if (value != null) {
                int eventId = MTDecoder.decodeMtGolfEvent(value);
                int eventStatus = MTDecoder.decodeMtGolfEventStatus(value);

                Intent intent = new Intent(ACTION_DID_RECEIVE_MT_GOLF_EVENT);
                intent.putExtra(EXTRA_EVENT_ID, eventId);
                intent.putExtra(EXTRA_EVENT_STATUS, eventStatus);
                sendLocalBroadcast(intent);

            }
        } else if (uuid.equals(BluetoothLeClient.UUID_MT_GOLF_CONTROL_POINT)) {
            // The request command ID and the response value are both decoded from one
            // control-point packet.
            byte requestCommandId = MTDecoder.decodeMtGolfControlPointResponseReqCommandId(value);
            int responseValue = MTDecoder.decodeMtGolfControlPointResponseValue(value);
            Log.d(TAG, "mt golf control point requestCommandId:" + requestCommandId + " responseValue:" + responseValue);

            Intent intent = new Intent(ACTION_DID_RECEIVE_MT_GOLF_CONTROL_POINT);
            intent.putExtra(EXTRA_REQUEST_COMMAND_ID, requestCommandId);
            intent.putExtra(EXTRA_RESPONSE_VALUE, responseValue);
            sendLocalBroadcast(intent);
        } else if (uuid.equals(BluetoothLeClient.UUID_WAIST_ANGLE)) {
            // checkPointData separates the point-data form from realtime samples; only the point
            // data carries the flag extra.
            if (MTDecoder.checkPointData(value)) {
                Log.d(TAG, "onMTDataAvailable 5 Point Data");
                WaistAngleData waistAngle = MTDecoder.decodeWaistAngle(value);

                Intent intent = new Intent(ACTION_DID_RECEIVE_WAIST_ANGLE_POINT_DATA);
                intent.putExtra(EXTRA_WAIST_ANGLE, waistAngle);
                intent.putExtra(EXTRA_WAIST_ANGLE_FLAG, MTDecoder.getFlag(value));
                sendLocalBroadcast(intent);
            } else {
                // Realtime Data
                WaistAngleData waistAngle = MTDecoder.decodeWaistAngle(value);
                Intent intent = new Intent(ACTION_DID_RECEIVE_WAIST_ANGLE_REALTIME_DATA);
                intent.putExtra(EXTRA_WAIST_ANGLE, waistAngle);
                sendLocalBroadcast(intent);
            }
        } else if (uuid.equals(BluetoothLeClient.UUID_SWING_DATA)) {
            Log.d(TAG, "onMTDataAvailable swing data");
            // Payload, flag and length all come from the same swing packet and are sent in one
            // broadcast.
            byte[] swingData = MTDecoder.decodeSwingData(value);
            Intent intent = new Intent(ACTION_DID_RECEIVE_SWING_DATA);
            intent.putExtra(EXTRA_SWING_DATA, swingData);
            intent.putExtra(EXTRA_SWING_DATA_FLAG, MTDecoder.getFlag(value));
            intent.putExtra(EXTRA_SWING_DATA_LENGTH, MTDecoder.getSwingDataLength(value));
            sendLocalBroadcast(intent);
        } else if (uuid.equals(BluetoothLeClient.UUID_MT_BATTERY_LEVEL)) {
            Log.d(TAG, "onMTDataAvailable battery level");
            Intent intent = new Intent(ACTION_DID_RECEIVE_MT_BATTERY_LEVEL);
            // Battery, firmware, APO and volume values go out as the raw bytes; listeners decode
            // them.
            intent.putExtra(EXTRA_BATTERY_LEVEL, value);
            sendLocalBroadcast(intent);
        } else if (uuid.equals(BluetoothLeClient.UUID_MT_FIRMWARE_REVISION)) {
            Log.d(TAG, "onMTDataAvailable mt firmware revision");
            Intent intent = new Intent(ACTION_DID_RECEIVE_MT_VERSION);
            intent.putExtra(EXTRA_MT_VERSION, value);
            sendLocalBroadcast(intent);
        } else if (uuid.equals(BluetoothLeClient.UUID_AUTO_POWER_OFF_TIME)) {
            Log.d(TAG, "onMTDataAvailable auto power off time");
            Intent intent = new Intent(ACTION_DID_RECEIVE_MT_APO);
            intent.putExtra(EXTRA_MT_APO, value);
            sendLocalBroadcast(intent);
        } else if (uuid.equals(BluetoothLeClient.UUID_VOLUME_LEVEL)) {
            Log.d(TAG, "onMTDataAvailable volume level");
            Intent intent = new Intent(ACTION_DID_RECEIVE_MT_VOLUME_LEVEL);
            intent.putExtra(EXTRA_MT_VOLUME_LEVEL, value);
            sendLocalBroadcast(intent);
        } else if (uuid.equals(BluetoothLeClient.UUID_MT_STATUS)) {
            Log.d(TAG, "onMTDataAvailable mt status");
            int mtStatus = MTDecoder.decodeMtStatus(value);
            Intent intent = new Intent(ACTION_DID_RECEIVE_MT_STATUS);
            intent.putExtra(EXTRA_MT_STATUS, mtStatus);
            sendLocalBroadcast(intent);
        } else if (uuid.equals(BluetoothLeClient.UUID_CALIBRATION_STATUS)) {
            Log.d(TAG, "onMTDataAvailable calibration status");
            // & 0xff reads the decoded status as unsigned: -56 becomes 200, while 3 stays 3.
            int calibration_status = MTDecoder.decodeCalibrationStatus(value) & 0x000000ff;
            Intent intent = new Intent(ACTION_DID_RECEIVE_CALIBRATION_STATUS);
            intent.putExtra(EXTRA_CALIBRATION_STATUS, calibration_status);
            sendLocalBroadcast(intent);
        }
    }

    /**
     * Only logs; MT notifications are not chained like the camera ones, since setMTNotification
     * issues them all itself.
     */
    private void onMTDisUpdateNotificationStateForCharacteristic(String inAddress, UUID uuid) {
        findWithAddress(inAddress);
        Log.d(TAG, "onMTDisUpdateNotificationStateForCharacteristic");
    }

    /**
     * Sends the command ID then its parameter as two bytes. It blocks the caller for delayMsec
     * through writeCharacteristicDelayedForMT; a control-point notification is later decoded in
     * onMTDataAvailable into the request command ID and the response value.
     */
    public void writeMTGolfControlPoint(String inAddress, byte inCommandId, byte inCommandParam, long delayMsec) {
        BleDeviceContext deviceContext = findWithAddress(inAddress);
        if (deviceContext != null) {
            final byte[] value = new byte[]{inCommandId, inCommandParam};
            Log.d(TAG, "writeMTGolfControlPoint inCommandId \"" + inCommandId + "\"");
            Log.d(TAG, "writeMTGolfControlPoint inCommandParam \"" + inCommandParam + "\"");
            writeCharacteristicDelayedForMT(inAddress,
                    deviceContext.getMTGolfService().getCharacteristic(UUID_MT_GOLF_CONTROL_POINT),
                    value,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                    delayMsec);
        }
    }

    /**
     * One-byte form for commands without a parameter.
     */
    public void writeMTGolfControlPoint(String inAddress, byte inCommandId, long delayMsec) {
        BleDeviceContext deviceContext = findWithAddress(inAddress);
        if (deviceContext != null) {
            byte[] value = new byte[]{inCommandId};
            Log.d(TAG, "writeMTGolfControlPoint inCommandId \"" + inCommandId + "\"");
            writeCharacteristicDelayedForMT(inAddress,
                    deviceContext.getMTGolfService().getCharacteristic(UUID_MT_GOLF_CONTROL_POINT),
                    value,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                    delayMsec);
        }
    }

    /**
     * Writes inSSID.getBytes() in the platform default charset to the WLAN SSID characteristic,
     * after blocking the caller for delayMsec.
     */
    public void writeWLANSSID(String inAddress, String inSSID, long delayMsec) {
        BleDeviceContext deviceContext = findWithAddress(inAddress);
        if (deviceContext != null) {
            ByteBuffer buffer = ByteBuffer.wrap(inSSID.getBytes());
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            byte[] inSSIDBytes = new byte[buffer.capacity()];
            buffer.get(inSSIDBytes);
            Log.d(TAG, "writeWLANSSID ssid.getBytes() \"" + inSSIDBytes + "\"");
            writeCharacteristicDelayedForMT(inAddress,
                    deviceContext.getMTWLanControlService().getCharacteristic(UUID_WLAN_SSID),
                    inSSID.getBytes(),
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                    delayMsec);
        }
    }

    /**
     * Writes the password bytes, then sleeps MT_WRITE_DELAY_MSEC after the write is issued, so the
     * caller waits delayMsec + 200 ms in total.
     */
    public void writeWLANPassword(String inAddress, String inPassword, long delayMsec) {
        BleDeviceContext deviceContext = findWithAddress(inAddress);
        if (deviceContext != null) {
            ByteBuffer buffer = ByteBuffer.wrap(inPassword.getBytes());
            // The byte order does not affect a bulk get, so inPasswordBytes holds the same bytes
            // as getBytes().
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            byte[] inPasswordBytes = new byte[buffer.capacity()];
            buffer.get(inPasswordBytes);
            Log.d(TAG, "writeWLANPassword password.getBytes() \"" + inPasswordBytes + "\"");
            writeCharacteristicDelayedForMT(inAddress,
                    deviceContext.getMTWLanControlService().getCharacteristic(UUID_WLAN_PASSWORD),
                    inPasswordBytes,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                    delayMsec);

            // The extra sleep holds back the caller's next MT write on this thread.
            ThreadUtil.sleep(MT_WRITE_DELAY_MSEC);
        }
    }

    /**
     * Sends seven bytes in the default time zone of Calendar.getInstance(): year low byte, year
     * high byte, month, day, hour, minute, second.
     */
    public void writeMTTime(String inAddress, Date inDate, long delayMsec) {
        BleDeviceContext deviceContext = findWithAddress(inAddress);
        if (deviceContext != null) {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(inDate);
            int year = calendar.get(Calendar.YEAR);

            // Calendar.MONTH is zero-based, so January is sent as 0. The year goes low byte first:
            // 0x0102 becomes 0x02, 0x01.
            final byte[] value = new byte[]{
                    (byte) (year & 0x000000ff),
                    (byte) ((year >>> 8) & 0x000000ff),
                    (byte) (calendar.get(Calendar.MONTH) & 0x000000ff),
                    (byte) (calendar.get(Calendar.DAY_OF_MONTH) & 0x000000ff),
                    (byte) (calendar.get(Calendar.HOUR_OF_DAY) & 0x000000ff),
                    (byte) (calendar.get(Calendar.MINUTE) & 0x000000ff),
                    (byte) (calendar.get(Calendar.SECOND) & 0x000000ff)
            };

            writeCharacteristicDelayedForMT(inAddress,
                    deviceContext.getMTInfoService().getCharacteristic(UUID_MT_TIME),
                    value,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                    delayMsec);
        }
    }

    /**
     * Only the low 8 bits of intValue() are sent, so a value of 256 would go out as 0.
     */
    public void writeVolumeLevel(String inAddress, MTVolume inVolume, long delayMsec) {
        BleDeviceContext deviceContext = findWithAddress(inAddress);
        if (deviceContext != null) {
            final byte[] value = new byte[]{
                    (byte) (inVolume.intValue() & 0x000000ff)
            };
            writeCharacteristicDelayedForMT(inAddress,
                    deviceContext.getMTInfoService().getCharacteristic(UUID_VOLUME_LEVEL),
                    value,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                    delayMsec);
        }
    }

    /**
     * Same single-byte encoding as writeVolumeLevel.
     */
    public void writeAPO(String inAddress, APO inApo, long delayMsec) {
        BleDeviceContext deviceContext = findWithAddress(inAddress);
        if (deviceContext != null) {
            final byte[] value = new byte[]{
                    (byte) (inApo.intValue() & 0x000000ff)
            };
            writeCharacteristicDelayedForMT(inAddress,
                    deviceContext.getMTInfoService().getCharacteristic(UUID_AUTO_POWER_OFF_TIME),
                    value,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                    delayMsec);
        }
    }

    /**
     * One byte: 1 for left-handed, 0 for right-handed.
     */
    public void writeMTGolfConfiguration(String inAddress, boolean isLeftHanded, long delayMsec) {
        BleDeviceContext deviceContext = findWithAddress(inAddress);
        if (deviceContext != null) {
            final byte[] value = new byte[1];
            if (isLeftHanded) {
                Log.d(TAG, "writeMTGolfConfiguration Left");
                value[0] = 1;
            } else {
                Log.d(TAG, "writeMTGolfConfiguration Right");
                value[0] = 0;
            }

            writeCharacteristicDelayedForMT(inAddress,
                    deviceContext.getMTGolfService().getCharacteristic(UUID_MT_GOLF_CONFIGURATION),
                    value,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                    delayMsec);
        }
    }

    /**
     * Blocks the caller for delayMsec, then issues the read on the same thread. The value arrives
     * as ACTION_DATA_AVAILABLE and is rebroadcast raw as ACTION_DID_RECEIVE_MT_APO; a rejected
     * read is reported through didReceiveError with the MT info service UUID.
     */
    public void readAPO(String inAddress, long delayMsec) {
        BleDeviceContext deviceContext = findWithAddress(inAddress);
        if (deviceContext != null) {
            BluetoothGattCharacteristic characteristic = deviceContext.getMTInfoService()
                    .getCharacteristic(UUID_AUTO_POWER_OFF_TIME);

            ThreadUtil.sleep(delayMsec);
            if (!mBluetoothLeService.readCharacteristic(inAddress, characteristic)) {
                Log.e(TAG, "Fail readCharacteristic (Service=" +
                        characteristic.getService().getUuid() +
                        ", Characteristic=" +
                        characteristic.getUuid().toString() +
                        ")");
                didReceiveError(inAddress, characteristic.getService().getUuid());
            }
        }
    }

    /**
     * Same blocking read as readAPO; the result is rebroadcast raw as
     * ACTION_DID_RECEIVE_MT_VOLUME_LEVEL.
     */
    public void readVolumeLevel(String inAddress, long delayMsec) {
        BleDeviceContext deviceContext = findWithAddress(inAddress);
        if (deviceContext != null) {
            BluetoothGattCharacteristic characteristic = deviceContext.getMTInfoService()
                    .getCharacteristic(UUID_VOLUME_LEVEL);

            ThreadUtil.sleep(delayMsec);
            if (!mBluetoothLeService.readCharacteristic(inAddress, characteristic)) {
                Log.e(TAG, "Fail readCharacteristic (Service=" +
                        characteristic.getService().getUuid() +
                        ", Characteristic=" +
                        characteristic.getUuid().toString() +
                        ")");
                didReceiveError(inAddress, characteristic.getService().getUuid());
            }
        }
    }

    /**
     * Same blocking read from the MT info service; the result is rebroadcast raw as
     * ACTION_DID_RECEIVE_MT_BATTERY_LEVEL.
     */
    public void readBatteryLevel(String inAddress, long delayMsec) {
        BleDeviceContext deviceContext = findWithAddress(inAddress);
        if (deviceContext != null) {
            BluetoothGattCharacteristic characteristic = deviceContext.getMTInfoService()
                    .getCharacteristic(UUID_MT_BATTERY_LEVEL);

            ThreadUtil.sleep(delayMsec);
            if (!mBluetoothLeService.readCharacteristic(inAddress, characteristic)) {
                Log.e(TAG, "Fail readCharacteristic (Service=" +
                        characteristic.getService().getUuid() +
                        ", Characteristic=" +
                        characteristic.getUuid().toString() +
                        ")");
                didReceiveError(inAddress, characteristic.getService().getUuid());
            }
        }
    }

    /**
     * Reads from the MT golf service; onMTDataAvailable turns the result into an unsigned int for
     * ACTION_DID_RECEIVE_CALIBRATION_STATUS.
     */
    public void readCalibrationStatus(String inAddress, long delayMsec) {
        BleDeviceContext deviceContext = findWithAddress(inAddress);
        if (deviceContext != null) {
            BluetoothGattCharacteristic characteristic = deviceContext.getMTGolfService()
                    .getCharacteristic(UUID_CALIBRATION_STATUS);

            ThreadUtil.sleep(delayMsec);
            if (!mBluetoothLeService.readCharacteristic(inAddress, characteristic)) {
                Log.e(TAG, "Fail readCharacteristic (Service=" +
                        characteristic.getService().getUuid() +
                        ", Characteristic=" +
                        characteristic.getUuid().toString() +
                        ")");
                didReceiveError(inAddress, characteristic.getService().getUuid());
            }
        }
    }

    /**
     * Reads from the device information service; the result is rebroadcast raw as
     * ACTION_DID_RECEIVE_MT_VERSION.
     */
    public void readMTVersion(String inAddress, long delayMsec) {
        BleDeviceContext deviceContext = findWithAddress(inAddress);
        if (deviceContext != null) {
            BluetoothGattCharacteristic characteristic = deviceContext.getMTDeviceInformationService().getCharacteristic(UUID_MT_FIRMWARE_REVISION);

            ThreadUtil.sleep(delayMsec);

            if (!mBluetoothLeService.readCharacteristic(inAddress, characteristic)) {
                Log.e(TAG, "Fail readCharacteristic (Service=" +
                        characteristic.getService().getUuid() +
                        ", Characteristic=" +
                        characteristic.getUuid().toString() +
                        ")");
                didReceiveError(inAddress, characteristic.getService().getUuid());
            }
        }
    }

    /**
     * Sleeps on the caller's thread before enabling. setMTNotification calls it from a worker
     * thread started by onMTServicesDiscovered. Each notifying characteristic therefore holds that
     * thread for MT_READ_DELAY_MSEC, so six of them take 3 s.
     */
    private void setMtCharacteristicNotificationDelayed(final String inAddress,
                                                        final BluetoothGattCharacteristic inCharacteristic,
                                                        final boolean isEnabled,
                                                        long delayMsec) {

        if (inCharacteristic != null) {
            ThreadUtil.sleep(delayMsec);
            // Uses the service's setMtCharacteristicNotification rather than the
            // setCharacteristicNotification call used for camera characteristics.
            mBluetoothLeService.setMtCharacteristicNotification(inAddress, inCharacteristic, isEnabled);
        } else {
            Log.w(TAG, "setMtCharacteristicNotificationDelayed: Characteristic is null.");
        }

    }

    /**
     * Forced restart for one MT address: close the link, wait 500 ms on the caller's thread, then
     * clear the flag so the guard in startConnectToPeripheral lets the new attempt through.
     */
    public void tryConnectBleForMT(String inAddress) {
        BleDeviceContext deviceContext = findWithAddress(inAddress);
        disconnectFromBleDevice(inAddress);
        ThreadUtil.sleep(500);
        deviceContext.setIsTryConnectBle(false);
        startConnectToPeripheral(inAddress);
    }

    /**
     * Blocking counterpart of writeCharacteristicDelayed: it sleeps and writes on the caller's
     * thread, so MT writes issued from one thread go out in call order, each spaced by its own
     * delay.
     */
    private void writeCharacteristicDelayedForMT(final String inAddress,
                                                 final BluetoothGattCharacteristic inCharacteristic,
                                                 final byte[] inData,
                                                 final int inWriteType,
                                                 long delayMsec) {
        if (inCharacteristic != null) {
            ThreadUtil.sleep(delayMsec);
            inCharacteristic.setValue(inData);
            inCharacteristic.setWriteType(inWriteType);

            if (!mBluetoothLeService.writeCharacteristic(inAddress, inCharacteristic)) {
                Log.e(TAG, "Fail writeCharacteristic for mt (Service=" +
                        inCharacteristic.getService().getUuid() +
                        ", Characteristic=" +
                        inCharacteristic.getUuid().toString() +
                        ")");
                didReceiveError(inAddress, inCharacteristic.getService().getUuid());
            }
        } else {
            Log.w(TAG, "writeCharacteristicDelayedForMT: Characteristic is null.");
        }
    }

}
