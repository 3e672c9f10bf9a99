package jp.co.dradania.exilimconnectnext.mt.params;

/**
 * Buzzer volume of the MT; the byte written to VOLUME_LEVEL. The values equal the "mt_volume" list
 * entry values ("0" to "3").
 */
public enum MTVolume {
    OFF(0),
    LOW(1),
    MIDDLE(2),
    HIGH(3);

    private final int mValue;

    MTVolume(int value) {
        mValue = value;
    }

    public int intValue() {
        return mValue;
    }

    /** Unknown values give MIDDLE. */
    public static MTVolume fromInt(int value) {
        for (MTVolume volume : values()) {
            if (volume.mValue == value) {
                return volume;
            }
        }
        return MIDDLE;
    }
}
