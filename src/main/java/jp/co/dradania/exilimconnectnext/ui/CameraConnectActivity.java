/*
 * Waits for a camera connection and then forwards to the multi-view or remote-capture screen. The
 * Intent extras choose the action bar title and the instruction text, and the button opens Wi-Fi
 * settings. When those settings return with an SSID, a progress spinner and a 15-second connection
 * timer start. MyReceiver is registered only between onResume and onPause: a PHASE broadcast with
 * MESSAGE 5 stops the timer and the spinner and opens the matching screen, while an expired timer
 * shows a failure alert. onPause cancels the timer, so leaving the screen ends any pending wait.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.camera.params.Cause;
import jp.co.dradania.exilimconnectnext.camera.params.ConnectedCameraAppMode;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;
import jp.co.dradania.exilimconnectnext.util.ProgressDialogFragment;

public class CameraConnectActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "CameraConnectActivity";

    private App mApplicationContext;
    /**
     * Registers and unregisters itself with the IntentFilter that its own filter() builds.
     */
    private BroadcastReceiverWithFilter mReceiver = new MyReceiver();

    /**
     * Extra key for a serialized AppMode; it selects the title, the message and the analytics
     * screen.
     */
    public static final String EXTRA_APP_MODE = "APP_MODE";
    /**
     * Extra key for one of the WIFI_MODE_ constants below; if the extra is absent,
     * WIFI_MODE_BY_WIFI is used.
     */
    public static final String EXTRA_WIFI_MODE = "WIFI_MODE";

    /**
     * Request code passed to showWifiSetting and checked again in onActivityResult.
     */
    private static final int ACTIVITY_WIFI_SETTING = 1;

    public static final int WIFI_MODE_BY_WIFI = 0;
    public static final int WIFI_MODE_WAKEUP_BY_BLE = 1;

    /**
     * 15000 ms, which is 15 seconds.
     */
    private static final int WIFI_CONNECTION_TIMEOUT_MSEC = 15000;
    private int mWifiMode = WIFI_MODE_BY_WIFI;

    /**
     * Stays true until the first notification-state broadcast triggers a wakeup. After that it is
     * false, so later broadcasts with the same action do nothing for the life of this activity
     * instance.
     */
    private boolean mIsSendBleNotify = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate");

        setContentView(R.layout.activity_camera_connect);
        mApplicationContext = App.getApp(this);

        findViewById(R.id.buttonWiFi).setOnClickListener(this);

        Intent it = getIntent();
        if (it != null) {
            // If the extra is absent, appMode is null and neither comparison matches. The title
            // then becomes look_in_camera_s_photo and the analytics screen becomes the remote
            // variant.
            AppMode appMode = (AppMode) it.getSerializableExtra(EXTRA_APP_MODE);
            mWifiMode = it.getIntExtra(EXTRA_WIFI_MODE, WIFI_MODE_BY_WIFI);

            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                int iTitleId = appMode == AppMode.LIVEVIEW ? R.string.live_view : R.string.look_in_camera_s_photo;
                actionBar.setTitle(iTitleId);
            }
            TextView tv = (TextView)findViewById(R.id.wifiMessageTextView);

            // messages
            if (mWifiMode == WIFI_MODE_BY_WIFI) {
                if (appMode == AppMode.WEBSERVER) {
                    if(mApplicationContext.isGolfApp() || mApplicationContext.isBizApp()){
                        tv.setText(R.string.connecting_to_camera_message);
                    }else{
                        tv.setText(R.string.fmt_waiting_wi_fi_message);
                    }

                } else {
                    if(mApplicationContext.isGolfApp() || mApplicationContext.isBizApp()){
                        tv.setText(R.string.connecting_to_camera_message);
                    }else{
                        tv.setText(R.string.start_up_the_camera_s_shoot_with_phone_function_and_make_a_wi_fi_connection_with_the_access_point_that_appears_on_the_screen);
                    }
                }
            } else {
                tv.setText(R.string.connecting_to_wi_fi_message);
            }

        	GoogleAnalyticsSender.sendGAScreen((appMode == AppMode.WEBSERVER) ? R.string.ga_screen_d03_1_multi_android : R.string.ga_screen_d03_1_remote_android);
        }
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");

        // Back and Up navigation both reset the app mode to NONE before leaving this screen.
        mApplicationContext.setAppMode(AppMode.NONE);

        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i(TAG, "onResume");

        mReceiver.register(this);

        // When the timer is not running, any spinner left from an earlier wait is removed. When it
        // is running, the spinner stays until the timer fires or a PHASE broadcast arrives.
        if (!mApplicationContext.getConnectionTimer().wasStarted()) {
            dismissConnectingProgressDialog();
        }

        // already connected: go straight to the camera screen
        CameraManager cameraManager = mApplicationContext.firstCameraManager();
        if (cameraManager != null) {
            if (cameraManager.isConnected()) {
    	        simulateStartCameraActivity(cameraManager);
            }
        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");

        // Wi-Fi 接続タイマー停止
        mApplicationContext.getConnectionTimer().cancelStart();

        mReceiver.unregister(this);

        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        case android.R.id.home:
            result = true;

            mApplicationContext.setAppMode(AppMode.NONE);

            finish();
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonWiFi) {
            showWifiSetting();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");

        // A wait starts only for the Wi-Fi settings request in Wi-Fi mode. In BLE wake-up mode, a
        // return from settings is ignored.
        if (requestCode == ACTIVITY_WIFI_SETTING && mWifiMode == WIFI_MODE_BY_WIFI) {
            // Wi-Fi 設定の終了
            String SSID = mApplicationContext.getConnectedSSID();
            // The condition passes only for a non-null, non-empty SSID. An empty SSID also takes
            // the else branch and logs the null message.
            if (SSID != null && (SSID == null || SSID.compareTo("") != 0)) {
                // プログレス表示とタイムアウトタイマーの開始
                showConnectingProgressDialog(SSID);
                Log.i(TAG, "Wifi connection timer.");
                // The timer is cancelled before it is started, so each return from settings begins
                // a fresh 15-second wait.
                mApplicationContext.getConnectionTimer().cancelStart();
                mApplicationContext.getConnectionTimer().start(new Runnable() {

                    @Override
                    public void run() {
                        // runOnUiThread makes the dialog changes run on the UI thread, whichever
                        // thread the timer calls back on.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Log.i(TAG, "Wifi connection timer timeout!");
                                dismissConnectingProgressDialog();
                                showWiFiAlert();
                            }
                        });
                    }
                }, WIFI_CONNECTION_TIMEOUT_MSEC);
            } else {
                Log.i(TAG, "[SSID] is null");
            }
        }
    }

    /**
     * Goes through the same navigation path as a PHASE broadcast, using the mode and address
     * stored in the manager.
     */
    private void simulateStartCameraActivity(CameraManager cameraManager) {
        Log.i(TAG,"simulateStartCameraActivity("+cameraManager+")");
        startCameraActivity(cameraManager.getMode(), cameraManager.getCameraAddressInfo());
    }

    private class MyReceiver extends BroadcastReceiverWithFilter {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            switch(action) {
            case "PHASE":
                int message = intent.getIntExtra("MESSAGE", 0);
                // MESSAGE defaults to 0 when absent, so only an explicit 5 moves on; any other
                // value is ignored.
                if (message == 5) {
                    // カメラ機能のアドレスを取得
                    CameraAddressInfo address = intent.getParcelableExtra("ADDRESS");

                    // 選択された機能の動作モードを取得
                    ConnectedCameraAppMode mode = (ConnectedCameraAppMode) intent.getSerializableExtra("MODE");

                    // Wi-Fi 接続タイマー と プログレスを停止
                    mApplicationContext.getConnectionTimer().cancelStart();
                    dismissConnectingProgressDialog();

                    // 各画面へ遷移
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            startCameraActivity(mode, address);
                        }
                    });
                }
                break;

            case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC":
                // The first notification-state broadcast sends one more wakeup to the BLE address
                // carried in the extra, passing 100 along.
                if (mIsSendBleNotify) {
                    Log.d(TAG, "Will send 2nd wakeupBleDevice");
                    String bleAddress = intent.getStringExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.ADDRESS");
                    mApplicationContext.wakeupBleDevice(bleAddress, 100);
                    mIsSendBleNotify = false;
                }
                break;
            default:
                break;
            }
        }

        @Override
        public IntentFilter filter() {
            return filterWithActions(
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC",
                    "PHASE");
        }
    }

    /**
     * WEB opens MultiViewActivity and LIVE opens RemoteCaptureActivity, each with ADDRESS and
     * FIRST set to true, and then finishes so that Back does not return here. PUSH does nothing
     * and the screen stays open.
     */
    private void startCameraActivity(final ConnectedCameraAppMode inMode, CameraAddressInfo inAddress) {
        switch (inMode) {
        case WEB:
            {
            Intent intent = new Intent(CameraConnectActivity.this, MultiViewActivity.class);
            intent.putExtra("ADDRESS", inAddress);
            intent.putExtra("FIRST", true);
            startActivity(intent);
            finish();
            }
            break;
        case PUSH:
            break;
        case LIVE:
        {
            Intent intent = new Intent(CameraConnectActivity.this,
                    RemoteCaptureActivity.class);
            intent.putExtra("ADDRESS", inAddress);
            intent.putExtra("FIRST", true);
            startActivity(intent);
            finish();
        }
        break;
        default:
            // Any other mode disconnects the camera at that address, if a manager exists for it,
            // and shows an error naming the mode.
            Log.w(TAG, "\"" + inMode.getString() + "\" is unknown mode.");
    
            CameraManager cameraManager = mApplicationContext.cameraManagerFromAddress(inAddress);
            if (cameraManager != null) {
                cameraManager.disconnect(Cause.NORMAL, null);
            }

            // エラー表示
            runOnUiThread(new Runnable() {
    
                @Override
                public void run() {
                    AlertUtil.errorAlert(CameraConnectActivity.this, getString(R.string.can_t_support_this_camera) + " (\"" + inMode.getString() + "\" is unknown mode)");
                }
            });
    
            break;
        }
    }

    private void showWiFiAlert() {
    	AlertDialogFragment adf = AlertDialogFragment.newInstance();
    	adf.setTitle(R.string.connection_failed);
    	adf.setMessage(R.string.fail_to_connect_via_wi_fi);
    	adf.setPositiveButton(R.string.to_wi_fi_settings);
    	// A one-element array lets the positive-button listener set a flag that the dismiss
    	// listener reads later, because a captured local variable cannot be reassigned.
    	final boolean[] openingWifiSetting = { false };
    	adf.setPositiveButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openingWifiSetting[0] = true;
                showWifiSetting();
            }
        });
    	// Dismissing the failure alert closes this screen, unless Wi-Fi settings were opened from it.
    	adf.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!openingWifiSetting[0]) {
                    finish(); 
                }
            }
        });
    	adf.showAlert(this);
    }

    private void showWifiSetting() {

        // The result comes back in onActivityResult with ACTIVITY_WIFI_SETTING, which may start
        // the connection wait.
        mApplicationContext.showWifiSetting(this, ACTIVITY_WIFI_SETTING);
    }

    private void showConnectingProgressDialog(String ssid) {
    	// The SSID is formatted into the fmt_connecting_wi_fi text, and no cancel listener is set.
    	new ProgressDialogFragment.Builder()
    	.setMessage(String.format(getString(R.string.fmt_connecting_wi_fi), ssid))
    	.setProgressStyle(ProgressDialog.STYLE_SPINNER)
    	.setOnCancelListener(null)
    	.show(this);
    }

    private void dismissConnectingProgressDialog() {
    	ProgressDialogFragment.dismissIfExists(this);
    }
}
