/*
 * Shows nearby Bluetooth LE devices whose names start with "CMT" and, when one is tapped, passes
 * it to ConnectToMTViaBleActivity and closes. On creation it disconnects every stored MT address
 * that the app object reports as connected. While resumed it listens for scan broadcasts and
 * starts the app-wide scan after a delay; pausing cancels that delay, stops the scan and
 * unregisters. Each detection broadcast replaces the list contents, and a status broadcast of 1
 * opens the prompt to enable Bluetooth, whose cancellation closes this screen.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.ble.BleDevice;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.BleUtil;
import jp.co.dradania.exilimconnectnext.util.DelayedTask;

/**
 * 
 *         BLE接続画面。
 *         
 */

public class MTPairingActivity 
  extends Activity
  implements AdapterView.OnItemClickListener, View.OnClickListener {
  
  private static final String TAG = MTPairingActivity.class.getSimpleName();
  
  /** スキャン開始の遅延実行 */
  private DelayedTask mDelayedResume = new DelayedTask();
  /**
   * Delay value handed to mDelayedResume.start together with the runnable that starts the scan.
   */
  private static final int RESUME_DELAY = 1500;
  
  private static final int REQUESTCODE_LOCATION_SOURCE_SETTINGS = 234;
  /**
   * Passed to BleUtil.showEnableBleActivity and matched in onActivityResult; the other two request
   * codes are not used by this class.
   */
  private static final int REQUESTCODE_ENABLE_BLE = 1234;
  private static final int REQUESTCODE_ACCESS_COARSE_LOCATION = 123;
  
  /** アクティビティインジケータ */
  private ProgressBar mActivityIndicator;
  
  /** スキャンボタン */
  private Button mScanButton;

  /** BLEデバイスリストのアダプタ */
  private BleDevicesAdapter mBleDevicesAdapter;
    
  /**
   * Application object that holds the scan state, the stored MT addresses and display names, and
   * the MT connection calls.
   */
  private App mApplicationContext;
  
  /** BLEスキャン結果の受信 */
  private BroadcastReceiver mBroadcastReceiver;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i(TAG, "onCreate");

    setContentView(R.layout.activity_mt_pairing);
    
    mApplicationContext = App.getApp(this);
    
    // Created once here and reused, so the same instance is registered in onResume and
    // unregistered in onPause.
    mBroadcastReceiver = new BleScanReceiver();
    
    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    
    // BLEデバイスリストのビルド
    mBleDevicesAdapter = new BleDevicesAdapter(this, R.layout.ble_device_item, new ArrayList<BleDevice>());
 
    // Item taps come back through onItemClick, because the activity is the list's listener.
    ListView listView = (ListView)findViewById(R.id.camerasListView);
    listView.setAdapter(mBleDevicesAdapter);
    listView.setOnItemClickListener(this);
    
    mActivityIndicator = (ProgressBar) findViewById(R.id.paringActivityIndicator);
    mScanButton = (Button) findViewById(R.id.scanButton);
    mScanButton.setOnClickListener(this);
    
    // On OS versions that BleUtil reports as unsupported, both buttons stay disabled and onResume
    // also never schedules a scan.
    mScanButton.setEnabled(BleUtil.isAvalableWithOSVersion());
    
    View bluetoothSettingButton = findViewById(R.id.bluetoothSettingButton);
    bluetoothSettingButton.setOnClickListener(this);
    bluetoothSettingButton.setEnabled(BleUtil.isAvalableWithOSVersion());
    
    // 接続中のMTはMT専用の切断処理で切断する
    List<String> stringAddresses = mApplicationContext.getMTBleAddressList();
    // Only addresses whose state is CONNECTED are stopped; other states are left alone.
    for (String address : stringAddresses) {
      if (mApplicationContext.getConnectionStateForMT(address) == BluetoothLeClient.ConnectionState.CONNECTED) {
        mApplicationContext.stopConnectToPeripheralForMT(address, false);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.d(TAG, "onResume");
    
    // ブロードキャスト受信
    final IntentFilter filter = new IntentFilter("jp.co.dradania.exilimconnectforgolf.blescanservice.action.DEVICE_DETECTED");
    filter.addAction("jp.co.dradania.exilimconnectforgolf.blescanservice.action.BLE_STATUS");
    // Registered before the delayed scan starts so that no result broadcast is lost, and it must
    // stay paired with unregisterReceiver in onPause.
    registerReceiver(mBroadcastReceiver, filter);
    
    if (!BleUtil.isAvalableWithOSVersion()) {
      // OS バージョンが対応していない場合はスキャンしない
      mActivityIndicator.setVisibility(View.INVISIBLE);
    }
    // Bluetooth LE が利用できるかチェック。
    // 利用できない場合は、スキャンしない。
    else if (!BleUtil.isAvalableWithHardware(this)) {
      // Hardware without BLE support gets no scan, only a hidden indicator.
      mActivityIndicator.setVisibility(View.INVISIBLE);
    }
    else {
      // The delayed runnable goes through runOnUiThread because startOrStopScan changes the button
      // text and the indicator visibility.
      mDelayedResume.start(new Runnable() {
            @Override
            public void run() {
              MTPairingActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                  MTPairingActivity.this.startOrStopScan(true);
                }});
              
            }}, RESUME_DELAY);
    }
    
    GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_c01_1_android);
  }

  @Override
  protected void onPause() {
    Log.d(TAG, "onPause");
    
    // スキャンを止める
    mDelayedResume.cancelStart();
    
    // Uses the same checks as onResume, so a stop is attempted only where a scan could have been
    // started; startOrStopScan does nothing if no scan is running.
    if (BleUtil.isAvalableWithOSVersion() && BleUtil.isAvalableWithHardware(this)) {
      startOrStopScan(false);
    }
    
    // Unregistered after the scan is stopped and before super.onPause, keeping it balanced with
    // onResume.
    unregisterReceiver(mBroadcastReceiver);
    
    super.onPause();
  }
  

  // 接続するMTのaddressを探す。
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The tapped row does not choose the address: if at least one MT display name is stored, the
    // first stored MT address is used, otherwise null. For example, names ["A"] and addresses
    // ["x","y"] give "x".
    List<String> theNameList = mApplicationContext.getMTBleDisplayNameList();
    Log.w(TAG, "onItemClick: theNameList.size()="+theNameList.size());
    
    String theAddress = null;
    if (theNameList.size() >= 1) {
      List<String> theAddressList = mApplicationContext.getMTBleAddressList();
      theAddress = theAddressList.get(0);
    }
    
    boolean useIt = didSelectBleDevice(parent, position, theAddress);

    // 選択できなかった場合はエラーダイアログ出す
    if (!useIt) {
      // Shown only when didSelectBleDevice returns false, which happens only for a device name
      // ending in a space.
      AlertUtil.errorAlert(this, R.string.cancel_ble_connection_mt_title, R.string.cancel_ble_connection_mt_message);
    }
  }


  @Override
  public void onClick(View view) {
    switch (view.getId()) {
    case R.id.scanButton:
      // Toggles from the app's reported scan state rather than from the button label.
      startOrStopScan(!mApplicationContext.isBleScanStarted());
      break;
    case R.id.bluetoothSettingButton:
      // スキャンを止める
      startOrStopScan(false);
      // Bluetoothの設定画面を表示。
      Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
      // The scan is stopped first so that it does not keep running while the system Bluetooth
      // settings screen is open.
      startActivity(intent);
      break;
    }
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.v(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");

    // Only the enable-Bluetooth request is handled; results for any other request code are
    // ignored.
    if (requestCode == REQUESTCODE_ENABLE_BLE) {
      switch (resultCode) {
        case Activity.RESULT_OK:
          // BLE が有効になった
          Log.i(TAG, "BLE will turn on..");
          break;

        case Activity.RESULT_CANCELED:
          Log.w(TAG, "User has rejected to turn on Bluetooth or an error has occurred");
          
          // Declining to turn Bluetooth on closes this screen.
          finish();
          
          break;
      }
    }
  }
  
  
  //----------------------------------------
  /** 明示的に開始・停止する。 */
  private void startOrStopScan(boolean start) {
    if (start) {
      // Guarded by the app's scan state, so repeated start calls neither restart the scan nor
      // change the UI.
      if (!mApplicationContext.isBleScanStarted()) {
        mApplicationContext.startBleScan();

        // 停止ボタン表示に切り替え
        mScanButton.setText(R.string.stop_scan);
        mActivityIndicator.setVisibility(View.VISIBLE);
      }
    } else {
      // Likewise, the UI is reset to the scan label only when a running scan is actually stopped.
      if (mApplicationContext.isBleScanStarted()) {
        mApplicationContext.stopBleScan();

        mScanButton.setText(R.string.scan);
        mActivityIndicator.setVisibility(View.INVISIBLE);
      }

    }
  }

  /** デバイスが見つかった */
  private void didDetectDevices(Parcelable[] parcelables) {
    if (mBleDevicesAdapter != null) {
      // Each broadcast carries the full current result set, so the list is cleared and rebuilt
      // instead of appended to.
      mBleDevicesAdapter.clear();

      final int len = parcelables.length;
      for (int i = 0; i < len; i++) {
        BleDevice bleDevice = (BleDevice) parcelables[i];
        Log.i(TAG, "MT : \"" + bleDevice.getDevice().getName() + "\", " + "rssi: "+ bleDevice.getRssi() 
            + ", deviceAddress: " + bleDevice.getDeviceAddress());
        
        // Devices that are not MT are logged but never added to the list.
        if (isMT(bleDevice)) {
          mBleDevicesAdapter.add(bleDevice);
        }
        
      }
      
      mBleDevicesAdapter.notifyDataSetChanged();
    }
  }
  
  /** 状態変化 */
  private void didReceiveStatus(int status){
    // Only status 1 is acted on; any other value, including the default 0 used when the extra is
    // missing, is ignored.
    if (status == 1) {
      BleUtil.showEnableBleActivity(this, REQUESTCODE_ENABLE_BLE);
    }
  }
  
  //----------------------------------------
  /** 検出されたBLEデバイスがMTかチェック */
  private boolean isMT(BleDevice bleDevice) {
    String name = bleDevice.getDevice().getName();
    
    // A null name counts as non-MT, so only names starting with "CMT" reach the list.
    if (name != null && name.startsWith("CMT")) {
      return true;
    } else {
      return false;
    }
  }
  
  
  private boolean didSelectBleDevice(AdapterView<?> parent, int position, String address) {
    // The device comes from the list's own adapter at the tapped position.
    BleDevice theBleDevice = ((BleDevicesAdapter)parent.getAdapter()).getItem(position);
    
    if (theBleDevice != null) {

      // 名前が空白で終わるデバイスはMT用の接続画面に遷移させない
      if (theBleDevice.getDevice().getName() != null) {
        // A trailing space makes this return false, and the caller then shows the error dialog.
        if (theBleDevice.getDevice().getName().endsWith(" ")) {
          return false;
        }
        
        Intent in = new Intent(this, ConnectToMTViaBleActivity.class);
        // The selected device travels as a parcelable extra, and "ADDRESS" is added only when a
        // stored address was found.
        in.putExtra("SELECTED_BLE_DEVICE", theBleDevice);
        if (address != null) {
          in.putExtra("ADDRESS", address);
        }
      
        startActivity(in);
        
        // Finishing here keeps this screen out of the back stack behind the connection screen.
        finish();
      } else {
        // A device without a name opens the enable-Bluetooth prompt instead, and still returns
        // true, so no error dialog appears.
        BleUtil.showEnableBleActivity(this, REQUESTCODE_ENABLE_BLE);
      }
    }
    
    return true;
  }
  
  
  //========================================
  /**
   * BLEスキャンで検出したデバイスを受け取るBroadcastReceiver。
   * 
   */
  private class BleScanReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      if ("jp.co.dradania.exilimconnectforgolf.blescanservice.action.DEVICE_DETECTED".equals(action)) {
        Parcelable[] parcelables = intent.getParcelableArrayExtra("arrayBleDevices");
        didDetectDevices(parcelables);   
      }
      else if ("jp.co.dradania.exilimconnectforgolf.blescanservice.action.BLE_STATUS".equals(action)) {
        // A missing extra yields 0, which didReceiveStatus ignores.
        int status = intent.getIntExtra("jp.co.dradania.exilimconnectforgolf.blescanservice.extra.BLE_STATUS", 0);
        didReceiveStatus(status);
      }
      else {
        // Any other action is only logged.
        Log.w(TAG, "Unknown action="+action);
      }
    }
  }

  
  
  //========================================
  /**
   * BLEデバイスリストの行のビュー保持。
   * 
   */
  static class ViewHolder {
    TextView bleDeviceNameTextview;
    TextView scanRecordTextview;
    TextView rssiTextview;
  }

  /**
   * BLEデバイスのリスト向けアダプタ。
   */
  public class BleDevicesAdapter extends ArrayAdapter<BleDevice> {
    private LayoutInflater mLayoutInflater;
    private int mLayoutId;

    public BleDevicesAdapter(Context context, int textViewResourceId, List<BleDevice> objects) {
      // Resource 0 is passed to the superclass because getView inflates mLayoutId itself and never
      // uses the default text view.
      super(context, 0, objects);
      mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mLayoutId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view;
      ViewHolder holder;

      // Rows are inflated only when there is no recycled view, and their text views are cached in
      // a ViewHolder stored as the view tag.
      if (convertView == null) {
        view = mLayoutInflater.inflate(mLayoutId, parent, false);

        holder = new ViewHolder();
        holder.bleDeviceNameTextview = (TextView) view.findViewById(R.id.bleDeviceNameTextview);
        holder.rssiTextview = (TextView) view.findViewById(R.id.rssiTextview);
        holder.scanRecordTextview = (TextView) view.findViewById(R.id.scanRecordTextview);

        view.setTag(holder);
      }
      else {
        view = convertView;
        holder = (ViewHolder) view.getTag();
      }

      // 表示データ
      BleDevice bleDevice = getItem(position);
      String deviceName = bleDevice.getDevice().getName();
      if (deviceName == null)
        deviceName = getString(R.string.no_name);
      holder.bleDeviceNameTextview.setText(deviceName);
      // The RSSI field is always cleared, so recycled rows never show a stale value.
      holder.rssiTextview.setText("");
      
      return view;
    }

  }
  
}
