package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * Size of images sent by the camera ("resize" of get/setTransferSize).
 */
public enum TransferSize {
    ORIGINAL(0, "Original"),
    SIZE_2M(1, "2M"),
    SIZE_VGA(2, "VGA");

    private final int mValue;
    private final String mText;

    TransferSize(int value, String text) {
        mValue = value;
        mText = text;
    }

    /**
     * Unmatched codes give ORIGINAL, never null.
     */
    public static TransferSize fromInt(int value) {
        for (TransferSize item : values()) {
            if (item.mValue == value) {
                return item;
            }
        }
        return ORIGINAL;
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
