package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * Application mode of the camera ("app_mode" of getAppMode / setAppMode / changeAppMode).
 */
public enum AppMode {
    /**
     * No mode; has no wire string. fromString returns it for unknown input.
     */
    NONE(null),
    FREE("free"),
    REQUEST("request"),
    LIVEVIEW("liveview"),
    IMAGEPUSH("imagepush"),
    WEBSERVER("webserver");

    private final String mString;

    AppMode(String string) {
        mString = string;
    }

    /**
     * Unmatched or null strings give NONE, never null.
     */
    public static AppMode fromString(String string) {
        if (string != null) {
            for (AppMode appMode : values()) {
                if (string.equals(appMode.mString)) {
                    return appMode;
                }
            }
        }
        return NONE;
    }

    public String getString() {
        return mString;
    }
}
