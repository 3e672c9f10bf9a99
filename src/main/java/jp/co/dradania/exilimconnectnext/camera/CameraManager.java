/*
 * Keeps the session state for one camera and drives it over CameraServiceApi. Outgoing requests
 * run asynchronously: each response callback updates fields such as the API version, mode, and
 * live and recording flags, then reports through invokeCompletionHandler. Requests the camera
 * sends back arrive at onResponseFromCamera, which picks a private handler by path; that handler
 * notifies the capture, look-in or push manager and sends a local broadcast. Helper managers share
 * the one mApi instance. Most capability checks read mApiVersion, the series type and the
 * nickname, which only getApiVersion(CompletionHandler) fills in, so call it before relying on
 * those checks.
 */
package jp.co.dradania.exilimconnectnext.camera;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Network;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.camera.liveview.FrameDrawer;
import jp.co.dradania.exilimconnectnext.camera.liveview.LiveViewManager;
import jp.co.dradania.exilimconnectnext.camera.params.AnalyticsItem;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.camera.params.CameraApiVersion;
import jp.co.dradania.exilimconnectnext.camera.params.CameraSeriesType;
import jp.co.dradania.exilimconnectnext.camera.params.Cause;
import jp.co.dradania.exilimconnectnext.camera.params.ConnectedCameraAppMode;
import jp.co.dradania.exilimconnectnext.camera.params.CorporationCode;
import jp.co.dradania.exilimconnectnext.camera.params.ImageFileInfo;
import jp.co.dradania.exilimconnectnext.camera.params.ImagePushTransferType;
import jp.co.dradania.exilimconnectnext.camera.params.Resp;
import jp.co.dradania.exilimconnectnext.camera.params.SelfTimer;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.http.ImageDownloadTask;
import jp.co.dradania.exilimconnectnext.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimconnectnext.util.DelayedTask;

import org.json.JSONObject;

public class CameraManager {
	private static final String TAG = CameraManager.class.getSimpleName();
	private static final Object sLock = new Object();
	/**
	 * At a retry count of 10 the recording flag is forced off, so the retry chain ends in the
	 * "already ended" branch. Counts 0 through 9 each send one request, so at most ten end
	 * requests go out.
	 */
	private static final int ENDRECMOVIE_RETRY_COUNT_THRESHOLD = 10;
	/**
	 * Interval passed to HeartBeatManager; it is given together with 300L and MAX_ERROR_COUNT, and
	 * its error handler terminates this session.
	 */
	private static final long HEART_BEAT_PERIOD_MILLISECONDS = 3000;
	/**
	 * Delay and interval for BatteryLevelManager: 1000 ms before the first run, then 30000 ms
	 * between runs.
	 */
	private static final long BATTERY_LEVEL_DELAY_MILLISECONDS = 1000;
	private static final long BATTERY_LEVEL_PERIOD_MILLISECONDS = 30000;
	private static final int MAX_ERROR_COUNT = 10;
	
	private ContextWrapper mContext;
	private ConnectedCameraAppMode mMode;
	/**
	 * Starts from the address info's series name and is replaced when a getApiVersion response
	 * carries "TYP"; getSeriesType and the isCameraSeries checks read it.
	 */
	private CameraSeriesType mSeriesName = CameraSeriesType.NONE;
	/**
	 * Stays NONE until a getApiVersion response carries "CO"; startRemoteCapture sends its
	 * analytics event only when CorporationCode.isValid accepts it.
	 */
	private int mCorporationCode = CorporationCode.NONE.intValue();
	/**
	 * Null until a getApiVersion response has "MDL"; while null, every nickname-based model check
	 * returns false.
	 */
	private String mNickName;
	private CameraServiceApi mApi;
	private CameraAddressInfo mCameraAddressInfo;
	/**
	 * Null until the version request succeeds; the capability checks that test for null report
	 * false in that state.
	 */
	private CameraApiVersion mApiVersion;
	/**
	 * Set by getCamName(CompletionHandler); until then getCamName() falls back to the name in the
	 * address info.
	 */
	private String mCamName;
	private HeartBeatManager mHeartBeatManager;
	/**
	 * Tracks whether the heartbeat runs, so startHeartBeat and stopHeartBeat can be called
	 * repeatedly without double start or stop.
	 */
	private boolean mIsHeartBeat;
	private BatteryLevelManager mBatteryLevelManager;
	private boolean mIsStartBatteryLevelManager;
	private boolean mIsConnected;
	private boolean mIsTerminated;
	private boolean mIsStartLive;
	private boolean mIsStartRecMovie;
	/**
	 * Non-null exactly while a connection attempt object is held; isConnecting() is defined by
	 * this, and each change goes through setCameraConnectionManager so listeners hear about it.
	 */
	private CameraConnectionManager mConnectionManager;
	private RemoteCaptureManager mRemoteCaptureManager;
	private LookInManager mLookInManager;
	/**
	 * Holds a copy, delete or protect manager, since the delete and protect variants are stored
	 * here as ImagePushManager; non-null means isInImagePush() is true.
	 */
	private ImagePushManager mImagePushManager;
	private LiveViewManager mLiveViewManager;
	private ImagePushTransferType mTransferType;
	private AppMode mAppMode = AppMode.NONE;
	/**
	 * Filled from "name" when the camera answers connect with a non-OK RESP.
	 */
	private String mPredecessor;
	/**
	 * mApi must be created first because the heartbeat, battery and live view managers are all
	 * built on it or on each other. The heartbeat error handler calls terminate, so repeated
	 * heartbeat failures tear the session down and broadcast TERMINATE with the reported cause.
	 */
	public CameraManager(ContextWrapper contextWrapper, CameraAddressInfo cameraAddressInfo, Network network, String manufacturerName) {
		mContext = contextWrapper;
		mCameraAddressInfo = cameraAddressInfo;
		mSeriesName = CameraSeriesType.fromString(cameraAddressInfo.getSeriesName());
		if (cameraAddressInfo != null) {
			mApi = new CameraServiceApi(cameraAddressInfo.getAddress(), cameraAddressInfo.getPort(), network, contextWrapper, manufacturerName, new Object());
		} else {
			throw new IllegalArgumentException("CameraAddressInfo is null");
		}
		mHeartBeatManager = new HeartBeatManager(mApi, 300L, HEART_BEAT_PERIOD_MILLISECONDS, MAX_ERROR_COUNT, new HeartBeatManager.ErrorHandler() {
			@Override
			public void onError(Cause cause) {
				CameraManager.this.terminate(cause);
			}
		});
		mBatteryLevelManager = new BatteryLevelManager(contextWrapper, mApi, BATTERY_LEVEL_DELAY_MILLISECONDS, BATTERY_LEVEL_PERIOD_MILLISECONDS);
		mLiveViewManager = new LiveViewManager(mHeartBeatManager);
	}
	
	/**
	 * Builds the name sent to the camera in connect: model and device strings joined by one space.
	 */
	public static String getDeviceName() {
		return Build.MODEL + " " + Build.DEVICE;
	}
	
	/**
	 * Static entry point that logs its arguments and hands the search to
	 * CameraExamineExistenceManager.start; no CameraManager instance is needed.
	 */
	public static void examineExistence(Context context, String savePath, String macAddresses, String ssid, int searchTimeoutMillis, Network wifiNetwork) {
		Log.i(TAG, "examineExistence("+savePath+", "+macAddresses+", "+ssid+", "+searchTimeoutMillis+")");
		CameraExamineExistenceManager.start(context, savePath, macAddresses, ssid, searchTimeoutMillis, wifiNetwork);
	}
	
	public CameraAddressInfo getCameraAddressInfo() {
		return mCameraAddressInfo;
	}

	public ContextWrapper getContext() {
		return mContext;
	}

	public CameraServiceApi getApi() {
		return mApi;
	}

	public CameraApiVersion getApiVersion() {
		return mApiVersion;
	}

