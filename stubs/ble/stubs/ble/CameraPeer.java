/*
 * Stand-in for the camera's BLE side (the camera is a device these machines lack), on Robolectric's
 * Bluetooth shadows (see BlePeer). GATT layout: ble/CameraGattAttributes.
 *
 * - Advertises "EX-<model>" while waiting to be paired and "EX-<model> " (trailing space) once a
 *   phone has read its Wi-Fi credentials; the Device Name characteristic (inside the Wi-Fi
 *   connection service) reports the same name.
 * - Answers reads of SSID and password from its own settings (setWifi; or a source such as the
 *   HTTP camera stand-in's current password, setPasswordSource).
 * - Takes the wake-up write (CONNECTION_REQUEST_BY_CLIENT = 01): when the Wi-Fi camera whose SSID
 *   it hands over (stubs.camera.CameraStub) is asleep, it switches it on and, from its own thread
 *   after the write, asks the phone to join its access point (CONNECTION_REQUEST_BY_SERVER).
 * - Indicates on request: CONNECTION_REQUEST_BY_SERVER (the camera asks the phone to join its AP),
 *   NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME (int64 big-endian), ONE_TIME_SHARE_ALBUM_NAME ("RR" +
 *   album name), and assembles the album URL the phone writes back (URL_SIZE, then "RR" + URL in
 *   slices).
 */
package stubs.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.ble.CameraGattAttributes;
import stubs.camera.CameraStub;

public class CameraPeer extends BlePeer {

    private static final UUID DEVICE_NAME = UUID.fromString(CameraGattAttributes.GENERIC_ACCESS_DEVICE_NAME);
    private static final UUID WIFI_SSID = UUID.fromString(CameraGattAttributes.WIFI_SSID);
    private static final UUID WIFI_PASSWORD = UUID.fromString(CameraGattAttributes.WIFI_PASSWORD);
    private static final UUID CONNECTION_REQUEST_BY_SERVER = UUID.fromString(CameraGattAttributes.CONNECTION_REQUEST_BY_SERVER);
    private static final UUID CONNECTION_REQUEST_BY_CLIENT = UUID.fromString(CameraGattAttributes.CONNECTION_REQUEST_BY_CLIENT);
    private static final UUID APP1_EXECUTION_REQUEST = UUID.fromString(CameraGattAttributes.APP1_EXECUTION_REQUEST);
    private static final UUID APP2_EXECUTION_REQUEST = UUID.fromString(CameraGattAttributes.APP2_EXECUTION_REQUEST);
    private static final UUID ALBUM_NAME = UUID.fromString(CameraGattAttributes.ONE_TIME_SHARE_ALBUM_NAME);
    private static final UUID ALBUM_URL_SIZE = UUID.fromString(CameraGattAttributes.ONE_TIME_SHARE_ALBUM_URL_SIZE);
    private static final UUID ALBUM_URL = UUID.fromString(CameraGattAttributes.ONE_TIME_SHARE_ALBUM_URL);
    private static final UUID IMAGE_CAPTURE_TIME = UUID.fromString(CameraGattAttributes.NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME);

    private final String mName;
    private volatile boolean mPaired;
    private volatile String mSsid;
    private volatile String mPassword;
    private volatile Callable<String> mPasswordSource;

    private final Object mLock = new Object();
    private int mAlbumUrlSize = -1;
    private final ByteArrayOutputStream mAlbumUrlBytes = new ByteArrayOutputStream();
    private String mAlbumUrl;
    private final List<String> mAlbumUrls = new ArrayList<>();

    /**
     * @param address Bluetooth address, e.g. "00:11:22:33:44:01"
     * @param name    advertised name without the trailing space, e.g. "EX-FR100"
     */
    public CameraPeer(String address, String name) {
        super(address);
        if (name == null || name.endsWith(" ")) {
            throw new IllegalArgumentException("name must not end with a space: \"" + name + "\"");
        }
        mName = name;
        mSsid = name + "-" + address.replace(":", "").substring(6);
        mPassword = "12345678";
    }

