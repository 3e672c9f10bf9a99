package jp.co.dradania.exilimconnectnext.camera.params;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Movie quality (param MOVIE_QUALITY): standard, full HD, high speed 120/240 fps and 4K.
 */
public enum MovieQuality {
    STD(0),
    FHD(1),
    HS120(2),
    HS240(3),
    QUALITY_4K(4);

    private static final String PREF_KEY = "MOVIE_QUALITY";

    private final int mValue;

    MovieQuality(int value) {
        mValue = value;
    }

    /**
     * Unmatched codes give FHD, never null.
     */
    public static MovieQuality fromInt(int value) {
        for (MovieQuality quality : values()) {
            if (quality.mValue == value) {
                return quality;
            }
        }
        return FHD;
    }

    public int intValue() {
        return mValue;
    }

    /**
     * True for the high speed qualities: the camera stops the live view while recording them, so
     * the app shows the recording message instead.
     */
    public boolean isNeedCapturingVideoMessage() {
        return this == HS120 || this == HS240;
    }

    /**
     * Same for Kx1503 cameras, which also stop the live view while recording 4K.
     */
    public boolean isNeedCapturingVideoMessageWhenKx1503() {
        return this == HS120 || this == HS240 || this == QUALITY_4K;
    }

    /**
     * Stores the value as the list preference MOVIE_QUALITY (decimal string of intValue).
     */
    public void writeToPreferences(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_KEY, String.valueOf(mValue))
                .apply();
    }
}
