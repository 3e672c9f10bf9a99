package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * Self timer setting ("delay" on the wire). The json value is also the bit index in the
 * availability masks of CamSetting.Modes (bit = 1 << jsonValue).
 */
public enum SelfTimer {
    /**
     * -1: no value, what fromJson returns for unknown input.
     */
    NONE(-1),
    OFF(0),
    ON_10SEC(1),
    ON_2SEC(2),
    ON_TRIPLE(3),
    ON_5SEC(4);

    private final int mValue;

    SelfTimer(int value) {
        mValue = value;
    }

    /**
     * Unmatched codes give NONE, never null.
     */
    public static SelfTimer fromJson(int jsonValue) {
        for (SelfTimer selfTimer : values()) {
            if (selfTimer.mValue == jsonValue) {
                return selfTimer;
            }
        }
        return NONE;
    }

    public int jsonValue() {
        return mValue;
    }

    /**
     * True for every running timer (neither OFF nor NONE).
     */
    public boolean isOn() {
        return this != OFF && this != NONE;
    }
}
