package jp.co.dradania.exilimconnectnext.camera.params;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Upper limit of ISO AUTO (param ISO_LIMIT).
 */
public enum ISOSensitivity {
    ISO_800(0),
    ISO_1600(1),
    ISO_3200(2),
    ISO_6400(3),
    ISO_12800(4),
    ISO_25600(5),
    ISO_51200(6);

    private static final String PREF_KEY = "ISO_SENSITIVITY_LIMIT";

    private final int mValue;

    ISOSensitivity(int value) {
        mValue = value;
    }

    /**
     * Unmatched codes give ISO_51200, never null.
     */
    public static ISOSensitivity fromInt(int value) {
        for (ISOSensitivity item : values()) {
            if (item.mValue == value) {
                return item;
            }
        }
        return ISO_51200;
    }

    public int intValue() {
        return mValue;
    }

    /**
     * Stores the value as the list preference ISO_SENSITIVITY_LIMIT (decimal string of intValue).
     */
    public void writeToPreferences(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_KEY, String.valueOf(mValue))
                .apply();
    }
}
