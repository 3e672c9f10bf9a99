/*
 * Holds the camera's shooting settings, filled from a JSON reply by fromJson and then read or
 * changed through getters and setters. Scalar keys go through each enum's converter, and the
 * nested "still" and "movie" objects fill two Modes instances. Each Modes keeps int bit masks of
 * which self timer and flash values may be chosen, where the bit index is the enum's json value.
 * All mask tests and edits, in the static availability helpers and in Modes, go through the
 * private isBitSet and setBit, which ignore bit indices outside 0 to 31.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

import android.util.Log;

import org.json.JSONObject;

/**
 * Shooting settings of the camera: rec mode, self timer, flash, wide mode, live view type, and
 * for still and movie shooting the bit masks of the selectable self timer and flash modes. A mode
 * is selectable when bit (1 << its json value) is set.
 */
public class CamSetting {
    private static final String TAG = CamSetting.class.getSimpleName();

    // === CONSTANT ===
    public static final String KEY_REC_MODE = "rec_mode";
    /**
     * "delay" and "flash" are read at two levels: at the top they hold the current value, and
     * inside the still and movie objects they hold availability masks.
     */
    public static final String KEY_DELAY = "delay";
    public static final String KEY_FLASH = "flash";
    public static final String KEY_WIDE_MODE = "wide_mode";
    public static final String KEY_LIVEVIEW_TYPE = "liveview_type";
    /**
     * Names of the nested objects passed to Modes.fromJson, one per cam mode.
     */
    public static final String KEY_STILL = "still";
    public static final String KEY_MOVIE = "movie";

    /**
     * What the live view currently shows ("liveview_type"): nothing known, the still or the
     * movie framing.
     */
    public enum LiveviewType {
        NONE(0),
        STILL(1),
        MOVIE(2);

        private final int mValue;

        LiveviewType(int value) {
            mValue = value;
        }

        /**
         * Unmatched codes give NONE, never null.
         */
        static LiveviewType fromJson(int jsonValue) {
            // Linear search over the three constants, so a code with no constant (for example 3)
            // ends at NONE.
            for (LiveviewType type : values()) {
                if (type.mValue == jsonValue) {
                    return type;
                }
            }
            return NONE;
        }
    }

    /**
     * Tests on a self timer availability mask (bit = 1 << SelfTimer json value).
     */
    public static class SelfTimerAvailability {
        private SelfTimerAvailability() {
        }

        public static boolean isEnableOff(int mask) {
            return isBitSet(mask, SelfTimer.OFF.jsonValue());
        }

        public static boolean isEnable10Sec(int mask) {
            return isBitSet(mask, SelfTimer.ON_10SEC.jsonValue());
        }

        public static boolean isEnable2Sec(int mask) {
            return isBitSet(mask, SelfTimer.ON_2SEC.jsonValue());
        }

        public static boolean isEnableTriple(int mask) {
            return isBitSet(mask, SelfTimer.ON_TRIPLE.jsonValue());
        }

        public static boolean isEnable5Sec(int mask) {
            return isBitSet(mask, SelfTimer.ON_5SEC.jsonValue());
        }
    }

    /**
     * Tests on a flash availability mask (bit = 1 << Flash json value).
     */
    public static class FlashAvailability {
        private FlashAvailability() {
        }

        public static boolean isEnableAuto(int mask) {
            return isBitSet(mask, Flash.AUTO.jsonValue());
        }

        public static boolean isEnableOff(int mask) {
            return isBitSet(mask, Flash.OFF.jsonValue());
        }

        public static boolean isEnableOn(int mask) {
            return isBitSet(mask, Flash.ON.jsonValue());
        }

        public static boolean isEnableRedEyeReduction(int mask) {
            return isBitSet(mask, Flash.RED_EYE_REDUCTION.jsonValue());
        }
    }

    /**
     * Selectable self timer and flash modes of one cam mode (still or movie), as bit masks.
     */
    public static class Modes {
        /**
         * Zero until read or set, which means no self timer or flash value is selectable.
         */
        private int mDelayMode;
        private int mFlashMode;

        Modes() {
        }

        /**
         * Absent keys keep the old mask. A value that getInt cannot turn into an int throws, and
         * the exception reaches CamSetting.fromJson, which catches it.
         */
        void fromJson(JSONObject json) throws Exception {
            if (json.has(KEY_DELAY))
                mDelayMode = json.getInt(KEY_DELAY);
            if (json.has(KEY_FLASH))
                mFlashMode = json.getInt(KEY_FLASH);
        }

        public int getDelayMode() {
            return mDelayMode;
        }

