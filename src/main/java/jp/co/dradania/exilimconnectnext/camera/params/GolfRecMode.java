package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * Golf recording mode ("mode" of golfRecMode). The enum object itself is put into the JSON, so
 * toString returns the wire value.
 */
public enum GolfRecMode {
    ONESHOT("oneshot"),
    REALTIME("realtime");

    private final String mValue;

    GolfRecMode(String value) {
        mValue = value;
    }

    /**
     * Unmatched or null strings give ONESHOT, never null.
     */
    public static GolfRecMode fromString(String value) {
        if (value != null) {
            for (GolfRecMode mode : values()) {
                if (value.equals(mode.mValue)) {
                    return mode;
                }
            }
        }
        return ONESHOT;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
