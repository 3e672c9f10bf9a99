/*
 * Holds the continuous-shooting settings (frame rate, maximum shot count and pre-record shot
 * count) as three enums, each starting at NONE. Values come in from a camera JSON object through
 * fromJson, or from saved preferences through readFromPreferences and readFromPreferencesForBiz,
 * which report whether anything changed. writeToPreferences saves the current values back. Each
 * enum maps to and from an integer code, and an unknown code decodes to NONE rather than failing.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

import android.content.Context;
import android.util.Log;

import jp.co.dradania.exilimconnectnext.app.AppPreferences;

import org.json.JSONObject;

public class ContParam {
    private static final String TAG = ContParam.class.getSimpleName();

    // === CONSTANT ===
    public static final String KEY_HIGH_SPEED_CS_FPS = "fps";
    public static final String KEY_MAX_CS_SHOTS = "max";
    public static final String KEY_PRE_RECORD_CS_SHOTS = "past";

    private HighSpeedCsFps mHighSpeedCsFps = HighSpeedCsFps.NONE;
    private MaxCsShots mMaxCsShots = MaxCsShots.NONE;
    private PreRecordCsShots mPreRecordCsShots = PreRecordCsShots.NONE;

    public ContParam() {
    }

    /**
     * JSONから設定値を読み込む
     *
     * @param json 設定値を持つJSON
     * @return このインスタンス
     */
    public ContParam fromJson(JSONObject json) {
        // A key that is missing leaves its field unchanged. A null json or a non-integer value
        // throws inside this block, and the exception is only logged. Fields assigned before the
        // failure keep their new values, and the rest keep their old ones.
        try {
            if (json.has(KEY_HIGH_SPEED_CS_FPS))
                mHighSpeedCsFps = HighSpeedCsFps.fromJson(json.getInt(KEY_HIGH_SPEED_CS_FPS));
            if (json.has(KEY_MAX_CS_SHOTS))
                mMaxCsShots = MaxCsShots.fromJson(json.getInt(KEY_MAX_CS_SHOTS));
            if (json.has(KEY_PRE_RECORD_CS_SHOTS))
                mPreRecordCsShots = PreRecordCsShots.fromJson(json.getInt(KEY_PRE_RECORD_CS_SHOTS));

        } catch (Exception e) {
            Log.e(TAG, "Exception caught: " + e);
        }

        return this;
    }

    /**
     * Copies fps and the max shot count from preferences, then picks the pre-record count by one
     * of three rules chosen by the flags. Returns true if any field changed. A field is set only
     * when its decoded value differs, so a second call with unchanged preferences returns false.
     */
    public boolean readFromPreferences(Context context, boolean isFR, boolean isRecordDirection, boolean isUiFR) {
        boolean isChanged = false;

        HighSpeedCsFps highSpeedCsFps = HighSpeedCsFps.fromJson(AppPreferences.getHighSpeedCsFps(context));
        if (highSpeedCsFps != getHighSpeedCsFps()) {
            setHighSpeedCsFps(highSpeedCsFps);
            isChanged = true;
        }

        MaxCsShots maxCsShots = MaxCsShots.fromJson(AppPreferences.getMaxCsShots(context));
        if (maxCsShots != getMaxCsShots()) {
            setMaxCsShots(maxCsShots);
            isChanged = true;
        }

        // Both FR flags must be true here. The stored switch then gives 15 pre-record shots when
        // on and 0 when off, and the stored pre-record code is ignored.
        if (isFR && isUiFR) {
            PreRecordCsShots preRecordCsShots;
            if (AppPreferences.getPreRecordCsShotsSw(context)) {
                preRecordCsShots = PreRecordCsShots.PRE_RECORD_CS_SHOTS_15;
            } else {
                preRecordCsShots = PreRecordCsShots.PRE_RECORD_CS_SHOTS_0;
            }
            if (preRecordCsShots != getPreRecordCsShots()) {
                setPreRecordCsShots(preRecordCsShots);
                isChanged = true;
            }
        } else if (isRecordDirection) {
            PreRecordCsShots preRecordCsShots = null;
            // With the FR flag stored, the pre-record count follows the stored max code. Code 3
            // (MAX_CS_SHOTS_20) gives 10 shots and code 4 (MAX_CS_SHOTS_30) gives 15. Any other
            // code leaves preRecordCsShots null.
            if (AppPreferences.getPreRecordCsShotsFR(context)) {
                if (AppPreferences.getMaxCsShots(context) == MaxCsShots.MAX_CS_SHOTS_20.jsonValue()) {
                    preRecordCsShots = PreRecordCsShots.PRE_RECORD_CS_SHOTS_10;
                } else if (AppPreferences.getMaxCsShots(context) == MaxCsShots.MAX_CS_SHOTS_30.jsonValue()) {
                    preRecordCsShots = PreRecordCsShots.PRE_RECORD_CS_SHOTS_15;
                }
            } else {
                preRecordCsShots = PreRecordCsShots.PRE_RECORD_CS_SHOTS_0;
            }
            // The null check skips the update in that unmatched case, so the current pre-record
            // value is kept. For example, a stored max code of 5 changes nothing here.
            if (preRecordCsShots != null && preRecordCsShots != getPreRecordCsShots()) {
                setPreRecordCsShots(preRecordCsShots);
                isChanged = true;
            }

        } else {
            // Otherwise the stored integer code is decoded directly, and an unknown code becomes
            // NONE.
            PreRecordCsShots preRecordCsShots = PreRecordCsShots.fromJson(AppPreferences.getPreRecordCsShots(context));
            if (preRecordCsShots != getPreRecordCsShots()) {
                setPreRecordCsShots(preRecordCsShots);
                isChanged = true;
            }
        }

        return isChanged;
    }

    /**
     * 連写設定パラメータ読み込み　保存されたパラメータを読み込みます
     * @param context Context
     * @param isChangedMaxCsShots true の場合のみ読み込む
     * @return 変更があった場合、true
     */
    public boolean readFromPreferencesForBiz(Context context, boolean isChangedMaxCsShots) {
        boolean isChanged = false;

        // Only the pre-record count can change here, using the same on-15, off-0 switch rule as
        // the FR branch of readFromPreferences. Fps and max shots are never touched.
        if (isChangedMaxCsShots) {
            PreRecordCsShots preRecordCsShots;
            if (AppPreferences.getPreRecordCsShotsSw(context)) {
                preRecordCsShots = PreRecordCsShots.PRE_RECORD_CS_SHOTS_15;
            } else {
                preRecordCsShots = PreRecordCsShots.PRE_RECORD_CS_SHOTS_0;
            }
            if (preRecordCsShots != getPreRecordCsShots()) {
                setPreRecordCsShots(preRecordCsShots);
                isChanged = true;
            }
        }

        return isChanged;
    }

    /**
     * 連写設定パラメータ書き込み　パラメータを保存します
     *
     */
    public void writeToPreferences(Context context) {
        // Saves integer codes, not counts, so readFromPreferences can decode them again with
        // fromJson.
        AppPreferences.setHighSpeedCsFps(getHighSpeedCsFps().jsonValue(), context);
        AppPreferences.setMaxCsShots(getMaxCsShots().jsonValue(), context);
        AppPreferences.setPreRecordCsShots(getPreRecordCsShots().jsonValue(), context);
        // Both booleans come from isPast, which is true for every value except
        // PRE_RECORD_CS_SHOTS_0, including NONE. So the FR flag and the switch are always saved
        // with the same value.
        AppPreferences.setPreRecordCsShotsFR(getPreRecordCsShots().isPast(), context);
        AppPreferences.setPreRecordCsShotsSw(getPreRecordCsShots().isPast(), context);
    }

    /**
     * 連写設定パラメータを文字列化
     *
     * @return 連写設定パラメータを書式化した文字列
     */
    @Override
    public String toString() {
        // The trailing hex hash code tells instances with equal settings apart in logs.
        return getClass().getSimpleName() + "["
                + mHighSpeedCsFps + ", "
                + mMaxCsShots + ", "
                + mPreRecordCsShots
                + "]@"
                + Integer.toHexString(hashCode());
    }

    // === getter setter ===
    public HighSpeedCsFps getHighSpeedCsFps() {
        return mHighSpeedCsFps;
    }

    public void setHighSpeedCsFps(HighSpeedCsFps highSpeedCsFps) {
        mHighSpeedCsFps = highSpeedCsFps;
    }

    public MaxCsShots getMaxCsShots() {
        return mMaxCsShots;
    }

    public void setMaxCsShots(MaxCsShots maxCsShots) {
        mMaxCsShots = maxCsShots;
    }

    public PreRecordCsShots getPreRecordCsShots() {
        return mPreRecordCsShots;
    }

    public void setPreRecordCsShots(PreRecordCsShots preRecordCsShots) {
        mPreRecordCsShots = preRecordCsShots;
    }

    /**
     * 先読み枚数を管理する列挙型
     */
    public enum PreRecordCsShots {
        /**
         * The constructor argument is the integer code used in JSON and preferences, not the shot
         * count. For example, PRE_RECORD_CS_SHOTS_15 is code 5.
         */
        NONE(0),
        PRE_RECORD_CS_SHOTS_0(1),
        PRE_RECORD_CS_SHOTS_3(2),
        PRE_RECORD_CS_SHOTS_5(3),
        PRE_RECORD_CS_SHOTS_10(4),
        PRE_RECORD_CS_SHOTS_15(5),
        PRE_RECORD_CS_SHOTS_20(6),
        PRE_RECORD_CS_SHOTS_25(7),
        PRE_RECORD_CS_SHOTS_30(8),
        PRE_RECORD_CS_SHOTS_35(9),
        PRE_RECORD_CS_SHOTS_40(10),
        PRE_RECORD_CS_SHOTS_45(11),
        PRE_RECORD_CS_SHOTS_50(12),
        PRE_RECORD_CS_SHOTS_55(13);

        private final int mJsonValue;

        PreRecordCsShots(int jsonValue) {
            mJsonValue = jsonValue;
        }

        public int jsonValue() {
            return mJsonValue;
        }

        /**
         * Does a linear search over values(). A code with no match, such as 14, returns NONE
         * rather than null.
         */
        public static PreRecordCsShots fromJson(int jsonValue) {
            for (PreRecordCsShots preRecordCsShots : values()) {
                if (jsonValue == preRecordCsShots.mJsonValue) {
                    return preRecordCsShots;
                }
            }
            return NONE;
        }

        /**
         * Only the zero-shot constant counts as no pre-recording, so NONE and every real count
         * return true.
         */
        public boolean isPast() {
            return this != PRE_RECORD_CS_SHOTS_0;
        }
    }

    /**
     * 最大撮影枚数を管理する列挙型
     */
    public enum MaxCsShots {
        /**
         * Codes 0 to 7 follow declaration order. MAX_CS_SHOTS_20 is code 3 and MAX_CS_SHOTS_30 is
         * code 4, the two codes readFromPreferences checks for.
         */
        NONE(0),
        MAX_CS_SHOTS_5(1),
        MAX_CS_SHOTS_10(2),
        MAX_CS_SHOTS_20(3),
        MAX_CS_SHOTS_30(4),
        MAX_CS_SHOTS_40(5),
        MAX_CS_SHOTS_50(6),
        MAX_CS_SHOTS_60(7);

        private final int mJsonValue;

        MaxCsShots(int jsonValue) {
            mJsonValue = jsonValue;
        }

        public int jsonValue() {
            return mJsonValue;
        }

        /**
         * Unmatched codes such as 8 or -1 decode to NONE.
         */
        public static MaxCsShots fromJson(int jsonValue) {
            for (MaxCsShots maxCsShots : values()) {
                if (jsonValue == maxCsShots.mJsonValue) {
                    return maxCsShots;
                }
            }
            return NONE;
        }
    }

    /**
     * 高速連写のコマ数を管理する列挙型
     */
    public enum HighSpeedCsFps {
        /**
         * Codes are positions, not frame rates. For example, code 4 means HIGH_SPEED_CS_FPS_15 and
         * code 6 means HIGH_SPEED_CS_FPS_60.
         */
        NONE(0),
        HIGH_SPEED_CS_FPS_3(1),
        HIGH_SPEED_CS_FPS_5(2),
        HIGH_SPEED_CS_FPS_10(3),
        HIGH_SPEED_CS_FPS_15(4),
        HIGH_SPEED_CS_FPS_30(5),
        HIGH_SPEED_CS_FPS_60(6);

        private final int mJsonValue;

        HighSpeedCsFps(int jsonValue) {
            mJsonValue = jsonValue;
        }

        public int jsonValue() {
            return mJsonValue;
        }

        public static HighSpeedCsFps fromJson(int jsonValue) {
            for (HighSpeedCsFps highSpeedCsFps : values()) {
                if (jsonValue == highSpeedCsFps.mJsonValue) {
                    return highSpeedCsFps;
                }
            }
            return NONE;
        }
    }
}
