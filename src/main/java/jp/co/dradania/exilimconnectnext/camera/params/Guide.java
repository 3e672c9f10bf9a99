package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * Golf swing guide overlay ("guide" of golfParam).
 */
public enum Guide {
    OFF(0),
    ON(1);

    private final int mValue;

    Guide(int value) {
        mValue = value;
    }

    /**
     * 0 gives OFF, any other value ON.
     */
    public static Guide fromInt(int value) {
        return (value != 0) ? ON : OFF;
    }

    public static Guide fromBoolean(boolean isOn) {
        return isOn ? ON : OFF;
    }

    public int intValue() {
        return mValue;
    }
}