	/**
	 * Prefers the name fetched from the camera by getCamName(CompletionHandler) and falls back to
	 * the name recorded in the address info.
	 */
	public String getCamName() {
		if (mCamName != null) {
			return mCamName;
		} else {
			return getCameraAddressInfo().getCameraName();
		}
	}

	public String getMacAddress() {
		return getCameraAddressInfo().getMacAddress();
	}
	
	public CameraSeriesType getSeriesName() {
		return mSeriesName;
	}
	
	public String getNickName() {
		return mNickName;
	}
	
	//コーポレーションコードの取得
	public int getCorporationCode() {
		return mCorporationCode;
	}

	public ConnectedCameraAppMode getMode() {
		return mMode;
	}

	private void setMode(ConnectedCameraAppMode mode) {
		mMode = mode;
	}

	public ImagePushTransferType getTransferType() {
		return mTransferType;
	}
	
	public AppMode getAppMode() {
		return mAppMode;
	}
	
	public String getPredecessor() {
		return mPredecessor;
	}
	
	public boolean isConnected() {
		return mIsConnected;
	}
	
	public boolean isTerminated() {
		return mIsTerminated;
	}

	public boolean isStartLive() {
		return mIsStartLive;
	}

	public boolean isStartRecMovie() {
		return mIsStartRecMovie;
	}

	private void setIsStartRecMovie(boolean isStartRecMovie) {
		mIsStartRecMovie = isStartRecMovie;
	}
	
	/**
	 * Both FREE and REQUEST count as free; any other app mode, including the initial NONE, does
	 * not.
	 */
	public boolean isAppModeFree() {
		return (getAppMode() == AppMode.FREE) || (getAppMode() == AppMode.REQUEST);
	}

	/**
	 * Every change, including clearing to null, broadcasts ACTION_CONNECTION_STATUS_CHANGED with
	 * whether a connection manager is now held.
	 */
	private void setCameraConnectionManager(CameraConnectionManager cameraConnectionManager) {
		mConnectionManager = cameraConnectionManager;
		broadcastIsConnecting(isConnecting());
	}
	
	/**
	 * Exact match of the nickname against one fixed model string; a null nickname gives false.
	 */
	public boolean isGolfCamera() {
		if(getNickName() != null) {
			return getNickName().equals("SA10G");
		} else {
			return false;
		}
	}
	
	/**
	 * True when the nickname equals either of two fixed model strings.
	 */
	public boolean isBizCamera() {
		if(getNickName() != null) {
			return getNickName().equals("FR100KT") || getNickName().equals("FR100SP");
		} else {
			return false;
		}
	}

	/**
	 * Prefix match, so any nickname beginning with the fixed prefix counts.
	 */
	public boolean isWideCamera() {
		if (getNickName() != null) {
			return getNickName().startsWith("FR200");
		} else {
			return false;
		}
	}

	/**
	 * Combines the prefix check with an exact API version; any other version, higher or lower,
	 * gives false.
	 */
	public boolean isKx1501Camera() {
		return (isWideCamera() && getApiVersion() == CameraApiVersion.VERSION_400);
	}

	/**
	 * compareTo on an enum compares declaration order, so ">= VERSION_800" holds for VERSION_800
	 * and for every constant declared after it in CameraApiVersion.
	 */
	public boolean isKx1503Camera() {
		return (isWideCamera() && (getApiVersion().compareTo(CameraApiVersion.VERSION_800) >= 0));
	}

	/**
	 * Needs the exact nickname and a version at or after VERSION_700 in enum declaration order.
	 */
	public boolean isKx1502Camera() {
		return (getNickName() != null &&
				getNickName().equals("FR100") &&
				(getApiVersion().compareTo(CameraApiVersion.VERSION_700) >= 0));
	}

	public boolean isKx1504Camera() {
		return (getNickName() != null &&
				getNickName().equals("FR110H") &&
				(getApiVersion().compareTo(CameraApiVersion.VERSION_800) >= 0));
	}

	/**
	 * Either of two nicknames qualifies, but only from VERSION_900 onward in enum order.
	 */
	public boolean isKx1507Camera() {
		return (getNickName() != null &&
				(getNickName().equals("FR100") ||
				getNickName().equals("FR100L")) &&
				(getApiVersion().compareTo(CameraApiVersion.VERSION_900) >= 0));
	}

	/**
	 * Unlike the range checks above, the golf checks and isKx1544 compare for one exact version.
	 */
	public boolean isKx1541() {
		return (isGolfCamera() && (getApiVersion() == CameraApiVersion.VERSION_600));
	}
	
	public boolean isKx1541H() {
		return (isGolfCamera() && (getApiVersion() == CameraApiVersion.VERSION_800));
	}
	
	public boolean isKx1544() {
		return (isBizCamera() && (getApiVersion() == CameraApiVersion.VERSION_900));
	}

	public boolean isKx1500H() {
		return (getNickName() != null &&
				getNickName().equals("FR100") &&
				(getApiVersion() == CameraApiVersion.VERSION_901));
	}

	// より具体的なカメラシリーズ種別を返すメソッド
	public CameraSeriesType getSeriesType() {
		if (isCameraSeriesTR()) {
			return CameraSeriesType.TR;
		} else if (isCameraSeriesFR()) {
			return CameraSeriesType.FR;
		} else if (isCameraSeriesFC()) {
			return CameraSeriesType.FC;
		} else if (isCameraSeriesEXorZR()) {
			return CameraSeriesType.ZR;
		} else {
			return CameraSeriesType.NONE;
		}
	}

	// TRシリーズ（v100 またはシリーズ種別がTR）
	public boolean isCameraSeriesTR() {
		if (getApiVersion() == null) {
			return false;
		}
		if (getApiVersion() == CameraApiVersion.VERSION_100) {
			return true;
		}
		return (getSeriesName() != null && getSeriesName() == CameraSeriesType.TR);
	}

	// シリーズ種別が EX/ZR/EP/FC、または v110（TRを除く）
	public boolean isCameraSeriesEXorZR() {
		if (getApiVersion() == null) {
			return false;
		}
		if (getApiVersion() == CameraApiVersion.VERSION_100) {
			return false;
		}
		if (getSeriesName() != null) {
			if (getSeriesName() == CameraSeriesType.EX || getSeriesName() == CameraSeriesType.ZR || 
					getSeriesName() == CameraSeriesType.EP || getSeriesName() == CameraSeriesType.FC) {
				return true;
			} else if (getSeriesName() == CameraSeriesType.TR) { // TRは除く
				return false;
			}
		}
		return (getApiVersion() == CameraApiVersion.VERSION_110);
	}

	/**
	 * Requires a known version even though only the series type decides the result.
	 */
	public boolean isCameraSeriesFR() {
		if (getApiVersion() == null) {
			return false;
		}
		return (getSeriesName() != null && getSeriesName() == CameraSeriesType.FR);
	}

	public boolean isCameraSeriesFC() {
		if (getApiVersion() == null) {
			return false;
		}
		return (getSeriesName() != null && getSeriesName() == CameraSeriesType.FC);
	}

	/**
	 * ブラウザアプリからの削除・保護が可能かどうかの判定
	 */
	public boolean hasDeleteAndProtectAtBrowser() {
		// Uses enum declaration order, so every version constant declared at or after VERSION_400
		// qualifies; a null version gives false.
		CameraApiVersion version = getApiVersion();
		return version != null && version.compareTo(CameraApiVersion.VERSION_400) >= 0;
	}


	/**
	 * カメラ本体での「設定」メニューが有効であることの確認
	 */
	public boolean hasCameraSetupMenu() {
		CameraApiVersion version = getApiVersion();
		return version != null && version.compareTo(CameraApiVersion.VERSION_400) >= 0;
	}
	
