package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * Camera operation sound volume ("volume" of get/setVolume).
 */
public enum Volume {
    OFF(0, "Off"),
    LEVEL1(1, "1"),
    LEVEL2(2, "2"),
    LEVEL3(3, "3"),
    LEVEL4(4, "4"),
    LEVEL5(5, "5");

    private final int mValue;
    private final String mText;

    Volume(int value, String text) {
        mValue = value;
        mText = text;
    }

    /**
     * Unmatched codes give LEVEL3, never null.
     */
    public static Volume fromInt(int value) {
        for (Volume item : values()) {
            if (item.mValue == value) {
                return item;
            }
        }
        return LEVEL3;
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
