/*
 * Holds the per-device state for connecting to a BLE peripheral: the target address, name and
 * Wi-Fi credentials, the discovered GATT services, the scan helpers, a connection timeout Timer,
 * and an album URL that is handed out in small byte segments. Callers record the target with
 * prepareConnect and the credentials with the setters, then getPeripheralInfo or
 * getPeripheralInfoForMT copy them into value objects. The timeout Timer is owned here:
 * wakeupBleConnectionTimer replaces it and cancelBleConnectionTimer discards it. initAlbumURL must
 * come before a run of getNextSegment calls, which walk the URL until it is used up.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Timer;

import jp.co.dradania.exilimconnectnext.ble.BleFindDevice;
import jp.co.dradania.exilimconnectnext.util.DelayedTask;

/**
 * A context of BLE Peripheral Device
 */
public class BleDeviceContext {

    private static final String TAG = BleDeviceContext.class.getSimpleName();

    // Max bytes of one album URL segment.
    private static final int ALBUM_URL_SEGMENT_MAX_BYTES = 18;

    private boolean mIsTryConnectBle = false;
    /**
     * Owned here, replaced or cancelled only through wakeupBleConnectionTimer and
     * cancelBleConnectionTimer, and null when no timer is live.
     */
    private Timer mBleTimeoutTimer;
    // True while pairing.
    private boolean mIsPairingMode;

    // Scan retry count.
    private int mScanRetryCount;

    // Use while pairing .
    private String mTargetBleDeviceAddress;
    private String mTargetBleDeviceName;
    private String mSSID;
    private String mPassword;

    // BLE Scan
    private BleFindDevice mBleFindDevice;
    /**
     * Created eagerly, so getBleFindWakeup never returns null.
     */
    private DelayedTask mBleFindWakeup = new DelayedTask();

    // GATT Service
    // WiFI connection
    private BluetoothGattService mWiFiConnectionService;
    // APP execution
    private BluetoothGattService mAppExecutionService;
    // One-time share
    private BluetoothGattService mOneTimeShareService;
    // Notify Location Information
    private BluetoothGattService mNotifyGetLocationService;
    // MT Golf
    private BluetoothGattService mMTGolfService;
    // MT Information
    private BluetoothGattService mMTInfoService;
    // MT WIFI Control
    private BluetoothGattService mMTWLanControlService;
    // MT Device Information
    private BluetoothGattService mMTDeviceInformationService;

    // ALBUM URL
    private String mAlbumURL;
    // Array position for ALBUM URL
    private int mIndexOfAlbumURL;

    /**
     * Builds the scan helper from the given Context; the GATT service fields stay null until the
     * connection code sets them.
     */
    public BleDeviceContext(Context context) {
        mBleFindDevice = new BleFindDevice(context);
    }

    public BluetoothGattService getWiFiConnectionService() {
        return mWiFiConnectionService;
    }

    public void setWiFiConnectionService(BluetoothGattService mWiFiConnectionService) {
        this.mWiFiConnectionService = mWiFiConnectionService;
    }

    public BluetoothGattService getAppExecutionService() {
        return mAppExecutionService;
    }

    public void setAppExecutionService(BluetoothGattService mAppExecutionService) {
        this.mAppExecutionService = mAppExecutionService;
    }

    public BluetoothGattService getOneTimeShareService() {
        return mOneTimeShareService;
    }

    public void setOneTimeShareService(BluetoothGattService mOneTimeShareService) {
        this.mOneTimeShareService = mOneTimeShareService;
    }

    public BluetoothGattService getNotifyGetLocationService() {
        return mNotifyGetLocationService;
    }

    public void setNotifyGetLocationService(BluetoothGattService mNotifyGetLocationService) {
        this.mNotifyGetLocationService = mNotifyGetLocationService;
    }

    public BluetoothGattService getMTGolfService() {
        return mMTGolfService;
    }

    public void setMTGolfService(BluetoothGattService mtGolfService) {
        this.mMTGolfService = mtGolfService;
    }

    public BluetoothGattService getMTInfoService() {
        return mMTInfoService;
    }

    public void setMTInfoService(BluetoothGattService mtInfoService) {
        this.mMTInfoService = mtInfoService;
    }

    public BluetoothGattService getMTWLanControlService() {
        return mMTWLanControlService;
    }

    public void setMTWLanControlService(BluetoothGattService mtwLanControlService) {
        this.mMTWLanControlService = mtwLanControlService;
    }

    public BluetoothGattService getMTDeviceInformationService() {
        return mMTDeviceInformationService;
    }

    public void setMTDeviceInformationService(BluetoothGattService mtDeviceInformationService) {
        this.mMTDeviceInformationService = mtDeviceInformationService;
    }


    /**
     * Returns the live timeout Timer, or null if none was started or it was cancelled.
     */
    public Timer getBleTimeoutTimer() {
        return mBleTimeoutTimer;
    }

    public boolean isPairingMode() {
        return mIsPairingMode;
    }

    public void setIsPairingMode(boolean isPairingMode) {
        mIsPairingMode = isPairingMode;
    }