	/**
	 * カメラバージョン取得コマンドに対応しているかどうかの判定
	 */
	public boolean hasCamVersionCommand() {
		CameraApiVersion version = getApiVersion();
		return version != null && version.compareTo(CameraApiVersion.VERSION_600) >= 0;
	}
	
	
    /**
     * タイムゾーン識別子を持つファームかどうかの判定
     */
    public boolean hasTimeZoneField() {
        // A wide camera qualifies at any version, but a null version still gives false because of
        // the first test.
        CameraApiVersion version = getApiVersion();
        return version != null && (version.compareTo(CameraApiVersion.VERSION_600) >= 0
                || isWideCamera());
    }
    
    
    /**
     * ボリューム制御コマンドがあるかどうか
     */
    public boolean hasVolumeCommand() {
        // Both conditions must hold: the series must be FR and the version at or after
        // VERSION_700.
        CameraApiVersion version = getApiVersion();
        return version != null && isCameraSeriesFR() && version.compareTo(CameraApiVersion.VERSION_700) >= 0;
    }

    /**
     * KX1544に休止コマンドがあるかどうか
     */
    public boolean hasSleepCommand(){
        return isKx1544();
    }


	/**
	 * KX1544に転送サイズ表示があるかどうか
	 */
	public boolean hasTransferSize(){
		return isKx1544();
	}

	
    /**
     * KX1500Hに位置情報設定があるかどうか
     */
    public boolean hasLocationSetting(){
        return isKx1500H();
    }
    
	/**
	 * 撮影後のオートコピーに対応しているかどうか（ゴルフ・ビジカメ）
	 */
	public boolean hasAutoCopyAfterShooting(){
		return isGolfCamera() || isBizCamera();
	}
	
	/**
	 * コマンド　get_analyticsに対応しているかどうか
	 * 
	 * ゴルフアプリとWideSeriesには取得・表示しない。
	 */
	public boolean hasAnalyticsCommand() {
		// Casts the stored context to App, so the context given to the constructor must be the App
		// instance for this check to work. The result is false when the version is unknown, when
		// the app is the golf app, or when the camera is a wide model.
		boolean isOk = false;
		CameraApiVersion version = getApiVersion();
		if (version != null) {
			App thisApp = (App)getContext();
			isOk = (version.compareTo(CameraApiVersion.VERSION_700) >= 0) && !thisApp.isGolfApp() && !isWideCamera(); 
		}
		return isOk;
	}
	
	
	/**
	 * カメラ内データの撮影サイズ表示が有るかどうか
	 */
	public boolean hasPictSize() {
		return isKx1502Camera() || isKx1507Camera();
	}
	
	/**
	 * KX1504にISO感度上限があるかどうか
	 */
	public boolean hasISOSensitivityLimit(){
	    return isKx1504Camera();
	}	    


    /**
     * KX1507にlog_legsがあるかどうか
     */
    public boolean hasLogLegs(){
        return isKx1507Camera();
    }

    /**
     * KX1503にwsky2_saveコマンドがあるかどうか
     */
    public boolean hasWsky2SaveCommand(){
        return isKx1503Camera();
    }

    /**
     * The same set as hasVibrationReduction, plus the KX1544 model.
     */
    public boolean hasMovieQuality() {
        return (isKx1502Camera() ||
                isKx1503Camera() ||
                isKx1504Camera() ||
                isKx1507Camera() ||
                isKx1544());    // Kx1544にも出す
    }

    public boolean hasVibrationReduction() {
        return (isKx1502Camera() ||
                isKx1503Camera() ||
                isKx1504Camera() ||
                isKx1507Camera());
    }

    /**
     * didConnect and cleanupBreforeDisconnect use this, together with the golf check, to decide
     * whether the battery level manager runs.
     */
    public boolean hasCameraRemainingCommand() {
        return (isKx1502Camera() ||
                isKx1503Camera() ||
                isKx1504Camera() ||
                isKx1507Camera() ||
                isKx1544());    // Kx1544にも出す
    }

	@Override
	public String toString() {
		// Includes the identity hash so logs can tell apart two managers for the same camera.
		return getClass().getSimpleName() + "[" + getCamName() + ", connected=" + isConnected() + ", startLive=" + isStartLive() + "]@" + Integer.toHexString(hashCode());
	}
	
	/**
	 * When a connection attempt is already held and it is reserved for cancel or cancelling
	 * immediately, the new request is only logged and no new attempt starts. Otherwise the running
	 * attempt is cancelled immediately and replaced by a fresh CameraConnectionManager started
	 * with the given mode. The isValidAppMode test only affects logging.
	 */
	public void startConnect(AppMode appMode) {
		Log.d(TAG, "startConnect(\"" + appMode + "\")");
		if (isConnecting()) {
			if (mConnectionManager.isValidAppMode()) {
				Log.i(TAG, mConnectionManager + " connecting..");
			}
			if (mConnectionManager.isReserveCancel() || mConnectionManager.isCancelImmediate()) {
				Log.i(TAG, mConnectionManager + " canceling..");
			} else {
				cancelConnectImmediate();
				setCameraConnectionManager(new CameraConnectionManager(this));
				mConnectionManager.start(appMode);
			}
		} else {
			setCameraConnectionManager(new CameraConnectionManager(this));
			mConnectionManager.start(appMode);
		}
	}

	/**
	 * Does nothing when no connection attempt is held.
	 */
	public void cancelConnect() {
		if (isConnecting()) {
			mConnectionManager.cancel();
		}
	}

	public void cancelConnectImmediate() {
		if (isConnecting()) {
			mConnectionManager.cancelImmediate();
		}
	}
	
	/**
	 * With no attempt held, the connection counts as cancelled and this returns true.
	 */
	public boolean isCancelled() {
		if (isConnecting()) {
			return mConnectionManager.isCancelled();
		} else {
			return true;
		}
	}
	
	public boolean isReserveCancel() {
		if (isConnecting()) {
			return mConnectionManager.isReserveCancel();
		} else {
			return false;
		}
	}
	
	/**
	 * The identity check keeps an older attempt from clearing a newer one that startConnect
	 * installed; a mismatch is only logged. When removeFromApp is true, this manager is also
	 * removed from the App's list.
	 */
	public void clearConnectionManager(CameraConnectionManager cameraConnectionManager, boolean removeFromApp) {
		Log.d(TAG, "clearConnectionManager(" + cameraConnectionManager + ", " + removeFromApp + ")");
		if (cameraConnectionManager == mConnectionManager ) {
			setCameraConnectionManager(null);
			if (removeFromApp) {
				App.getApp(getContext()).removeCameraManager(this);
			}
		} else {
			Log.w(TAG, "clearConnectionManager(" + cameraConnectionManager + "): mConnectionManager=" + mConnectionManager);
		}
	}
	
	/**
	 * Clears whatever attempt is current and keeps this manager registered with the App.
	 */
	public void clearConnectionManager() {
		clearConnectionManager(mConnectionManager, false);
	}
	
	public boolean isConnecting() {
		return mConnectionManager != null;
	}
	
	public RemoteCaptureManager getRemoteCaptureManager() {
		return mRemoteCaptureManager;
	}
	
	/**
	 * The first call creates the manager and forces stopIfStarted to false, because nothing has
	 * been started yet. On every call, a biz camera with a valid corporation code sends an
	 * analytics event whose value is the code as a decimal string.
	 */
	public void startRemoteCapture(boolean stopIfStarted) {
		if (mRemoteCaptureManager == null) {
			stopIfStarted = false;
			mRemoteCaptureManager = new RemoteCaptureManager(this);
		}
		mRemoteCaptureManager.start(stopIfStarted);
		
		if(isBizCamera() && CorporationCode.isValid(getCorporationCode()) ){
			GoogleAnalyticsSender.sendGAEvent(
					"\u30d5\u30a1\u30fc\u30e0\u60c5\u5831",
					"\u30ea\u30e2\u30fc\u30c8\u64ae\u5f71",
					String.valueOf(getCorporationCode())
					);
		}
	
	}
	
	public void stopRemoteCapture() {
		if (mRemoteCaptureManager != null) {
			mRemoteCaptureManager.stop();
			mRemoteCaptureManager = null;
		}
	}
	
	public LookInManager getLookInManager() {
		return mLookInManager;
	}
	
