package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * Golf movie recording length in seconds (param REC_TIME); OFF records until stopped.
 */
public enum MovieRecTime {
    OFF(0),
    SEC_5(5),
    SEC_10(10),
    SEC_15(15),
    SEC_30(30),
    SEC_60(60);

    private final int mValue;

    MovieRecTime(int value) {
        mValue = value;
    }

    /**
     * Unmatched codes give OFF, never null.
     */
    public static MovieRecTime fromInt(int value) {
        for (MovieRecTime item : values()) {
            if (item.mValue == value) {
                return item;
            }
        }
        return OFF;
    }

    public int intValue() {
        return mValue;
    }
}
