package jp.co.dradania.exilimconnectnext.camera.params;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Long-legs grid (param LONGLEGS): off, standing or sitting guide. The int is also the guide type
 * the live view screen shows (0 none, 1 standing, 2 sitting).
 */
public enum LongLegs {
    OFF(0),
    STANDING(1),
    SITTING(2);

    private static final String PREF_KEY = "LONG_LEGS";

    private final int mValue;

    LongLegs(int value) {
        mValue = value;
    }

    /**
     * Unmatched codes give OFF, never null.
     */
    public static LongLegs fromInt(int value) {
        for (LongLegs longLegs : values()) {
            if (longLegs.mValue == value) {
                return longLegs;
            }
        }
        return OFF;
    }

    public int intValue() {
        return mValue;
    }

    public boolean isOn() {
        return this != OFF;
    }

    /**
     * Stores the value as the list preference LONG_LEGS (decimal string of intValue).
     */
    public void writeToPreferences(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_KEY, String.valueOf(mValue))
                .apply();
    }
}