	/**
	 * The inner null test always passes once the manager has been created just above; start
	 * receives the adjusted stopIfStarted.
	 */
	public void startLookIn(boolean stopIfStarted, LookInManager.InsertCompletionHandler insertCompletionHandler) {
		if (mLookInManager == null) {
			stopIfStarted = false;
			mLookInManager = new LookInManager(this);
		}
		if (mLookInManager != null) {
			mLookInManager.start(stopIfStarted, insertCompletionHandler);
		}
	}

	/**
	 * When nilizeManager is false, the stopped manager is kept and a later startLookIn reuses it
	 * instead of creating a new one.
	 */
	public void stopLookIn(boolean nilizeManager) {
		if (mLookInManager != null) {
			mLookInManager.stop(nilizeManager);
			if (nilizeManager) {
				mLookInManager = null;
			}
		}
	}
	
	/**
	 * These requests are silently dropped when no look-in manager exists.
	 */
	public void requestGetList(int count, int sort) {
		if (mLookInManager != null) {
			mLookInManager.requestGetList(count, sort);
		}
	}
	public void requestPreview(String name) {
		if (mLookInManager != null) {
			mLookInManager.requestPreview(name);
		}
	
	}
	/**
	 * Each call stores a new push manager in the shared field, so isInImagePush and
	 * cancelImagePush act on the most recent one.
	 */
	public void startCopyImage(ImagePushManager.Client client, List<ImageFileInfo> list) {
		mImagePushManager = new ImagePushManager(this);
		mImagePushManager.start(client, list);
	}
	
	/**
	 * The completion callback is set before start so it is in place for the whole transfer.
	 */
	public void startCopyImage(ImagePushManager.Client client, List<ImageFileInfo> list, ImagePushManager.ImagePushManagerDidCompleteCallback callback) {
		mImagePushManager = new ImagePushManager(this);
		mImagePushManager.setDidCompleteCallback(callback);
		mImagePushManager.start(client, list);
	}
	
	/**
	 * Delete and protect reuse the push field and flow through subclasses, with Client.NONE as the
	 * client.
	 */
	public void startDeleteImage(List<ImageFileInfo> list) {
		mImagePushManager = new ImageDeleteManager(this);
		mImagePushManager.start(ImagePushManager.Client.NONE, list);
	}

	public void startProtectImage(List<ImageFileInfo> list) {
		mImagePushManager = new ImageProtectManager(this);
		mImagePushManager.start(ImagePushManager.Client.NONE, list);
	}
	
	public boolean isInImagePush() {
		return mImagePushManager != null;
	}

	public void cancelImagePush() {
		if (mImagePushManager != null) {
			mImagePushManager.cancel();
		}
	}
	
	/**
	 * After a push ends in LIVE mode, the remote capture manager, if present, is asked to start
	 * the live view again.
	 */
	public void clearImagePushManager() {
		mImagePushManager = null;
		if (getMode() == ConnectedCameraAppMode.LIVE) {
			if (mRemoteCaptureManager != null) {
				mRemoteCaptureManager.startLive();
			}
		}
	}
	
	/**
	 * Static removal through ImagePushManager, scoped by context; connect also calls it before
	 * each connection.
	 */
	public void clearImagePushStatus() {
		ImagePushManager.removeAll(getContext());
	}
	
	/**
	 * Runs both teardown phases locally without sending any disconnect request; terminate uses it.
	 */
	public void cleanup() {
		cleanupBreforeDisconnect();
		cleanupAfterDisconnect();
	}
	
	/**
	 * The response and data are null when a method answers at once without a request, for example
	 * when already connected or not connected.
	 */
	public static interface CompletionHandler {
		public void onCompletion(CameraManager cameraManager, HttpURLConnectionResponse httpURLConnectionResponse, JSONObject responseData, Exception e);
	}
	
	/**
	 * On an OK response with a body, RESP becomes the API version and the optional TYP, MDL and CO
	 * fields update the series, nickname and corporation code. A parse failure reports that
	 * exception instead, and any fields already set keep their new values. invokeCompletionHandler
	 * catches errors from the handler itself, so only parse errors reach the catch block, and the
	 * handler is called once.
	 */
	public void getApiVersion(final CompletionHandler completionHandler) {
		mApi.getApiVersion(new JsonHttpURLConnectionTask.CompletionHandler() {
			@Override
			public void onResponse(HttpURLConnectionResponse httpURLConnectionResponse, JSONObject responseData, Exception e) {
				if (HttpURLConnectionResponse.isOK(httpURLConnectionResponse) && (responseData != null)) {
					try {
						CameraManager.this.mApiVersion = CameraApiVersion.fromString(CameraServiceApi.getRespString(responseData));
						if (responseData.has("TYP")) {
							CameraManager.this.mSeriesName = CameraSeriesType.fromString(responseData.getString("TYP"));
						}
						if (responseData.has("MDL")) {
							CameraManager.this.mNickName = responseData.getString("MDL");
						}
						// コーポレーションコード
						if (responseData.has("CO")) {
							CameraManager.this.mCorporationCode = responseData.getInt("CO");
						}
						CameraManager.this.invokeCompletionHandler(completionHandler, httpURLConnectionResponse, responseData, e);
					} catch (Exception e2) {
						CameraManager.this.invokeCompletionHandler(completionHandler, httpURLConnectionResponse, responseData, e2);
						e2.printStackTrace();
					}
				} else {
					CameraManager.this.invokeCompletionHandler(completionHandler, httpURLConnectionResponse, responseData, e);
				}
			}
		});
	}

	/**
	 * Only the HTTP status is checked here; the RESP string becomes the camera name that
	 * getCamName() returns from then on.
	 */
	public void getCamName(final CompletionHandler completionHandler) {
		mApi.getCamName(new JsonHttpURLConnectionTask.CompletionHandler() {
			@Override
			public void onResponse(HttpURLConnectionResponse httpURLConnectionResponse, JSONObject responseData, Exception e) {
				if (HttpURLConnectionResponse.isOK(httpURLConnectionResponse)) {
					try {
						CameraManager.this.mCamName = CameraServiceApi.getRespString(responseData);
						CameraManager.this.invokeCompletionHandler(completionHandler, httpURLConnectionResponse, responseData, e);
					} catch (Exception e2) {
						CameraManager.this.invokeCompletionHandler(completionHandler, httpURLConnectionResponse, responseData, e2);
						e2.printStackTrace();
					}
				} else {
					CameraManager.this.invokeCompletionHandler(completionHandler, httpURLConnectionResponse, responseData, e);
				}
			}
		});
	}

	/**
	 * A missing or unreadable "app_mode" replaces the exception passed on, and mAppMode keeps its
	 * previous value. The handler runs exactly once on every path.
	 */
	public void getAppMode(final CompletionHandler completionHandler) {
		mApi.getAppMode(new JsonHttpURLConnectionTask.CompletionHandler() {
			@Override
			public void onResponse(HttpURLConnectionResponse httpURLConnectionResponse, JSONObject responseData, Exception e) {
				if (HttpURLConnectionResponse.isOK(httpURLConnectionResponse) && (responseData != null)) {
					try {
						CameraManager.this.mAppMode = AppMode.fromString(responseData.getString("app_mode"));
					} catch (Exception e2) {
						e = e2;
						e2.printStackTrace();
					}
				}
				CameraManager.this.invokeCompletionHandler(completionHandler, httpURLConnectionResponse, responseData, e);
			}
		});
	}
	
