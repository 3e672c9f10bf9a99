/*
 * Holds four on/off golf settings (lefty, guide, mirror and trim) and moves them between a camera
 * JSON object, saved preferences and the accessors. fromJson updates only the keys that are
 * present. readFromPreferences pulls saved values and reports changes, with the golf-only ones
 * gated by the recording mode. writeToPreferences saves all four.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

import android.content.Context;
import android.util.Log;

import jp.co.dradania.exilimconnectnext.app.AppPreferences;

import org.json.JSONObject;

public class GolfParam {
    private static final String TAG = GolfParam.class.getSimpleName();

    // === INSTANCE ===
    Lefty mLefty = Lefty.OFF;
    Guide mGuide = Guide.OFF;
    Mirror mMirror = Mirror.OFF;
    Trim mTrim = Trim.OFF;

    public GolfParam() {
    }

    /**
     * JSONから設定値を読み込む
     *
     * @param json 設定値を持つJSON
     * @return このインスタンス
     */
    public GolfParam fromJson(JSONObject json) {

        // A missing key leaves its field as it is. A null json or a non-integer value is only
        // logged, and any field set before the failure stays set.
        try {
            if (json.has("lefty"))
                mLefty = Lefty.fromInt(json.getInt("lefty"));
            if (json.has("guide"))
                mGuide = Guide.fromInt(json.getInt("guide"));
            if (json.has("mirror"))
                mMirror = Mirror.fromInt(json.getInt("mirror"));
            if (json.has("trim"))
                mTrim = Trim.fromInt(json.getInt("trim"));
        } catch (Exception e) {
            Log.e(TAG, "Exception caught: " + e);
        }
        return this;
    }

    public boolean readFromPreferences(Context context, RecMode recMode) {
        boolean isChanged = false;

        // ゴルフ専用 設定
        if (recMode.isGolfBs()) {
            Lefty lefty = Lefty.fromBoolean(AppPreferences.getLefty(context));
            if (lefty != getLefty()) {
                setLefty(lefty);
                isChanged = true;
            }

            Guide guide = Guide.fromBoolean(AppPreferences.getGuide(context));
            if (guide != getGuide()) {
                setGuide(guide);
                isChanged = true;
            }

            Trim trim = Trim.fromBoolean(AppPreferences.getTrim(context));
            if (trim != getTrim()) {
                setTrim(trim);
                isChanged = true;
            }
        }

        // ミラー
        Mirror mirror = Mirror.fromBoolean(AppPreferences.getMirror(context));
        // Mirror is read in every mode, so it can change even when the golf-only block was
        // skipped.
        if (mirror != getMirror()) {
            setMirror(mirror);
            isChanged = true;
        }

        return isChanged;
    }

    /**
     * ゴルフ設定パラメータ書き込み　パラメータを保存します
     */
    public void writeToPreferences(Context context) {
        // ゴルフ専用 設定
        AppPreferences.setLefty(getLefty() == Lefty.ON , context);
        // All four are saved whatever the recording mode, each as true only when its value is ON.
        AppPreferences.setGuide(getGuide() == Guide.ON, context);
        // ミラー
        AppPreferences.setMirror(getMirror() == Mirror.ON, context);
        // トリム
        AppPreferences.setTrim(getTrim() == Trim.ON, context);
    }

    /**
     * トグル情報を文字列化
     *
     * @return トグル情報を書式化した文字列
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + mLefty + ", " + mGuide + ", " + mMirror + ", " + mTrim + "]";
    }

    // === getter setter ===
    public Lefty getLefty() {
        return mLefty;
    }

    public void setLefty(Lefty lefty) {
        mLefty = lefty;
    }

    public Guide getGuide() {
        return mGuide;
    }

    public void setGuide(Guide guide) {
        mGuide = guide;
    }

    public Mirror getMirror() {
        return mMirror;
    }

    public void setMirror(Mirror mirror) {
        mMirror = mirror;
    }

    public Trim getTrim() {
        return mTrim;
    }

    public void setTrim(Trim trim) {
        mTrim = trim;
    }
}
