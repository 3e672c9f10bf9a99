/*
 * Lets the user choose between two capture modes, sent on as SWITCH_MODE 1 and 2, before moving to
 * a remote-capture or measurement screen. onCreate takes the camera address from the launching
 * intent, starts remote capture on it, and disables the one-shot button when a Wi-Fi camera is
 * present but the BLE device is not connected. Each onResume registers both receivers, then asks
 * the app to read the calibration status and write the control point and stored Wi-Fi credentials
 * to the BLE device. A mode tap checks the calibration status that MTGolfEventReceiver saved: it
 * goes to live view or auto-connect if calibrated, otherwise to the calibration screen.
 * mNeedDisconnect, set by back or return, decides whether onPause tears down capture and finishes.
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
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.UUID;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.app.PeripheralInfo;
import jp.co.dradania.exilimconnectnext.ble.mt.MTGattAttributes;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.RemoteCaptureManager;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.golf.view.activity.MTMeasureActivity;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;

/**
 * 撮影モード選択画面
 */
public class ChooseMtModeActivity extends MTCommonActivity implements View.OnClickListener {
	private static final String TAG = ChooseMtModeActivity.class.getSimpleName();
	private static final int REQUEST_CODE_REAL_TIME = 1;
	private static final int REQUEST_CODE_ONE_SHOT = 2;

	/**
	 * Set only when the intent carries an address, so both can stay null; onPause checks for that
	 * before tearing down.
	 */
	protected CameraManager mCameraManager;
	protected RemoteCaptureManager mRemoteCaptureManager;

	/**
	 * Parcelable extra "ADDRESS"; toLiveView also forwards it to MTRemoteCaptureActivity when the
	 * app has no camera manager.
	 */
	private CameraAddressInfo mAddress;
	private MyReceiver mReceiver;
	/**
	 * Set by toLiveView while an auto-connect is pending and cleared on every onResume; MyReceiver
	 * ignores all broadcasts while it is false.
	 */
	private boolean mIsWaitingForAutoConnect;
	private BroadcastReceiverWithFilter mCameraLostReceiver;
	/**
	 * A new instance is created in each onResume and unregistered in onPause, so registrations
	 * stay paired.
	 */
	private BroadcastReceiver mMTGolfEventReceiver;
	/**
	 * Becomes true only through the back key or the return button; it gates capture teardown and
	 * the posted finish in onPause.
	 */
	private boolean mNeedDisconnect = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");

		setContentView(R.layout.activity_choose_mt_mode);

		Intent intent = getIntent();
		if(intent != null) {
			mAddress = intent.getParcelableExtra("ADDRESS");
		}
		if(mAddress != null) {
			// startRemoteCapture(true) runs before the remote-capture manager is fetched, and
			// onPause may later stop both.
			mCameraManager = App.getApp(this).cameraManagerFromAddress(mAddress);
			mCameraManager.startRemoteCapture(true);
			mRemoteCaptureManager = mCameraManager.getRemoteCaptureManager();
		}

		/*
		 * Button
		 */
		ImageButton realTimeModeButton = (ImageButton) findViewById(R.id.realTimeModeButton);
		realTimeModeButton.setOnClickListener(this);
		ImageButton oneShotModeButton = (ImageButton) findViewById(R.id.oneShotModeButton);
		oneShotModeButton.setOnClickListener(this);
		Button returnButton = (Button) findViewById(R.id.returnButton);
		returnButton.setOnClickListener(this);

		mCameraLostReceiver = new CameraLostReceiver(this);
		mApp.setPrevActivity(ChooseMtModeActivity.class.getSimpleName());
		mReceiver = new MyReceiver(this);

		BluetoothLeClient.ConnectionState connectionState;
		boolean isCamera = false;
		boolean isConnected = false;
		boolean isHasBleAddress = false;

