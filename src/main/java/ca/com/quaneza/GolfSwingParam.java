/*
 * Turns one raw array of swing analysis values, plus a club code and a gender code, into grouped
 * results: address/top/front/finish angles, movement distances with a 0–4 level for each, phase
 * times and their percentages, rotation speed with an estimated carry, and five 0–20 scores with
 * their sum. All the work happens once in the constructor. It copies the first 210 inputs into a
 * 1-based array and reads fixed slots from it. The non-static inner classes are plain holders it
 * fills, and any input past the first 210 values becomes graph data.
 */
package ca.com.quaneza;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class GolfSwingParam {
    /**
     * Count of leading input values treated as analysis results. The param array has one extra
     * slot so these can be read as param[1]..param[210]; slot 0 stays 0.0.
     */
    private static final int ANALYZED_PARAM_NUM = 210;
    public static final int CLUB_TYPE_1W = 0;
    public static final int CLUB_TYPE_3I = 3;
    public static final int CLUB_TYPE_3W = 1;
    public static final int CLUB_TYPE_4I = 4;
    public static final int CLUB_TYPE_5I = 5;
    public static final int CLUB_TYPE_5W = 2;
    public static final int CLUB_TYPE_6I = 6;
    public static final int CLUB_TYPE_7I = 7;
    public static final int CLUB_TYPE_8I = 8;
    public static final int CLUB_TYPE_9I = 9;
    public static final int CLUB_TYPE_AW = 11;
    public static final int CLUB_TYPE_PW = 10;
    public static final int CLUB_TYPE_SW = 12;
    public static final int GENDER_TYPE_FEMALE = 2;
    public static final int GENDER_TYPE_MALE = 1;
    public static final int GENDER_TYPE_UNDEF = 0;
    public Angle angle = new Angle();
    public Evaluation evaluation = new Evaluation();
    double[] param = new double[(ANALYZED_PARAM_NUM + 1)];
    public Movement movement = new Movement();
    public RotationSpeed rotationSpeed = new RotationSpeed();
    public Rhythm rhythm = new Rhythm();

    /**
     * The input must hold at least ANALYZED_PARAM_NUM values, or the copy loop throws
     * ArrayIndexOutOfBoundsException.
     */
    public GolfSwingParam(double[] doubleparam, int nClubType, int nGenderType) {
        int i;
        int i2 = 0;
        // Analysis values are stored 1-based; values past ANALYZED_PARAM_NUM are graph data
        for (i = 0; i < ANALYZED_PARAM_NUM; i++) {
            this.param[i + 1] = doubleparam[i];
        }
        this.rotationSpeed.speed = this.param[33];
        // Time in thousandths of the speed/param[128] ratio, e.g. 500 / 2500 * 1000 = 200. A zero
        // param[128] gives Infinity or NaN under double division, not an exception.
        this.rotationSpeed.time = (this.param[33] / this.param[128]) * 1000.0d;
        // Indexed by club type; 1W reads 0.0, 3W reads 2.0, and each later type reads one more
        // than the last, up to SW at 13.0.
        double[] dClubCarry = new double[]{0.0d, 2.0d, 3.0d, 4.0d, 5.0d, 6.0d, 7.0d, 8.0d, 9.0d, 10.0d, 11.0d, 12.0d, 13.0d};
        // Any club code above SW falls back to index 0, the 1W entry.
        if (nClubType > CLUB_TYPE_SW) {
            nClubType = 0;
        }
        double dCarrySpeedCoeff;
        double dCarryRhythmCoeff = nGenderType == GENDER_TYPE_FEMALE ? 0.8d : 1.0d;
        double dBaseSpeedElement = 0.3d * Math.sqrt(this.param[128] * 27.0d);
        double dBaseClubSpeedElement = this.param[33];
        // A negative param[36] lowers the coefficient by half its size, a non-negative one by its
        // full size. For example, param[39]=10 gives 8 when param[36]=-4, and 6 when param[36]=4.
        if (this.param[36] < 0.0d) {
            dCarrySpeedCoeff = this.param[39] + (this.param[36] / 2.0d);
        } else {
            dCarrySpeedCoeff = this.param[39] - this.param[36];
        }
        // Worked example: speed plus coefficient of 100 gives 0.7*sqrt(10000)=70. param[128]=300
        // gives 0.3*sqrt(8100)=27. A 7I subtracts 8*11=88. That leaves 9, times gender factor 1.0
        // and 0.9, so 8.1. A negative sum under either square root yields NaN.
        this.rotationSpeed.potentialCarry = 0.9d * ((((0.7d * Math.sqrt((dBaseClubSpeedElement + dCarrySpeedCoeff) * 100.0d)) + dBaseSpeedElement) - (dClubCarry[nClubType] * 11.0d)) * dCarryRhythmCoeff);
        // i is reused here as the number of trailing values. With exactly 210 inputs graphData is
        // empty.
        i = doubleparam.length - ANALYZED_PARAM_NUM;
        this.rotationSpeed.graphData = new double[i];
        while (i2 < i) {
            this.rotationSpeed.graphData[i2] = doubleparam[i2 + ANALYZED_PARAM_NUM];
            i2++;
        }
        this.angle.addressForward = this.param[1];
        this.angle.addressRotation = this.param[3];
        this.angle.addressHorizon = this.param[2];
        this.angle.topForward = this.param[4];
        this.angle.topRotation = this.param[6];
        this.angle.topHorizon = this.param[5];
        this.angle.frontForward = this.param[7];
        // Front rotation is set to 0 rather than read from a slot.
        this.angle.frontRotation = 0.0d;
        this.angle.frontHorizon = this.param[8];
        this.angle.finishForward = this.param[19];
        this.angle.finishRotation = this.param[21];
        this.angle.finishHorizon = this.param[20];
        this.angle.minForward = this.param[65];
        this.angle.mintRotation = this.param[71];
        this.angle.minHorizon = this.param[68];
        this.angle.maxForward = this.param[64];
        this.angle.maxtRotation = this.param[70];
        this.angle.maxHorizon = this.param[67];
        this.angle.widthForward = this.param[66];
        this.angle.widthRotation = this.param[72];
        this.angle.widthHorizon = this.param[69];
        this.movement.lrAddressTop = this.param[196];
        this.movement.lrTopFront = this.param[199];
        this.movement.lrFrontFinish = this.param[202];
        // Each movement gets a 0–4 level from four thresholds. The threshold order sets which end
        // of the range counts as level 0.
        this.movement.lrAddressTopLev = getMovementLev(this.movement.lrAddressTop, 10.8d, 8.75d, 4.65d, 2.6d);
        this.movement.lrTopFrontLev = getMovementLev(this.movement.lrTopFront, 4.2d, 1.8d, -3.0d, -5.4d);
        this.movement.lrFrontFinishLev = getMovementLev(this.movement.lrFrontFinish, 2.6d, -0.3d, -6.1d, -9.0d);
        this.movement.udAddressTop = this.param[198];
        this.movement.udTopFront = this.param[201];
        this.movement.udFrontFinish = this.param[204];
        this.movement.udAddressTopLev = getMovementLev(this.movement.udAddressTop, -3.5d, -2.55d, -0.65d, 0.3d);
        this.movement.udTopFrontLev = getMovementLev(this.movement.udTopFront, -1.2d, -0.15d, 1.95d, 3.0d);
        this.movement.udFrontFinishLev = getMovementLev(this.movement.udFrontFinish, -3.4d, -1.6d, 2.0d, 3.8d);
        this.movement.fbAddressTop = this.param[197];
        this.movement.fbTopFront = this.param[200];
        this.movement.fbFrontFinish = this.param[203];
        this.movement.fbAddressTopLev = getMovementLev(this.movement.fbAddressTop, -0.2d, 1.95d, 6.25d, 8.4d);
        this.movement.fbTopFrontLev = getMovementLev(this.movement.fbTopFront, -12.4d, -10.45d, -6.55d, -4.6d);
        this.movement.fbFrontFinishLev = getMovementLev(this.movement.fbFrontFinish, 3.2d, 5.55d, 10.25d, 12.6d);
        // The three phase times are summed, so the three ratios are percentages that add up to
        // 100. A zero total makes all three NaN.
        double dRhythmAll = (this.param[135] + this.param[138]) + this.param[139];
        this.rhythm.timeAddressTop = this.param[135];
        this.rhythm.ratioAddressTop = (this.param[135] * 100.0d) / dRhythmAll;
        this.rhythm.timeTopFront = this.param[138];
        this.rhythm.ratioTopFront = (this.param[138] * 100.0d) / dRhythmAll;
        this.rhythm.timeFrontFinish = this.param[139];
        this.rhythm.ratioFrontFinish = (this.param[139] * 100.0d) / dRhythmAll;
        this.rhythm.swingTotal = dRhythmAll;
        // Descending thresholds, so larger speeds score higher: 600 or more scores 20, and below
        // 250 scores 0.
        this.evaluation.speed = getScore(this.param[33], 600.0d, 550.0d, 450.0d, 350.0d, 250.0d);
        // Same speed/param[128] ratio as rotationSpeed.time, unscaled. The thresholds ascend, so
        // smaller ratios score higher.
        this.evaluation.time = getScore(this.param[33] / this.param[128], 0.2d, 0.25d, 0.3d, 0.4d, 0.5d);
        // Values from 900 to 1100 score 20 through either branch. At or above 900, the ascending
        // thresholds lower the score as the time grows. Below 900, the descending ones lower it as
        // the time shrinks. For example, 850 scores (850-800)/20+15 = 17.5, truncated to 17.
        if (this.param[135] >= 900.0d) {
            this.evaluation.rhythm = getScore(this.param[135], 1100.0d, 1300.0d, 1500.0d, 1700.0d, 1900.0d);
        } else {
            this.evaluation.rhythm = getScore(this.param[135], 900.0d, 800.0d, 700.0d, 600.0d, 500.0d);
        }
        this.evaluation.topAngle = getScore(this.param[6], -55.0d, -60.0d, -70.0d, -80.0d, -90.0d);
        this.evaluation.rotationAngle = getScore(this.param[72], 160.0d, 150.0d, 140.0d, 130.0d, 120.0d);
        // Each part is clamped to 0..20 by getScore, so the total lies in 0..100.
        this.evaluation.totalSocre = (((this.evaluation.speed + this.evaluation.time) + this.evaluation.rhythm) + this.evaluation.topAngle) + this.evaluation.rotationAngle;
        this.evaluation.potentialCarry = this.rotationSpeed.potentialCarry;
    }

    /**
     * new BigDecimal(double) keeps the exact binary value, so 2.675 at place 2 rounds to 2.67,
     * since the stored value lies just below 2.675. A negative place rounds to tens, hundreds and
     * so on.
     */
    public double getRoundValue(double value, int place) {
        return new BigDecimal(value).setScale(place, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * When dLev1 < dLev4 each threshold is an exclusive upper bound: below dLev1 gives 0 and at or
     * above dLev4 gives 4. Otherwise each threshold is an inclusive lower bound walked downward.
     * For example, 9.0 against 10.8, 8.75, 4.65, 2.6 fails the first test and passes the second,
     * giving 1.
     */
    private int getMovementLev(double dVlaue, double dLev1, double dLev2, double dLev3, double dLev4) {
        if (dLev1 < dLev4) {
            if (dVlaue < dLev1) {
                return 0;
            }
            if (dVlaue < dLev2) {
                return 1;
            }
            if (dVlaue < dLev3) {
                return 2;
            }
            if (dVlaue < dLev4) {
                return 3;
            }
            return 4;
        } else if (dVlaue >= dLev1) {
            return 0;
        } else {
            if (dVlaue >= dLev2) {
                return 1;
            }
            if (dVlaue >= dLev3) {
                return 2;
            }
            if (dVlaue >= dLev4) {
                return 3;
            }
            return 4;
        }
    }

    /**
     * Five thresholds split the range into four bands of five points each, with linear
     * interpolation inside a band and the int cast truncating. For example, speed 500 against
     * 600/550/450/350/250 falls in the 450–550 band: (500-450)/(100/5)+10 = 12.5, so 12. When
     * dLev1 <= dLev5 the same scheme is mirrored so smaller values score higher.
     */
    private int getScore(double dValue, double dLev1, double dLev2, double dLev3, double dLev4, double dLev5) {
        if (dLev1 > dLev5) {
            if (dValue >= dLev1) {
                return 20;
            }
            if (dValue >= dLev2) {
                return (int) (((dValue - dLev2) / ((dLev1 - dLev2) / 5.0d)) + 15.0d);
            } else if (dValue >= dLev3) {
                return (int) (((dValue - dLev3) / ((dLev2 - dLev3) / 5.0d)) + 10.0d);
            } else if (dValue >= dLev4) {
                return (int) (((dValue - dLev4) / ((dLev3 - dLev4) / 5.0d)) + 5.0d);
            } else if (dValue >= dLev5) {
                return (int) (0.0d + ((dValue - dLev5) / ((dLev4 - dLev5) / 5.0d)));
            } else {
                return 0;
            }
        } else if (dValue <= dLev1) {
            return 20;
        } else {
            if (dValue <= dLev2) {
                return (int) (((dLev2 - dValue) / ((dLev2 - dLev1) / 5.0d)) + 15.0d);
            } else if (dValue <= dLev3) {
                return (int) (((dLev3 - dValue) / ((dLev3 - dLev2) / 5.0d)) + 10.0d);
            } else if (dValue <= dLev4) {
                return (int) (((dLev4 - dValue) / ((dLev4 - dLev3) / 5.0d)) + 5.0d);
            } else if (dValue <= dLev5) {
                return (int) (0.0d + ((dLev5 - dValue) / ((dLev5 - dLev4) / 5.0d)));
            } else {
                return 0;
            }
        }
    }

    /**
     * Five 0–20 component scores and their total, plus a copy of the rotation-speed carry
     * estimate.
     */
    public class Evaluation {
        public double potentialCarry;
        public int rhythm;
        public int rotationAngle;
        public int speed;
        public int time;
        public int topAngle;
        public int totalSocre;
    }

    /**
     * Phase times from param[135], param[138] and param[139], with each phase's share of their sum
     * as a percentage.
     */
    public class Rhythm {
        public double ratioAddressTop;
        public double ratioFrontFinish;
        public double ratioTopFront;
        public double swingTotal;
        public double timeAddressTop;
        public double timeFrontFinish;
        public double timeTopFront;
    }

    /**
     * Each distance is paired with its getMovementLev band (0–4) for the same axis and phase pair.
     * lr, ud and fb name three axes, as the fields name them.
     */
    public class Movement {
        public double fbAddressTop;
        public int fbAddressTopLev;
        public double fbFrontFinish;
        public int fbFrontFinishLev;
        public double fbTopFront;
        public int fbTopFrontLev;
        public double lrAddressTop;
        public int lrAddressTopLev;
        public double lrFrontFinish;
        public int lrFrontFinishLev;
        public double lrTopFront;
        public int lrTopFrontLev;
        public double udAddressTop;
        public int udAddressTopLev;
        public double udFrontFinish;
        public int udFrontFinishLev;
        public double udTopFront;
        public int udTopFrontLev;
    }

    /**
     * Angles at four swing points, plus minimum, maximum and width values read from param[64]
     * through param[72].
     */
    public class Angle {
        public double addressForward;
        public double addressHorizon;
        public double addressRotation;
        public double finishForward;
        public double finishHorizon;
        public double finishRotation;
        public double frontForward;
        public double frontHorizon;
        public double frontRotation;
        public double maxForward;
        public double maxHorizon;
        public double maxtRotation;
        public double minForward;
        public double minHorizon;
        public double mintRotation;
        public double topForward;
        public double topHorizon;
        public double topRotation;
        public double widthForward;
        public double widthHorizon;
        public double widthRotation;
    }

    /**
     * graphData holds every input value after the first ANALYZED_PARAM_NUM, in the original order.
     */
    public class RotationSpeed {
        public double[] graphData;
        public double potentialCarry;
        public double speed;
        public double time;
    }
}
