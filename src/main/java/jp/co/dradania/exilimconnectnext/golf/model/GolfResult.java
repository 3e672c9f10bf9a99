package jp.co.dradania.exilimconnectnext.golf.model;

import java.io.Serializable;

/**
 * Result of one analysed swing, shown on the result pages. Filled from the swing analysis
 * (GolfSwingParam): angles in degrees, movements in cm, times in ms, rotation speed in degrees/s,
 * potential distance in yards, scores 0 to 20 (total 0 to 100), levels 0 to 4.
 */
public class GolfResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public long dateTime;
    public int clubType;

    // Speed
    public double potentialDistance;
    public double rotationSpeed;
    public long rotationTime;
    public double[] rotationSpeedData;

    // Angles at the swing points
    public double angleAddressForwardTilt;
    public double angleAddressRotation;
    public double angleAddressHorizontal;
    public double angleTopForwardTilt;
    public double angleTopRotation;
    public double angleTopHorizontal;
    public double angleFrontForwardTilt;
    public double angleFrontRotation;
    public double angleFrontHorizontal;
    public double angleFinishForwardTilt;
    public double angleFinishRotation;
    public double angleFinishHorizontal;

    // Angle change over the swing
    public double angleChangeForwardTiltMin;
    public double angleChangeForwardTiltMax;
    public double angleChangeForwardTiltWidth;
    public double angleChangeRotationMin;
    public double angleChangeRotationMax;
    public double angleChangeRotationWidth;
    public double angleChangeHorizontalMin;
    public double angleChangeHorizontalMax;
    public double angleChangeHorizontalWidth;

    // Movement per phase
    public double movementLeftRightAddressTop;
    public double movementLeftRightTopFront;
    public double movementLeftRightFrontFinish;
    public int movementLeftRightAddressTopLevel;
    public int movementLeftRightTopFrontLevel;
    public int movementLeftRightFrontFinishLevel;
    public double movementUpDownAddressTop;
    public double movementUpDownTopFront;
    public double movementUpDownFrontFinish;
    public int movementUpDownAddressTopLevel;
    public int movementUpDownTopFrontLevel;
    public int movementUpDownFrontFinishLevel;
    public double movementBeforeAfterAddressTop;
    public double movementBeforeAfterTopFront;
    public double movementBeforeAfterFrontFinish;
    public int movementBeforeAfterAddressTopLevel;
    public int movementBeforeAfterTopFrontLevel;
    public int movementBeforeAfterFrontFinishLevel;

    // Rhythm
    public long swingRhythmAddressTop;
    public long swingRhythmTopFront;
    public long swingRhythmFrontFinish;
    public long swingRhythmTotal;

    // Scores
    public int scoreTotal;
    public int scoreSpeed;
    public int scoreTime;
    public int scoreRhythm;
    public int scoreTopAngle;
    public int scoreLongitudinalRotationAngle;

    public GolfResult() {
    }
}
