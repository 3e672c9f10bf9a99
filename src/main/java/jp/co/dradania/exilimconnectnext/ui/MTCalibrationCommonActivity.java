package jp.co.dradania.exilimconnectnext.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;

/**
 * Base of the calibration steps (geomagnetism -> calibration 1 "relax" -> calibration 3
 * "address"). Each subclass puts the motion tracker into its step's mode when it resumes; this
 * class listens for the tracker's calibration events, lets the subclass show "detecting" and
 * "OK", stores the calibration status and then goes on to the next step, and after the last one
 * to the live view. SWITCH_MODE (the live-view mode chosen by the user) is passed along.
 *
 * Events (MT_GOLF_EVENT [id, status]): id 2 = the step's measurement ended (the tracker is
 * computing), id 3 = the step's result (0 success, 1 failed: the tracker restarts the step, other
 * values are errors).
 */
public abstract class MTCalibrationCommonActivity extends MTCommonActivity {
    private static final String TAG = MTCalibrationCommonActivity.class.getSimpleName();

    private static final String ACTION_DID_RECEIVE_MT_GOLF_EVENT =
            "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_MT_GOLF_EVENT";
    private static final String ACTION_DID_RECEIVE_MT_GOLF_CONTROL_POINT =
            "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_MT_GOLF_CONTROL_POINT";
    private static final String ACTION_DID_RECEIVE_CALIBRATION_STATUS =
            "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_CALIBRATION_STATUS";
    private static final String EXTRA_EVENT_ID =
            "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.EVENT_ID";
    private static final String EXTRA_EVENT_STATUS =
            "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.EVENT_STATUS";
    private static final String EXTRA_REQUEST_COMMAND_ID =
            "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.REQUEST_COMMAND_ID";
    private static final String EXTRA_RESPONSE_VALUE =
            "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.RESPONSE_VALUE";
    private static final String EXTRA_CALIBRATION_STATUS =
            "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.CALIBRATION_STATUS";

    /** Calibration step measurement ended; the tracker is computing the result. */
    private static final int EVENT_ID_CALIBRATION_END = 2;
    /** Calibration step result. */
    private static final int EVENT_ID_CALIBRATION_RESULT = 3;
    private static final int EVENT_STATUS_SUCCESS = 0;
    private static final int EVENT_STATUS_CALIBRATION_FAILED = 1;

    private static final byte COMMAND_SWITCH_MODE = 1;
    private static final int RESPONSE_OK = 1;

    /** How long "OK" stays on screen before the next step. */
    private static final long NEXT_STEP_DELAY_MSEC = 1500L;
    private static final long READ_STATUS_DELAY_MSEC = 200L;

    private final BroadcastReceiver mCalibrationReceiver = new CalibrationReceiver();

    private boolean mIsResumed;
    private boolean mIsSucceeded;
    private boolean mIsMovedToNext;
    private boolean mIsErrorShown;
    /** Counts resumes, so a pending move from an earlier run of the step is dropped. */
    private int mResumeCount;

    /** The subclass shows that the measurement ended and the result is being computed. */
    protected abstract void onCalibrationEnd();

    /** The subclass shows that the step succeeded. */
    protected abstract void onCalibrationSuccess();

    @Override
    protected void onResume() {
        super.onResume();
        mIsResumed = true;
        mResumeCount++;
        mIsSucceeded = false;
        mIsMovedToNext = false;

        IntentFilter filter = new IntentFilter(ACTION_DID_RECEIVE_MT_GOLF_EVENT);
        filter.addAction(ACTION_DID_RECEIVE_MT_GOLF_CONTROL_POINT);
        filter.addAction(ACTION_DID_RECEIVE_CALIBRATION_STATUS);
        LocalBroadcastManager.getInstance(this).registerReceiver(mCalibrationReceiver, filter);
    }

