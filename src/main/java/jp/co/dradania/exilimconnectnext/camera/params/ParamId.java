package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * "param_id" of getParam / setParam. The getParam reply holds the value under the id as a
 * decimal string key.
 */
public enum ParamId {
    BATT_LEVEL(1),
    POSSIBLE_SHOTS(2),
    POSSIBLE_REC_TIME(3),
    MOVIE_QUALITY(4),
    BITRATE(5),
    REC_TIME(6),
    AUTO_COPY_AFTER_SHOOTING(7),
    MOTION_SHUTTER(8),
    VIBRATION_REDUCTION(9),
    PICT_SIZE(10),
    ISO_LIMIT(11),
    WSKY_2SAVE(12),
    LONGLEGS(13);

    private final int mValue;

    ParamId(int value) {
        mValue = value;
    }

    public int intValue() {
        return mValue;
    }
}
