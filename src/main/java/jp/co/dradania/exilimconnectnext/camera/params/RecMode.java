/*
 * Lists the recording modes, each with an integer code used in JSON and an optional short string.
 * Boolean helpers group the modes into multi, interval, golf and pro-shooting sets for callers
 * such as GolfParam.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

public enum RecMode {

    /**
     * NONE uses code -1, outside the real codes 0 to 21. fromJson also returns it for any unknown
     * code, such as 22.
     */
    NONE(-1, null),
    PREMIUM_AUTO_PRO(0, "PAP"),
    PREMIUM_AE(1, "P"),
    PREMIUM_AE_MULTI(2, "P_CONT"),
    APERTURE_AE(3, null),
    APERTURE_AE_MULTI(4, null),
    SHUTTER_SPEED_AE(5, null),
    SHUTTER_SPEED_AE_MULTI(6, null),
    MANUAL_AE(7, null),
    MANUAL_AE_MULTI(8, null),
    GOLF(9, null),
    INTERVAL(10, "INTERVAL"),
    INTELLIGENT(11, "INTELLIGENT"),
    INTERVAL_AUTO(12, "INTERVAL_AUTO"),
    GOLF_IB(13, "GOLF_IB"),
    GOLF_IF(14, "GOLF_IF"),
    GOLF_IF2(15, "GOLF_IF2"),
    GOLF_OB(16, "GOLF_OB"),
    GOLF_OF(17, "GOLF_OF"),
    GOLF_OF2(18, "GOLF_OF2"),
    GOLF_MT(19, "GOLF_MT"),
    MAKEUP_HDR(20, "MAKEUP_HDR"),
    MAKEUP_VIVID(21, "MAKEUP_VIVID");

    private final int mValue;
    /**
     * This is null for NONE and for the aperture, shutter-speed, manual and plain GOLF modes, so
     * anything using recModeString must handle null.
     */
    private final String mRecModeString;

    RecMode(int value, String recModeString) {
        mValue = value;
        mRecModeString = recModeString;
    }

    public static RecMode fromJson(int jsonValue) {
        for (RecMode recMode : values()) {
            if (jsonValue == recMode.mValue) {
                return recMode;
            }
        }
        return NONE;
    }

    public int jsonValue() {
        return mValue;
    }

    public String recModeString() {
        return mRecModeString;
    }

    public boolean isMulti() {
        return this == PREMIUM_AE_MULTI
                || this == APERTURE_AE_MULTI
                || this == SHUTTER_SPEED_AE_MULTI
                || this == MANUAL_AE_MULTI;
    }

    public boolean isInterval() {
        return this == INTERVAL
                || this == INTELLIGENT
                || this == INTERVAL_AUTO;
    }

    /**
     * GOLF and GOLF_MT are not in this set, so GolfParam leaves its golf-only settings unchanged
     * in those modes.
     */
    public boolean isGolfBs() {
        return this == GOLF_IB
                || this == GOLF_IF
                || this == GOLF_IF2
                || this == GOLF_OB
                || this == GOLF_OF
                || this == GOLF_OF2;
    }

    /**
     * PREMIUM_AE, the single-shot counterpart of PREMIUM_AE_MULTI, returns false.
     */
    public boolean isProShooting() {
        return this == PREMIUM_AUTO_PRO
                || this == PREMIUM_AE_MULTI;
    }
}
