package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * Left-handed golf shooting ("lefty" of golfParam).
 */
public enum Lefty {
    OFF(0),
    ON(1);

    private final int mValue;

    Lefty(int value) {
        mValue = value;
    }

    /**
     * 0 gives OFF, any other value ON.
     */
    public static Lefty fromInt(int value) {
        return (value != 0) ? ON : OFF;
    }

    public static Lefty fromBoolean(boolean isOn) {
        return isOn ? ON : OFF;
    }

    public int intValue() {
        return mValue;
    }
}
