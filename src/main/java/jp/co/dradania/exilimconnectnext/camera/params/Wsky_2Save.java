package jp.co.dradania.exilimconnectnext.camera.params;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Whole-sky shots also saved as two separate images (param WSKY_2SAVE).
 */
public enum Wsky_2Save {
    OFF(0),
    ON(1);

    private static final String PREF_KEY = "WSKY_2SAVE";

    private final int mValue;

    Wsky_2Save(int value) {
        mValue = value;
    }

    /**
     * Unmatched codes give OFF, never null.
     */
    public static Wsky_2Save fromInt(int value) {
        for (Wsky_2Save item : values()) {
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
     * Stores the value as the list preference WSKY_2SAVE (decimal string of intValue).
     */
    public void writeToPreferences(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_KEY, String.valueOf(mValue))
                .apply();
    }
}
