/*
 * Polls the device's Wi-Fi connection once a second on a timer thread and broadcasts
 * ACTION_NETWORK_STATE_CHANGED whenever the connected SSID differs from the last one seen, and
 * once more on the very first poll. onStartCommand starts the timer, and a second start is ignored
 * while a timer exists; onDestroy cancels it and forgets the SSID. Each tick runs check(), which
 * asks getNetworkConnected for the current SSID with its quotes stripped, or null when Wi-Fi is
 * off or not connected, and compares it with mSSID. The broadcast carries only a boolean saying
 * whether an SSID was found, not the SSID itself.
 */
package jp.co.dradania.exilimconnectnext.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

//SSIDをチェックするタイマをもつサービス
public class NetworkStateCheckerService extends Service {
	private static final String TAG = NetworkStateCheckerService.class.getSimpleName();

	/**
	 * Used as the repeat period in start(), where the initial delay is zero, so the first check
	 * runs at once.
	 */
	private static final long CHECK_INTERVAL_MSECS = 1000;	//チェック間隔(msecs)

	public static final String ACTION_NETWORK_STATE_CHANGED = "jp.co.dradania.exilimconnectforgolf.servic.NetworkStateCheckerService.action.NETWORK_STATE_CHANGED";
	public static final String EXTRA_IS_CONNECTED = "jp.co.dradania.exilimconnectforgolf.servic.NetworkStateCheckerService.extra.IS_CONNECTED";	//SSIDが取得できている(null以外)ことを示す

	private static final String NetworkInfo_WIFI_TYPE = "WIFI";

	private Timer mTimer;	//定期的にチェックするタイマ
	/**
	 * Makes the first check broadcast even when both the old and the new SSID are null, so
	 * listeners get an initial state; check() sets it false after every run and nothing here sets
	 * it back.
	 */
	private boolean mIsFirst = true;
	/**
	 * Written by check() on the timer thread and cleared by stop(); the change test in check()
	 * compares against it.
	 */
	private String mSSID;	//!null:接続されてるSSID


	/**
	 * Returns the connected SSID with double quotes removed, or null. With wifiRequired true, it
	 * returns null at once if WifiManager is missing or Wi-Fi is not in the enabled state. It then
	 * checks that a Wi-Fi network is actually connected, and only after that reads the SSID from
	 * WifiManager.
	 */
	private static String getNetworkConnected(Context context, Boolean wifiRequired) {

		final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		final boolean isWifiEnabled = wifiManager != null && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
		if (wifiRequired && !isWifiEnabled) {
			// WiFi is disabled globally.
			Log.w(TAG, "isWifiEnabled = " + isWifiEnabled);
			return null;
		}

		final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			Log.w(TAG, "connectivityManager is null");
			return null;
		}