    @Override
    protected void onPause() {
        mIsResumed = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCalibrationReceiver);
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The MT flow has been closed meanwhile; do not show a calibration step again.
        if (mApp.getMTFinishState()) {
            finish();
        }
    }

    /**
     * Decodes the drawable down-sampled to about the view's size (call it once the view is laid
     * out) and sets it on the view. Calibration pictures are large bitmaps.
     */
    protected void setDecodeImageFromResource(int drawableRes, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        int reqWidth = imageView.getWidth();
        int reqHeight = imageView.getHeight();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), drawableRes, options);

        int sampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0 && options.outWidth > 0 && options.outHeight > 0) {
            // largest power of two that keeps both sides at least the view's size
            while ((options.outWidth / (sampleSize * 2)) >= reqWidth
                    && (options.outHeight / (sampleSize * 2)) >= reqHeight) {
                sampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawableRes, options);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(drawableRes);
        }
    }

    private class CalibrationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case ACTION_DID_RECEIVE_MT_GOLF_EVENT: {
                    int eventId = intent.getIntExtra(EXTRA_EVENT_ID, 0);
                    int eventStatus = intent.getIntExtra(EXTRA_EVENT_STATUS, 0);
                    Log.d(TAG, "MT golf event id=" + eventId + " status=" + eventStatus);
                    onCalibrationEvent(eventId, eventStatus);
                    break;
                }
                case ACTION_DID_RECEIVE_MT_GOLF_CONTROL_POINT: {
                    byte commandId = intent.getByteExtra(EXTRA_REQUEST_COMMAND_ID, (byte) 0);
                    int responseValue = intent.getIntExtra(EXTRA_RESPONSE_VALUE, 0);
                    Log.d(TAG, "MT golf control point command=" + commandId + " response=" + responseValue);
                    // The step's mode switch was refused: calibration cannot run.
                    if (commandId == COMMAND_SWITCH_MODE && responseValue != RESPONSE_OK) {
                        showErrorAndReturnToTop();
                    }
                    break;
                }
                case ACTION_DID_RECEIVE_CALIBRATION_STATUS: {
                    int status = intent.getIntExtra(EXTRA_CALIBRATION_STATUS, 0);
                    Log.d(TAG, "calibration status=" + status);
                    AppPreferences.setCalibrationStatus(status, MTCalibrationCommonActivity.this);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void onCalibrationEvent(int eventId, int eventStatus) {
        switch (eventId) {
            case EVENT_ID_CALIBRATION_END:
                if (eventStatus == EVENT_STATUS_SUCCESS) {
                    onCalibrationEnd();
                } else {
                    showErrorAndReturnToTop();
                }
                break;
            case EVENT_ID_CALIBRATION_RESULT:
                if (eventStatus == EVENT_STATUS_SUCCESS) {
                    if (mIsSucceeded) {
                        return;
                    }
                    mIsSucceeded = true;
                    onCalibrationSuccess();
                    // the status is stored when it arrives (receiver above)
                    mApp.readCalibrationStatus(getAddress(), READ_STATUS_DELAY_MSEC);
                    final int resumeCount = mResumeCount;
                    HandlerUtil.postOnMainLooper(new Runnable() {
                        @Override
                        public void run() {
                            if (resumeCount == mResumeCount) {
                                toNextStep();
                            }
                        }
                    }, NEXT_STEP_DELAY_MSEC);
                } else if (eventStatus == EVENT_STATUS_CALIBRATION_FAILED) {
                    // The tracker restarts the step by itself; start this screen over so the
                    // instructions are shown again.
                    Toast.makeText(this, R.string.calibration_failed, Toast.LENGTH_LONG).show();
                    recreate();
                } else {
                    showErrorAndReturnToTop();
                }
                break;
            default:
                // other events do not belong to calibration
                break;
        }
    }

    /**
     * Geomagnetism -> Calibration1 -> Calibration3 -> live view. Only while this step is in the
     * foreground, and only once.
     */
    private void toNextStep() {
        if (!mIsResumed || isFinishing() || mIsMovedToNext) {
            return;
        }
        mIsMovedToNext = true;

        Class<?> next = null;
        if (this instanceof GeomagnetismCalibrationActivity) {
            next = Calibration1Activity.class;
        } else if (this instanceof Calibration1Activity) {
            next = Calibration3Activity.class;
        }

        if (next != null) {
            Intent intent = new Intent(this, next);
            intent.putExtra("SWITCH_MODE", mSwitchMode);
            startActivity(intent);
            finish();
        } else {
            toLiveView();
        }
    }

    private void showErrorAndReturnToTop() {
        if (mIsErrorShown || isFinishing()) {
            return;
        }
        mIsErrorShown = true;
        AlertDialogFragment alert = AlertDialogFragment.newInstance();
        alert.setMessage(R.string.error_occurred);
        alert.setPositiveButton(R.string.ok);
        alert.setPositiveButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(MTCalibrationCommonActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        alert.showAlert(this);
    }
}
