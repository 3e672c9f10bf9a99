/*
 * Shows the calibration information screen, stores calibration status values that arrive by local
 * broadcast while the screen is resumed, and after a two-second delay opens the next screen chosen
 * from the stored status. The receiver is registered in onResume and unregistered in onPause.
 * onPause also clears mToNextRunnable, so a delayed step that is still pending does nothing when
 * it fires. toNextView reads the value that the receiver saved through AppPreferences, so a status
 * received before the delay ends decides where the screen goes.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;

public class CalibrationInfomationActivity extends MTCommonActivity {

    private static final String TAG = "CalibrationInfomationActivity";

    /**
     * Created once in onCreate and reused for each register and unregister pair in onResume and
     * onPause.
     */
    private BroadcastReceiver mMTGolfEventReceiver;

    /**
     * Holds the delayed step most recently scheduled. run() compares itself with this field, so
     * setting it to null or to a newer runnable cancels an older post without removing it from the
     * handler.
     */
    private Runnable mToNextRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        setContentView(R.layout.activity_calibration_infomation);

        mMTGolfEventReceiver = new MTGolfEventReceiver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_CALIBRATION_STATUS");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMTGolfEventReceiver, filter);

        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_m02_1);

        // after a delay, move on only if this screen is still in the foreground
        mToNextRunnable = new Runnable() {
            @Override
            public void run() {
                // Each onResume posts a new runnable. An older one that fires after a pause, or
                // after a later resume, finds a different value here and returns, so only the
                // latest post can navigate.
                if (mToNextRunnable != this) {
                    return;
                }
                mToNextRunnable = null;
                // When the app reports no foreground activity, navigation still happens; otherwise
                // it happens only when the recorded name equals this class's simple name.
                if (mApp.getForegroundActivity() != null) {
                    if (mApp.getForegroundActivity().equals(CalibrationInfomationActivity.class.getSimpleName()))
                        toNextView();
                } else {
                    toNextView();
                }
            }
        };
        // 2000 ms, which gives a calibration status broadcast time to arrive and be stored before
        // toNextView reads it.
        HandlerUtil.postOnMainLooper(mToNextRunnable, 2000);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // When the finish state is set, returning to this screen closes it instead of showing it
        // again.
        if (mApp.getMTFinishState()) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        // After this, a delayed step that fires while the screen is paused returns early at the
        // identity check.
        mToNextRunnable = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMTGolfEventReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        case android.R.id.home:
            result = true;
            finish();
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    private class MTGolfEventReceiver extends BroadcastReceiver {
        Activity mAct;
        public MTGolfEventReceiver(Activity act) {
            mAct = act;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_CALIBRATION_STATUS":
                    // A missing extra defaults to 0, which toNextView treats as both bits clear,
                    // so it opens GeomagnetismCalibrationActivity.
                    int calibration_status = intent.getIntExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.CALIBRATION_STATUS", 0);
                    AppPreferences.setCalibrationStatus(calibration_status, mAct);
                    Log.d(TAG, "calibration status="+calibration_status);
                    break;
                default:
                    Log.w(TAG, "Unknown action: \"" + action + "\"");
                    break;
            }
        }
    }

    private void toNextView() {
        int calibration_status = AppPreferences.getCalibrationStatus(this);
        Log.d(TAG, "toNextView calibration status="+calibration_status);
        Intent it;
        // Bit 4 is checked first, then bit 1. For example, status 1 opens
        // GeomagnetismCalibrationActivity, status 4 opens Calibration1Activity, and status 5 (4
        // plus 1) goes to toLiveView.
        if((calibration_status & 4) == 0) {
            it = new Intent(CalibrationInfomationActivity.this, GeomagnetismCalibrationActivity.class);
            it.putExtra("SWITCH_MODE", mSwitchMode);
            startActivity(it);
        } else if ((calibration_status & 1) == 0) {
            it = new Intent(CalibrationInfomationActivity.this, Calibration1Activity.class);
            it.putExtra("SWITCH_MODE", mSwitchMode);
            startActivity(it);
        } else {
            toLiveView();
        }
    }
}
