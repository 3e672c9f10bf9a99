package jp.co.dradania.exilimconnectnext.camera.params;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Still picture size (param PICT_SIZE). NONE: the camera reported no size.
 */
public enum PictSize {
    NONE(-1),
    SIZE_16M(0),
    SIZE_8M(1),
    SIZE_3M(2),
    SIZE_VGA(3);

    private static final String PREF_KEY = "PICT_SIZE";

    private final int mValue;

    PictSize(int value) {
        mValue = value;
    }

    /**
     * Unmatched codes give NONE, never null.
     */
    public static PictSize fromInt(int value) {
        for (PictSize item : values()) {
            if (item.mValue == value) {
                return item;
            }
        }
        return NONE;
    }

    public int intValue() {
        return mValue;
    }

    /**
     * Stores the value as the list preference PICT_SIZE (decimal string of intValue).
     */
    public void writeToPreferences(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_KEY, String.valueOf(mValue))
                .apply();
    }
}