        public void setDelayMode(int delayMode) {
            mDelayMode = delayMode;
        }

        public int getFlashMode() {
            return mFlashMode;
        }

        public void setFlashMode(int flashMode) {
            mFlashMode = flashMode;
        }

        // --- self timer ---
        public boolean isEnableDelayOff() {
            return SelfTimerAvailability.isEnableOff(mDelayMode);
        }

        public boolean isEnableDelay10Sec() {
            return SelfTimerAvailability.isEnable10Sec(mDelayMode);
        }

        public boolean isEnableDelay2Sec() {
            return SelfTimerAvailability.isEnable2Sec(mDelayMode);
        }

        public boolean isEnableDelay5Sec() {
            return SelfTimerAvailability.isEnable5Sec(mDelayMode);
        }

        public boolean isEnableDelayTriple() {
            return SelfTimerAvailability.isEnableTriple(mDelayMode);
        }

        public void setEnabledForDelayOff(boolean enabled) {
            // setBit returns a new mask; assigning it back is what records the change.
            mDelayMode = setBit(mDelayMode, SelfTimer.OFF.jsonValue(), enabled);
        }

        public void setEnabledForDelay10Sec(boolean enabled) {
            mDelayMode = setBit(mDelayMode, SelfTimer.ON_10SEC.jsonValue(), enabled);
        }

        public void setEnabledForDelay2Sec(boolean enabled) {
            mDelayMode = setBit(mDelayMode, SelfTimer.ON_2SEC.jsonValue(), enabled);
        }

        public void setEnabledForDelay5Sec(boolean enabled) {
            mDelayMode = setBit(mDelayMode, SelfTimer.ON_5SEC.jsonValue(), enabled);
        }

        public void setEnabledForDelayTriple(boolean enabled) {
            mDelayMode = setBit(mDelayMode, SelfTimer.ON_TRIPLE.jsonValue(), enabled);
        }

        /**
         * False for NONE, which has no bit.
         */
        public boolean isEnableWithDelay(SelfTimer selfTimer) {
            return selfTimer != null && isBitSet(mDelayMode, selfTimer.jsonValue());
        }

        // --- flash ---
        public boolean isEnableFlashAuto() {
            return FlashAvailability.isEnableAuto(mFlashMode);
        }

        public boolean isEnableFlashOff() {
            return FlashAvailability.isEnableOff(mFlashMode);
        }

        public boolean isEnableFlashOn() {
            return FlashAvailability.isEnableOn(mFlashMode);
        }

        public boolean isEnableRedEyeReduction() {
            return FlashAvailability.isEnableRedEyeReduction(mFlashMode);
        }

        public void setEnabledForFlashAuto(boolean enabled) {
            // Example: with mFlashMode 1 (only OFF, bit 0), enabling AUTO sets bit 1 and gives 3;
            // disabling it again gives 1.
            mFlashMode = setBit(mFlashMode, Flash.AUTO.jsonValue(), enabled);
        }

        public void setEnabledForFlashOff(boolean enabled) {
            mFlashMode = setBit(mFlashMode, Flash.OFF.jsonValue(), enabled);
        }

        /**
         * Sets or clears bit 2, the json value of Flash.ON.
         */
        public void setEnabledFoFlashrOn(boolean enabled) {
            mFlashMode = setBit(mFlashMode, Flash.ON.jsonValue(), enabled);
        }

        public void setEnabledForFlashRedEyeReduction(boolean enabled) {
            mFlashMode = setBit(mFlashMode, Flash.RED_EYE_REDUCTION.jsonValue(), enabled);
        }

        /**
         * False for NONE, which has no bit.
         */
        public boolean isEnableWithFlash(Flash flash) {
            return flash != null && isBitSet(mFlashMode, flash.jsonValue());
        }

        @Override
        public String toString() {
            // Masks print as decimal ints, so 5 means bits 0 and 2 are set.
            return "{delay=" + mDelayMode + ", flash=" + mFlashMode + "}";
        }
    }

    // === INSTANCE ===
    private RecMode mRecMode = RecMode.NONE;
    /**
     * Defaults used until fromJson reads the matching key.
     */
    private SelfTimer mSelfTimer = SelfTimer.OFF;
    private Flash mFlash = Flash.OFF;
    private WideMode mWideMode = WideMode.WHOLESKY;
    private LiveviewType mLiveviewType = LiveviewType.NONE;
    /**
     * Final and made once; getModes hands out these same objects, so edits through them change
     * this setting.
     */
    private final Modes mStillModes = new Modes();
    private final Modes mMovieModes = new Modes();

    public CamSetting() {
    }

