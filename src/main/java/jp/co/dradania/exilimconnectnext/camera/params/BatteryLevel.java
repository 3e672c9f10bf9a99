package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * Camera battery level (param BATT_LEVEL): LEVEL0 empty to LEVEL4 full, CHARGE while charging.
 */
public enum BatteryLevel {
    LEVEL0(0),
    LEVEL1(1),
    LEVEL2(2),
    LEVEL3(3),
    LEVEL4(4),
    CHARGE(5);

    private final int mValue;

    BatteryLevel(int value) {
        mValue = value;
    }

    /**
     * Unmatched codes give LEVEL0, never null.
     */
    public static BatteryLevel fromInt(int value) {
        for (BatteryLevel item : values()) {
            if (item.mValue == value) {
                return item;
            }
        }
        return LEVEL0;
    }

    public int intValue() {
        return mValue;
    }
}
