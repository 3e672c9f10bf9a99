/*
 * Pairs with a camera over BLE, then waits for the phone to join the camera's Wi-Fi access point,
 * showing progress, success and failure alerts along the way. onCreate reads the chosen BleDevice
 * and replacement address from the Intent and shows a cancelable spinner. onResume registers a
 * local broadcast receiver and sends the connect request. The receiver turns each broadcast action
 * into a UI step: SSID received, AP scanned, camera resolved or BLE disconnect. A 30-second
 * DelayedTask guards the Wi-Fi step, and mWifiWaitActive records whether that wait should be
 * running so it can be paused and resumed with the activity.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.ble.BleDevice;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.DelayedTask;
import jp.co.dradania.exilimconnectnext.util.ProgressDialogFragment;
import jp.co.dradania.exilimconnectnext.util.ToastUtil;

public class ConnectToCameraViaBleActivity extends Activity implements View.OnClickListener {
	
	// region Static Fields
	private static final String TAG = ConnectToCameraViaBleActivity.class.getSimpleName();
	
	/**
	 * Request code passed to showWifiSetting; onActivityResult matches it to restart the Wi-Fi
	 * wait when the user comes back from settings.
	 */
	private static final int ACTIVITY_WIFI_SETTING = 1;
	
	/**
	 * Intent extra holding the BleDevice to connect to; onCreate dereferences it at once, so
	 * callers must always supply it.
	 */
	public static final String EXTRA_SELECTED_BLE_DEVICE = "SELECTED_BLE_DEVICE";
	
	/**
	 * Intent extra whose value is forwarded unchanged to connectToBleDevice; it may be absent,
	 * leaving the field null.
	 */
	public static final String EXTRA_ADDRESS = "ADDRESS";
	
	/**
	 * Stripped from the start of the device name before it is shown, e.g. "EX-Cam1" is displayed
	 * as "Cam1"; names without it are shown whole.
	 */
	private static String CASIO_BLE_DEV_PREFIX = "EX-"; //CASIOのBLEデバイス名のプリフィックス
	
	// Wi-Fiタイムアウト時間
	private static int WIFI_WAIT_TIMEOUT_MSEC = 30000;
	
	// endregion
	
	private App mApplicationContext;
	
	// ブロードキャストレシーバ
	private BroadcastReceiver mCameraWiFiStatusReceiver;
	
	// 処理待たせるためのタイマー
	private DelayedTask mDelayedTask;
	
	/**
	 * True while the Wi-Fi timeout should be counting; cleared by stopWifiWaitTimer and by the
	 * timeout itself, and restored across onPause so onResume knows whether to restart it.
	 */
	private boolean mWifiWaitActive;
	
	private BleDevice mBleDevice;
	
	private String mAddressForReplace;
	
	/**
	 * Guards connectToBleDevice so a new request is not sent on every resume.
	 */
	private boolean mRequestDone;
	
	// region Activity Lifecycle Methods
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_connect_to_camera_via_ble);
		
		mApplicationContext = App.getApp(this);
		mCameraWiFiStatusReceiver = new CameraWiFiStatusReceiver();
		
		findViewById(R.id.cancelButton).setOnClickListener(this);
		
		getActionBar().setTitle(getString(R.string.paring_with_camera));
		
		Intent intent = getIntent();
		mBleDevice = intent.getParcelableExtra(EXTRA_SELECTED_BLE_DEVICE);
		mAddressForReplace = intent.getStringExtra(EXTRA_ADDRESS);
		BluetoothDevice device = mBleDevice.getDevice();
		String configuredName = device.getName();
		if (configuredName.startsWith(CASIO_BLE_DEV_PREFIX)) {
			configuredName = configuredName.substring(CASIO_BLE_DEV_PREFIX.length());
		}
		updateUiMessageWithBleName(configuredName);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Every action added here needs a matching case in CameraWiFiStatusReceiver, otherwise it
		// only reaches the default branch and is logged as unknown.
		IntentFilter filter = new IntentFilter("CAMERA_RESOLVED");
		filter.addAction("WIFI_AP_SCANNED");
		filter.addAction("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_SSID_AND_PASSWORD");
		filter.addAction("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DISCONNECTED_ERROR");
		LocalBroadcastManager.getInstance(this).registerReceiver(mCameraWiFiStatusReceiver, filter);
		if (mWifiWaitActive) {
			startWifiWaitTimer();
		}
		
		// The connect request is sent only once per instance. Later resumes, such as returning
		// from Wi-Fi settings, only re-register the receiver and restart a pending wait.
		if (!mRequestDone) {
			mApplicationContext.connectToBleDevice(mBleDevice, mAddressForReplace, true);
			mRequestDone = true;
		}
	}
	
	@Override
	protected void onPause() {
		// The timeout is stopped while paused so the failure alert is not raised in the
		// background. onResume restarts it if the wait was still running.
		boolean waiting = mWifiWaitActive;
		// stopWifiWaitTimer clears mWifiWaitActive, so the value is saved first and written back;
		// without this, a wait interrupted by pausing would never be restarted.
		stopWifiWaitTimer();
		mWifiWaitActive = waiting;
		
		// Paired with the registration in onResume; broadcasts sent while the activity is paused
		// are not delivered here.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mCameraWiFiStatusReceiver);
		
		super.onPause();
		
	}
	
	// endregion
	
	// region user Actions

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.cancelButton:
				// Stops the connection attempt and closes the screen; unlike cancelling the
				// spinner, it does not call disconnectFromBleDevice first.
				mApplicationContext.stopConnectToPeripheral(mBleDevice.getDeviceAddress(), true);
				finish();
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
		// Result code and data are ignored, so any return from Wi-Fi settings restarts a full
		// 30-second wait.
		switch (requestCode) {
			case ACTIVITY_WIFI_SETTING:
				startWifiWaitTimer();
				break;
		}
	}
	
	// endregion
	
	// region UI Updater Methods
	
	/**
	 * UIに表示する情報を更新する（BLE機器名が確定した時点）
	 *
	 * @param deviceName BLE機器名
	 */
	private void updateUiMessageWithBleName(String deviceName) {
		updateTitleAndMessage(R.string.search_camera_view_title, R.string.search_camera_view_message);
		showPairingProgressDialog(deviceName);
	}
	
	/**
	 * UIに表示する情報を更新する（カメラAPのSSIDを受信した時点 = ペアリング時）
	 *
	 * @param cameraSSID カメラAPのSSID
	 */
	private void updateUiMessageWhenPairing(String cameraSSID) {
		// The BLE step is finished once the SSID arrives, so the spinner is removed before the
		// Wi-Fi wait begins.
		hidePairingProgressDialog();
		GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_c01_3_android);
		CharSequence message = String.format(getString(R.string.fmt_message_bluetooth_connection_successful_short), cameraSSID) + "\n" + getString(R.string.connecting_to_wi_fi_message);
		updateTitleAndMessage(R.string.bluetooth_connection_successful, message);
		startWifiWaitTimer();
	}
	
	/**
	 * UIに表示する情報を更新する（カメラAPのスキャンが終了した時点 = ペアリング済みのカメラへの接続時）
	 *
	 * @param cameraSSID カメラAPのSSID
	 */
	private void updateUiMessageWhenCameraAPScanned(String cameraSSID) {
		// Unlike updateUiMessageWhenPairing this neither hides the spinner nor starts the timer;
		// the WIFI_AP_SCANNED handler starts the timer itself.
		GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_c02_1_android);
		CharSequence message = String.format(getString(R.string.fmt_message_bluetooth_connection_successful_short), cameraSSID) + "\n" + getString(R.string.connecting_to_wi_fi_message);
		updateTitleAndMessage(R.string.connecting_title, message);
	}
	
	/**
	 * 表示するメッセージを更新する
	 *
	 * @param titleResId   メッセージタイトルのリソースID
	 * @param messageResId メッセージ本文のリソースID
	 */
	private void updateTitleAndMessage(int titleResId, int messageResId) {
		CharSequence message = getString(messageResId);
		updateTitleAndMessage(titleResId, message);
	}
	
	/**
	 * 表示するメッセージを更新する
	 *
	 * @param titleResId メッセージタイトルのリソースID
	 * @param message    メッセージ本文
	 */
	private void updateTitleAndMessage(int titleResId, CharSequence message) {
		// Views are null-checked, so a layout lacking either text view only skips that update.
		TextView titleTextView = (TextView) findViewById(R.id.paringTitleTextView);
		if (titleTextView != null) {
			titleTextView.setText(titleResId);
		}
		TextView messageTextView = (TextView) findViewById(R.id.paringMessageTextView);
		if (messageTextView != null) {
			messageTextView.setText(message);
		}
	}
	
	// endregion
	
	// region Event Handler Methods
	
	/**
	 * BLEの切断エラーを受信した場合の処理
	 *
	 * @param errorCode エラーコード
	 */
	private void onDisconnectedError(int errorCode) {
		Log.w(TAG, "onDisconnectedError(" + errorCode + ")");
		// GATT_SUCCESS is 0, and the receiver defaults a missing error extra to 0, so a disconnect
		// broadcast without a code is logged and otherwise ignored.
		if (errorCode != BluetoothGatt.GATT_SUCCESS) {
			ToastUtil.debug(mApplicationContext, //
							"BLEが切断されました。やり直してください: " + errorCode);
			// The timeout is stopped so its failure alert cannot appear on top of this one after
			// the user has been told to retry.
			stopWifiWaitTimer();
			hidePairingProgressDialog();
			AlertUtil.warningAlert(this, //
								   R.string.connection_failed, //
								   R.string.fatal_bluetooth_error_message, //
								   new DialogInterface.OnClickListener() {
									   public void onClick(DialogInterface dialog, int which) {
										   finish();
									   }
								   }); //
		}
	}
	
	/**
	 * Wi-Fi切り替えエラーを受信した場合の処理
	 *
	 * @param errorCode エラーコード
	 */
	private void onWiFiSwitchError(int errorCode) {
		// 0 means no error; only a nonzero code stops the wait and shows the alert, and the
		// spinner is left as it is.
		if (errorCode != 0) {
			Log.w(TAG, "onWiFiSwitchError(" + errorCode + ")");
			ToastUtil.debug(ConnectToCameraViaBleActivity.this, //
							"Wi-Fi切り替えできませんでした。やり直してください: " + errorCode);
			stopWifiWaitTimer();
			AlertUtil.warningAlert(this, //
								   R.string.connection_failed, //
								   R.string.fatal_wi_fi_switch_error_message, //
								   new DialogInterface.OnClickListener() {
									   public void onClick(DialogInterface dialog, int which) {
										   finish();
									   }
								   }); //
		}
	}
	
	// endregion
	
	/*
	 * カメラ接続完了までの待ち時間を開始する。
	 * タイムアウトした場合はWi-Fi接続失敗のアラートを表示する。
	 */
	private void startWifiWaitTimer() {
		// Cancelling first ensures at most one pending timeout; each call restarts the full 30
		// seconds rather than extending an older one.
		stopWifiWaitTimer();
		mWifiWaitActive = true;
		mDelayedTask = new DelayedTask();
		mDelayedTask.start(new Runnable() {
			@Override
			public void run() {
				// The flag update and alert are posted to the UI thread whichever thread
				// DelayedTask calls back on.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Cleared before the alert so a later onResume does not restart a wait
						// that has already timed out.
						mWifiWaitActive = false;
						showFailToConnectWiFiAlert();
					}
				});
			}
		}, WIFI_WAIT_TIMEOUT_MSEC);
	}
	
	private void stopWifiWaitTimer() {
		mWifiWaitActive = false;
		if (mDelayedTask != null) {
			mDelayedTask.cancelStart();
		}
	}
	
	/**
	 * Wi-Fi切り替え成功のアラートを表示する
	 */
	private void showSucceedToConnectWiFiAlert(String cameraName) {
		// A null or empty camera name shows nothing, leaves the pairing count unchanged and keeps
		// the activity open.
		if ((cameraName != null) && (cameraName.compareTo("") != 0)) {
			// Location updates start only outside the golf app and only when the geotag preference
			// is on.
			if (!mApplicationContext.isGolfApp() && AppPreferences.getEmbedGeoTag(this)) {
				mApplicationContext.getLocationUpdater().start();
			}
			
			GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_c02_2);
			// The stored count is incremented and saved, then read back for logging, e.g. a stored
			// 2 becomes 3 and 3 is sent.
			int count = AppPreferences.getParingCount(this) + 1;
			AppPreferences.setParingCount(count, this);
			// ペアリング数をGAに通知する
			GoogleAnalyticsSender.logParingCount(AppPreferences.getParingCount(this));
			
			AlertUtil.warningAlert(this, //
								   getString(R.string.pairing_completed), //
								   String.format(getString(R.string.fmt_succeed_to_connect_via_wi_fi), cameraName),
								   new DialogInterface.OnClickListener() {
									   public void onClick(DialogInterface dialog, int which) {
										   finish();
									   }
								   }); //
			
		}
	}
	
	/**
	 * Wi-Fi切り替え失敗のアラートを表示する
	 */
	private void showFailToConnectWiFiAlert() {
		Log.w(TAG, "showFailToConnectWiFiAlert");
		GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_c02_4);
		AlertUtil.showAlert(this, //
							0, //
							R.string.connection_failed, //
							R.string.fail_to_connect_via_wi_fi, //
							R.string.to_wi_fi_settings, //
							0, //
							new DialogInterface.OnClickListener() {
								// The timer restarts before Wi-Fi settings open, and
								// onActivityResult restarts it again on return, so the 30 seconds
								// count from the user's return.
								public void onClick(DialogInterface dialog, int which) {
									startWifiWaitTimer();
									mApplicationContext.showWifiSetting(ConnectToCameraViaBleActivity.this, ACTIVITY_WIFI_SETTING);
								}
							});
	}
	
	/**
	 * ペアリング中のプログレスバーを表示する
	 *
	 * @param cameraName カメラ名
	 */
	private void showPairingProgressDialog(String cameraName) {
		GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_c01_2_android);
		
		String message = String.format(getString(R.string.fmt_connectting_via_ble), cameraName);
		// Cancelling the spinner disconnects the BLE device, stops the connection attempt and
		// closes the activity.
		new ProgressDialogFragment.Builder().setMessage(message).setProgressStyle(ProgressDialog.STYLE_SPINNER).setCancelable(true).setCanceButtonDisable(false).setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mApplicationContext.disconnectFromBleDevice(mBleDevice.getDeviceAddress());
						mApplicationContext.stopConnectToPeripheral(mBleDevice.getDeviceAddress(), true);
						finish();
					}
				}).show(this);
	}
	
	/**
	 * ペアリング中のプログレスバーを非表示にする
	 */
	private void hidePairingProgressDialog() {
		ProgressDialogFragment.dismissIfExists(this);
	}
	
	// カメラが接続出来た時のGoogle AnalyticsへのEvent送信
	private void logParingCamera(String cameraId) {
		if (null != cameraId) {
			// Drops everything from the last hyphen, e.g. "ABC-1234" is sent as "ABC"; a name
			// without a hyphen is sent whole.
			int lindex = cameraId.lastIndexOf('-');
			if (-1 != lindex) {
				cameraId = cameraId.substring(0, lindex);
			}
			GoogleAnalyticsSender.sendGAEvent(getString(R.string.ga_event_category_camera), //
											  getString(R.string.ga_event_action_paring), //
											  cameraId);
		}
	}
	
	// region Event Listeners
	
	private class CameraWiFiStatusReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			switch (action) {
				case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_SSID_AND_PASSWORD": {
					String cameraSSID = intent.getStringExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.SSID");
					updateUiMessageWhenPairing(cameraSSID);
				}
				break;
				case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DISCONNECTED_ERROR": {
					int errorCode = intent.getIntExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.ERROR", 0);
					onDisconnectedError(errorCode);
				}
				break;
				// The message and timer are updated first; if the scan carried a nonzero error,
				// onWiFiSwitchError then stops that timer and shows the failure alert.
				case "WIFI_AP_SCANNED": {
					String cameraName = intent.getStringExtra("SSID");
					int errorCode = intent.getIntExtra("ERROR", 0);
					updateUiMessageWhenCameraAPScanned(cameraName);
					startWifiWaitTimer();
					if (errorCode != 0) {
						onWiFiSwitchError(errorCode);
					}
				}
				break;
				case "CAMERA_RESOLVED": {
					CameraAddressInfo ainfo = intent.getParcelableExtra("CAMERA_ADDRESS_INFO");
					// Stopping the timer first keeps the timeout alert from following the success
					// alert.
					stopWifiWaitTimer();
					showSucceedToConnectWiFiAlert(ainfo.getCameraName());
					logParingCamera(ainfo.getCameraName());
				}
				break;
				default: {
					Log.w(TAG, "Unknown action: \"" + action + "\"");
				}
			}
		}
	}
	
	// endregion
}
