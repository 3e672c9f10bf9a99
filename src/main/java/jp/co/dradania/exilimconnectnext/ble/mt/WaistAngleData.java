package jp.co.dradania.exilimconnectnext.ble.mt;

import java.io.Serializable;

/**
 * One decoded WAIST_ANGLE packet: the waist angles in degrees and, for the point data of a one-shot,
 * which swing point they belong to and when it happened.
 * Angle X is the forward tilt, Y the rotation about the vertical and Z the side tilt.
 */
public class WaistAngleData implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Point ids of the five-point data. */
    public static final int POINT_ADDRESS = 0;
    public static final int POINT_TOP = 1;
    public static final int POINT_DOWN = 2;
    public static final int POINT_IMPACT = 3;
    public static final int POINT_FINISH = 4;

    private final int mPointId;
    private final double mAngleX;
    private final double mAngleY;
    private final double mAngleZ;
    private final long mOffsetTime;

    public WaistAngleData(int pointId, double angleX, double angleY, double angleZ, long offsetTime) {
        mPointId = pointId;
        mAngleX = angleX;
        mAngleY = angleY;
        mAngleZ = angleZ;
        mOffsetTime = offsetTime;
    }

    public int getPointId() {
        return mPointId;
    }

    /** Forward tilt in degrees (positive = bending forward). */
    public double getAngleX() {
        return mAngleX;
    }

    /** Rotation about the vertical in degrees (positive = counter-clockwise seen from above). */
    public double getAngleY() {
        return mAngleY;
    }

    /** Side tilt in degrees (positive = leaning to the golfer's right). */
    public double getAngleZ() {
        return mAngleZ;
    }

    /** Milliseconds: from the first swing sample for point data, from the mode start for realtime data. */
    public long getOffsetTime() {
        return mOffsetTime;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[point=" + mPointId + ", x=" + mAngleX + ", y=" + mAngleY
                + ", z=" + mAngleZ + ", offset=" + mOffsetTime + "]";
    }
}