		// On API 29 and later the first network whose type is Wi-Fi decides the result: if it is
		// not CONNECTED the method returns null with no fallback. Only when no network is Wi-Fi
		// does control fall through to the active-network path below.
		if (29 <= Build.VERSION.SDK_INT) {
			// Android 10以降は最初に見つかったWi-FiネットワークのSSIDを返す
			Network[] networks = connectivityManager.getAllNetworks();
			for (final Network network: networks) {
				NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
				Log.i(TAG, "networkInfo = " + networkInfo);
				if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					final NetworkInfo.State connectState = networkInfo.getState();
					if (connectState != NetworkInfo.State.CONNECTED) {
						Log.w(TAG, "connectState = " + connectState);
						return null;
					}
					android.net.wifi.WifiInfo connectingWifiInfo = wifiManager.getConnectionInfo();
					String connectedWifiSsid = connectingWifiInfo.getSSID();
					Log.i(TAG, "ssid = " + connectedWifiSsid);
					// getSSID wraps a readable name in double quotes, so a reported value of
					// "\"Cam\"" becomes Cam.
					return connectedWifiSsid.replace("\"", "");
				}
			}
		}

		// Active-network path. The active network may be mobile data even while Wi-Fi is also
		// connected, which the branch below handles.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			Log.w(TAG, "No ActiveNetworkInfo");
			return null;
		}
		if (networkInfo.isConnected() == false) {
			Log.w(TAG, "NetworkInfo.isConnected == false");
			return null;
		}
		// The type is matched by its name string, NetworkInfo_WIFI_TYPE, not by the type constant.
		if ( wifiRequired && !networkInfo.getTypeName().equals(NetworkInfo_WIFI_TYPE) ) {
			//nb. Mobileにも接続されていたら、getActiveNetworkInfoでそちらが返る
			// The current NetworkInfo is not a wi-fi connection.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				// getAllNetworks needs API 21 (Lollipop), so older devices give up here.
				Log.w(TAG, "Not wifi NetworkInfo: " + networkInfo);
				return null;
			}
			// 全部のNetworkInfo(s)をみる（Mobileにも接続されている場合がある）
			// The active non-Wi-Fi one is dropped; the first Wi-Fi entry takes its place, and its
			// connected state is checked below.
			networkInfo = null;
			Network[] networks = connectivityManager.getAllNetworks();
			if (networks != null) {
				for (Network network : networks) {
					NetworkInfo info = connectivityManager.getNetworkInfo(network);
					Log.i(TAG, "NetworkInfo: " + info);
					if (info != null && info.getTypeName().equals(NetworkInfo_WIFI_TYPE)) {
						networkInfo = info;
						break;
					}
				}
			}
			if (networkInfo == null) {
				Log.w(TAG, "Not found wifi-NetworkInfo(s)");
				return null;
			}
			if (networkInfo.isConnected() == false) {
				Log.w(TAG, "NetworkInfo(s).isConnected == false");
				return null;
			}
		}

		// Reached once a connected Wi-Fi network has been confirmed, or, with wifiRequired false,
		// once any network is connected.
		android.net.wifi.WifiInfo connectingWifiInfo = wifiManager.getConnectionInfo();
		if (connectingWifiInfo == null) {
			Log.w(TAG, "WifiInfo is null");
			return null;
		}
		String connectedWifiSsid = connectingWifiInfo.getSSID();
		if (connectedWifiSsid != null) {
			connectedWifiSsid = connectedWifiSsid.replace("\"", "");
		}
		return connectedWifiSsid;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.v(TAG, "onCreate");
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		stop();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "onStartCommand(" + intent + ", flags=" + flags + ", startId=" + startId + ")");
		start();
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service,
		// and polling stays stopped until the next startService.
		return START_NOT_STICKY;
	}

	/**
	 * NetworkStateCheckerService 開始<br>
	 * 既に開始されている場合は何もしません。
	 */
	private void start() {
		Log.v(TAG, "start");
		if (mTimer == null) {
			try {
				mTimer = new Timer();
				// The Timer runs its tasks on its own background thread, so check() and its
				// sendBroadcast run off the main thread.
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						NetworkStateCheckerService.this.check();
					}
				}, 0, CHECK_INTERVAL_MSECS);
			}
			catch (Exception e) {
				Log.e(TAG, "Timer.schedule failed. " + e);
			}
		}
	}

	/**
	 * NetworkStateCheckerService 停止
	 */
	private void stop() {
		Log.v(TAG, "stop");
		if (mTimer != null) {
			// cancel() stops future ticks; a tick already running may still finish and broadcast.
			mTimer.cancel();
			mTimer = null;
		}
		// Cleared so that a later start compares the new SSID against null.
		mSSID = null;
	}

	/**
	 * 定期的にSSIDの変化を取得します。<br>
	 * SSIDの変化を検出した場合は、NetworkStateCheckerService.ACTION_NETWORK_STATE_CHANGED のブロードキャストを発行します。<br>
	 * このローカルメッソッドは、Timer.scheduleにより定期的に呼び出されます。
	 */
	private void check() {
		Context ctx = this.getApplicationContext();
		String theSSID = getNetworkConnected(ctx, true);
		Log.i(TAG, "check: mSSID=" + mSSID + " theSSID=" + theSSID);
		// A broadcast is sent when a non-null SSID differs from mSSID, when the SSID became null
		// while mSSID was set, or on the first run. For example, mSSID "Cam" with theSSID null
		// broadcasts false, while null followed by null after the first run sends nothing.
		if (	((theSSID != null)?
				(theSSID.equals(mSSID) == false):
				(mSSID != null))
			|| (mIsFirst)
		) {
			Log.v(TAG, "SSID changed from \"" + mSSID + "\" to \"" + theSSID + "\"");
			mSSID = theSSID;
			Intent manageIntent = new Intent(ACTION_NETWORK_STATE_CHANGED);
			// The extra is true exactly when an SSID was obtained on this tick.
			manageIntent.putExtra(EXTRA_IS_CONNECTED, (mSSID != null));
			sendBroadcast(manageIntent);
		}
		mIsFirst = false;
	}

}
