package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * Mode the camera accepted the connection in ("mode" of the connect reply).
 */
public enum ConnectedCameraAppMode {
    LIVE("live"),
    PUSH("push"),
    WEB("web"),
    /**
     * Any other reply; callers treat it as unsupported.
     */
    UNKNOWN("unknown");

    private final String mString;

    ConnectedCameraAppMode(String string) {
        mString = string;
    }

    /**
     * Unmatched or null strings give UNKNOWN, never null.
     */
    public static ConnectedCameraAppMode fromString(String string) {
        if (string != null) {
            for (ConnectedCameraAppMode mode : values()) {
                if (mode != UNKNOWN && string.equals(mode.mString)) {
                    return mode;
                }
            }
        }
        return UNKNOWN;
    }

    public String getString() {
        return mString;
    }
}
