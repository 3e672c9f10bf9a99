/*
 * A golf swing as the motion tracker (MT) would measure it at the golfer's waist, for the MT
 * stand-in (MtPeer). It is described by a few key poses (time, waist angles, waist position; some
 * marked as the swing points address/top/down/impact/finish) and interpolated into samples with a
 * monotone cubic (no overshoot, smooth). From the samples it builds what the MT sends:
 *   - the swing blob: 16-byte header (format 1, handedness, rate, count, point indexes) and per
 *     sample the angles (0.1 deg), their rates (0.1 deg/s) and the acceleration of the waist
 *     (second difference of the position, mG, world frame, gravity removed);
 *   - the five point packets (angles at the points, offsets in ms);
 *   - realtime angles at any time (the swing played in a loop).
 * Axes (world, right-handed, Y up): angle X forward tilt (+ bending forward), Y rotation
 * (+ counter-clockwise seen from above, toward the target for a right-hander), Z side tilt
 * (+ leaning to the golfer's right); position X golfer's left, Y up, Z forward, in cm.
 */
package stubs.ble;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SwingMotion {

    public static final int NONE = -1;
    public static final int ADDRESS = 0;
    public static final int TOP = 1;
    public static final int DOWN = 2;
    public static final int IMPACT = 3;
    public static final int FINISH = 4;
    public static final int POINT_COUNT = 5;

    public static final int DEFAULT_SAMPLE_RATE = 200;

    private static final int FORMAT_VERSION = 1;
    private static final int HEADER_LENGTH = 16;
    private static final int SAMPLE_LENGTH = 18;
    private static final int NO_INDEX = 0xFFFF;
    private static final double MILLI_G_CM = 0.980665;

    /** One key pose. */
    public static class Pose {
        public final long timeMs;
        public final double forwardTilt;
        public final double rotation;
        public final double sideTilt;
        public final double leftCm;
        public final double upCm;
        public final double forwardCm;
        public final int point;

        public Pose(long timeMs, double forwardTilt, double rotation, double sideTilt,
                    double leftCm, double upCm, double forwardCm, int point) {
            this.timeMs = timeMs;
            this.forwardTilt = forwardTilt;
            this.rotation = rotation;
            this.sideTilt = sideTilt;
            this.leftCm = leftCm;
            this.upCm = upCm;
            this.forwardCm = forwardCm;
            this.point = point;
        }

        double channel(int c) {
            switch (c) {
                case 0: return forwardTilt;
                case 1: return rotation;
                case 2: return sideTilt;
                case 3: return leftCm;
                case 4: return upCm;
                default: return forwardCm;
            }
        }
    }

    public static class Builder {
        private int mSampleRate = DEFAULT_SAMPLE_RATE;
        private final List<Pose> mPoses = new ArrayList<>();

        public Builder sampleRate(int hz) {
            mSampleRate = hz;
            return this;
        }

        /** A key pose that is none of the swing points. */
        public Builder pose(long timeMs, double forwardTilt, double rotation, double sideTilt,
                            double leftCm, double upCm, double forwardCm) {
            return pose(timeMs, forwardTilt, rotation, sideTilt, leftCm, upCm, forwardCm, NONE);
        }

        /** A key pose; point is ADDRESS, TOP, DOWN, IMPACT, FINISH or NONE. */
        public Builder pose(long timeMs, double forwardTilt, double rotation, double sideTilt,
                            double leftCm, double upCm, double forwardCm, int point) {
            mPoses.add(new Pose(timeMs, forwardTilt, rotation, sideTilt, leftCm, upCm, forwardCm, point));
            return this;
        }

        public SwingMotion build() {
            return new SwingMotion(mSampleRate, mPoses);
        }
    }

    private final int mSampleRate;
    private final List<Pose> mPoses;
    private final int mCount;
    /** [channel][sample]: forward tilt, rotation, side tilt (deg), left, up, forward (cm). */
    private final double[][] mSamples;
    private final int[] mPoints = new int[POINT_COUNT];

    public SwingMotion(int sampleRateHz, List<Pose> poses) {
        if (sampleRateHz <= 0 || sampleRateHz > 1000) {
            throw new IllegalArgumentException("sample rate " + sampleRateHz);
        }
        if (poses == null || poses.size() < 2) {
            throw new IllegalArgumentException("a swing needs at least 2 poses");
        }
        List<Pose> sorted = new ArrayList<>(poses);
        Collections.sort(sorted, new Comparator<Pose>() {
            @Override
            public int compare(Pose a, Pose b) {
                return Long.compare(a.timeMs, b.timeMs);
            }
        });
        for (int i = 1; i < sorted.size(); i++) {
            if (sorted.get(i).timeMs == sorted.get(i - 1).timeMs) {
                throw new IllegalArgumentException("two poses at " + sorted.get(i).timeMs + " ms");
            }
        }
        mSampleRate = sampleRateHz;
        mPoses = Collections.unmodifiableList(sorted);
        long start = sorted.get(0).timeMs;
        long end = sorted.get(sorted.size() - 1).timeMs;
        mCount = (int) ((end - start) * sampleRateHz / 1000L) + 1;
        if (mCount > 0xFFFE) {
            throw new IllegalArgumentException("swing too long: " + mCount + " samples");
        }
        mSamples = new double[6][mCount];
        double[] knotTimes = new double[sorted.size()];
        for (int k = 0; k < knotTimes.length; k++) {
            knotTimes[k] = sorted.get(k).timeMs - start;
        }
        for (int c = 0; c < 6; c++) {
            double[] values = new double[sorted.size()];
            for (int k = 0; k < values.length; k++) {
                values[k] = sorted.get(k).channel(c);
            }
            double[] slopes = monotoneSlopes(knotTimes, values);
            for (int i = 0; i < mCount; i++) {
                mSamples[c][i] = hermite(knotTimes, values, slopes, i * 1000.0d / sampleRateHz);
            }
        }
        Arrays.fill(mPoints, -1);
        for (Pose pose : sorted) {
            if (pose.point >= 0 && pose.point < POINT_COUNT) {
                mPoints[pose.point] = (int) Math.round((pose.timeMs - start) * sampleRateHz / 1000.0d);
            }
        }
    }

    /**
     * A right-handed driver swing: 0.6 s still at the address, 1.0 s backswing, 0.25 s down to the
     * impact, 0.75 s follow-through, 0.4 s still at the finish.
     */
    public static SwingMotion standard() {
        return new Builder()
                //     time  fwd   rot   side  left   up    fwd
                .pose(0,    30.0,  -2.0,  0.0,  0.0,  0.0,  0.0)
                .pose(600,  30.0,  -2.0,  0.0,  0.0,  0.0,  0.0, ADDRESS)
                .pose(1000, 29.5, -20.0,  2.0,  2.0, -0.3,  1.2)
                .pose(1350, 28.5, -42.0,  5.0,  4.8, -1.2,  3.2)
                .pose(1600, 28.0, -50.0,  6.0,  6.0, -1.6,  4.0, TOP)
                .pose(1680, 27.8, -41.0,  7.0,  6.6, -1.7,  2.0)
                .pose(1760, 27.0,  -7.0,  9.0,  6.4, -1.3, -1.5, DOWN)
                .pose(1850, 25.0,  35.0, 12.0,  5.5, -0.7, -4.5, IMPACT)
                .pose(1950, 20.0,  62.0,  8.0,  4.8, -0.5, -2.0)
                .pose(2150, 12.0,  84.0,  1.0,  3.5, -0.5,  1.5)
                .pose(2600,  5.0,  95.0, -5.0,  2.5, -0.5,  3.4, FINISH)
                .pose(3000,  5.0,  95.0, -5.0,  2.5, -0.5,  3.4)
                .build();
    }

    /** The same swing by a golfer of the other hand (rotation, side tilt and left-right mirrored). */
    public SwingMotion mirrored() {
        List<Pose> poses = new ArrayList<>();
        for (Pose p : mPoses) {
            poses.add(new Pose(p.timeMs, p.forwardTilt, -p.rotation, -p.sideTilt, -p.leftCm, p.upCm, p.forwardCm, p.point));
        }
        return new SwingMotion(mSampleRate, poses);
    }

    /** The same swing with every time stretched by factor (e.g. 1.2 = slower tempo). */
    public SwingMotion stretched(double factor) {
        List<Pose> poses = new ArrayList<>();
        for (Pose p : mPoses) {
            poses.add(new Pose(Math.round(p.timeMs * factor), p.forwardTilt, p.rotation, p.sideTilt,
                    p.leftCm, p.upCm, p.forwardCm, p.point));
        }
        return new SwingMotion(mSampleRate, poses);
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getSampleCount() {
        return mCount;
    }

    /** Duration from the first to the last pose. */
    public long getDurationMs() {
        return (mCount - 1) * 1000L / mSampleRate;
    }

    /** Sample index of a swing point, -1 when no pose is marked with it. */
    public int getPointIndex(int point) {
        return mPoints[point];
    }

    /** Time of a sample from the first one, in ms (the offset of the point packets). */
    public long getTimeMs(int index) {
        return index * 1000L / mSampleRate;
    }

    /** Forward tilt, rotation, side tilt (deg) of a sample. */
    public double[] getAngles(int index) {
        return new double[]{mSamples[0][index], mSamples[1][index], mSamples[2][index]};
    }

    /** Left, up, forward position (cm) of a sample. */
    public double[] getPosition(int index) {
        return new double[]{mSamples[3][index], mSamples[4][index], mSamples[5][index]};
    }

    /** Angles at a time, the swing repeating after its end (realtime stream). */
    public double[] getAnglesAtTime(long ms) {
        long duration = Math.max(getDurationMs(), 1L);
        long t = ((ms % duration) + duration) % duration;
        int index = (int) Math.min(mCount - 1, t * mSampleRate / 1000L);
        return getAngles(index);
    }

    /**
     * The swing blob (as ca.com.quaneza.BVHManager reads it). handedness is the MT's configuration
     * (the motion is sent as it is).
     */
    public byte[] toSwingData(boolean leftHanded) {
        ByteBuffer b = ByteBuffer.allocate(HEADER_LENGTH + SAMPLE_LENGTH * mCount).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) FORMAT_VERSION);
        b.put((byte) (leftHanded ? 1 : 0));
        b.putShort((short) mSampleRate);
        b.putShort((short) mCount);
        for (int k = 0; k < POINT_COUNT; k++) {
            b.putShort((short) (mPoints[k] < 0 ? NO_INDEX : mPoints[k]));
        }
        double dt = 1.0d / mSampleRate;
        for (int i = 0; i < mCount; i++) {
            // Angles (0.1 deg)
            for (int c = 0; c < 3; c++) {
                b.putShort(s16(mSamples[c][i] * 10.0d));
            }
            // Angle rates (0.1 deg/s), central difference
            int from = Math.max(i - 1, 0);
            int to = Math.min(i + 1, mCount - 1);
            for (int c = 0; c < 3; c++) {
                double rate = (to > from) ? (mSamples[c][to] - mSamples[c][from]) / ((to - from) * dt) : 0.0d;
                b.putShort(s16(rate * 10.0d));
            }
            // Acceleration (mG): second difference of the position; 0 at both ends
            for (int c = 3; c < 6; c++) {
                double acc = 0.0d;
                if (i > 0 && i < mCount - 1) {
                    acc = (mSamples[c][i + 1] - 2.0d * mSamples[c][i] + mSamples[c][i - 1]) / (dt * dt);
                }
                b.putShort(s16(acc / MILLI_G_CM));
            }
        }
        return b.array();
    }

    /**
     * The five point packets of WAIST_ANGLE (as ble/mt/MTDecoder decodes them): flag 0x04 (0x05 on
     * the last), point id, angles (0.1 deg), offset (ms). Points without a pose are left out.
     */
    public List<byte[]> toPointPackets() {
        List<byte[]> packets = new ArrayList<>();
        for (int k = 0; k < POINT_COUNT; k++) {
            if (mPoints[k] < 0) {
                continue;
            }
            double[] angles = getAngles(mPoints[k]);
            packets.add(waistAnglePacket(0x04, k, angles, getTimeMs(mPoints[k])));
        }
        if (!packets.isEmpty()) {
            packets.get(packets.size() - 1)[0] |= 0x01;
        }
        return packets;
    }

    /** One WAIST_ANGLE packet. */
    public static byte[] waistAnglePacket(int flag, int pointId, double[] angles, long offsetMs) {
        ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) flag);
        b.put((byte) pointId);
        b.putShort(s16(angles[0] * 10.0d));
        b.putShort(s16(angles[1] * 10.0d));
        b.putShort(s16(angles[2] * 10.0d));
        b.putInt((int) offsetMs);
        return b.array();
    }

    private static short s16(double value) {
        long v = Math.round(value);
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
    }

    /** Fritsch-Carlson slopes: a monotone piecewise cubic through the knots. */
    private static double[] monotoneSlopes(double[] x, double[] y) {
        int n = x.length;
        double[] secant = new double[n - 1];
        for (int k = 0; k < n - 1; k++) {
            secant[k] = (y[k + 1] - y[k]) / (x[k + 1] - x[k]);
        }
        double[] m = new double[n];
        m[0] = secant[0];
        m[n - 1] = secant[n - 2];
        for (int k = 1; k < n - 1; k++) {
            if (secant[k - 1] * secant[k] <= 0.0d) {
                m[k] = 0.0d;
            } else {
                // Weighted harmonic mean (keeps the curve monotone between knots).
                double h0 = x[k] - x[k - 1];
                double h1 = x[k + 1] - x[k];
                double w1 = 2.0d * h1 + h0;
                double w2 = h1 + 2.0d * h0;
                m[k] = (w1 + w2) / (w1 / secant[k - 1] + w2 / secant[k]);
            }
        }
        // Flat ends: a pose held still at the start or the end
        if (secant[0] == 0.0d) {
            m[0] = 0.0d;
        }
        if (secant[n - 2] == 0.0d) {
            m[n - 1] = 0.0d;
        }
        return m;
    }

    private static double hermite(double[] x, double[] y, double[] m, double t) {
        int n = x.length;
        if (t <= x[0]) {
            return y[0];
        }
        if (t >= x[n - 1]) {
            return y[n - 1];
        }
        int k = 0;
        while (k < n - 2 && t > x[k + 1]) {
            k++;
        }
        double h = x[k + 1] - x[k];
        double s = (t - x[k]) / h;
        double s2 = s * s;
        double s3 = s2 * s;
        return (2 * s3 - 3 * s2 + 1) * y[k] + (s3 - 2 * s2 + s) * h * m[k]
                + (-2 * s3 + 3 * s2) * y[k + 1] + (s3 - s2) * h * m[k + 1];
    }
}
