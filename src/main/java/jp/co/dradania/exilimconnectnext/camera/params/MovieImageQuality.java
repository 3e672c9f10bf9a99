package jp.co.dradania.exilimconnectnext.camera.params;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Movie bit rate (param BITRATE).
 */
public enum MovieImageQuality {
    ECONOMY(0),
    STANDARD(1),
    FINE(2);

    private static final String PREF_KEY = "MOVIE_IMAGE_QUALITY";

    private final int mValue;

    MovieImageQuality(int value) {
        mValue = value;
    }

    /**
     * Unmatched codes give ECONOMY, never null.
     */
    public static MovieImageQuality fromInt(int value) {
        for (MovieImageQuality item : values()) {
            if (item.mValue == value) {
                return item;
            }
        }
        return ECONOMY;
    }

    public int intValue() {
        return mValue;
    }

    /**
     * Stores the value as the list preference MOVIE_IMAGE_QUALITY (decimal string of intValue).
     */
    public void writeToPreferences(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_KEY, String.valueOf(mValue))
                .apply();
    }
}
