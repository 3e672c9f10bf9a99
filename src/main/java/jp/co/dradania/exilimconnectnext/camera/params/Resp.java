package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * Status code carried in "resp" of action replies (and sent back to the camera).
 */
public enum Resp {
    SUCCESS(0),
    IN_PROGRESS(1),
    DISCONNECTED(2),
    /**
     * Any code not listed above.
     */
    UNKNOWN(-1);

    private final int mValue;

    Resp(int value) {
        mValue = value;
    }

    /**
     * Unmatched codes give UNKNOWN, never null.
     */
    public static Resp fromInt(int value) {
        for (Resp resp : values()) {
            if (resp != UNKNOWN && resp.mValue == value) {
                return resp;
            }
        }
        return UNKNOWN;
    }

    /**
     * Code of a successful reply.
     */
    public static int success() {
        return SUCCESS.mValue;
    }

    public boolean isSuccess() {
        return this == SUCCESS;
    }
}
