package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * State of the motion shutter icon (app-internal).
 */
public enum MotionShutterIcon {
    OFF(0),
    ON(1),
    WAIT(2),
    BLINK(3);

    private final int mValue;

    MotionShutterIcon(int value) {
        mValue = value;
    }

    /**
     * Unmatched codes give OFF, never null.
     */
    public static MotionShutterIcon fromInt(int value) {
        for (MotionShutterIcon item : values()) {
            if (item.mValue == value) {
                return item;
            }
        }
        return OFF;
    }

    public int intValue() {
        return mValue;
    }
}