    public boolean isTryConnectBle() {
        return mIsTryConnectBle;
    }

    public void setIsTryConnectBle(boolean isTryConnectBle) {
        mIsTryConnectBle = isTryConnectBle;
    }

    public int getScanRetryCount() {
        return mScanRetryCount;
    }

    public void setScanRetryCount(int scanRetryCount) {
        mScanRetryCount = scanRetryCount;
    }

    public String getSSID() {
        return mSSID;
    }

    public void setSSID(String SSID) {
        mSSID = SSID;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public BleFindDevice getBleFindDevice() {
        return mBleFindDevice;
    }

    public DelayedTask getBleFindWakeup() {
        return mBleFindWakeup;
    }

    /**
     * Cleanup on connected.
     */
    public void onConnected() {
        // Only the four non-MT service references are dropped; the MT services, target address,
        // name and credentials are kept.
        mWiFiConnectionService = null;
        mAppExecutionService = null;
        mOneTimeShareService = null;
        mNotifyGetLocationService = null;
    }

    /**
     * Starts a new transfer: any previous URL is replaced and the read position goes back to byte
     * 0.
     */
    public void initAlbumURL(String albumURL) {
        mAlbumURL = albumURL;
        mIndexOfAlbumURL = 0;
    }

    /**
     * Returns the next slice of at most 18 UTF-8 bytes of the album URL and advances the position,
     * or null once the URL is used up or was never set. For a 40-byte URL the calls return bytes
     * 0–18, 18–36 and 36–40; after that mAlbumURL is cleared and the fourth call returns null.
     */
    public byte[] getNextSegment() {

        byte[] segment = null;

        // Check if there is an album URL left to send.
        if (mAlbumURL != null) {

            // The whole URL is encoded again on each call. Slices are cut by byte count, so a
            // multi-byte character may be split across two segments and the bytes must be joined
            // before decoding.
            byte[] src = mAlbumURL.getBytes(Charset.forName("UTF-8"));
            int from = mIndexOfAlbumURL;
            // The end index is the start plus the smaller of the bytes left and the segment limit,
            // so it never passes src.length.
            int to = Math.min(src.length - mIndexOfAlbumURL, ALBUM_URL_SEGMENT_MAX_BYTES) + mIndexOfAlbumURL;
            Log.d(TAG, "Will write album URL: from=" + from + ", to=" + to);
            segment = Arrays.copyOfRange(src, from, to);

            mIndexOfAlbumURL = to;
            // Clearing the URL after the last slice makes the next call return null. An empty URL
            // gives from = to = 0, so one empty array is returned and the URL is cleared at once.
            if (mIndexOfAlbumURL == src.length) {
                mAlbumURL = null;
            }
        }

        return segment;
    }

    /**
     * Records the target peripheral and the pairing flag; SSID and password are set separately, so
     * getPeripheralInfo uses whatever values those setters last stored.
     */
    public void prepareConnect(String BleDeviceAddress, String name, boolean setupPairingNetwork) {
        mTargetBleDeviceAddress = BleDeviceAddress;
        mTargetBleDeviceName = name;
        setIsPairingMode(setupPairingNetwork);
    }

    /**
     * Make PeripheralInfo
     *
     * @return PeripheralInfo
     */
    public PeripheralInfo getPeripheralInfo() {
        // Built from the field values at call time, so later reassignment of these fields does not
        // change the returned object.
        PeripheralInfo peripheralInfo = new PeripheralInfo(mTargetBleDeviceAddress, mTargetBleDeviceName, mSSID, mPassword);
        return peripheralInfo;
    }

    /**
     * Make Peripheral Info for MT
     *
     * @return PeripheralInfoForMT
     */
    public PeripheralInfoForMT getPeripheralInfoForMT() {
        PeripheralInfoForMT peripheralInfoForMT = new PeripheralInfoForMT(mTargetBleDeviceAddress, mTargetBleDeviceName);
        return peripheralInfoForMT;
    }


    /**
     * Wake up timer for BLE connection timeout.
     *
     * @return Timer for BLE connection timeout
     */
    public Timer wakeupBleConnectionTimer(String caller) {
        // Cancelling the old Timer discards its scheduled tasks, and a cancelled java.util.Timer
        // cannot be reused, so a fresh one is created. The caller schedules its timeout task on
        // the returned Timer.
        if (mBleTimeoutTimer != null) {
            mBleTimeoutTimer.cancel();
            mBleTimeoutTimer = null;
        }

        Log.i(TAG, caller + ": Wakeup connection timer.");
        mBleTimeoutTimer = new Timer();

        return mBleTimeoutTimer;
    }

    /**
     * Cancel timer for BLE connection timeout.
     */
    public void cancelBleConnectionTimer() {
        // Does nothing when no timer is live; clearing the field makes getBleTimeoutTimer return
        // null afterwards.
        if (mBleTimeoutTimer != null) {
            mBleTimeoutTimer.cancel();
            mBleTimeoutTimer = null;
        }
    }
}
