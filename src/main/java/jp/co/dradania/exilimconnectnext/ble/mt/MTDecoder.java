package jp.co.dradania.exilimconnectnext.ble.mt;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decodes the raw characteristic values of the MT. Multi-byte values are little-endian.
 * Layouts:
 * <ul>
 * <li>MT_GOLF_EVENT: [eventId u8][status u8]</li>
 * <li>MT_GOLF_CONTROL_POINT response: [requested command u8][value u8], value 1 = OK</li>
 * <li>WAIST_ANGLE: [flag u8][pointId u8][x s16][y s16][z s16][offset u32], angles in 0.1 degrees, offset in ms</li>
 * <li>SWING_DATA: [flag u8]([total length u32] when flag has FLAG_HAS_DATA_LENGTH)[payload]</li>
 * <li>MT_STATUS, CALIBRATION_STATUS: one byte</li>
 * </ul>
 * Short or missing values never throw; they decode to 0 (or -1 where noted).
 */
public class MTDecoder {

    private static final String TAG = MTDecoder.class.getSimpleName();

    /** Last packet of a waist angle or swing data transfer. */
    public static final byte FLAG_LAST_DATA = 0x01;
    /** The swing data packet carries the total length after the flag. */
    public static final byte FLAG_HAS_DATA_LENGTH = 0x02;
    /** The waist angle packet belongs to the five-point data (otherwise it is realtime data). */
    public static final byte FLAG_POINT_DATA = 0x04;

    private static final int WAIST_ANGLE_MIN_LENGTH = 8;
    private static final int WAIST_ANGLE_LENGTH = 12;
    private static final double ANGLE_UNIT = 0.1;

    private MTDecoder() {
    }

    /** Event id (byte 0), 0 when the value is empty. */
    public static int decodeMtGolfEvent(byte[] value) {
        if (value == null || value.length < 1) {
            Log.w(TAG, "decodeMtGolfEvent: no data");
            return 0;
        }
        return value[0] & 0xFF;
    }

    /** Event status (byte 1), 0 when the value is shorter. */
    public static int decodeMtGolfEventStatus(byte[] value) {
        if (value == null || value.length < 2) {
            Log.w(TAG, "decodeMtGolfEventStatus: no status");
            return 0;
        }
        return value[1] & 0xFF;
    }

    /** The command the response answers (byte 0), 0 when the value is empty. */
    public static byte decodeMtGolfControlPointResponseReqCommandId(byte[] value) {
        if (value == null || value.length < 1) {
            Log.w(TAG, "decodeMtGolfControlPointResponseReqCommandId: no data");
            return 0;
        }
        return value[0];
    }

    /** The response value (byte 1, 1 = OK), 0 when the value is shorter. */
    public static int decodeMtGolfControlPointResponseValue(byte[] value) {
        if (value == null || value.length < 2) {
            Log.w(TAG, "decodeMtGolfControlPointResponseValue: no value");
            return 0;
        }
        return value[1] & 0xFF;
    }

    /** The flag byte of a waist angle or swing data packet. */
    public static byte getFlag(byte[] value) {
        if (value == null || value.length < 1) {
            return 0;
        }
        return value[0];
    }

    public static boolean isLastData(byte flag) {
        return (flag & FLAG_LAST_DATA) != 0;
    }

    public static boolean hasDataLength(byte flag) {
        return (flag & FLAG_HAS_DATA_LENGTH) != 0;
    }

    /** True for five-point data, false for realtime waist angles. */
    public static boolean checkPointData(byte[] value) {
        return (getFlag(value) & FLAG_POINT_DATA) != 0;
    }

    /**
     * Decodes a WAIST_ANGLE packet. A packet without the offset (8 bytes) decodes with offset 0; a
     * shorter one decodes to zero angles.
     */
    public static WaistAngleData decodeWaistAngle(byte[] value) {
        if (value == null || value.length < WAIST_ANGLE_MIN_LENGTH) {
            Log.w(TAG, "decodeWaistAngle: invalid length " + (value == null ? -1 : value.length));
            return new WaistAngleData(0, 0.0, 0.0, 0.0, 0L);
        }
        ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        buffer.get(); // flag
        int pointId = buffer.get() & 0xFF;
        double x = buffer.getShort() * ANGLE_UNIT;
        double y = buffer.getShort() * ANGLE_UNIT;
        double z = buffer.getShort() * ANGLE_UNIT;
        long offset = 0L;
        if (value.length >= WAIST_ANGLE_LENGTH) {
            offset = buffer.getInt() & 0xFFFFFFFFL;
        }
        return new WaistAngleData(pointId, x, y, z, offset);
    }

    /** The payload of a SWING_DATA packet (never null). */
    public static byte[] decodeSwingData(byte[] value) {
        if (value == null || value.length < 1) {
            return new byte[0];
        }
        int header = getSwingDataHeaderLength(value);
        if (value.length <= header) {
            return new byte[0];
        }
        byte[] payload = new byte[value.length - header];
        System.arraycopy(value, header, payload, 0, payload.length);
        return payload;
    }

    /** The announced total length of the joined swing data, 0 when this packet does not carry it. */
    public static int getSwingDataLength(byte[] value) {
        if (!hasDataLength(getFlag(value)) || value.length < 5) {
            return 0;
        }
        long length = ByteBuffer.wrap(value, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
        return (int) Math.min(length, Integer.MAX_VALUE);
    }

    /** MT status byte (0 low battery, 1 overheat), -1 when the value is empty. */
    public static int decodeMtStatus(byte[] value) {
        if (value == null || value.length < 1) {
            return -1;
        }
        return value[0] & 0xFF;
    }

    /** Calibration status bit mask (signed byte; callers mask it), 0 when the value is empty. */
    public static int decodeCalibrationStatus(byte[] value) {
        if (value == null || value.length < 1) {
            return 0;
        }
        return value[0];
    }

    private static int getSwingDataHeaderLength(byte[] value) {
        return hasDataLength(getFlag(value)) ? 5 : 1;
    }
}
