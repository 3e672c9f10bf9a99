package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * Golf movie trimming ("trim" of golfParam).
 */
public enum Trim {
    OFF(0),
    ON(1);

    private final int mValue;

    Trim(int value) {
        mValue = value;
    }

    /**
     * 0 gives OFF, any other value ON.
     */
    public static Trim fromInt(int value) {
        return (value != 0) ? ON : OFF;
    }

    public static Trim fromBoolean(boolean isOn) {
        return isOn ? ON : OFF;
    }

    public int intValue() {
        return mValue;
    }
}
