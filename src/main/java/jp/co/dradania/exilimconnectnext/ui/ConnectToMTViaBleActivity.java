/*
 * Connects to an MT device over BLE and closes once the device's service is connected. onCreate
 * reads the chosen BleDevice and address from the Intent and shows a cancelable spinner with the
 * device name. onResume registers a local broadcast receiver and sends the MT connect request.
 * SERVICE_CONNECTED hides the spinner and finishes, a nonzero DISCONNECTED_ERROR shows a failure
 * alert, and the other registered actions change nothing on screen.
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
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.ble.BleDevice;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.DelayedTask;
import jp.co.dradania.exilimconnectnext.util.ProgressDialogFragment;
import jp.co.dradania.exilimconnectnext.util.ToastUtil;

public class ConnectToMTViaBleActivity extends Activity implements View.OnClickListener {
	
	// region Static Fields
	private static final String TAG = ConnectToMTViaBleActivity.class.getSimpleName();
	
	/**
	 * Intent extra holding the BleDevice; onCreate dereferences it at once, so it must always be
	 * supplied.
	 */
	public static final String EXTRA_SELECTED_BLE_DEVICE = "SELECTED_BLE_DEVICE";
	
	/**
	 * Forwarded unchanged to connectToBleDeviceForMT; may be absent, leaving the field null.
	 */
	public static final String EXTRA_ADDRESS = "ADDRESS";
	
	private App mApplicationContext;
	
	// ブロードキャストレシーバ
	private BroadcastReceiver mMTStatusReceiver;
	
	// 処理待たせるためのタイマー
	private DelayedTask mDelayedTask;
	
	private BleDevice mBleDevice;
	
	private String mAddressForReplace;
	
	/**
	 * Ensures connectToBleDeviceForMT runs only on the first resume of this instance.
	 */
	private boolean mRequestDone;
	
	// region Activity Lifecycle Methods
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect_to_mt_via_ble);
		mApplicationContext = App.getApp(this);
		mMTStatusReceiver = new MTStatusReceiver();
		findViewById(R.id.cancelButton).setOnClickListener(this);
		getActionBar();
		Intent intent = getIntent();
		mBleDevice = intent.getParcelableExtra(EXTRA_SELECTED_BLE_DEVICE);
		mAddressForReplace = intent.getStringExtra(EXTRA_ADDRESS);
		BluetoothDevice device = mBleDevice.getDevice();
		// The BLE name is shown as reported, with no prefix removed.
		updateUiMessageWithBleName(device.getName());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// CAMERA_RESOLVED and WIFI_AP_SCANNED have no case in MTStatusReceiver, so they reach its
		// default branch and are only logged.
		IntentFilter filter = new IntentFilter("CAMERA_RESOLVED");
		filter.addAction("WIFI_AP_SCANNED");
		filter.addAction("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_SSID_AND_PASSWORD");
		filter.addAction("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DISCONNECTED_ERROR");
		filter.addAction("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.SERVICE_CONNECTED");
		LocalBroadcastManager.getInstance(this).registerReceiver(mMTStatusReceiver, filter);
		if (!mRequestDone) {
			mApplicationContext.connectToBleDeviceForMT(mBleDevice, mAddressForReplace, true);
			mRequestDone = true;
		}
	}
	
	@Override
	protected void onPause() {
		// Paired with the registration in onResume; broadcasts arriving while paused are not
		// delivered here.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMTStatusReceiver);
		super.onPause();
	}
	
	// endregion
	
	// region user Actions

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.cancelButton:
				// Stops the MT connection attempt and closes the screen without calling
				// disconnectFromBleDevice.
				mApplicationContext.stopConnectToPeripheralForMT(mBleDevice.getDeviceAddress(), true);
				finish();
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
		updateTitleAndMessage(R.string.paring_mt_title, R.string.paring_mt_message);
		showPairingProgressDialog(deviceName);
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
		// GATT_SUCCESS is 0 and a missing error extra defaults to 0, so such a broadcast is logged
		// and otherwise ignored.
		if (errorCode != BluetoothGatt.GATT_SUCCESS) {
			ToastUtil.debug(mApplicationContext, //
							"BLEが切断されました。やり直してください: " + errorCode);
			// There is no Wi-Fi wait here, so only the spinner is dismissed before the alert,
			// whose button closes the activity.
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
	
	// endregion
	
	/**
	 * ペアリング中のプログレスバーを表示する
	 *
	 * @param cameraName カメラ名
	 */
	private void showPairingProgressDialog(String cameraName) {
		GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_c01_2_android);
		
		String message = String.format(getString(R.string.fmt_connectting_via_ble), cameraName);
		// Cancelling the spinner disconnects the BLE device, stops the MT connection attempt and
		// closes the activity.
		new ProgressDialogFragment.Builder().setMessage(message).setProgressStyle(ProgressDialog.STYLE_SPINNER).setCancelable(true).setCanceButtonDisable(false).setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mApplicationContext.disconnectFromBleDevice(mBleDevice.getDeviceAddress());
						mApplicationContext.stopConnectToPeripheralForMT(mBleDevice.getDeviceAddress(), true);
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
	
	// region Event Listeners
	
	private class MTStatusReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			switch (action) {
				case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_SSID_AND_PASSWORD": {
					// The SSID is read and discarded, so this broadcast causes no UI change here.
					intent.getStringExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.SSID");
					break;
				}
				case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DISCONNECTED_ERROR": {
					int errorCode = intent.getIntExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.ERROR", 0);
					onDisconnectedError(errorCode);
					break;
				}
				case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.SERVICE_CONNECTED": {
					// The spinner is dismissed before finishing so it does not outlive the
					// activity.
					hidePairingProgressDialog();
					finish();
					break;
				}
				default: {
					// Registered actions without a case, and any others delivered, end here and
					// are only logged.
					Log.w(TAG, "Unknown action: \"" + action + "\"");
				}
			}
		}
	}
	
	// endregion
}
