package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * Camera API version ("resp" of getApiVersion). Declared in ascending order: callers compare
 * versions with compareTo.
 */
public enum CameraApiVersion {
    VERSION_100("1.00"),
    VERSION_110("1.10"),
    VERSION_300("3.00"),
    VERSION_400("4.00"),
    VERSION_600("6.00"),
    VERSION_700("7.00"),
    VERSION_800("8.00"),
    VERSION_900("9.00"),
    VERSION_901("9.01");

    private final String mString;

    CameraApiVersion(String string) {
        mString = string;
    }

    /**
     * Returns null for an unknown version string: the peer is not a camera this app can talk to.
     */
    public static CameraApiVersion fromString(String string) {
        if (string != null) {
            String trimmed = string.trim();
            for (CameraApiVersion version : values()) {
                if (trimmed.equals(version.mString)) {
                    return version;
                }
            }
        }
        return null;
    }

    public String getString() {
        return mString;
    }
}
