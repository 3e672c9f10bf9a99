/*
 * Holds the interval-shooting settings, the gap between shots and what each shot records, as two
 * enums that start at NONE. fromJson loads them from a camera JSON object, readFromPreferences
 * loads them from saved preferences and returns a changed flag, and writeToPreferences saves their
 * integer codes back. Both directions use the same codes, so an unknown code always reads back as
 * NONE.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

import android.content.Context;
import android.util.Log;

import jp.co.dradania.exilimconnectnext.app.AppPreferences;

import org.json.JSONObject;

public class IntervalParam {
    private static final String TAG = IntervalParam.class.getSimpleName();

    private Interval mInterval = Interval.NONE;
    private Pattern mPattern = Pattern.NONE;

    public IntervalParam() {
    }

    /**
     * JSONから設定値を読み込む
     *
     * @param json 設定値を持つJSON
     * @return このインスタンス
     */
    public IntervalParam fromJson(JSONObject json) {
        // Missing keys are skipped. A null json or a non-integer value is only logged, and any
        // field set before the failure keeps its new value.
        try {
            if (json.has("interval"))
                mInterval = Interval.fromJson(json.getInt("interval"));
            if (json.has("pattern"))
                mPattern = Pattern.fromJson(json.getInt("pattern"));
        } catch (Exception e) {
            Log.e(TAG, "Exception caught: " + e);
        }
        return this;
    }

    /**
     * インターバル設定パラメータ読み込み　保存されたパラメータを読み込みます
     *
     * @return 変更があった場合、true
     */
    public boolean readFromPreferences(Context context) {
        // Each setting is replaced only when its decoded value differs, so a second call with
        // unchanged preferences returns false.
        boolean isChanged = false;

        // インターバル
        Interval interval = Interval.fromJson(AppPreferences.getIntervalShotInterval(context));
        // Example: a stored code of 4 decodes to I_1MIN, and a stored code of 12 decodes to NONE.
        if (interval != getInterval()) {
            setInterval(interval);
            isChanged = true;
        }

        // パターン
        Pattern pattern = Pattern.fromJson(AppPreferences.getIntervalShotPattern(context));
        if (pattern != getPattern()) {
            setPattern(pattern);
            isChanged = true;
        }

        return isChanged;
    }

    /**
     * インターバル設定パラメータ書き込み　パラメータを保存します
     *
     */
    public void writeToPreferences(Context context) {
        // インターバル
        AppPreferences.setIntervalShotInterval(getInterval().jsonValue(), context);
        // パターン
        AppPreferences.setIntervalShotPattern(getPattern().jsonValue(), context);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + mInterval + ", " + mPattern + "]";
    }

    // === getter setter ===
    public Interval getInterval() {
        return mInterval;
    }

    public void setInterval(Interval interval) {
        mInterval = interval;
    }

    public Pattern getPattern() {
        return mPattern;
    }

    public void setPattern(Pattern pattern) {
        mPattern = pattern;
    }

    /**
     * 間隔を管理する列挙型
     */
    public enum Interval {
        /**
         * Codes 0 to 8 follow declaration order, so I_1MIN is code 4, not 60 or 1. These codes are
         * what fromJson and jsonValue exchange.
         */
        NONE(0),
        I_5SEC(1),
        I_15SEC(2),
        I_30SEC(3),
        I_1MIN(4),
        I_2MIN(5),
        I_10MIN(6),
        I_20MIN(7),
        I_30MIN(8);

        private final int mJsonValue;

        Interval(int jsonValue) {
            mJsonValue = jsonValue;
        }

        public int jsonValue() {
            return mJsonValue;
        }

        /**
         * Any unknown code, such as 9 or -1, returns NONE rather than null.
         */
        public static Interval fromJson(int jsonValue) {
            for (Interval interval : values()) {
                if (jsonValue == interval.mJsonValue) {
                    return interval;
                }
            }
            return NONE;
        }

        /**
         * True only for the three longest gaps of 10, 20 and 30 minutes. NONE and every shorter
         * interval give false.
         */
        public boolean isIntervalAuto() {
            return this == I_10MIN
                    || this == I_20MIN
                    || this == I_30MIN;
        }
    }

    /**
     * パターンを管理する列挙型
     */
    public enum Pattern {
        /**
         * Code 1 is STILL_AND_MOVIE and code 3 is STILL. Code 0 is NONE, which is also what
         * fromJson returns for an unmatched code.
         */
        NONE(0),
        STILL_AND_MOVIE(1),
        MOVIE(2),
        STILL(3);

        private final int mJsonValue;

        Pattern(int jsonValue) {
            mJsonValue = jsonValue;
        }

        public int jsonValue() {
            return mJsonValue;
        }

        public static Pattern fromJson(int jsonValue) {
            for (Pattern pattern : values()) {
                if (jsonValue == pattern.mJsonValue) {
                    return pattern;
                }
            }
            return NONE;
        }
    }
}