    // =============================================================================================
    // Settings and state
    // =============================================================================================

    /** Credentials of the camera's access point. */
    public void setWifi(String ssid, String password) {
        mSsid = ssid;
        mPassword = password;
    }

    /**
     * Where the current password comes from (e.g. the HTTP camera stand-in's settings after a
     * password change); null uses setWifi's.
     */
    public void setPasswordSource(Callable<String> source) {
        mPasswordSource = source;
    }

    public String getPassword() {
        Callable<String> source = mPasswordSource;
        if (source != null) {
            try {
                String value = source.call();
                if (value != null) {
                    return value;
                }
            } catch (Exception e) {
                Log.w(tag(), "password source failed: " + e);
            }
        }
        return mPassword;
    }

    /** Name without the trailing space. */
    public String getName() {
        return mName;
    }

    @Override
    public String getAdvertisedName() {
        return mPaired ? mName + " " : mName;
    }

    /** True once a phone has read the credentials (the camera then reconnects by itself). */
    public boolean isPaired() {
        return mPaired;
    }

    /** Sets the camera as paired (reconnect tests) or not. */
    public void setPaired(boolean paired) {
        mPaired = paired;
        updateAdvertisement();
    }

    /** The user chose pairing on the camera: it forgets the phone and advertises without the space. */
    public void startPairingMode() {
        setPaired(false);
    }

    /** The last complete album URL the phone wrote (without the request id), or null. */
    public String getAlbumUrl() {
        synchronized (mLock) {
            return mAlbumUrl;
        }
    }

    /** Request id and URL ("RR" + URL) of every album URL completed so far. */
    public List<String> getAlbumUrls() {
        synchronized (mLock) {
            return new ArrayList<>(mAlbumUrls);
        }
    }

    /** The URL length (characters, low 8 bits) the phone announced last, or -1. */
    public int getAlbumUrlSize() {
        synchronized (mLock) {
            return mAlbumUrlSize;
        }
    }

    // =============================================================================================
    // Camera-side actions
    // =============================================================================================

    /** The camera asks the phone to join its access point (after wake-up or a camera menu action). */
    public boolean requestConnection() {
        return indicate(CONNECTION_REQUEST_BY_SERVER, new byte[]{1});
    }

    /** The camera took a picture at this time and wants its location. */
    public boolean sendImageCaptureTime(long captureTime) {
        return indicate(IMAGE_CAPTURE_TIME, ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(captureTime).array());
    }

    /**
     * The camera asks for a shared album: requestId (2 characters) + album name, at most MTU - 3
     * bytes.
     */
    public boolean requestOneTimeShare(String requestId, String albumName) {
        if (requestId == null || requestId.length() != 2) {
            throw new IllegalArgumentException("request id must have 2 characters: " + requestId);
        }
        synchronized (mLock) {
            mAlbumUrlSize = -1;
            mAlbumUrlBytes.reset();
        }
        return indicate(ALBUM_NAME, (requestId + albumName).getBytes(UTF8));
    }

    /** The camera comes on: its access point goes up, then it asks the phone to join. */
    private void wakeUp() {
        try {
            if (CameraStub.wakeUp(mSsid)) {
                requestConnection();
            }
        } catch (IOException e) {
            Log.w(tag(), "Wi-Fi camera " + mSsid + " did not come on: " + e);
        }
    }

    private boolean indicate(final UUID uuid, final byte[] value) {
        if (value.length > getMaxPayload()) {
            throw new IllegalArgumentException(value.length + " bytes do not fit one indication (" + getMaxPayload() + ")");
        }
        return notifyCharacteristic(uuid, value);
    }

    // =============================================================================================
    // GATT
    // =============================================================================================

