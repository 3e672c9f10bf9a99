package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * What happens to a new shot (param AUTO_COPY_AFTER_SHOOTING): MANUAL leaves it on the camera, AUTO copies it, AUTO_COLLATE copies it for comparison, AUTO_WITH_PREVIEW copies and shows it.
 */
public enum AutoCopyAfterShooting {
    MANUAL(0),
    AUTO(1),
    AUTO_COLLATE(2),
    AUTO_WITH_PREVIEW(3);

    private final int mValue;

    AutoCopyAfterShooting(int value) {
        mValue = value;
    }

    /**
     * Unmatched codes give MANUAL, never null.
     */
    public static AutoCopyAfterShooting fromInt(int value) {
        for (AutoCopyAfterShooting item : values()) {
            if (item.mValue == value) {
                return item;
            }
        }
        return MANUAL;
    }

    public int intValue() {
        return mValue;
    }
}