	/**
	 * If already connected, the handler gets all nulls at once. Otherwise stored push status is
	 * cleared and the device name and HTTP_SERVER_PORT are sent. On an OK RESP, "mode" and
	 * optional "type" are stored and didConnect(null) keeps that mode. A refused RESP records
	 * "name" in mPredecessor, and an HTTP failure changes no state; the handler runs after all of
	 * these.
	 */
	public void connect(final CompletionHandler completionHandler) {
		if (!isConnected()) {
			cleanupBreforeConnect();
			Log.d(TAG, "Will connect.");
			mApi.connect(getDeviceName(), CameraServiceApi.HTTP_SERVER_PORT, new JsonHttpURLConnectionTask.CompletionHandler() {
				@Override
				public void onResponse(HttpURLConnectionResponse httpURLConnectionResponse, JSONObject responseData, Exception e) {
					if (HttpURLConnectionResponse.isOK(httpURLConnectionResponse)) {
						try {
							if (CameraServiceApi.isRespOK(responseData)) {
								CameraManager.this.setMode(ConnectedCameraAppMode.fromString(responseData.getString("mode")));
								if (responseData.has("type")) {
									CameraManager.this.mTransferType = ImagePushTransferType.fromString(responseData.getString("type"));
								}
								Log.d(TAG, "Did connect (mode=" + CameraManager.this.getMode() + ")");
								CameraManager.this.didConnect(null);
							} else {
								CameraManager.this.mPredecessor = responseData.getString("name");
								Log.d(TAG, "Fail connect (" + responseData + ")");
							}
						} catch (Exception e2) {
							e = e2;
							e2.printStackTrace();
						}
					}
					CameraManager.this.invokeCompletionHandler(completionHandler, httpURLConnectionResponse, responseData, e);
				}
			});
		} else {
			Log.d(TAG, "Already connected " + this);
			CameraManager.this.invokeCompletionHandler(completionHandler, null, null, null);
		}
	}
	

	/**
	 * A non-null mode overrides the one stored from the connect response. The battery manager
	 * starts only in LIVE mode and only for golf or remaining-command cameras. The wake lock taken
	 * here is released in cleanupAfterDisconnect.
	 */
	public void didConnect(ConnectedCameraAppMode mode) {
		mIsConnected = true;
		if (mode != null) {
			setMode(mode);
		}
		startHeartBeat();
		
		// バッテリー情報取得
		if((isGolfCamera() || hasCameraRemainingCommand()) && (getMode() == ConnectedCameraAppMode.LIVE)){
			startBatteryLevelManager();
		}
		App.getApp(getContext()).acquireWakeLock();
	}

	/**
	 * Local teardown runs before the request, so the heartbeat is stopped while disconnecting. API
	 * cancellation and the wake-lock release happen after the response, whether or not it was OK.
	 */
	public void disconnect(Cause cause, final CompletionHandler completionHandler) {
		if (isConnected()) {
			cleanupBreforeDisconnect();
			Log.d(TAG, "Will disconnect.");
			mApi.disconnect(cause, new JsonHttpURLConnectionTask.CompletionHandler() {
				@Override
				public void onResponse(HttpURLConnectionResponse httpURLConnectionResponse, JSONObject responseData, Exception e) {
					if (HttpURLConnectionResponse.isOK(httpURLConnectionResponse)) {
						try {
							Resp resp = CameraServiceApi.getResp(responseData);
							Log.d(TAG, "Did disconnect: resp=" + resp);
						} catch (Exception e2) {
							e = e2;
							e2.printStackTrace();
						}
					}
					CameraManager.this.cleanupAfterDisconnect();
					CameraManager.this.invokeCompletionHandler(completionHandler, httpURLConnectionResponse, responseData, e);
				}
			});
		} else {
			Log.d(TAG, "Already disconnected " + this);
			CameraManager.this.invokeCompletionHandler(completionHandler, null, null, null);
		}
	}

	/**
	 * The request is sent even when not connected; only the local teardown before it depends on
	 * the connected flag. cleanupAfterDisconnect always runs afterwards.
	 */
	public void wifiOff(final CompletionHandler completionHandler) {
		if(isConnected()){
			cleanupBreforeDisconnect();
		}
		
		Log.d(TAG, "Will wifiOff.");
		mApi.wifiOff(new JsonHttpURLConnectionTask.CompletionHandler() {
			@Override
			public void onResponse(HttpURLConnectionResponse httpURLConnectionResponse, JSONObject responseData, Exception e) {
				if (HttpURLConnectionResponse.isOK(httpURLConnectionResponse)) {
					try {
						Resp resp = CameraServiceApi.getResp(responseData);
						Log.d(TAG, "Did wifiOff: resp=" + resp);
					} catch (Exception e2) {
						e = e2;
						e2.printStackTrace();
					}
				}	
				CameraManager.this.cleanupAfterDisconnect();
				CameraManager.this.invokeCompletionHandler(completionHandler, httpURLConnectionResponse, responseData, e);
			}
		});
	}

	/**
	 * Follows the same order as wifiOff: stop local activity if connected, send the mode change,
	 * then cancel the API and release the wake lock on any outcome.
	 */
	public void changeAppMode(AppMode appMode, final CompletionHandler completionHandler) {
		if(isConnected()){
			cleanupBreforeDisconnect();
		}
		
		Log.d(TAG, "Will changeAppMode.");
		mApi.changeAppMode(appMode, new JsonHttpURLConnectionTask.CompletionHandler() {
			@Override
			public void onResponse(HttpURLConnectionResponse httpURLConnectionResponse, JSONObject responseData, Exception e) {
				if (HttpURLConnectionResponse.isOK(httpURLConnectionResponse)) {
					try {
						Resp resp = CameraServiceApi.getResp(responseData);
						Log.d(TAG, "Did changeAppMode: resp=" + resp);
					} catch (Exception e2) {
						e = e2;
						e2.printStackTrace();
					}
				}	
				CameraManager.this.cleanupAfterDisconnect();
				CameraManager.this.invokeCompletionHandler(completionHandler, httpURLConnectionResponse, responseData, e);
			}
		});
	}

	/**
	 * mIsStartLive is set before the request, so a repeated call while it is in flight is
	 * rejected. The local live view receiver is started before the camera is asked to stream, and
	 * both calls get the same frame rate, MAX_FRAME_RATE. The final flag is true only if the
	 * camera reports success; otherwise the receiver is ended again.
	 */
	public void startLive(final int port, final CompletionHandler completionHandler) {
		if (!isStartLive()) {
			Log.d(TAG, "Will startLive (port=" + port + ")");
			mIsStartLive = true;
			mLiveViewManager.startLive(port, mApi.getRemoteAddress(), CameraServiceApi.MAX_FRAME_RATE);
			mApi.startLive(CameraServiceApi.MAX_FRAME_RATE, port, new JsonHttpURLConnectionTask.CompletionHandler() {
				@Override
				public void onResponse(HttpURLConnectionResponse httpURLConnectionResponse, JSONObject responseData, Exception e) {
					boolean isStartLive = false;
					if (HttpURLConnectionResponse.isOK(httpURLConnectionResponse)) {
						try {
							Resp resp = CameraServiceApi.getResp(responseData);
							Log.d(TAG, "Did startLive: resp=" + resp);
							isStartLive = resp.isSuccess();
						} catch (Exception e2) {
							e = e2;
							e2.printStackTrace();
						}
					}
					if (!isStartLive) {
						mLiveViewManager.endLive();
					}
					CameraManager.this.mIsStartLive = isStartLive;
					CameraManager.this.invokeCompletionHandler(completionHandler, httpURLConnectionResponse, responseData, e);
				}
			});
		} else {
			Log.w(TAG, "Already live started.");
			CameraManager.this.invokeCompletionHandler(completionHandler, null, null, null);
		}
	}

	/**
	 * The local receiver is ended and the flag cleared whatever the camera answers, so a failed
	 * request still leaves live view marked as stopped.
	 */
	public void endLive(final CompletionHandler completionHandler) {
		if (isStartLive()) {
			Log.d(TAG, "Will endLive.");
			mApi.endLive(new JsonHttpURLConnectionTask.CompletionHandler() {
				@Override
				public void onResponse(HttpURLConnectionResponse httpURLConnectionResponse, JSONObject responseData, Exception e) {
					if (HttpURLConnectionResponse.isOK(httpURLConnectionResponse)) {
						try {
							Resp resp = CameraServiceApi.getResp(responseData);
							Log.d(TAG, "Did endLive: resp=" + resp);
						} catch (Exception e2) {
							e = e2;
							e2.printStackTrace();
						}
					}
					mLiveViewManager.endLive();
					CameraManager.this.mIsStartLive = false;
					CameraManager.this.invokeCompletionHandler(completionHandler, httpURLConnectionResponse, responseData, e);
				}
			});
		} else {
			Log.d(TAG, "Already live ended.");
			CameraManager.this.invokeCompletionHandler(completionHandler, null, null, null);
		}
	}

