/*
 * Shows the phone's current date and time, refreshed every second. On a button press it sends that
 * time with a time-zone offset to the camera found from the launching intent's address, and closes
 * once the camera answers. The ticking Handler is cleared and dropped in onPause and recreated in
 * onResume, so the display only updates in the foreground. A camera-lost receiver is registered
 * over the same span. Each resume also checks Wi-Fi and returns to MainActivity when it is down,
 * showing an alert first unless this is the golf app.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;

import org.json.JSONObject;

/**
 * setup dateTime.
 */
public class SetupDateTimeActivity extends Activity implements View.OnClickListener {

    private static final String TAG = SetupDateTimeActivity.class.getSimpleName();

    public static final String EXTRA_ADDRESS = "ADDRESS";

    /**
     * Null when there is no intent or no manager for the address; setting the time then only logs
     * an error.
     */
    private CameraManager mCameraManager;
    private TextView mCurrentDateTime;

    /**
     * Tick interval in milliseconds.
     */
    private final static int DELAY = 1000;

    /**
     * Null between onPause and onResume; a non-null handler means ticking was started on it.
     */
    private Handler _handler = new Handler();

    private BroadcastReceiverWithFilter mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_datetime);

        Intent intent = getIntent();
        if (intent != null) {
            CameraAddressInfo addressInfo = intent.getParcelableExtra(EXTRA_ADDRESS);
            mCameraManager = App.getApp(this).cameraManagerFromAddress(addressInfo);
        }

        mCurrentDateTime = (TextView)findViewById(R.id.setup_datetime_value);

        Button execButton = (Button)findViewById(R.id.setup_datetime_exec);
        execButton.setOnClickListener(this);

        // Shows the time at once and schedules the repeating tick on the handler created with the
        // field.
        startTicking();

        // Created here but registered only from onResume to onPause.
        mReceiver = new CameraLostReceiverReturnToTop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mReceiver.register(this);

        // The handler is only null after onPause, so the first resume keeps the ticking started in
        // onCreate, while later resumes restart it.
        if (_handler == null) {
            _handler = new Handler();
            startTicking();
        }

        App app = App.getApp(this);

        // Checked on every resume, including the first.
        if (app.isWiFiConnected() == false) {
            returnToTopForEnterForeground(app);
        }
    }

    @Override
    protected void onPause() {
        if(_handler != null) {
            // The handler is nulled after clearing it; onResume creates a new one and restarts
            // ticking.
            _handler.removeCallbacksAndMessages(null);
            _handler = null;
        }
        mReceiver.unregister(this);
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.setup_datetime_exec) {
            setDateTimeToCamera();
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item)
    {
        switch( item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startTicking() {
        updateDateTime();

        // The runnable reposts itself on the current _handler every DELAY ms, and removing its
        // callbacks in onPause ends the chain.
        _handler.postDelayed(new Runnable() {
            public void run() {
                updateDateTime();
                //ハンドラーの変数を解放し忘れるとリークするので注意
                _handler.postDelayed(this, DELAY);
            }
        }, DELAY);
    }

    private void updateDateTime() {
        // In Android DateFormat, "kk" is the hour of the day from 00 to 23, like "HH". The
        // display uses slashes in the date.
        CharSequence cs = DateFormat.format("yyyy/MM/dd kk:mm:ss", Calendar.getInstance());

        String dateTime = cs.toString();
        mCurrentDateTime.setText(dateTime);

        Log.i(TAG, "update DateTime" + dateTime);
    }

    private void setDateTimeToCamera() {

        // Unlike the display, the camera string uses colons between year, month and day.
        CharSequence cs = DateFormat.format("yyyy:MM:dd kk:mm:ss", Calendar.getInstance());
        final String theDate = cs.toString();
        // This value is sent unchanged unless the camera reports a time-zone field.
        int theOffset = 90000;

        if (mCameraManager != null && mCameraManager.hasTimeZoneField())
            theOffset = TimeZone.getDefault().getRawOffset() / 1000;

        Log.i(TAG, "setDateTime: " + theDate);

        if (mCameraManager != null) {

            JsonHttpURLConnectionTask.CompletionHandler handler =
                new JsonHttpURLConnectionTask.CompletionHandler() {
                    @Override
                    public void onResponse(HttpURLConnectionResponse response,
                                           JSONObject jsonObject, Exception exception) {
                        // Both outcomes finish the screen; a failure is only logged and shows no
                        // alert.
                        if (HttpURLConnectionResponse.isOK(response)) {
                            finish();
                        } else {
                            Log.w(TAG, "Alert: setDateTime fail: " +
                                    theDate);
                            finish();
                        }
                    }
                };

            // The request completes through the handler above, which is what closes this screen.
            mCameraManager.getApi().setDateTime(theDate, theOffset, handler);

        } else {
            Log.e(TAG, "cameraService is null");
        }
    }

    /**
     * Return to the top activity, showing a network error alert first
     * unless this is the golf app.
     *
     * @param app the App
     */
    private void returnToTopForEnterForeground(App app) {
        if (app.isGolfApp()) {
            finishActivityToTop();
        } else {
            // display an alert
            showNetworkErrorAlertToTop();
        }
    }

    private void showNetworkErrorAlertToTop() {
        AlertUtil.showAlert(this,
                0,
                R.string.network_error,
                R.string.fail_to_connect_via_wi_fi,
                R.string.ok,
                0, (dialog, which) -> finishActivityToTop());
    }

    private void finishActivityToTop() {

        // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and removes the
        // activities above it in the task, and finish() closes this one as well.
        Intent intent = new Intent(SetupDateTimeActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
