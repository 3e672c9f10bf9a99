package jp.co.dradania.exilimconnectnext.mt.params;

/**
 * Direction the real-time waist box is viewed from: front, backward (down the line) or from above.
 * jsonValue() is the value the mode selector uses; front is the default.
 */
public enum RTMode {
    GOLF_RT_F(0),
    GOLF_RT_B(1),
    GOLF_RT_UP(2);

    private final int mValue;

    RTMode(int value) {
        mValue = value;
    }

    public int jsonValue() {
        return mValue;
    }

    /** Unknown values give GOLF_RT_F. */
    public static RTMode fromJson(int value) {
        for (RTMode mode : values()) {
            if (mode.mValue == value) {
                return mode;
            }
        }
        return GOLF_RT_F;
    }
}
