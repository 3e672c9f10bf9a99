package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * Camera series ("TYP" of getApiVersion and of the service attributes).
 */
public enum CameraSeriesType {
    NONE,
    EX,
    ZR,
    EP,
    FC,
    TR,
    FR;

    /**
     * The wire string is the constant name. Null or unmatched strings give NONE, never null.
     */
    public static CameraSeriesType fromString(String string) {
        if (string != null) {
            for (CameraSeriesType type : values()) {
                if (type != NONE && string.trim().equals(type.name())) {
                    return type;
                }
            }
        }
        return NONE;
    }
}
