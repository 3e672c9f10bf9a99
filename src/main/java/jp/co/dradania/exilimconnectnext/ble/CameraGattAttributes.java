package jp.co.dradania.exilimconnectnext.ble;

/**
 * GATT UUIDs of the camera. The custom services share the base 7a4cXXXX-1e52-4b7d-9a66-3c0f5e1d2b80.
 */
public class CameraGattAttributes {

    // Wi-Fi connection service: credentials of the camera's access point and the wake-up requests.
    public static final String SERVICE_WIFI_CONNECTION = "7a4c1000-1e52-4b7d-9a66-3c0f5e1d2b80";
    /** READ, UTF-8 SSID of the camera's access point. */
    public static final String WIFI_SSID = "7a4c1001-1e52-4b7d-9a66-3c0f5e1d2b80";
    /** READ, UTF-8 password of the camera's access point. */
    public static final String WIFI_PASSWORD = "7a4c1002-1e52-4b7d-9a66-3c0f5e1d2b80";
    /** INDICATE, any value: the camera asks the phone to join its access point. */
    public static final String CONNECTION_REQUEST_BY_SERVER = "7a4c1003-1e52-4b7d-9a66-3c0f5e1d2b80";
    /** WRITE_NO_RESPONSE, 0x01: the phone wakes the camera. */
    public static final String CONNECTION_REQUEST_BY_CLIENT = "7a4c1004-1e52-4b7d-9a66-3c0f5e1d2b80";
    /**
     * READ, UTF-8 device name. The camera serves it inside SERVICE_WIFI_CONNECTION under the SIG
     * Device Name UUID; a paired camera ends its name with a space.
     */
    public static final String GENERIC_ACCESS_DEVICE_NAME = "00002a00-0000-1000-8000-00805f9b34fb";

    // SIG Generic Access service.
    public static final String SERVICE_GENERIC_ACCESS = "00001800-0000-1000-8000-00805f9b34fb";

    // Application execution service.
    public static final String SERVICE_APP_EXECUTION = "7a4c2000-1e52-4b7d-9a66-3c0f5e1d2b80";
    public static final String APP1_EXECUTION_REQUEST = "7a4c2001-1e52-4b7d-9a66-3c0f5e1d2b80";
    public static final String APP1_EXECUTION = "7a4c2002-1e52-4b7d-9a66-3c0f5e1d2b80";
    public static final String APP2_EXECUTION_REQUEST = "7a4c2003-1e52-4b7d-9a66-3c0f5e1d2b80";
    public static final String APP2_EXECUTION = "7a4c2004-1e52-4b7d-9a66-3c0f5e1d2b80";

    // One-time share service.
    /** INDICATE, UTF-8 "RR" (2-character request id) followed by the album name. */
    public static final String SERVICE_ONE_TIME_SHARE = "7a4c3000-1e52-4b7d-9a66-3c0f5e1d2b80";
    public static final String ONE_TIME_SHARE_ALBUM_NAME = "7a4c3001-1e52-4b7d-9a66-3c0f5e1d2b80";
    /** WRITE, one byte: length of the URL in characters. */
    public static final String ONE_TIME_SHARE_ALBUM_URL_SIZE = "7a4c3002-1e52-4b7d-9a66-3c0f5e1d2b80";
    /** WRITE, repeated: UTF-8 "RR" + URL in slices of at most 18 bytes. */
    public static final String ONE_TIME_SHARE_ALBUM_URL = "7a4c3003-1e52-4b7d-9a66-3c0f5e1d2b80";

    // Location service.
    public static final String SERVICE_NOTIFY_GET_LOCATION = "7a4c4000-1e52-4b7d-9a66-3c0f5e1d2b80";
    /** INDICATE, int64 big-endian: capture time of an image that wants a geotag. */
    public static final String NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME = "7a4c4001-1e52-4b7d-9a66-3c0f5e1d2b80";
}