	/**
	 * The flag is set only after a successful RESP, so an HTTP or RESP failure leaves recording
	 * marked as not started and a later call can try again.
	 */
	public void startRecMovie(final CompletionHandler completionHandler) {
		if (!isStartRecMovie()) {
			Log.d(TAG, "Will startRecMovie.");
			mApi.startRecMovie(new JsonHttpURLConnectionTask.CompletionHandler() {
				@Override
				public void onResponse(HttpURLConnectionResponse httpURLConnectionResponse, JSONObject responseData, Exception e) {
					if (HttpURLConnectionResponse.isOK(httpURLConnectionResponse)) {
						try {
							Resp resp = CameraServiceApi.getResp(responseData);
							Log.d(TAG, "Did startRecMovie: resp=" + resp);
							if (resp.isSuccess()) {
								CameraManager.this.setIsStartRecMovie(true);
							}
						} catch (Exception e2) {
							e = e2;
							e2.printStackTrace();
						}
					}
					CameraManager.this.invokeCompletionHandler(completionHandler, httpURLConnectionResponse, responseData, e);
				}
			});
		} else {
			Log.w(TAG, "Already startRecMovie.");
			CameraManager.this.invokeCompletionHandler(completionHandler, null, null, null);
		}
	}

	public void endRecMovie(final CompletionHandler handler) {
		endRecMovie(handler, 0);
	}
	
	/**
	 * The flag is cleared before sending, so a second call made while this one is in flight
	 * reports "already ended". A failed HTTP status restores the flag and retries at once with
	 * retryCount + 1. An OK status with a failed RESP is not retried and still reaches the
	 * handler.
	 */
	public void endRecMovie(final CompletionHandler completionHandler, final int retryCount) {
		if (retryCount >= ENDRECMOVIE_RETRY_COUNT_THRESHOLD) {
			setIsStartRecMovie(false);
		}
		
		// At a retryCount of 10, the threshold test above has already cleared the flag, so the
		// chain ends in the else branch and the handler gets nulls.
		if (isStartRecMovie()) {
			setIsStartRecMovie(false);
			
			Log.d(TAG, "Will endRecMovie.");
			mApi.endRecMovie(new JsonHttpURLConnectionTask.CompletionHandler() {
				@Override
				public void onResponse(HttpURLConnectionResponse httpURLConnectionResponse, JSONObject responseData, Exception e) {
					if (HttpURLConnectionResponse.isOK(httpURLConnectionResponse)) {
						try {
							Resp resp = CameraServiceApi.getResp(responseData);
							Log.d(TAG, "Did endRecMovie: resp=" + resp);
						} catch (Exception e2) {
							e = e2;
							e2.printStackTrace();
						}
						CameraManager.this.invokeCompletionHandler(completionHandler, httpURLConnectionResponse, responseData, e);
					} else {
						// 失敗時は録画中に戻して再試行する
						CameraManager.this.setIsStartRecMovie(true);
						CameraManager.this.endRecMovie(completionHandler, retryCount + 1);
					}
				}
			});
		} else {
			Log.w(TAG, "Already endRecMovie.");
			CameraManager.this.invokeCompletionHandler(completionHandler, null, null, null);
		}
	}

	/**
	 * Same retry flow as endRecMovie(CompletionHandler), with the recording time forwarded on
	 * every attempt.
	 */
	public void endRecMovie(int recTime, final CompletionHandler handler) {
		endRecMovie(recTime, handler, 0);
	}
	
	public void endRecMovie(int recTime, final CompletionHandler completionHandler, final int retryCount) {
		if (retryCount >= ENDRECMOVIE_RETRY_COUNT_THRESHOLD) {
			setIsStartRecMovie(false);
		}
		
		if (isStartRecMovie()) {
			setIsStartRecMovie(false);
			
			Log.d(TAG, "Will endRecMovie.");
			mApi.endRecMovie(recTime, new JsonHttpURLConnectionTask.CompletionHandler() {
				@Override
				public void onResponse(HttpURLConnectionResponse httpURLConnectionResponse, JSONObject responseData, Exception e) {
					if (HttpURLConnectionResponse.isOK(httpURLConnectionResponse)) {
						try {
							Resp resp = CameraServiceApi.getResp(responseData);
							Log.d(TAG, "Did endRecMovie: resp=" + resp);
						} catch (Exception e2) {
							e = e2;
							e2.printStackTrace();
						}
						CameraManager.this.invokeCompletionHandler(completionHandler, httpURLConnectionResponse, responseData, e);
					} else {
						// 失敗時は録画中に戻して再試行する
						CameraManager.this.setIsStartRecMovie(true);
						CameraManager.this.endRecMovie(recTime, completionHandler, retryCount + 1);
					}
				}
			});
		} else {
			Log.w(TAG, "Already endRecMovie.");
			CameraManager.this.invokeCompletionHandler(completionHandler, null, null, null);
		}
	}
	
	/**
	 * The raw response goes to the handler unchecked; when not connected, the handler gets nulls
	 * and no request is sent.
	 */
	public void camMode(int mode, final CompletionHandler completionHandler) {
		if (isConnected()) {
			mApi.camMode(mode, new JsonHttpURLConnectionTask.CompletionHandler() {
				@Override
				public void onResponse(HttpURLConnectionResponse httpURLConnectionResponse, JSONObject responseData, Exception e) {
					CameraManager.this.invokeCompletionHandler(completionHandler, httpURLConnectionResponse, responseData, e);
				}
			});
		} else {
			Log.w(TAG, "camMode: not connected.");
			CameraManager.this.invokeCompletionHandler(completionHandler, null, null, null);
		}
	}

	public void camStatus(final CompletionHandler completionHandler) {
		if (isConnected()) {
			mApi.camStatus(new JsonHttpURLConnectionTask.CompletionHandler() {
				@Override
				public void onResponse(HttpURLConnectionResponse httpURLConnectionResponse, JSONObject responseData, Exception e) {
					CameraManager.this.invokeCompletionHandler(completionHandler, httpURLConnectionResponse, responseData, e);
				}
			});
		} else {
			Log.w(TAG, "camStatus: not connected.");
			CameraManager.this.invokeCompletionHandler(completionHandler, null, null, null);
		}
	}
	
	/**
	 * A non-success RESP is only logged and the exception passed on is left unchanged, so callers
	 * must inspect responseData to detect it.
	 */
	public void zoom(int parameter, final CompletionHandler completionHandler) {
		if (isConnected()) {
			mApi.zoom(parameter, new JsonHttpURLConnectionTask.CompletionHandler() {
				@Override
				public void onResponse(HttpURLConnectionResponse httpURLConnectionResponse, JSONObject responseData, Exception e) {
					if (HttpURLConnectionResponse.isOK(httpURLConnectionResponse)) {
						try {
							Resp resp = CameraServiceApi.getResp(responseData);
							if (!resp.isSuccess()) {
								Log.e(TAG, "zoom resp=" + resp);
							}
						} catch (Exception e2) {
							e = e2;
							e2.printStackTrace();
						}
					}
					CameraManager.this.invokeCompletionHandler(completionHandler, httpURLConnectionResponse, responseData, e);
				}
			});
		} else {
			Log.w(TAG, "zoom: not connected.");
			CameraManager.this.invokeCompletionHandler(completionHandler, null, null, null);
		}
	}
	
