package jp.co.dradania.exilimconnectnext.ble.mt;

/**
 * GATT UUIDs of the golf motion tracker (MT). The custom services share the base
 * 5d3eXXXX-8b2f-4c61-a7d0-9e4b1c6f0a37; the device information service and the firmware revision
 * are the SIG ones. Value formats are decoded by {@link MTDecoder}.
 */
public class MTGattAttributes {

    // Golf service.
    public static final String SERVICE_MT_GOLF = "5d3e1000-8b2f-4c61-a7d0-9e4b1c6f0a37";
    /** WRITE [cmd] or [cmd, param]; NOTIFY [reqCmd, value]. */
    public static final String MT_GOLF_CONTROL_POINT = "5d3e1001-8b2f-4c61-a7d0-9e4b1c6f0a37";
    /** NOTIFY [eventId, status]. */
    public static final String MT_GOLF_EVENT = "5d3e1002-8b2f-4c61-a7d0-9e4b1c6f0a37";
    /** NOTIFY [flag][pointId][x s16][y s16][z s16][offset u32]. */
    public static final String WAIST_ANGLE = "5d3e1003-8b2f-4c61-a7d0-9e4b1c6f0a37";
    /** NOTIFY [flag]([length u32])[payload]. */
    public static final String SWING_DATA = "5d3e1004-8b2f-4c61-a7d0-9e4b1c6f0a37";
    /** WRITE 0x01 left-handed, 0x00 right-handed. */
    public static final String MT_GOLF_CONFIGURATION = "5d3e1005-8b2f-4c61-a7d0-9e4b1c6f0a37";
    /** READ, bit mask. */
    public static final String CALIBRATION_STATUS = "5d3e1006-8b2f-4c61-a7d0-9e4b1c6f0a37";

    // Information service.
    public static final String SERVICE_MT_INFO = "5d3e2000-8b2f-4c61-a7d0-9e4b1c6f0a37";
    /** READ/WRITE one byte (MTVolume). */
    public static final String VOLUME_LEVEL = "5d3e2001-8b2f-4c61-a7d0-9e4b1c6f0a37";
    /** READ/WRITE one byte, minutes (APO). */
    public static final String AUTO_POWER_OFF_TIME = "5d3e2002-8b2f-4c61-a7d0-9e4b1c6f0a37";
    /** WRITE [yearLo, yearHi, month (0-based), day, hour, minute, second]. */
    public static final String MT_TIME = "5d3e2003-8b2f-4c61-a7d0-9e4b1c6f0a37";
    /** NOTIFY one byte: 0 low battery, 1 overheat. */
    public static final String MT_STATUS = "5d3e2004-8b2f-4c61-a7d0-9e4b1c6f0a37";
    /** READ one byte, percent. */
    public static final String MT_BATTERY_LEVEL = "5d3e2005-8b2f-4c61-a7d0-9e4b1c6f0a37";

    // WLAN control service: credentials of the camera's access point for the MT.
    public static final String SERVICE_MT_WLAN_CONTROL = "5d3e3000-8b2f-4c61-a7d0-9e4b1c6f0a37";
    /** WRITE raw UTF-8. */
    public static final String WLAN_SSID = "5d3e3001-8b2f-4c61-a7d0-9e4b1c6f0a37";
    /** WRITE raw UTF-8. */
    public static final String WLAN_PASSWORD = "5d3e3002-8b2f-4c61-a7d0-9e4b1c6f0a37";

    // SIG Device Information service.
    public static final String SERVICE_MT_DEVICE_INFORMATION = "0000180a-0000-1000-8000-00805f9b34fb";
    /** READ, UTF-8 firmware revision string. */
    public static final String MT_FIRMWARE_REVISION = "00002a26-0000-1000-8000-00805f9b34fb";
}
