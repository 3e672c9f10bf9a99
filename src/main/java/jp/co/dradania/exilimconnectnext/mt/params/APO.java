package jp.co.dradania.exilimconnectnext.mt.params;

/**
 * Auto power off time of the MT in minutes; the byte written to AUTO_POWER_OFF_TIME. The values equal
 * the "mt_apo" list entry values ("5", "10", "15", "30", "60"); OFF is the switch.
 */
public enum APO {
    OFF(0),
    FIVE(5),
    TEN(10),
    FIFTEEN(15),
    THIRTY(30),
    SIXTY(60);

    private final int mValue;

    APO(int value) {
        mValue = value;
    }

    public int intValue() {
        return mValue;
    }

    /** Unknown values give OFF. */
    public static APO fromInt(int value) {
        for (APO apo : values()) {
            if (apo.mValue == value) {
                return apo;
            }
        }
        return OFF;
    }
}