	public void timer(SelfTimer selfTimer, final CompletionHandler completionHandler) {
		if (isConnected()) {
			mApi.timer(selfTimer, new JsonHttpURLConnectionTask.CompletionHandler() {
				@Override
				public void onResponse(HttpURLConnectionResponse httpURLConnectionResponse, JSONObject responseData, Exception e) {
					if (HttpURLConnectionResponse.isOK(httpURLConnectionResponse)) {
						try {
							Resp resp = CameraServiceApi.getResp(responseData);
							if (!resp.isSuccess()) {
								Log.e(TAG, "timer resp=" + resp);
							}
						} catch (Exception e2) {
							e = e2;
							e2.printStackTrace();
						}
					}
					CameraManager.this.invokeCompletionHandler(completionHandler, httpURLConnectionResponse, responseData, e);
				}
			});
		} else {
			Log.w(TAG, "timer: not connected.");
			CameraManager.this.invokeCompletionHandler(completionHandler, null, null, null);
		}
	}
	
	/**
	 * Every key other than "version" must hold an int. For example, {"version":2,"a":5} yields one
	 * item (a, 5, 2), and a missing version defaults to 0. Any parse error stops the loop before
	 * anything is sent and is only printed; the handler still gets the original exception. Cameras
	 * without the command get nulls and no request is made.
	 */
	public void getAnalytics( final CompletionHandler completionHandler){
		if (hasAnalyticsCommand()) {
			getApi().getAnalytics(new JsonHttpURLConnectionTask.CompletionHandler() {
				@Override
				public void onResponse(HttpURLConnectionResponse httpURLConnectionResponse, JSONObject responseData, Exception e) {
					try {
						if (HttpURLConnectionResponse.isOK(httpURLConnectionResponse)) {
							ArrayList<AnalyticsItem> analyticsItems = new ArrayList<AnalyticsItem>();
							int cVersion = 0;
							if (responseData.has("version")) {
								cVersion = responseData.getInt("version");
							}
							for (Iterator<String> iterator = responseData.keys() ; iterator.hasNext();) {
								String key = iterator.next();
								if (!key.equals("version")) {
									int cValue;
									cValue = responseData.getInt(key);
									Log.i(TAG, "["+key+"] = "+cValue);
									AnalyticsItem cItem = new AnalyticsItem(key, cValue, cVersion);
									analyticsItems.add(cItem);
								}
							}
							GoogleAnalyticsSender.sendGACameraAnalyticsItems(getNickName(), analyticsItems);
						} else {
							Log.e(TAG, "getAnalytics fail");
						}
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					CameraManager.this.invokeCompletionHandler(completionHandler, httpURLConnectionResponse, responseData, e);
				}
			});
		} else {
			CameraManager.this.invokeCompletionHandler(completionHandler, null, null, null);
		}
	}
	
	public void getNetAplLog() {
        // The file name is an eight-digit date, an underscore, hours:minutes:seconds, then ".log";
        // the download result is only logged.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd_HH:mm:ss");
		String logFile = sdfDate.format(new Date()) + ".log";
		mApi.getNetAplLog(logFile, new ImageDownloadTask.CompletionHandlerWithFile() {
			@Override
			public void onResponse(HttpURLConnectionResponse httpURLConnectionResponse, boolean isOK, File file, Exception e) {
				Log.i(TAG, "onResponse(" + httpURLConnectionResponse + ", " + isOK + ", " + file + ", " + e + ")");
			}
		});
	}
	
	/**
	 * Guarded by mIsHeartBeat, so didConnect can call this on every connection without starting a
	 * second heartbeat.
	 */
	public void startHeartBeat() {
		if (!mIsHeartBeat) {
			mHeartBeatManager.start();
			mIsHeartBeat = true;
		} else {
			Log.d(TAG, "Heart beat already started: " + this);
		}
	}

	public void stopHeartBeat() {
		if (mIsHeartBeat) {
			mHeartBeatManager.stop();
			mIsHeartBeat = false;
		} else {
			Log.d(TAG, "Heart beat already stopped: " + this);
		}
	}
	
	/**
	 * Guarded by its flag, so calling it from didConnect and from other places cannot start the
	 * manager twice.
	 */
	public void startBatteryLevelManager(){
		if(!mIsStartBatteryLevelManager){
			mBatteryLevelManager.start();
			mIsStartBatteryLevelManager  = true;
		}else{
			Log.d(TAG, "BatteryLevel already started: " + this);
		}
	}
	
	public void stopBatteryLevelManager(){
		if (mIsStartBatteryLevelManager) {
			mBatteryLevelManager.stop();
			mIsStartBatteryLevelManager = false;
		} else {
			Log.d(TAG, "BatteryLevel already stopped: " + this);
		}
	}
	
	/**
	 * Only the live view manager's SurfaceHolder callback is attached; the two bar lengths are
	 * logged and not used here. A null view is ignored.
	 */
	public void setupSurfaceView(SurfaceView surfaceView, int xBarsLength, int yBarsLength) {
		if (surfaceView != null) {
			Log.i(TAG, "setupSurfaceView(" + xBarsLength + " x " + yBarsLength + ")");
			SurfaceHolder.Callback surfaceHolderCallback = mLiveViewManager.getSurfaceHolderCallback();
			surfaceView.getHolder().addCallback(surfaceHolderCallback);
		}
	}
	
	public void setFrameAspectRatioChangedCallback(FrameDrawer.FrameAspectRatioChangedCallback frameAspectRatioChangedCallback) {
		mLiveViewManager.setFrameAspectRatioChangedCallback(frameAspectRatioChangedCallback);
	}
	
	/**
	 * Values are stored as serializable extras under EXTRA_COMMAND in ACTION_COMMAND_FROM_CAMERA
	 * broadcasts.
	 */
	public static enum Command {
		TERMINATE, START_SHUTTER, STOP_SHUTTER, STOP_REC_MOVIE, STOP_PUSH, START_PUSH, CLOSE_PUSH, COMP_SYNC, NOTIFY_SYNC_ACTION, FAIL_SYNC, NOTIFY_DELAY, SET_PARAM_ERROR, STOP_PARAM_RESET, STOP_SD_FORMAT, START_MT_SHUTTER
	}

	/**
	 * The RESP value and HTTP status that onResponseFromCamera hands back for the reply to the
	 * camera.
	 */
	public static class ResponseForCamera {
		private int mResp;
		private int mStatusCode;
		public ResponseForCamera(int resp, int statusCode) {
			mResp = resp;
			mStatusCode = statusCode;
		}
		public int getResp() {
			return mResp;
		}
		public int getStatusCode() {
			return mStatusCode;
		}
	}

	/**
	 * Paths must match exactly. The six stop and terminate paths need an int "cause", and
	 * startShutter needs an int "countdown"; when either is missing, the reply is HTTP 400, still
	 * with Resp.success() as the RESP value. An unknown path gets 404, and every other path gets
	 * 200. For example, "/camlink/stopPush" with a cause cancels the push and replies 200.
	 */
	public ResponseForCamera onResponseFromCamera(String url, JSONObject jsonObject) {
		int status = 200;
		if (url.equals("/camlink/terminate") || url.equals("/camlink/stopShutter") || url.equals("/camlink/stopRecMovie") || url.equals("/camlink/stopPush") || url.equals("/camlink/stopParamReset") || url.equals("/camlink/stopSdFormat")) {
			Cause inRequestCause;
			try {
				inRequestCause = Cause.fromInt(jsonObject.getInt("cause"));
			} catch (Exception e) {
				Log.e(TAG, "inRequestData.getInt(\"cause\") failed. "+e);
				return new ResponseForCamera(Resp.success(), HttpURLConnection.HTTP_BAD_REQUEST);
			}
			if (url.equals("/camlink/terminate")) {
				terminate(inRequestCause);
			} else if (url.equals("/camlink/stopShutter")) {
				stopShutter(inRequestCause);
			} else if (url.equals("/camlink/stopRecMovie")) {
				stopRecMovie(inRequestCause);
			} else if (url.equals("/camlink/stopPush")) {
				stopPush(inRequestCause);
			} else if (url.equals("/camlink/stopParamReset")) {
				stopParamReset(inRequestCause);
			} else if (url.equals("/camlink/stopSdFormat")) {
				stopSdFormat(inRequestCause);
			}
		} else if (url.equals("/camlink/startShutter")) {
			int countdown;
			try {
				countdown = jsonObject.getInt("countdown");
			} catch (Exception e) {
				Log.e(TAG, "startShutter\u3000inRequestData.getInt(\"countdown\") failed. "+e);
				return new ResponseForCamera(Resp.success(), HttpURLConnection.HTTP_BAD_REQUEST);
			}
			startShutter(countdown);
		} else if (url.equals("/camlink/startPush")) {
			startPush();
		} else if (url.equals("/camlink/closePush")) {
			closePush();
		} else if (url.equals("/camlink/startMTShutter")) {
			Log.d(TAG, "startMTShutter inRequestData =" + jsonObject);
			startMTShutter();
		} else {
			status = HttpURLConnection.HTTP_NOT_FOUND;
		}
		return new ResponseForCamera(Resp.success(), status);
	}

	/**
	 * The push is cancelled with TERMINATE_BY_CAMERA whatever the incoming cause, while the
	 * broadcast carries the incoming cause. cleanup tears down locally without contacting the
	 * camera; the heartbeat error handler also ends up here.
	 */
	private void terminate(Cause cause) {
		Log.d(TAG, "terminate(" + cause + ")");
		mIsTerminated = true;
		if (mImagePushManager != null) {
			mImagePushManager.cancel(Cause.TERMINATE_BY_CAMERA);
		}
		cleanup();
		broadcastCommandWithCause(Command.TERMINATE, cause);
	}

	/**
	 * The capture manager, if present, is told before listeners receive the countdown broadcast.
	 */
	private void startShutter(int countdown) {
		Log.d(TAG, "startShutter(" + countdown + ")");
		if (mRemoteCaptureManager != null) {
			mRemoteCaptureManager.onReceiveStartShutter(countdown);
		}
		broadcastCommandWithCountdown(Command.START_SHUTTER, countdown);
	}

	private void stopShutter(Cause cause) {
		Log.d(TAG, "stopShutter(" + cause + ")");
		if (mRemoteCaptureManager != null) {
			mRemoteCaptureManager.onReceiveStopShutter(cause);
		}
		broadcastCommandWithCause(Command.STOP_SHUTTER, cause);
	}

	/**
	 * Runs the camera-initiated stop path locally with Cause.NORMAL: it clears the flag, notifies
	 * capture and broadcasts, but sends no request to the camera.
	 */
	public void forcedStopRecMovie() {
		this.stopRecMovie(Cause.NORMAL);
	}
	
	private void stopRecMovie(Cause cause) {
		Log.d(TAG, "stopRecMovie(" + cause + ")");
		setIsStartRecMovie(false);
		if (mRemoteCaptureManager != null) {
			mRemoteCaptureManager.onReceiveStopRecMovie(cause);
		}
		broadcastCommandWithCause(Command.STOP_REC_MOVIE, cause);
	}

	/**
	 * Listeners are told before the running push manager is cancelled with the same cause.
	 */
	private void stopPush(Cause cause) {
		Log.d(TAG, "stopPush(" + cause + ")");
		broadcastCommandWithCause(Command.STOP_PUSH, cause);
		if (mImagePushManager != null) {
			mImagePushManager.cancel(cause);
		}
	}

	private void stopParamReset(Cause cause) {
		Log.d(TAG, "stopParamReset(" + cause + ")");
		broadcastCommandWithCause(Command.STOP_PARAM_RESET, cause);
	}

	private void stopSdFormat(Cause cause) {
		Log.d(TAG, "stopSdFormat(" + cause + ")");
		broadcastCommandWithCause(Command.STOP_SD_FORMAT,	cause);
	}

	/**
	 * After 150 ms the START_PUSH broadcast goes out and a new push manager is started without a
	 * client or file list, replacing whatever the field held.
	 */
	private void startPush() {
		Log.d(TAG, "startPush()");
		final int delayMillis = 150;
		new DelayedTask().start(new Runnable() {
			@Override
			public void run() {
				broadcastCommand(Command.START_PUSH);
				mImagePushManager = new ImagePushManager(CameraManager.this);
				mImagePushManager.start();
			}
		}, delayMillis);
	}

	private void closePush() {
		Log.d(TAG, "closePush()");
		broadcastCommand(Command.CLOSE_PUSH);
	}
	
	/**
	 * Marks recording as started so that a later endRecMovie actually sends the end request
	 * instead of reporting "already ended".
	 */
	private void startMTShutter() {
		setIsStartRecMovie(true);
		if (mRemoteCaptureManager != null) {
			mRemoteCaptureManager.onReceiveStartMTShutter();
		}
		broadcastCommand(Command.START_MT_SHUTTER);
	}
	
	private void cleanupBreforeConnect() {
		clearImagePushStatus();
	}
	
	/**
	 * Clearing mIsConnected first makes isConnected-guarded commands answer at once with nulls.
	 * The battery stop uses the same model test as didConnect, and the live receiver is ended only
	 * when live view was marked started.
	 */
	private void cleanupBreforeDisconnect() {
		mIsConnected = false;
		stopHeartBeat();
		if(isGolfCamera() || hasCameraRemainingCommand()){
			stopBatteryLevelManager();
		}
		if (mIsStartLive) {
			mLiveViewManager.endLive();
		}
	}
	
	/**
	 * Pending API work is cancelled, then the wake lock taken in didConnect is released.
	 */
	private void cleanupAfterDisconnect() {
		mApi.cancelApi();
		App.getApp(getContext()).releaseWakeLock();
	}
	
	/**
	 * A null handler is allowed. Exceptions thrown by the handler are printed and swallowed, so
	 * they never reach the response callbacks that call this.
	 */
	private void invokeCompletionHandler(CompletionHandler completionHandler, HttpURLConnectionResponse httpURLConnectionResponse, JSONObject responseData, Exception e) {
		if (completionHandler != null) {
			try {
				completionHandler.onCompletion(this, httpURLConnectionResponse, responseData, e);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	/**
	 * Action and extra key for the connection-status broadcast sent from
	 * setCameraConnectionManager.
	 */
	public final static String ACTION_CONNECTION_STATUS_CHANGED = "CONNECTION_STATUS_CHANGED";
	public final static String EXTRA_IS_CONNECTING = "IS_CONNECTING";
	
	private void broadcastIsConnecting(Boolean isConnecting) {
		Intent intent = new Intent(ACTION_CONNECTION_STATUS_CHANGED);
		intent.putExtra(EXTRA_IS_CONNECTING, isConnecting);
		sendLocalBroadcast(intent);
	}
	
	/**
	 * Action and extra keys shared by the three command broadcasts below.
	 */
	public final static String ACTION_COMMAND_FROM_CAMERA = "COMMAND_FROM_CAMERA";
	public final static String EXTRA_COMMAND = "COMMAND";
	public final static String EXTRA_CAUSE = "CAUSE";
	public final static String EXTRA_COUNT_DOWN = "COUNT_DOWN";
	
	private void broadcastCommandWithCause(Command command, Cause cause) {
		Intent intent = new Intent(ACTION_COMMAND_FROM_CAMERA);
		intent.putExtra(EXTRA_COMMAND, command);
		intent.putExtra(EXTRA_CAUSE, cause);
		sendLocalBroadcast(intent);
	}

	private void broadcastCommandWithCountdown(Command command, int countdown) {
		Intent intent = new Intent(ACTION_COMMAND_FROM_CAMERA);
		intent.putExtra(EXTRA_COMMAND, command);
		intent.putExtra(EXTRA_COUNT_DOWN, Integer.valueOf(countdown));
		sendLocalBroadcast(intent);
	}

	private void broadcastCommand(Command command) {
		Intent intent = new Intent(ACTION_COMMAND_FROM_CAMERA);
		intent.putExtra(EXTRA_COMMAND, command);
		sendLocalBroadcast(intent);
	}

	/**
	 * Delivered through LocalBroadcastManager, so only receivers registered inside this app
	 * process see these intents.
	 */
	private void sendLocalBroadcast(Intent intent) {
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	}
}
