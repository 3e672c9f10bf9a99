/*
 * Drives the screen shown while the phone joins a camera over Wi-Fi, then hands off to the right
 * viewing screen. The button opens the system Wi-Fi settings. On return in plain Wi-Fi mode, a
 * spinner and the app's shared 15-second connection timer start; in BLE wake-up mode, an already
 * connected camera manager is routed at once. A "PHASE" broadcast with message id 5 carries the
 * camera address and mode, stops the timer and routes through startCameraActivity to a remote
 * capture, multi-view or MT-mode screen. Back and home go through cancelConnect, which disconnects
 * or waits for cancellation before the screen is left.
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

import java.util.Timer;
import java.util.TimerTask;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.camera.params.CameraApiVersion;
import jp.co.dradania.exilimconnectnext.camera.params.Cause;
import jp.co.dradania.exilimconnectnext.camera.params.ConnectedCameraAppMode;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;
import jp.co.dradania.exilimconnectnext.util.ProgressDialogFragment;

import org.json.JSONObject;

public class MTCameraConnectActivity extends Activity implements View.OnClickListener {
    private static final String TAG = MTCameraConnectActivity.class.getSimpleName();
    /**
     * Intent extra keys read in onCreate: the app mode as a serializable AppMode, and the Wi-Fi
     * mode as one of the two int constants below, defaulting to WIFI_MODE_BY_WIFI when absent.
     */
    public static final String EXTRA_APP_MODE = "APP_MODE";
    public static final String EXTRA_WIFI_MODE = "WIFI_MODE";
    public static final int WIFI_MODE_BY_WIFI = 0;
    public static final int WIFI_MODE_WAKEUP_BY_BLE = 1;
    /**
     * Request code passed to the Wi-Fi settings screen and matched again in onActivityResult.
     */
    private static final int ACTIVITY_WIFI_SETTING = 1;
    /**
     * 15000 ms that the shared connection timer waits after returning from Wi-Fi settings before
     * the spinner is closed and the failure alert is shown.
     */
    private static final int WIFI_CONNECTION_TIMEOUT_MSEC = 1000 * 15;

    private App mApplicationContext;

    private AppMode mAppMode;
    /**
     * Registered in onResume and unregistered in onPause, so phase and BLE notifications are
     * handled only while this screen is in the foreground.
     */
    private BroadcastReceiverWithFilter mReceiver = new MyReceiver();

    private int mWifiMode = WIFI_MODE_BY_WIFI;
    /**
     * Lets only the first notification-state broadcast trigger the second wake-up request; later
     * ones are ignored for the life of this activity instance.
     */
    private boolean mIsSendBleNotify = true;

    /**
     * Lets cancelConnect report when teardown has finished; the caller decides whether to leave
     * the screen.
     */
    private interface CancelConnectionCallBack {
        void onCancelConnectionCallBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_mt_camera_connect);

        mApplicationContext = App.getApp(this);
        // Records this screen as the previous activity; onPause records it again.
        mApplicationContext.setPrevActivity(MTCameraConnectActivity.class.getSimpleName());

        findViewById(R.id.buttonWiFi).setOnClickListener(this);

        Intent theIntent = getIntent();
        if (theIntent != null) {
            // May be null if the extra is absent; the comparisons below then pick the non-live
            // title and the remote analytics screen id.
            mAppMode = (AppMode) theIntent.getSerializableExtra(EXTRA_APP_MODE);
            mWifiMode = theIntent.getIntExtra(EXTRA_WIFI_MODE, WIFI_MODE_BY_WIFI);
            ActionBar theActionBar = this.getActionBar();
            if (theActionBar != null) {
                theActionBar.setTitle((mAppMode == AppMode.LIVEVIEW) ? R.string.introduction_title_remote_mt : R.string.look_in_camera_s_photo);
            }
            TextView theTextView = findViewById(R.id.wifiMessageTextView);
            // All three branches set the same connecting message.
            if (mWifiMode == WIFI_MODE_BY_WIFI) {
                if (mAppMode == AppMode.WEBSERVER) {
                    theTextView.setText(R.string.connecting_message);
                } else {
                    theTextView.setText(R.string.connecting_message);
                }
            } else {
                theTextView.setText(R.string.connecting_message);
            }
            // Reports a screen view for analytics, using the multi-view id for WEBSERVER and the
            // remote id for any other mode.
            GoogleAnalyticsSender.sendGAScreen(mAppMode == AppMode.WEBSERVER
                    ? R.string.ga_screen_d03_1_multi_android
                    : R.string.ga_screen_d03_1_remote_android);
        }
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        // With no camera manager there is nothing to tear down, so back acts at once. Otherwise
        // the default back action runs only when cancelConnect calls back, which it skips when a
        // cancellation is already reserved.
        CameraManager theCameraManager = mApplicationContext.firstCameraManager();
        if (theCameraManager == null) {
            super.onBackPressed();
        } else {
            cancelConnect(new CancelConnectionCallBack() {
                @Override
                public void onCancelConnectionCallBack() {
                    MTCameraConnectActivity.super.onBackPressed();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        mReceiver.register(this);

        // 接続タイマーが動いていなければ Progress を閉じる
        if (!mApplicationContext.getConnectionTimer().wasStarted()) {
            dismissConnectingProgressDialog();
        }

        // A connected manager is routed at once. A missing manager leads to the BLE and MT checks
        // below. A manager that exists but is not yet connected does nothing here, and the PHASE
        // broadcast is awaited.
        CameraManager theCameraManager = mApplicationContext.firstCameraManager();
        if (theCameraManager != null && theCameraManager.isConnected()) {   // カメラに入っている
            simulateStartCameraActivity(theCameraManager);
        } else if (theCameraManager == null) {  // カメラに入っていない
            // Ends up true only when the mode is not WEBSERVER and either no BLE address is stored
            // or the first stored address is not CONNECTED.
            boolean isNeedWakeUp = true;

            // Multi View の場合は BLE 接続確認を行わない
            if (mAppMode != null && mAppMode.equals(AppMode.WEBSERVER)) {
                isNeedWakeUp = false;
            } else {
                // BLE 接続確認
                if (mApplicationContext.getBleAddressList() != null &&
                        mApplicationContext.getBleAddressList().size() != 0) {
                    // 0 番目にあるアドレスの BLE 接続状態を取得
                    if (mApplicationContext.getBleAddressList().size() > 0) {
                        String address = mApplicationContext.getBleAddressList().get(0);
                        BluetoothLeClient.ConnectionState connectionState =
                                mApplicationContext.getConnectionState(address);
                        if (connectionState == BluetoothLeClient.ConnectionState.CONNECTED) {
                            isNeedWakeUp = false;
                        }
                    } else {
                        isNeedWakeUp = false;
                    }
                }
            }

            // In the golf app, while wake-up is still needed, the first MT address that reports
            // CONNECTED opens ChooseMtModeActivity with activities above it cleared and finishes
            // this screen. The break keeps it to one launch.
            if (mApplicationContext.isGolfApp() && isNeedWakeUp) {
                // MT と BLE 接続中ならモード選択画面へ
                for (String address : mApplicationContext.getMTBleAddressList()) {
                    BluetoothLeClient.ConnectionState connectionState =
                            mApplicationContext.getConnectionStateForMT(address);
                    if (connectionState == BluetoothLeClient.ConnectionState.CONNECTED) {
                        Intent intent = new Intent(MTCameraConnectActivity.this,
                                ChooseMtModeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        mApplicationContext.setPrevActivity(MTCameraConnectActivity.class.getSimpleName());
        // Cancels any pending connection timeout so the failure alert cannot fire while another
        // screen is in front.
        mApplicationContext.getConnectionTimer().cancelStart();
        mReceiver.unregister(this);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean theReturn;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home does not wait for the callback: finish runs right after cancelConnect
                // starts, so teardown may complete after this screen is gone.
                cancelConnect(new CancelConnectionCallBack() {
                    @Override
                    public void onCancelConnectionCallBack() {
                    }
                });
                finish();
                theReturn = true;
                break;
            default:
                theReturn = super.onOptionsItemSelected(item);
        }

        return theReturn;
    }

    @Override
    public void onClick(View inView) {
        switch (inView.getId()) {
            case R.id.buttonWiFi:
                showWifiSetting();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int inRequestCode, int inResultCode, Intent inData) {
        Log.i(TAG, "onActivityResult(" + inRequestCode + ", " + inResultCode + ", " + inData + ")");
        switch (inRequestCode) {
            case ACTIVITY_WIFI_SETTING:
                // Reads the SSID now joined. For a null or empty SSID, no spinner or timer is
                // started and the user stays on this screen.
                if (mWifiMode == WIFI_MODE_BY_WIFI) {
                    String theSSID = mApplicationContext.getConnectedSSID();
                    if (theSSID == null || theSSID.compareTo("") == 0) {
                        Log.i(TAG, "[SSID] is null");
                        break;
                    }
                    showConnectingProgressDialog(theSSID);
                    Log.i(TAG, "Wifi connection timer.");
                    // Cancelling before starting means each return from settings restarts the
                    // 15-second window.
                    mApplicationContext.getConnectionTimer().cancelStart();
                    mApplicationContext.getConnectionTimer().start(new Runnable() {
                        @Override
                        public void run() {
                            // The timer callback may run off the UI thread, so the dialog work is
                            // posted with runOnUiThread.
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
                } else if (mWifiMode == WIFI_MODE_WAKEUP_BY_BLE) {
                    CameraManager theCameraManager = mApplicationContext.firstCameraManager();
                    if (theCameraManager != null && theCameraManager.isConnected()) {   // カメラに入っている
                        simulateStartCameraActivity(theCameraManager);
                    } else {
                        Log.d(TAG, "onActivityResult CameraManager is null");
                    }
                }
                break;
            default:
                break;
        }
    }

    private void simulateStartCameraActivity(CameraManager inCameraManger) {
        Log.i(TAG, "simulateStartCameraActivity(" + inCameraManger + ")");
        // Takes mode and address from a connected manager so the same routing as the PHASE
        // broadcast can run without one.
        final ConnectedCameraAppMode theMode = inCameraManger.getMode();
        final CameraAddressInfo theAddress = inCameraManger.getCameraAddressInfo();
        startCameraActivity(theMode, theAddress);
    }

    /**
     * Returns true when no manager matches the address, when the manager is not a golf camera, or
     * when its API version is VERSION_800 or later. Only an older golf camera yields false.
     */
    private boolean isCameraForMt(CameraAddressInfo inAddress) {
        CameraManager theCameraManager =
                mApplicationContext.cameraManagerFromAddress(inAddress);
        boolean isCameraForMT = theCameraManager == null ||
                !theCameraManager.isGolfCamera() ||
                theCameraManager.getApiVersion().compareTo(CameraApiVersion.VERSION_800) >= 0;
        return isCameraForMT;
    }

    private void startCameraActivity(final ConnectedCameraAppMode inMode,
                                     CameraAddressInfo inAddress) {
        // LIVE opens RemoteCaptureActivity and WEB opens MultiViewActivity. In the golf app, when
        // the camera passes isCameraForMt and some MT address is CONNECTED, LIVE opens
        // ChooseMtModeActivity and WEB opens MTMultiViewActivity instead. Every target gets
        // ADDRESS and FIRST=true, and this screen finishes.
        switch (inMode) {
            case LIVE:
                boolean needRemoteCaptureAct = true;
                if (mApplicationContext.isGolfApp()) {
                    boolean isCameraForMT = isCameraForMt(inAddress);
                    for (String address : mApplicationContext.getMTBleAddressList()) {
                        BluetoothLeClient.ConnectionState connectionState =
                                mApplicationContext.getConnectionStateForMT(address);
                        // Example: in the golf app, an older golf camera (API below VERSION_800)
                        // with an MT connected makes isCameraForMT false, so the loop launches
                        // nothing and the plain remote capture screen opens.
                        if ((connectionState == BluetoothLeClient.ConnectionState.CONNECTED)
                                && isCameraForMT) {
                            needRemoteCaptureAct = false;
                            Intent remoteCaptureIntent = new Intent(MTCameraConnectActivity.this, ChooseMtModeActivity.class);
                            remoteCaptureIntent.putExtra("ADDRESS", inAddress);
                            remoteCaptureIntent.putExtra("FIRST", true);
                            startActivity(remoteCaptureIntent);
                            finish();
                            break;
                        }
                    }
                }
                // Still true outside the golf app, or when no MT address is CONNECTED or the
                // camera fails isCameraForMt.
                if (needRemoteCaptureAct) {
                    Intent remoteCaptureIntent = new Intent(MTCameraConnectActivity.this, RemoteCaptureActivity.class);
                    remoteCaptureIntent.putExtra("ADDRESS", inAddress);
                    remoteCaptureIntent.putExtra("FIRST", true);
                    startActivity(remoteCaptureIntent);
                    finish();
                }
                break;
            // PUSH mode opens nothing and leaves this screen showing.
            case PUSH:
                break;
            case WEB:
                boolean needMultiViewActivity = true;
                if (mApplicationContext.isGolfApp()) {
                    boolean isCameraForMT = isCameraForMt(inAddress);
                    for (String address : mApplicationContext.getMTBleAddressList()) {
                        BluetoothLeClient.ConnectionState connectionState =
                                mApplicationContext.getConnectionStateForMT(address);
                        if ((connectionState == BluetoothLeClient.ConnectionState.CONNECTED)
                                && isCameraForMT) {
                            needMultiViewActivity = false;
                            Intent multiViewIntent = new Intent(MTCameraConnectActivity.this,
                                    MTMultiViewActivity.class);
                            multiViewIntent
                                    .putExtra("ADDRESS", inAddress);
                            multiViewIntent.putExtra("FIRST", true);
                            startActivity(multiViewIntent);
                            finish();
                            break;
                        }
                    }
                }
                if (needMultiViewActivity) {
                    Intent multiViewIntent = new Intent(MTCameraConnectActivity.this, MultiViewActivity.class);
                    multiViewIntent.putExtra("ADDRESS", inAddress);
                    multiViewIntent.putExtra("FIRST", true);
                    startActivity(multiViewIntent);
                    finish();
                }
                break;
            // Any other mode is treated as unsupported: the camera is disconnected without a
            // completion handler, and an error alert names the mode.
            default:
                Log.w(TAG, "\"" + inMode.getString() + "\" is unknow mode.");
                CameraManager theCameraManager =
                        mApplicationContext.cameraManagerFromAddress(inAddress);
                if (theCameraManager != null) {
                    theCameraManager.disconnect(Cause.NORMAL, null);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertUtil.errorAlert(MTCameraConnectActivity.this,
                                getString(R.string.can_t_support_this_camera)
                                        + " (\"" + inMode.getString() + "\" is unknown mode)");
                    }
                });
                break;
        }
    }

    private class MyReceiver extends BroadcastReceiverWithFilter {
        @Override
        public IntentFilter filter() {
            // Listens for two actions: the BLE client's notification-state update and the "PHASE"
            // progress broadcast.
            return filterWithActions(
                    "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC",
                    "PHASE"
            );
        }

        @Override
        public void onReceive(Context inContext, final Intent inIntent) {
            final String action = inIntent.getAction();

            switch (action) {
                case "PHASE": {
                    // Only message id 5 is acted on; it carries the camera address as a Parcelable
                    // and the mode as a Serializable. Any other id, or a missing one read as 0, is
                    // ignored.
                    final int messageId =
                            inIntent.getIntExtra("MESSAGE", 0);
                    switch (messageId) {
                        case 5: {
                            final CameraAddressInfo theAddress = inIntent
                                    .getParcelableExtra("ADDRESS");
                            final ConnectedCameraAppMode theMode
                                    = (ConnectedCameraAppMode) inIntent
                                    .getSerializableExtra("MODE");
                            // Stops the pending timeout and closes the spinner before routing, so
                            // the failure alert can no longer appear.
                            mApplicationContext.getConnectionTimer().cancelStart();
                            MTCameraConnectActivity.this.dismissConnectingProgressDialog();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Routing is skipped when the first camera manager reports a
                                    // reserved cancellation.
                                    if (!mApplicationContext.firstCameraManager().isReserveCancel()) {
                                        startCameraActivity(theMode, theAddress);
                                    }
                                }
                            });
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC":
                    // On the first notification-state update, a second wake-up is sent to the
                    // address carried in the broadcast, passing 100. The flag blocks repeats.
                    if (mIsSendBleNotify) {
                        Log.d(TAG, "Will send 2nd wakeupBleDevice");
                        String address = inIntent.getStringExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.ADDRESS");
                        mApplicationContext.wakeupBleDevice(address, 100);
                        mIsSendBleNotify = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns at once, without calling back, when a cancellation is already reserved or no manager
     * exists. Otherwise it cancels the connection attempt, then either disconnects a connected
     * camera or polls an unconnected one until it reports cancelled. In both cases cleanup and the
     * callback run on the main looper.
     */
    private void cancelConnect(final CancelConnectionCallBack inCallBack) {
        final CameraManager theCameraManager = mApplicationContext.firstCameraManager();

        if (theCameraManager != null && theCameraManager.isReserveCancel()) {
            return;
        }
        // The reset comes before the null check, so the app mode becomes NONE even when there is
        // no camera manager.
        mApplicationContext.setAppMode(AppMode.NONE);

        if (theCameraManager == null) return;

        theCameraManager.cancelConnect();

        if (theCameraManager.isConnected()) {
            // The completion handler's response, JSON and error are not inspected, so cleanup and
            // the callback run whether or not the disconnect succeeded. They are posted to the
            // main looper from wherever the handler is called.
            theCameraManager.disconnect(Cause.NORMAL, new CameraManager.CompletionHandler() {
                @Override
                public void onCompletion(CameraManager inCameraManager,
                                         HttpURLConnectionResponse inHttpURLConnectionResponse,
                                         JSONObject inJson, Exception inError) {
                    HandlerUtil.postOnMainLooper(new Runnable() {
                        @Override
                        public void run() {
                            theCameraManager.clearConnectionManager();
                            theCameraManager.cleanup();
                            inCallBack.onCancelConnectionCallBack();
                        }
                    });
                }
            });
        } else {
            // Polls from delay 0 every 100 ms; each poll while isCancelled is false only logs.
            Timer theTimer = new Timer();
            theTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (theCameraManager.isCancelled()) {
                        HandlerUtil.postOnMainLooper(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(TAG, "complete disconnect operation");
                                theCameraManager.cleanup();
                                inCallBack.onCancelConnectionCallBack();
                                // This cancel() belongs to the enclosing TimerTask and stops
                                // further polls once cleanup has run.
                                cancel();
                            }
                        });
                    } else {
                        Log.i(TAG, "wait disconnect operation");
                    }
                }
            }, 0, 100);
        }
    }

    private void showWiFiAlert() {
        final AlertDialogFragment theAlertDialogFragment = AlertDialogFragment.newInstance();
        theAlertDialogFragment.setTitle(R.string.connection_failed);
        theAlertDialogFragment.setMessage(R.string.fail_to_connect_via_wi_fi);
        theAlertDialogFragment.setPositiveButton(R.string.to_wi_fi_settings);
        theAlertDialogFragment.setPositiveButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface inDialogInterface, int inInt) {
                showWifiSetting();
            }
        });
        // Any dismissal finishes this screen, so the user does not stay here after a failed
        // connection.
        theAlertDialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        theAlertDialogFragment.showAlert(this);
    }

    /**
     * Wi-Fi Settingsへの遷移
     */
    private void showWifiSetting() {
        // The result comes back to onActivityResult under ACTIVITY_WIFI_SETTING.
        mApplicationContext.showWifiSetting(this, ACTIVITY_WIFI_SETTING);
    }

    private void showConnectingProgressDialog(String inSsid) {
        // The message is the connecting format string filled with the SSID, and no cancel listener
        // is set.
        new ProgressDialogFragment.Builder()
                .setMessage(String.format(getString(R.string.fmt_connecting_wi_fi), inSsid))
                .setProgressStyle(ProgressDialog.STYLE_SPINNER)
                .setOnCancelListener(null)
                .show(this);
    }

    private void dismissConnectingProgressDialog() {
        // Called from onResume, the timeout runnable and the PHASE handler.
        ProgressDialogFragment.dismissIfExists(this);
    }
}
