package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * Item ids of getAnalytics (hex keys of the reply). Ids at or above 0x40000000 are mode items.
 */
public enum AnalyticsParamId {
    /** Mode items: id in the upper 32 bits, major and minor mode in the lower 32. */
    MOVIE_MODE(0x40000001L),
    STILL_MODE(0x40000002L),
    NUM_OF_SHOTS(0x01L),
    NUM_OF_RECS(0x02L),
    NUM_OF_TILT_SHOTS(0x03L),
    NUM_OF_TILT_FACE_DETECTION_SHOTS(0x04L),
    NUM_OF_NO_TILT_SHOTS(0x05L),
    NUM_OF_NO_TILT_FACE_DETECTION_SHOTS(0x06L),
    REC_TIME_1MIN(0x07L),
    REC_TIME_5MIN(0x08L),
    REC_TIME_30MIN(0x09L),
    REC_TIME_MAXLEN(0x0aL),
    FACE_DETECTION_0(0x0bL),
    FACE_DETECTION_1(0x0cL),
    FACE_DETECTION_2(0x0dL),
    COLOR_OF_SKIN(0x0eL),
    ILLUMINATION(0x0fL),
    AUTO_SEND(0x10L),
    xxxxx1(0x11L),
    xxxxx2(0x12L),
    xxxxx3(0x13L),
    xxxxx4(0x14L),
    xxxxx5(0x15L),
    xxxxx6(0x16L),
    RING_LIGHT(0x17L),
    CATCH_EYE(0x18L),
    MAKEUP_ART(0x19L),
    OFF_MOLE(0x1aL),
    ATMOSPHERE(0x1bL),
    ORIENTATION1(0x1cL),
    ORIENTATION2(0x1dL),
    ORIENTATION3(0x1eL),
    ORIENTATION4(0x1fL),
    ORIENTATION5(0x20L),
    ORIENTATION6(0x21L),
    ORIENTATION7(0x22L),
    ORIENTATION8(0x23L),
    SHOOT_VERTICAL_OR_HORIZONTAL1(0x24L),
    SHOOT_VERTICAL_OR_HORIZONTAL2(0x25L),
    SHOOT_FACTOR1(0x26L),
    SHOOT_FACTOR2(0x27L),
    SHOOT_FACTOR3(0x28L),
    SHOOT_FACTOR4(0x29L),
    SHOOT_FACTOR5(0x2aL),
    SHOOT_FACTOR6(0x2bL),
    LEGS_GRID1(0x2cL),
    LEGS_GRID2(0x2dL),
    LEGS_GRID3(0x2eL),
    /** Any id not listed. */
    UNKNOWN(-1L);

    private final long mValue;

    AnalyticsParamId(long value) {
        mValue = value;
    }

    /**
     * Unmatched ids give UNKNOWN, never null.
     */
    public static AnalyticsParamId fromLong(long value) {
        for (AnalyticsParamId id : values()) {
            if (id != UNKNOWN && id.mValue == value) {
                return id;
            }
        }
        return UNKNOWN;
    }

    /**
     * True for the mode items, whose key also carries major and minor mode codes.
     */
    public boolean isImageMode() {
        return this == MOVIE_MODE || this == STILL_MODE;
    }
}
