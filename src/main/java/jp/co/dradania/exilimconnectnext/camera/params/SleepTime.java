package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * Camera sleep time ("sec" of get/setSleepTime), in seconds.
 */
public enum SleepTime {
    SEC_30(30, "30 sec"),
    MIN_1(60, "1 min"),
    MIN_2(120, "2 min"),
    MIN_5(300, "5 min"),
    MIN_10(600, "10 min");

    private final int mValue;
    private final String mText;

    SleepTime(int value, String text) {
        mValue = value;
        mText = text;
    }

    /**
     * Unmatched codes give MIN_1, never null.
     */
    public static SleepTime fromInt(int value) {
        for (SleepTime item : values()) {
            if (item.mValue == value) {
                return item;
            }
        }
        return MIN_1;
    }

    public int intValue() {
        return mValue;
    }

    /**
     * Summary text of the setting.
     */
    @Override
    public String toString() {
        return mText;
    }
}
