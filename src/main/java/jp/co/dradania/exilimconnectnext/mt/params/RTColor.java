package jp.co.dradania.exilimconnectnext.mt.params;

/**
 * Colour of the real-time waist box and its angle read-out. White is the default.
 */
public enum RTColor {
    RT_WHITE_COLOR(0),
    RT_BLACK_COLOR(1),
    RT_YELLOW_COLOR(2);

    private final int mValue;

    RTColor(int value) {
        mValue = value;
    }

    public int intValue() {
        return mValue;
    }

    /** Every member is a real-time colour. */
    public boolean isRTColor() {
        return true;
    }

    /** Unknown values give RT_WHITE_COLOR. */
    public static RTColor fromInt(int value) {
        for (RTColor color : values()) {
            if (color.mValue == value) {
                return color;
            }
        }
        return RT_WHITE_COLOR;
    }
}