    @Override
    protected List<BluetoothGattService> createServices() {
        final int read = BluetoothGattCharacteristic.PROPERTY_READ;
        final int indicate = BluetoothGattCharacteristic.PROPERTY_INDICATE;
        final int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        final int writeNoResponse = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        List<BluetoothGattService> services = new ArrayList<>();
        services.add(service(CameraGattAttributes.SERVICE_WIFI_CONNECTION,
                characteristic(CameraGattAttributes.WIFI_SSID, read),
                characteristic(CameraGattAttributes.WIFI_PASSWORD, read),
                characteristic(CameraGattAttributes.CONNECTION_REQUEST_BY_SERVER, indicate),
                characteristic(CameraGattAttributes.CONNECTION_REQUEST_BY_CLIENT, writeNoResponse),
                characteristic(CameraGattAttributes.GENERIC_ACCESS_DEVICE_NAME, read)));
        services.add(service(CameraGattAttributes.SERVICE_APP_EXECUTION,
                characteristic(CameraGattAttributes.APP1_EXECUTION_REQUEST, write),
                characteristic(CameraGattAttributes.APP1_EXECUTION, indicate),
                characteristic(CameraGattAttributes.APP2_EXECUTION_REQUEST, write),
                characteristic(CameraGattAttributes.APP2_EXECUTION, indicate)));
        services.add(service(CameraGattAttributes.SERVICE_ONE_TIME_SHARE,
                characteristic(CameraGattAttributes.ONE_TIME_SHARE_ALBUM_NAME, indicate),
                characteristic(CameraGattAttributes.ONE_TIME_SHARE_ALBUM_URL_SIZE, write),
                characteristic(CameraGattAttributes.ONE_TIME_SHARE_ALBUM_URL, write)));
        services.add(service(CameraGattAttributes.SERVICE_NOTIFY_GET_LOCATION,
                characteristic(CameraGattAttributes.NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME, indicate)));
        return services;
    }

    @Override
    protected byte[] onRead(UUID uuid) {
        if (DEVICE_NAME.equals(uuid)) {
            return getAdvertisedName().getBytes(UTF8);
        } else if (WIFI_SSID.equals(uuid)) {
            return (mSsid == null) ? new byte[0] : mSsid.getBytes(UTF8);
        } else if (WIFI_PASSWORD.equals(uuid)) {
            String password = getPassword();
            if (!mPaired) {
                // The phone has both credentials now: the camera keeps it as its paired phone.
                Log.i(tag(), "paired");
                mPaired = true;
                updateAdvertisement();
            }
            return (password == null) ? new byte[0] : password.getBytes(UTF8);
        }
        return null;
    }

    @Override
    protected void onWrite(UUID uuid, byte[] value) {
        if (CONNECTION_REQUEST_BY_CLIENT.equals(uuid)) {
            if (value.length > 0 && value[0] == 1) {
                Log.i(tag(), "wake-up request");
                execute(new Runnable() {
                    @Override
                    public void run() {
                        wakeUp();
                    }
                });
            }
        } else if (ALBUM_URL_SIZE.equals(uuid)) {
            synchronized (mLock) {
                mAlbumUrlSize = (value.length > 0) ? (value[0] & 0xFF) : -1;
                mAlbumUrlBytes.reset();
            }
        } else if (ALBUM_URL.equals(uuid)) {
            synchronized (mLock) {
                mAlbumUrlBytes.write(value, 0, value.length);
                String text = new String(mAlbumUrlBytes.toByteArray(), UTF8);
                // Complete when the URL after the 2-character request id has the announced length
                // (low 8 bits, as the phone sends it). Later slices extend it again.
                if (mAlbumUrlSize >= 0 && text.length() >= 2 && ((text.length() - 2) & 0xFF) == mAlbumUrlSize) {
                    mAlbumUrl = text.substring(2);
                    mAlbumUrls.add(text);
                    Log.i(tag(), "album URL: " + text);
                }
            }
        } else if (APP1_EXECUTION_REQUEST.equals(uuid) || APP2_EXECUTION_REQUEST.equals(uuid)) {
            Log.d(tag(), "app execution request " + hex(value));
        }
    }
}
