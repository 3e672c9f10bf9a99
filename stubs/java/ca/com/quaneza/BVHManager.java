/*
 * Stand-in for the swing-analysis vendor library's BVHManager (the library is not available here).
 * It is written from its callers (golf/view/activity/MTMeasureActivity, ui/MTRemoteCaptureActivity)
 * and from GolfSwingParam, and computes everything from the motion tracker's samples:
 *
 * createBvhFileWithByte(blob, path) reads the MT swing blob (layout:
 * a 16-byte header with format, handedness, sample rate, sample count and the sample indexes of
 * address/top/down/impact/finish, then 18-byte samples of waist angles, angular velocity and
 * world-frame acceleration), integrates the acceleration into the waist's movement (velocity held at
 * zero where the golfer stands still: at the address and at the finish) and writes a Biovision BVH
 * file: one root joint "Waist", channels Xposition Yposition Zposition (cm, from the address position;
 * X = golfer's left, Y = up, Z = forward) and Yrotation Xrotation Zrotation (degrees, the MT's
 * waist angles; R = Ry * Rx * Rz), one frame per sample. Points the MT did not find (0xFFFF) are
 * found in the rotation curve (top = largest backswing turn, impact = fastest forward turn, address
 * and finish = where the turn stops, down = half-way back from the top to the impact).
 *
 * getGolfSwingParamFromBvhFile(path, result, club, gender) reads such a file back and fills the
 * values GolfSwingParam takes (1-based indexes; any other index stays 0):
 *   1-3 address forward tilt (X), side tilt (Z), rotation (Y); 4-6 the same at the top;
 *   7-8 forward and side tilt at the impact ("front"); 19-21 the same three at the finish;
 *   33 peak forward rotation speed from the top to the finish (deg/s);
 *   128 rotation acceleration = peak speed / time from the top to the peak (deg/s^2);
 *   36 speed lost at the impact = peak - impact speed (negative when the peak comes after the impact);
 *   39 speed still gained through the impact zone = max(0, impact speed - down speed);
 *   64-72 max, min, width of forward tilt, side tilt and rotation from address to finish;
 *   135, 138, 139 address-top, top-impact, impact-finish times (ms);
 *   196-204 waist movement (cm) address-top, top-impact, impact-finish, each as
 *   left-right (toward the target +), front-back (toward the ball +), up-down (up +);
 *   then one graph value per frame from address to finish: the rotation speed (deg/s).
 * Angles and movements are given as for a right-handed golfer: for a left-handed one the rotation,
 * the side tilt and the left-right movement are mirrored, so a backswing turn is always negative.
 * Returns null when the file cannot be read or holds no swing.
 */