    /**
     * JSONから設定値を読み込む
     *
     * @param json 設定値を持つJSON
     * @return このインスタンス
     */
    public CamSetting fromJson(JSONObject json) {
        // Absent keys leave their field as it was. A read failure stops the keys after it but
        // keeps those already read, and this is still returned.
        try {
            // Keys are read in this order, so a bad value in "delay" also leaves flash, wide mode,
            // live view type and both mask objects unread.
            if (json.has(KEY_REC_MODE))
                mRecMode = RecMode.fromJson(json.getInt(KEY_REC_MODE));
            if (json.has(KEY_DELAY))
                mSelfTimer = SelfTimer.fromJson(json.getInt(KEY_DELAY));
            if (json.has(KEY_FLASH))
                mFlash = Flash.fromJson(json.getInt(KEY_FLASH));
            if (json.has(KEY_WIDE_MODE))
                mWideMode = WideMode.fromInt(json.getInt(KEY_WIDE_MODE));
            if (json.has(KEY_LIVEVIEW_TYPE))
                mLiveviewType = LiveviewType.fromJson(json.getInt(KEY_LIVEVIEW_TYPE));
            // Still is read before movie, so a failure inside the still object also skips the
            // movie masks.
            if (json.has(KEY_STILL))
                mStillModes.fromJson(json.getJSONObject(KEY_STILL));
            if (json.has(KEY_MOVIE))
                mMovieModes.fromJson(json.getJSONObject(KEY_MOVIE));
        } catch (Exception e) {
            // The failure is only logged; the caller gets this object back with no sign that
            // reading stopped early.
            Log.e(TAG, "Exception caught: " + e);
        }
        // Returning this lets a caller write new CamSetting().fromJson(json).
        return this;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + mRecMode + ", " + mSelfTimer + ", " + mFlash + ", "
                + mWideMode + ", " + mLiveviewType + ", still=" + mStillModes + ", movie=" + mMovieModes + "]";
    }

    // === getter setter ===
    public RecMode getRecMode() {
        return mRecMode;
    }

    /**
     * @return true when the value changed
     */
    public boolean setRecMode(RecMode recMode) {
        // Enum constants are compared by identity; passing the current constant returns false, and
        // the value is stored either way.
        boolean isChanged = mRecMode != recMode;
        mRecMode = recMode;
        return isChanged;
    }

    public SelfTimer getSelfTimer() {
        return mSelfTimer;
    }

    /**
     * @return true when the value changed
     */
    public boolean setSelfTimer(SelfTimer selfTimer) {
        // Same rule as setRecMode: true only when a different constant replaces the old one.
        boolean isChanged = mSelfTimer != selfTimer;
        mSelfTimer = selfTimer;
        return isChanged;
    }

    public Flash getFlash() {
        return mFlash;
    }

    /**
     * @return true when the value changed
     */
    public boolean setFlash(Flash flash) {
        // Same rule as setRecMode: true only when a different constant replaces the old one.
        boolean isChanged = mFlash != flash;
        mFlash = flash;
        return isChanged;
    }

    public WideMode getWideMode() {
        return mWideMode;
    }

    /**
     * @return true when the value changed
     */
    public boolean setWideMode(WideMode wideMode) {
        // Same rule as setRecMode: true only when a different constant replaces the old one.
        boolean isChanged = mWideMode != wideMode;
        mWideMode = wideMode;
        return isChanged;
    }

    public LiveviewType getLiveviewType() {
        return mLiveviewType;
    }

    /**
     * @param isMovie true for the movie masks, false for the still masks
     */
    public Modes getModes(boolean isMovie) {
        // Returns the live instance, not a copy.
        return isMovie ? mMovieModes : mStillModes;
    }

    // === bit helpers ===
    private static boolean isBitSet(int mask, int bit) {
        // The range check matters because Java uses only the low five bits of a shift count:
        // without it Flash.NONE (-1) would test bit 31, the sign bit. With it, any index below 0
        // or above 31 is reported as not set.
        return bit >= 0 && bit < Integer.SIZE && (mask & (1 << bit)) != 0;
    }

    private static int setBit(int mask, int bit, boolean enabled) {
        // An index outside 0 to 31 leaves the mask unchanged, matching isBitSet, which reports
        // such bits as not set.
        if (bit < 0 || bit >= Integer.SIZE) {
            return mask;
        }
        // Example: mask 5 (bits 0 and 2) with bit 2 and enabled false gives 5 & ~4 = 1; with bit 1
        // and enabled true it gives 5 | 2 = 7.
        return enabled ? (mask | (1 << bit)) : (mask & ~(1 << bit));
    }
}
