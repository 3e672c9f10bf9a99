package jp.co.dradania.exilimconnectnext.camera.params;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Motion shutter (param MOTION_SHUTTER): shoot when the camera detects a swing.
 */
public enum MotionShutter {
    OFF(0),
    ON(1);

    private static final String PREF_KEY = "MOTION_SHUTTER";

    private final int mValue;

    MotionShutter(int value) {
        mValue = value;
    }

    /**
     * 0 gives OFF, any other value ON.
     */
    public static MotionShutter fromInt(int value) {
        return (value != 0) ? ON : OFF;
    }

    public static MotionShutter fromBoolean(boolean isOn) {
        return isOn ? ON : OFF;
    }

    public int intValue() {
        return mValue;
    }

    /**
     * Stores the setting as the boolean preference MOTION_SHUTTER.
     */
    public void writeToPreferences(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY, this == ON)
                .apply();
    }
}