package ca.com.quaneza;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BVHManager {
    private static final String TAG = BVHManager.class.getSimpleName();

    // Swing blob
    private static final int FORMAT_VERSION = 1;
    private static final int HEADER_LENGTH = 16;
    private static final int SAMPLE_LENGTH = 18;
    private static final int NO_INDEX = 0xFFFF;
    private static final double ANGLE_UNIT = 0.1;
    /** 1 mG in cm/s^2. */
    private static final double MILLI_G_CM = 0.980665;

    // Point order in the blob header and in the arrays below
    private static final int ADDRESS = 0;
    private static final int TOP = 1;
    private static final int DOWN = 2;
    private static final int IMPACT = 3;
    private static final int FINISH = 4;
    private static final int POINT_COUNT = 5;

    /** Below this turn speed (deg/s) the hips are taken as still. */
    private static final double STILL_SPEED = 15.0d;

    private static final int ANALYZED_PARAM_NUM = 210;
    private static final String ROOT_NAME = "Waist";
    private static final Charset ASCII = Charset.forName("US-ASCII");

    private final Context mContext;

    public BVHManager(Context context) {
        mContext = context;
    }

    /**
     * Writes the swing as a BVH file at path and returns where the swing points are. Unreadable data
     * writes nothing and gives a result whose values are all -1.
     */
    public BvhResult createBvhFileWithByte(byte[] swingData, String path) {
        Swing swing = parseSwingData(swingData);
        if (swing == null) {
            Log.w(TAG, "createBvhFileWithByte: swing data is not readable ("
                    + (swingData == null ? "null" : swingData.length + " bytes") + ")");
            return BvhResult.empty();
        }
        double mirror = swing.leftHanded ? -1.0d : 1.0d;
        double[] rotation = new double[swing.count];
        for (int i = 0; i < swing.count; i++) {
            rotation[i] = swing.angleY[i] * mirror;
        }
        int[] points = detectPoints(rotation, swing.frameTime, swing.points);

        // Still points for the integration: the address and the finish when known, else the start.
        int firstStill = (points != null) ? points[ADDRESS] : 0;
        int lastStill = (points != null) ? points[FINISH] : -1;
        double[][] position = new double[3][];
        double[][] acceleration = {swing.accX, swing.accY, swing.accZ};
        for (int axis = 0; axis < 3; axis++) {
            position[axis] = integrate(acceleration[axis], swing.frameTime, firstStill, lastStill);
        }

        if (path != null) {
            writeBvh(new File(path), swing, position);
        }

        if (points == null) {
            return new BvhResult(-1, BvhResult.NOT_FOUND, BvhResult.NOT_FOUND, BvhResult.NOT_FOUND,
                    BvhResult.NOT_FOUND, BvhResult.NOT_FOUND, swing.leftHanded);
        }
        return new BvhResult(points[ADDRESS],
                frameToUs(points[ADDRESS], swing.rate),
                frameToUs(points[TOP], swing.rate),
                frameToUs(points[DOWN], swing.rate),
                frameToUs(points[IMPACT], swing.rate),
                frameToUs(points[FINISH], swing.rate),
                swing.leftHanded);
    }

    /**
     * Reads a BVH file written by {@link #createBvhFileWithByte} and computes the swing values.
     * The swing points come from bvhResult when it has all of them, else from the motion.
     *
     * @return null when the file cannot be read or the swing points cannot be found
     */
    public GolfSwingParam getGolfSwingParamFromBvhFile(String path, BvhResult bvhResult, int clubType, int genderType) {
        Motion motion = (path == null) ? null : readBvh(new File(path));
        if (motion == null || motion.frames < 3) {
            Log.w(TAG, "getGolfSwingParamFromBvhFile: no motion in " + path);
            return null;
        }
        int n = motion.frames;
        double dt = motion.frameTime;

        boolean leftHanded = (bvhResult != null) ? bvhResult.isLeftHanded() : isLeftHandedMotion(motion.rotY);
        double mirror = leftHanded ? -1.0d : 1.0d;
        double[] forward = motion.rotX;
        double[] rotation = new double[n];
        double[] side = new double[n];
        double[] leftRight = new double[n];
        for (int i = 0; i < n; i++) {
            rotation[i] = motion.rotY[i] * mirror;
            side[i] = motion.rotZ[i] * mirror;
            leftRight[i] = motion.posX[i] * mirror;
        }
        double[] upDown = motion.posY;
        double[] frontBack = motion.posZ;

        int[] known = {-1, -1, -1, -1, -1};
        if (bvhResult != null && bvhResult.isComplete()) {
            long[] times = {bvhResult.getAddressTimeUs(), bvhResult.getTopTimeUs(), bvhResult.getDownTimeUs(),
                    bvhResult.getImpactTimeUs(), bvhResult.getFollowTimeUs()};
            for (int k = 0; k < POINT_COUNT; k++) {
                int frame = (int) Math.round(times[k] / (dt * 1000000.0d));
                known[k] = (frame >= 0 && frame < n) ? frame : -1;
            }
        }
        int[] points = detectPoints(rotation, dt, known);
        if (points == null) {
            Log.w(TAG, "getGolfSwingParamFromBvhFile: no swing found in " + path);
            return null;
        }
        int address = points[ADDRESS];
        int top = points[TOP];
        int down = points[DOWN];
        int impact = points[IMPACT];
        int finish = points[FINISH];
        double[] speed = rotationSpeed(rotation, dt);

        int graphLength = finish - address + 1;
        double[] p = new double[ANALYZED_PARAM_NUM + graphLength];

        // Angles at the swing points
        set(p, 1, forward[address]);
        set(p, 2, side[address]);
        set(p, 3, rotation[address]);
        set(p, 4, forward[top]);
        set(p, 5, side[top]);
        set(p, 6, rotation[top]);
        set(p, 7, forward[impact]);
        set(p, 8, side[impact]);
        set(p, 19, forward[finish]);
        set(p, 20, side[finish]);
        set(p, 21, rotation[finish]);

        // Rotation speed
        int peak = top;
        for (int i = top; i <= finish; i++) {
            if (speed[i] > speed[peak]) {
                peak = i;
            }
        }
        double peakSpeed = speed[peak];
        double timeToPeak = Math.max(peak - top, 1) * dt;
        set(p, 33, peakSpeed);
        set(p, 128, peakSpeed / timeToPeak);
        double impactSpeed = Math.max(speed[impact], 0.0d);
        double lost = Math.max(peakSpeed - impactSpeed, 0.0d);
        set(p, 36, (peak <= impact) ? lost : -lost);
        set(p, 39, Math.max(0.0d, speed[impact] - speed[down]));

        // Angle range from address to finish
        setRange(p, 64, forward, address, finish);
        setRange(p, 67, side, address, finish);
        setRange(p, 70, rotation, address, finish);

        // Rhythm (ms)
        set(p, 135, (top - address) * dt * 1000.0d);
        set(p, 138, (impact - top) * dt * 1000.0d);
        set(p, 139, (finish - impact) * dt * 1000.0d);

        // Movement per phase (cm): left-right, front-back, up-down
        int[][] phases = {{address, top}, {top, impact}, {impact, finish}};
        for (int k = 0; k < phases.length; k++) {
            int from = phases[k][0];
            int to = phases[k][1];
            set(p, 196 + 3 * k, leftRight[to] - leftRight[from]);
            set(p, 197 + 3 * k, frontBack[to] - frontBack[from]);
            set(p, 198 + 3 * k, upDown[to] - upDown[from]);
        }

        // Graph: rotation speed per frame from address to finish
        for (int i = 0; i < graphLength; i++) {
            p[ANALYZED_PARAM_NUM + i] = speed[address + i];
        }

        int club = (clubType < 0) ? GolfSwingParam.CLUB_TYPE_1W : clubType;
        return new GolfSwingParam(p, club, genderType);
    }

    // ---------------------------------------------------------------------------------------------
    // Swing blob
    // ---------------------------------------------------------------------------------------------

    private static class Swing {
        boolean leftHanded;
        int rate;
        int count;
        double frameTime;
        int[] points = new int[POINT_COUNT];
        double[] angleX;
        double[] angleY;
        double[] angleZ;
        double[] accX;
        double[] accY;
        double[] accZ;
    }

    private static Swing parseSwingData(byte[] data) {
        if (data == null || data.length < HEADER_LENGTH) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int version = buffer.get() & 0xFF;
        if (version != FORMAT_VERSION) {
            Log.w(TAG, "unknown swing data format " + version);
            return null;
        }
        Swing swing = new Swing();
        swing.leftHanded = (buffer.get() & 0xFF) == 1;
        swing.rate = buffer.getShort() & 0xFFFF;
        swing.count = buffer.getShort() & 0xFFFF;
        if (swing.rate == 0 || swing.count < 2 || data.length < HEADER_LENGTH + SAMPLE_LENGTH * swing.count) {
            Log.w(TAG, "swing data: rate " + swing.rate + ", " + swing.count + " samples in " + data.length + " bytes");
            return null;
        }
        swing.frameTime = 1.0d / swing.rate;
        for (int k = 0; k < POINT_COUNT; k++) {
            int index = buffer.getShort() & 0xFFFF;
            swing.points[k] = (index == NO_INDEX || index >= swing.count) ? -1 : index;
        }
        int n = swing.count;
        swing.angleX = new double[n];
        swing.angleY = new double[n];
        swing.angleZ = new double[n];
        swing.accX = new double[n];
        swing.accY = new double[n];
        swing.accZ = new double[n];
        for (int i = 0; i < n; i++) {
            buffer.position(HEADER_LENGTH + SAMPLE_LENGTH * i);
            swing.angleX[i] = buffer.getShort() * ANGLE_UNIT;
            swing.angleY[i] = buffer.getShort() * ANGLE_UNIT;
            swing.angleZ[i] = buffer.getShort() * ANGLE_UNIT;
            // Angular velocity (3 x s16) is not needed: the BVH holds the angles.
            buffer.position(buffer.position() + 6);
            swing.accX[i] = buffer.getShort() * MILLI_G_CM;
            swing.accY[i] = buffer.getShort() * MILLI_G_CM;
            swing.accZ[i] = buffer.getShort() * MILLI_G_CM;
        }
        return swing;
    }

    /**
     * Integrates an acceleration (cm/s^2 per frame) into a position (cm) that is 0 at firstStill.
     * The velocity between frames i and i+1 is v(i) = v(i-1) + a(i) * dt. It is 0 at firstStill and,
     * when lastStill > firstStill, at lastStill as well (the error gathered in between is removed
     * linearly); after lastStill it starts again from 0.
     */
    private static double[] integrate(double[] acc, double dt, int firstStill, int lastStill) {
        int n = acc.length;
        double[] velocity = new double[n];
        int start = Math.max(0, Math.min(firstStill, n - 1));
        // Forward from the first still point
        velocity[start] = 0.0d;
        for (int i = start + 1; i < n; i++) {
            velocity[i] = velocity[i - 1] + acc[i] * dt;
        }
        if (lastStill > start && lastStill < n) {
            double drift = velocity[lastStill];
            for (int i = start + 1; i <= lastStill; i++) {
                velocity[i] -= drift * (i - start) / (double) (lastStill - start);
            }
            velocity[lastStill] = 0.0d;
            for (int i = lastStill + 1; i < n; i++) {
                velocity[i] = velocity[i - 1] + acc[i] * dt;
            }
        }
        // Backward before the first still point: v(i-1) = v(i) - a(i) * dt
        for (int i = start; i > 0; i--) {
            velocity[i - 1] = velocity[i] - acc[i] * dt;
        }
        double[] position = new double[n];
        position[start] = 0.0d;
        for (int i = start; i < n - 1; i++) {
            position[i + 1] = position[i] + velocity[i] * dt;
        }
        for (int i = start; i > 0; i--) {
            position[i - 1] = position[i] - velocity[i - 1] * dt;
        }
        return position;
    }

    private static long frameToUs(int frame, int rate) {
        return frame * 1000000L / rate;
    }

    private static void writeBvh(File file, Swing swing, double[][] position) {
        Writer writer = null;
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                Log.w(TAG, "cannot create " + dir);
            }
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), ASCII));
            writer.write("HIERARCHY\n");
            writer.write("ROOT " + ROOT_NAME + "\n");
            writer.write("{\n");
            writer.write("\tOFFSET 0.000000 0.000000 0.000000\n");
            writer.write("\tCHANNELS 6 Xposition Yposition Zposition Yrotation Xrotation Zrotation\n");
            writer.write("\tEnd Site\n");
            writer.write("\t{\n");
            writer.write("\t\tOFFSET 0.000000 10.000000 0.000000\n");
            writer.write("\t}\n");
            writer.write("}\n");
            writer.write("MOTION\n");
            writer.write("Frames: " + swing.count + "\n");
            writer.write(String.format(Locale.US, "Frame Time: %.6f\n", swing.frameTime));
            for (int i = 0; i < swing.count; i++) {
                writer.write(String.format(Locale.US, "%.4f %.4f %.4f %.4f %.4f %.4f\n",
                        position[0][i], position[1][i], position[2][i],
                        swing.angleY[i], swing.angleX[i], swing.angleZ[i]));
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + file + ": " + e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.w(TAG, "close " + file + ": " + e);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // BVH reading
    // ---------------------------------------------------------------------------------------------

    private static class Motion {
        int frames;
        double frameTime;
        double[] posX;
        double[] posY;
        double[] posZ;
        double[] rotX;
        double[] rotY;
        double[] rotZ;
    }

    /** Reads the root joint's channels of a BVH file; null when it is not one. */
    private static Motion readBvh(File file) {
        if (!file.isFile()) {
            return null;
        }
        List<String> tokens = new ArrayList<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), ASCII));
            String line;
            while ((line = reader.readLine()) != null) {
                for (String token : line.trim().split("\\s+")) {
                    if (!token.isEmpty()) {
                        tokens.add(token);
                    }
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + file + ": " + e);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.w(TAG, "close " + file + ": " + e);
                }
            }
        }
        try {
            return parseBvh(tokens);
        } catch (RuntimeException e) {
            // NumberFormatException, IndexOutOfBoundsException: not a BVH file.
            Log.w(TAG, "not a BVH file: " + file + " (" + e + ")");
            return null;
        }
    }

    private static Motion parseBvh(List<String> tokens) {
        int pos = 0;
        if (!"HIERARCHY".equals(tokens.get(pos++))) {
            return null;
        }
        // Channels of every joint; the root's come first in each frame.
        List<String> rootChannels = null;
        int channelCount = 0;
        while (!"MOTION".equals(tokens.get(pos))) {
            if ("CHANNELS".equals(tokens.get(pos))) {
                int count = Integer.parseInt(tokens.get(pos + 1));
                if (rootChannels == null) {
                    rootChannels = new ArrayList<>(tokens.subList(pos + 2, pos + 2 + count));
                }
                channelCount += count;
                pos += 2 + count;
            } else {
                pos++;
            }
        }
        pos++;
        if (rootChannels == null || !"Frames:".equals(tokens.get(pos))) {
            return null;
        }
        Motion motion = new Motion();
        motion.frames = Integer.parseInt(tokens.get(pos + 1));
        pos += 2;
        if (!"Frame".equals(tokens.get(pos)) || !"Time:".equals(tokens.get(pos + 1))) {
            return null;
        }
        motion.frameTime = Double.parseDouble(tokens.get(pos + 2));
        pos += 3;
        if (motion.frames < 1 || !(motion.frameTime > 0.0d)) {
            return null;
        }
        int n = motion.frames;
        motion.posX = new double[n];
        motion.posY = new double[n];
        motion.posZ = new double[n];
        motion.rotX = new double[n];
        motion.rotY = new double[n];
        motion.rotZ = new double[n];
        double[][] targets = new double[rootChannels.size()][];
        for (int c = 0; c < rootChannels.size(); c++) {
            String name = rootChannels.get(c);
            if ("Xposition".equals(name)) {
                targets[c] = motion.posX;
            } else if ("Yposition".equals(name)) {
                targets[c] = motion.posY;
            } else if ("Zposition".equals(name)) {
                targets[c] = motion.posZ;
            } else if ("Xrotation".equals(name)) {
                targets[c] = motion.rotX;
            } else if ("Yrotation".equals(name)) {
                targets[c] = motion.rotY;
            } else if ("Zrotation".equals(name)) {
                targets[c] = motion.rotZ;
            }
        }
        if (tokens.size() < pos + n * channelCount) {
            return null;
        }
        for (int i = 0; i < n; i++) {
            int base = pos + i * channelCount;
            for (int c = 0; c < targets.length; c++) {
                if (targets[c] != null) {
                    targets[c][i] = Double.parseDouble(tokens.get(base + c));
                }
            }
        }
        return motion;
    }

    // ---------------------------------------------------------------------------------------------
    // Swing points and values
    // ---------------------------------------------------------------------------------------------

    /** Turn speed per frame (deg/s), from the rotation two frames before and after. */
    private static double[] rotationSpeed(double[] rotation, double dt) {
        int n = rotation.length;
        double[] speed = new double[n];
        for (int i = 0; i < n; i++) {
            int from = Math.max(i - 2, 0);
            int to = Math.min(i + 2, n - 1);
            speed[i] = (to > from) ? (rotation[to] - rotation[from]) / ((to - from) * dt) : 0.0d;
        }
        return speed;
    }

    /**
     * Completes the swing points. known holds a frame or -1 per point; rotation is mirrored for a
     * left-handed golfer, so the backswing turns negative.
     *
     * @return address, top, down, impact, finish frames, or null when they are not in swing order
     */
    private static int[] detectPoints(double[] rotation, double dt, int[] known) {
        int n = rotation.length;
        if (n < 3) {
            return null;
        }
        double[] speed = rotationSpeed(rotation, dt);
        int[] points = new int[POINT_COUNT];

        int top = known[TOP];
        if (top < 0) {
            top = 0;
            for (int i = 1; i < n; i++) {
                if (rotation[i] < rotation[top]) {
                    top = i;
                }
            }
        }
        int impact = known[IMPACT];
        if (impact < 0) {
            impact = -1;
            for (int i = top + 1; i < n; i++) {
                if (impact < 0 || speed[i] > speed[impact]) {
                    impact = i;
                }
            }
        }
        int address = known[ADDRESS];
        if (address < 0) {
            // Back from the top (where the turn stops too) through the backswing to where the
            // hips were still. The backswing counts from a clear turn on, so 0.1 degree steps
            // around the top do not pass for the address.
            address = 0;
            boolean moving = false;
            for (int i = top; i >= 0; i--) {
                if (Math.abs(speed[i]) >= 2.0d * STILL_SPEED) {
                    moving = true;
                } else if (moving && Math.abs(speed[i]) < STILL_SPEED) {
                    address = i;
                    break;
                }
            }
        }
        int finish = known[FINISH];
        if (finish < 0 && impact >= 0) {
            finish = n - 1;
            for (int i = impact; i < n; i++) {
                if (speed[i] < STILL_SPEED) {
                    finish = i;
                    break;
                }
            }
        }
        int down = known[DOWN];
        if (down < 0 && impact > top) {
            double half = (rotation[top] + rotation[impact]) / 2.0d;
            down = impact;
            for (int i = top; i <= impact; i++) {
                if (rotation[i] >= half) {
                    down = i;
                    break;
                }
            }
        }
        if (!(address < top && top <= down && down <= impact && top < impact && impact < finish && finish < n)) {
            return null;
        }
        points[ADDRESS] = address;
        points[TOP] = top;
        points[DOWN] = down;
        points[IMPACT] = impact;
        points[FINISH] = finish;
        return points;
    }

    /** A right-handed golfer turns the hips clockwise (negative) first. */
    private static boolean isLeftHandedMotion(double[] rotation) {
        double start = rotation[0];
        for (double value : rotation) {
            if (Math.abs(value - start) > 20.0d) {
                return value > start;
            }
        }
        return false;
    }

    /** Sets GolfSwingParam's 1-based index. */
    private static void set(double[] p, int index, double value) {
        p[index - 1] = value;
    }

    /** Sets max, min and width at index, index+1, index+2 over [from, to]. */
    private static void setRange(double[] p, int index, double[] values, int from, int to) {
        double max = values[from];
        double min = values[from];
        for (int i = from; i <= to; i++) {
            max = Math.max(max, values[i]);
            min = Math.min(min, values[i]);
        }
        set(p, index, max);
        set(p, index + 1, min);
        set(p, index + 2, max - min);
    }
}
