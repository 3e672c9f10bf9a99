package jp.co.dradania.exilimconnectnext.camera.params;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Movie image stabilisation (param VIBRATION_REDUCTION).
 */
public enum VibrationReduction {
    OFF(0),
    ON(1);

    private static final String PREF_KEY = "VIBRATION_REDUCTION";

    private final int mValue;

    VibrationReduction(int value) {
        mValue = value;
    }

    /**
     * Unmatched codes give OFF, never null.
     */
    public static VibrationReduction fromInt(int value) {
        for (VibrationReduction item : values()) {
            if (item.mValue == value) {
                return item;
            }
        }
        return OFF;
    }

    public int intValue() {
        return mValue;
    }

    /**
     * Stores the value as the list preference VIBRATION_REDUCTION (decimal string of intValue).
     */
    public void writeToPreferences(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_KEY, String.valueOf(mValue))
                .apply();
    }
}
