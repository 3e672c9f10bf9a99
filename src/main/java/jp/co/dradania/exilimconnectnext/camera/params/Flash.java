package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * Flash setting ("flash" on the wire). The json value is also the bit index in the availability
 * masks of CamSetting.Modes (bit = 1 << jsonValue).
 */
public enum Flash {
    /**
     * -1: no value, what fromJson returns for unknown input.
     */
    NONE(-1),
    OFF(0),
    AUTO(1),
    ON(2),
    RED_EYE_REDUCTION(3);

    private final int mValue;

    Flash(int value) {
        mValue = value;
    }

    /**
     * Unmatched codes give NONE, never null.
     */
    public static Flash fromJson(int jsonValue) {
        for (Flash flash : values()) {
            if (flash.mValue == jsonValue) {
                return flash;
            }
        }
        return NONE;
    }

    public int jsonValue() {
        return mValue;
    }
}