		// isCamera is true only when a first camera manager exists, the camera list is not empty
		// and Wi-Fi is connected.
		if(mApp.firstCameraManager() == null ||
			mApp.isCameraListEmpty() ||
			mApp.isWiFiConnected() == false)
		{
			// cameraManagerが存在しない、もしくはwifiに接続していない場合
		} else {
			// カメラと接続済みの場合
			isCamera = true;
		}
		// check the BLE Connection Status
 		if(mApp.getBleAddressList() == null ||
			mApp.getBleAddressList().size() == 0)
		{
			// BLEアドレスが登録されていない場合
		} else if (mApp.getBleAddressList().size() > 0) {
			// Only the first registered BLE address is checked; later entries never affect the
			// buttons.
			connectionState = mApp.getConnectionState(mApp.getBleAddressList().get(0));
			if (connectionState == BluetoothLeClient.ConnectionState.CONNECTED) {
				// BLEと接続済みの場合
				isConnected = true;
			}
			isHasBleAddress = true;
		}


		// Together with the next check, this disables one-shot whenever a camera is present and
		// BLE is not connected, whether or not an address is stored. For example, isCamera=true
		// and isConnected=false disables it, while isCamera=false leaves it enabled.
		if(isHasBleAddress == false && isConnected == false && isCamera == true) {
			// Not connected BLE And wifi OK
			oneShotModeButton.setEnabled(false);
		}
		if(isHasBleAddress == true && isConnected == false && isCamera == true) {
			// Connected WiFi And Not connected BLE
			oneShotModeButton.setEnabled(false);
		}
	}

	@Override
	protected void onPause() {
		// BluetoothLeClient
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMTGolfEventReceiver);


		// Teardown runs only when leaving through back or return; other pauses, such as opening
		// the next screen, keep remote capture running.
		if(mNeedDisconnect){
			if(mRemoteCaptureManager != null){
				// The flag is set before endLive, so it is already in place when live view ends.
				mRemoteCaptureManager.setNeedDisconnect(true);
				mRemoteCaptureManager.endLive();
			}
			if(mCameraManager != null) {
				mCameraManager.stopRemoteCapture();
				mCameraManager.stopLookIn(true);
			}
		}

		// Unregistered here to pair with the register calls in onResume.
		mReceiver.unregister(ChooseMtModeActivity.this);
		mCameraLostReceiver.unregister(this);

		if(mApp.isReturnToTopWhenPause() && mNeedDisconnect){
			// finish is posted to the main looper, so it runs after this onPause returns and not
			// inside it.
			HandlerUtil.postOnMainLooper(new Runnable() {
				@Override
				public void run() {
					mApp.setPrevActivity(ChooseMtModeActivity.class.getSimpleName());
					finish();
				}
			});
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		Log.i(TAG, "onBackPressed");
		// Set before super so the onPause caused by the back action already sees it.
		mNeedDisconnect = true;
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared so an auto-connect started on an earlier visit cannot launch a capture screen
		// after returning here.
		mIsWaitingForAutoConnect = false;
		mReceiver.register(this);
		mApp.setMTFinishState(false);
		mCameraLostReceiver.register(this);

		// BluetoothLeClient
		mMTGolfEventReceiver = new MTGolfEventReceiver(this);
		// These three BluetoothLeClient actions are the only ones MTGolfEventReceiver handles.
		IntentFilter filter = new IntentFilter("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.ERROR");
		filter.addAction("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_CALIBRATION_STATUS");
		filter.addAction("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_MT_GOLF_CONTROL_POINT");
		LocalBroadcastManager.getInstance(this).registerReceiver(mMTGolfEventReceiver, filter);

		// call the readCalibrationStatus
		mApp.readCalibrationStatus(getAddress(), 500);
		// call the writeMTGolfControlPoint
		String address = getAddress();
		// Sent with the same address and the same 500 argument as the calibration read; any reply
		// only arrives through the control-point broadcast.
		mApp.writeMTGolfControlPoint(address, (byte)1, (byte)0, 500);
		// Read WifiInfo
		List<PeripheralInfo> theBleList = AppPreferences.getBleDeviceInfos(this);
		// Credentials come only from the first stored device and are written only when both SSID
		// and password are non-empty.
		if (theBleList.size() > 0) {
					String theSSID = theBleList.get(0).getSSID();
					String thePassword = theBleList.get(0).getPassword();
					Log.d(TAG, "theSSID : "+theSSID);
					if (theSSID != null && !theSSID.isEmpty()
							&& thePassword != null && !thePassword.isEmpty()) {
						// call the writeWlansSSID
						mApp.writeWLANSSID(address, theSSID, 500);
						// call the writeWlansPassword
						mApp.writeWLANPassword(address, thePassword, 500);
					}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch(item.getItemId()) {
		// The home button finishes without setting mNeedDisconnect, so onPause leaves remote
		// capture running.
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}


	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.realTimeModeButton: // リアルタイムモード画面へ
			touchedSwitchModeButton((byte) 1);
			break;
		case R.id.oneShotModeButton: // ワンショットモード画面へ
			touchedSwitchModeButton((byte) 2);
			break;
		case R.id.returnButton:
			// Marks the exit for teardown in onPause; FLAG_ACTIVITY_CLEAR_TOP goes back to an
			// existing MainActivity and removes the activities above it.
			mNeedDisconnect = true;
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void touchedSwitchModeButton(byte switchMode) {
		int flg = AppPreferences.getCalibrationStatus(this);
		// Only bit 0 of the stored status counts: a stored 3 is calibrated, while 2, or the 0 seen
		// before any status arrives, is not.
		boolean isCalibrated  = (flg & 0x01) != 0;
		if(isCalibrated) {
			toLiveView(switchMode);
		} else {
			Intent intent = new Intent(this, CalibrationInfomationActivity.class);
			// The calibration screen receives the chosen mode so it can carry it on.
			intent.putExtra("SWITCH_MODE", switchMode);
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are only logged; nothing here is started for a result.
		Log.i(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
	}

	private Intent intentWithClass(Class<?> cls) {
		return new Intent(this, cls);
	}

	private void toLiveView(byte switchMode) {
		// Uses the app's first camera manager, not the mCameraManager built from the intent
		// address.
		CameraManager currentManager = mApp.firstCameraManager();
		if(currentManager != null) {
			if(currentManager.isConnected()) {
				// すでにカメラと接続済み
				Intent intent = new Intent(this, MTRemoteCaptureActivity.class);
				intent.putExtra("SWITCH_MODE", switchMode);
				intent.putExtra("ADDRESS", currentManager.getCameraAddressInfo());
				intent.putExtra("FIRST", true);
				startActivity(intent);
			} else {
				// The flag and the inherited mSwitchMode let MyReceiver open the capture screen
				// once the connection reaches phase 5.
				mIsWaitingForAutoConnect = true;
				mSwitchMode = switchMode;
				// カメラへ自動接続
				mApp.wakeupBleDevice(currentManager.getCameraAddressInfo().getAddress(), 100);
				mApp.startToConnectOrSaveAppMode(AppMode.LIVEVIEW);
			}
		} else {
			// With no camera manager, mode 1 opens remote capture and adds ADDRESS and FIRST only
			// if an address is known; mode 2 opens MTMeasureActivity with SWITCH_MODE byte 7.
			if(switchMode == 1){
				Intent intent = new Intent(this, MTRemoteCaptureActivity.class);
				intent.putExtra("SWITCH_MODE", switchMode);
				if(mAddress != null) {
					intent.putExtra("ADDRESS", mAddress);
					intent.putExtra("FIRST", true);
				}
				startActivity(intent);
			}else{
				// MTMeasureActivity を開始
				Intent intent = new Intent(this, MTMeasureActivity.class);
				intent.putExtra("SWITCH_MODE", (byte) 7);
				startActivity(intent);
			}
		}
	}

	private class MyReceiver extends BroadcastReceiverWithFilter {
		private Activity mActivity;
		public MyReceiver(Activity activity){
			mActivity = activity;
        }
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Returns before the switch, so PHASE broadcasts are dropped unless an auto-connect is
			// pending.
			if(mIsWaitingForAutoConnect == false) return;
			switch(action){
			case "PHASE":
				int phase = intent.getIntExtra("MESSAGE", 0);
				// Only phase 5 acts, and only for modes 1 and 2, which build the same intent. The
				// waiting flag is not cleared here but in the next onResume.
				if (phase == 5) {
					CameraManager currentManager = mApp.firstCameraManager();
					if(currentManager != null) {
						if (mSwitchMode == 2) {
							Intent intentCapture = new Intent(mActivity, MTRemoteCaptureActivity.class);
							intentCapture.putExtra("SWITCH_MODE", mSwitchMode);
							intentCapture.putExtra("ADDRESS", currentManager.getCameraAddressInfo());
							intentCapture.putExtra("FIRST", true);
							mActivity.startActivity(intentCapture);
						} else if(mSwitchMode == 1) {
							Intent intentCapture = new Intent(mActivity, MTRemoteCaptureActivity.class);
							intentCapture.putExtra("SWITCH_MODE", mSwitchMode);
							intentCapture.putExtra("ADDRESS", currentManager.getCameraAddressInfo());
							intentCapture.putExtra("FIRST", true);
							mActivity.startActivity(intentCapture);
						}
					}
				}
			}
		}
		@Override
		public IntentFilter filter(){
			// Registered for the single action "PHASE"; its int extra "MESSAGE" carries the phase,
			// with 0 as the default.
			return filterWithActions("PHASE");
		}
	}

	/**
	 * MTGOLFEventReceiver
	 */
	private class MTGolfEventReceiver extends BroadcastReceiver {
		Activity mAct;

		public MTGolfEventReceiver(Activity activity) {
			mAct = activity;

		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
				case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_CALIBRATION_STATUS":
					// Saved to preferences for the bit-0 check in touchedSwitchModeButton; a
					// missing extra is stored as 0, which counts as uncalibrated.
					int theCalibrationStatus = intent.getIntExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.CALIBRATION_STATUS", 0);

					// store the calibrationStatus
					AppPreferences.setCalibrationStatus(theCalibrationStatus, mAct);
					Log.d(TAG, "calibration status=" + theCalibrationStatus);
					break;
				case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.ERROR":
					// An error on the SSID or password characteristic rewrites that one value from
					// the first stored device; errors on other UUIDs are ignored.
					UUID theUuid = (UUID) intent.getSerializableExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.CHARACTERISTIC_UUID");
					if(theUuid.equals(UUID.fromString(MTGattAttributes.WLAN_SSID)) == true
						|| theUuid.equals(UUID.fromString(MTGattAttributes.WLAN_PASSWORD)) == true) {
						// Read WifiInfo
						List<PeripheralInfo> theBleList = AppPreferences.getBleDeviceInfos(mAct);
						if (theBleList.size() > 0) {
							String theSSID = theBleList.get(0).getSSID();
							String thePassword = theBleList.get(0).getPassword();
							if(theUuid.equals(UUID.fromString(MTGattAttributes.WLAN_SSID)) == true) {
								// call the writeWlansSSID
								mApp.writeWLANSSID(getAddress(), theSSID, 500);
							} else if(theUuid.equals(UUID.fromString(MTGattAttributes.WLAN_PASSWORD)) == true) {
								// call the writeWlansPassword
								mApp.writeWLANPassword(getAddress(), thePassword, 500);
							}
						}
					}
					break;
				case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_MT_GOLF_CONTROL_POINT":
					// The command id and response value are only logged; nothing else reads them.
					byte requestCommandId = intent.getByteExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.REQUEST_COMMAND_ID", (byte)0);
					int responseValue = intent.getIntExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.RESPONSE_VALUE", 0);
					Log.d(TAG, "ACTION_DID_RECEIVE_MT_GOLF_CONTROL_POINT requestCommandId \"" + requestCommandId + "\"");
					Log.d(TAG, "ACTION_DID_RECEIVE_MT_GOLF_CONTROL_POINT responseValue \"" + responseValue + "\"");
					break;
			}
		}
	}

}
