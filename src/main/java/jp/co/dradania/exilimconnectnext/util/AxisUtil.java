package jp.co.dradania.exilimconnectnext.util;

/**
 * Waist angle helpers. The MT reports the waist orientation as angles in degrees about X (forward
 * tilt), Y (rotation about the vertical) and Z (side tilt), composed as R = Ry * Rx * Rz.
 * getRotate builds that rotation matrix and calcRotDeg decomposes a matrix back into the same three
 * angles, normalised for display: rotation and side tilt in (-180, 180], forward tilt in [-90, 90].
 */
public class AxisUtil {

    private static final double GIMBAL_EPSILON = 1.0e-6;

    /**
     * Row-major 3x3 rotation matrix.
     */
    public static class Matrix {
        public final double[] m = new double[9];

        public double get(int row, int col) {
            return m[row * 3 + col];
        }

        public Matrix multiply(Matrix other) {
            Matrix r = new Matrix();
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    double sum = 0.0;
                    for (int k = 0; k < 3; k++) {
                        sum += get(row, k) * other.get(k, col);
                    }
                    r.m[row * 3 + col] = sum;
                }
            }
            return r;
        }
    }

    /**
     * Angles in degrees: x_ forward tilt, y_ rotation, z_ side tilt.
     */
    public static class Rotate {
        public double x_;
        public double y_;
        public double z_;

        public Rotate(double x, double y, double z) {
            x_ = x;
            y_ = y;
            z_ = z;
        }
    }

    /*** Method *****************************************************************************************************************************************************/
    // Rotation matrix R = Ry(y) * Rx(x) * Rz(z) from angles in degrees.
    public static Matrix getRotate(float x, float y, float z) {
        return rotY(Math.toRadians(y)).multiply(rotX(Math.toRadians(x))).multiply(rotZ(Math.toRadians(z)));
    }

    // Angles in degrees (Y-X-Z order) of a rotation matrix built like getRotate.
    public static Rotate calcRotDeg(Matrix r) {
        double sinX = -r.get(1, 2);
        if (sinX > 1.0) {
            sinX = 1.0;
        } else if (sinX < -1.0) {
            sinX = -1.0;
        }
        double x = Math.asin(sinX);
        double y;
        double z;
        if (Math.abs(Math.cos(x)) > GIMBAL_EPSILON) {
            y = Math.atan2(r.get(0, 2), r.get(2, 2));
            z = Math.atan2(r.get(1, 0), r.get(1, 1));
        } else {
            // Forward tilt of +-90 degrees: rotation and side tilt share one axis, so all of it is
            // given to the rotation.
            y = Math.atan2(-r.get(2, 0), r.get(0, 0));
            z = 0.0;
        }
        return new Rotate(Math.toDegrees(x), Math.toDegrees(y), Math.toDegrees(z));
    }

    private static Matrix rotX(double a) {
        Matrix r = new Matrix();
        double c = Math.cos(a);
        double s = Math.sin(a);
        r.m[0] = 1.0;
        r.m[4] = c;
        r.m[5] = -s;
        r.m[7] = s;
        r.m[8] = c;
        return r;
    }

    private static Matrix rotY(double a) {
        Matrix r = new Matrix();
        double c = Math.cos(a);
        double s = Math.sin(a);
        r.m[0] = c;
        r.m[2] = s;
        r.m[4] = 1.0;
        r.m[6] = -s;
        r.m[8] = c;
        return r;
    }

    private static Matrix rotZ(double a) {
        Matrix r = new Matrix();
        double c = Math.cos(a);
        double s = Math.sin(a);
        r.m[0] = c;
        r.m[1] = -s;
        r.m[3] = s;
        r.m[4] = c;
        r.m[8] = 1.0;
        return r;
    }
}
