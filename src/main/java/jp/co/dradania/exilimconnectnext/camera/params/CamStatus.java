package jp.co.dradania.exilimconnectnext.camera.params;

import android.util.Log;

import org.json.JSONObject;

/**
 * Camera status polled after a shot: the message the camera shows while busy, whether it can
 * shoot, whether a new latest image exists and whether a burst is finished.
 */
public class CamStatus {
    private static final String TAG = CamStatus.class.getSimpleName();

    // === CONSTANT ===
    public static final String KEY_WAIT_MSG = "wait_msg";
    public static final String KEY_CAPTURE = "capture";
    public static final String KEY_LATEST = "latest";
    public static final String KEY_CONT_DONE = "cont_done";

    /**
     * Message the camera is showing; the int is its wire value.
     */
    public enum WaitMsg {
        NONE(0),
        PROCESSING_IMAGE_IN_CAMERA(1),
        CAPTURING_VIDEO(2),
        PROCESSING_IMAGES(3);

        private final int mValue;

        WaitMsg(int value) {
            mValue = value;
        }

        /**
         * Unmatched codes give NONE, never null.
         */
        static WaitMsg fromJson(int jsonValue) {
            for (WaitMsg waitMsg : values()) {
                if (waitMsg.mValue == jsonValue) {
                    return waitMsg;
                }
            }
            return NONE;
        }
    }

    // === INSTANCE ===
    private WaitMsg mWaitMsg = WaitMsg.NONE;
    private boolean mIsEnableCapture;
    private boolean mIsEnableLatest;
    private boolean mIsContDone;

    public CamStatus() {
    }

    /**
     * JSONから状態を読み込む
     *
     * @param json 状態を持つJSON
     * @return このインスタンス
     */
    public CamStatus fromJson(JSONObject json) {
        // Absent keys leave their field as it was. A read failure stops the keys after it but
        // keeps those already read.
        try {
            if (json.has(KEY_WAIT_MSG))
                mWaitMsg = WaitMsg.fromJson(json.getInt(KEY_WAIT_MSG));
            if (json.has(KEY_CAPTURE))
                mIsEnableCapture = json.getInt(KEY_CAPTURE) != 0;
            if (json.has(KEY_LATEST))
                mIsEnableLatest = json.getInt(KEY_LATEST) != 0;
            if (json.has(KEY_CONT_DONE))
                mIsContDone = json.getInt(KEY_CONT_DONE) != 0;
        } catch (Exception e) {
            Log.e(TAG, "Exception caught: " + e);
        }
        return this;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + mWaitMsg + ", capture=" + mIsEnableCapture
                + ", latest=" + mIsEnableLatest + ", contDone=" + mIsContDone + "]";
    }

    // === getter ===
    /**
     * Never null.
     */
    public WaitMsg getWaitMsg() {
        return mWaitMsg;
    }

    public boolean isEnableCapture() {
        return mIsEnableCapture;
    }

    public boolean isEnableLatest() {
        return mIsEnableLatest;
    }

    public boolean isContDone() {
        return mIsContDone;
    }
}
