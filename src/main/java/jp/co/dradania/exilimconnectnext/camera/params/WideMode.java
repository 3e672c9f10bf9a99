package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * Wide camera shooting mode. The int is used by the UI selector and the cam setting; the string
 * is the "mode" of the wideMode command.
 */
public enum WideMode {
    WHOLESKY(0, "WHOLESKY"),
    TRIM(1, "TRIM"),
    PANORAMA(2, "PANORAMA");

    private final int mValue;
    private final String mStringValue;

    WideMode(int value, String stringValue) {
        mValue = value;
        mStringValue = stringValue;
    }

    /**
     * Unmatched codes give WHOLESKY, never null.
     */
    public static WideMode fromInt(int value) {
        for (WideMode wideMode : values()) {
            if (wideMode.mValue == value) {
                return wideMode;
            }
        }
        return WHOLESKY;
    }

    public int intValue() {
        return mValue;
    }

    public String stringValue() {
        return mStringValue;
    }
}
