package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * Kind of an image transfer. The first five come from the camera ("type" of the connect reply);
 * the rest name the app's own operations. The string is also what the providers store in their
 * "transfer_type" column, so fromString(getString()) gives the same constant back.
 */
public enum ImagePushTransferType {
    AUTO("auto"),
    USER_SELECT("user_select"),
    SILENT("silent"),
    ONE_TIME_SHARE("one_time_share"),
    DIFF("diff"),
    COPY("copy"),
    DELETE("delete"),
    PROTECT("protect"),
    SAVED("saved");

    private final String mString;

    ImagePushTransferType(String string) {
        mString = string;
    }

    /**
     * Unmatched or null strings give AUTO, never null.
     */
    public static ImagePushTransferType fromString(String string) {
        if (string != null) {
            for (ImagePushTransferType type : values()) {
                if (string.equals(type.mString)) {
                    return type;
                }
            }
        }
        return AUTO;
    }

    public String getString() {
        return mString;
    }
}
