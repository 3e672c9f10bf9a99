package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * Mirrored live view ("mirror" of golfParam).
 */
public enum Mirror {
    OFF(0),
    ON(1);

    private final int mValue;

    Mirror(int value) {
        mValue = value;
    }

    /**
     * 0 gives OFF, any other value ON.
     */
    public static Mirror fromInt(int value) {
        return (value != 0) ? ON : OFF;
    }

    public static Mirror fromBoolean(boolean isOn) {
        return isOn ? ON : OFF;
    }

    public int intValue() {
        return mValue;
    }
}
