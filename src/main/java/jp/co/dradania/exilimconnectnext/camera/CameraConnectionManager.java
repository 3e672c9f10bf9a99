/*
 * Runs one camera connection attempt as a chain of asynchronous CameraManager requests: API
 * version, camera name, date and time for golf or business cameras, app mode, connect, and
 * analytics where the camera supports it. Each step starts the next one from its completion
 * callback. Progress goes out as ACTION_PHASE local broadcasts carrying EXTRA_MESSAGE codes, from
 * MESSAGE_START to MESSAGE_END. Every ending goes through delayedStop, which hands the instance
 * back via clearConnectionManager and nulls mCameraManager, so an instance cannot run a second
 * attempt. cancelImmediate is checked before the version, app mode, set-mode and connect requests;
 * cancel is checked only once connect completes.
 */
package jp.co.dradania.exilimconnectnext.camera;

import android.content.Intent;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;
import java.util.TimeZone;

import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.camera.params.CameraApiVersion;
import jp.co.dradania.exilimconnectnext.camera.params.CameraSeriesType;
import jp.co.dradania.exilimconnectnext.camera.params.Cause;
import jp.co.dradania.exilimconnectnext.camera.params.ConnectedCameraAppMode;
import jp.co.dradania.exilimconnectnext.camera.params.ImagePushTransferType;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;
import jp.co.dradania.exilimconnectnext.util.ToastUtil;

import org.json.JSONObject;

//--------------------------------------------------
// クラス
//--------------------------------------------------
public class CameraConnectionManager
{
	//--------------------------------------------------
	// フィールド
	//--------------------------------------------------
	private static final String TAG = "CameraConnectionManager";

	private CameraManager mCameraManager;
	
	/**
	 * Mode requested at start. NONE means none was requested; it is reset to NONE once setAppMode
	 * succeeds, so the request is sent only once.
	 */
	private AppMode mAppMode = AppMode.NONE;
	/**
	 * Set by cancelImmediate, or after a reserved cancel has disconnected; here it is read only by
	 * isCancelled and toString.
	 */
	private boolean mIsCancelled;
	/**
	 * Set by cancel. It is looked at only after the connect request completes, so the earlier
	 * steps still run.
	 */
	private boolean mIsReserveCancel;
	/**
	 * Checked at the start of getApiVersion, getAppMode, setAppMode and connect, which then stop
	 * without sending that request.
	 */
	private boolean mIsCancelImmediate;

	//--------------------------------------------------
	// 定数
	//--------------------------------------------------
	public static final int MESSAGE_START = 0;
	public static final int MESSAGE_API_VERSION_OK = 1;
	public static final int MESSAGE_API_VERSION_NG = 2;
	public static final int MESSAGE_APP_MODE_OK = 3;
	public static final int MESSAGE_APP_MODE_NG = 4;
	public static final int MESSAGE_CONNECTION_OK = 5;
	public static final int MESSAGE_CONNECTION_NG = 6;
	public static final int MESSAGE_END = 7;

	//--------------------------------------------------
	// エクストラ
	//--------------------------------------------------
	public static final String ACTION_PHASE = "PHASE";

	public static final String EXTRA_MESSAGE = "MESSAGE";

	public static final String EXTRA_APP_MODE = "APP_MODE";

	public static final String EXTRA_ADDRESS = "ADDRESS";

	public static final String EXTRA_MODE = "MODE";

	public static final String EXTRA_TRANSFER_TYPE = "TRANSFER_TYPE";

	public static final String EXTRA_PREDECESSOR = "PREDECESSOR";

	//--------------------------------------------------
	// public
	//--------------------------------------------------
	public CameraConnectionManager(CameraManager inCameraManager)
	{
		super();

		mCameraManager = inCameraManager;
	}

	@Override
	public String toString()
	{
		StringBuilder theString = new StringBuilder();

		theString.append(getClass().getSimpleName());
		theString.append("[");
		theString.append("appMode=" + mAppMode);
		theString.append(", isCancelled=" + isCancelled());
		theString.append(", isReserveCancel=" + isReserveCancel());
		theString.append("]");
		theString.append("@" + Integer.toHexString(hashCode()));

		return theString.toString();
	}

	public boolean isValidAppMode()
	{
		return mAppMode != AppMode.NONE;
	}

	protected boolean isCancelled()
	{
		return mIsCancelled;
	}

	protected boolean isReserveCancel()
	{
		return mIsReserveCancel;
	}

	protected boolean isCancelImmediate()
	{
		return mIsCancelImmediate;
	}

	public void start(AppMode inAppMode)
	{
		Log.d(TAG, "start(\"" + inAppMode + "\"): " + this);
		
		// Passing NONE keeps whatever mode this instance already holds instead of clearing it.
		if (inAppMode != AppMode.NONE)
		{
			mAppMode = inAppMode;
		}
		// The start broadcast reads mCameraManager, so it fails once stop has nulled the field.
		broadcastMesaage(MESSAGE_START);
		getApiVersion();
	}

	public void cancel()
	{
		mIsReserveCancel = true;
	}

	public void cancelImmediate()
	{
		mIsCancelImmediate = true;
		mIsCancelled = true;
	}

	//--------------------------------------------------
	// private
	//--------------------------------------------------
	private void getApiVersion()
	{
		if (isCancelImmediate())
		{
			delayedStop();

			return;
		}

		mCameraManager.getApiVersion(new CameraManager.CompletionHandler()
		{
			@Override
			public void onCompletion(CameraManager inCameraManager, HttpURLConnectionResponse inResponse, JSONObject inJsonObject, Exception inException)
			{
				// True only when the request failed with an exception rather than with an HTTP
				// status. It is passed to delayedStop as the dispose flag, so transport failures
				// dispose the camera manager and plain non-OK replies do not.
				final boolean IS_RETRY_ENABLE = inException != null;

				try
				{
					if (HttpURLConnectionResponse.isOK(inResponse))
					{
						CameraApiVersion theApiVersion = inCameraManager.getApiVersion();
						CameraSeriesType theCameraSeriesType = inCameraManager.getSeriesName();

						if (checkApiVersion(theApiVersion, theCameraSeriesType))
						{
							broadcastMesaage(MESSAGE_API_VERSION_OK);

							getCamName();
						}
						else
						{
							broadcastMesaage(MESSAGE_API_VERSION_NG);

							// An incompatible camera or app pairing also disposes the camera
							// manager.
							delayedStop(true);
						}
					}
					else
					{
						delayedStop(IS_RETRY_ENABLE);
					}
				}
				catch (Exception e)
				{
					// Any exception thrown while handling the reply ends the attempt and disposes
					// the camera manager.
					delayedStop(true);
				}
			}
		});
	}

	private void getCamName()
	{
		mCameraManager.getCamName(new CameraManager.CompletionHandler()
		{
			@Override
			public void onCompletion(CameraManager inCameraManager, HttpURLConnectionResponse inResponse, JSONObject inJsonObject, Exception inException)
			{
				final boolean IS_RETRY_ENABLE = inException != null;

				try
				{
					if (HttpURLConnectionResponse.isOK(inResponse))
					{
						didGetCamName(inCameraManager);
					}
					else
					{
						delayedStop(IS_RETRY_ENABLE);
					}
				}
				catch (Exception e)
				{
					delayedStop(true);
				}
			}
		});
	}

	private void didGetCamName(CameraManager inCameraManager)
	{
		// ゴルフ・ビジネスカメラのみ時刻設定を行う
		if (inCameraManager.isGolfCamera() || inCameraManager.isBizCamera())
		{
			setDateTime();
		}
		else
		{
			getAppMode();
		}
	}

	private void setDateTime()
	{
		// The camera expects this colon-separated local time from the default Calendar.
		String szDateTime = "" + DateFormat.format("yyyy:MM:dd kk:mm:ss", Calendar.getInstance());
		// タイムゾーン項目に対応しない場合の値
		int nGmtOffset = 90000;
		// Cameras with a time zone field get the real offset; others get the fixed value above.
		if (mCameraManager.hasTimeZoneField())
		{
			TimeZone timeZone = TimeZone.getDefault();
			int nOffsetMs = timeZone.getRawOffset();
			// Raw offset in milliseconds becomes seconds, without daylight saving; for example
			// 32,400,000 ms becomes 32400.
			nGmtOffset = nOffsetMs / 1000;
		}

		final CameraManager theCameraManager = mCameraManager;

		if (theCameraManager != null)
		{
			theCameraManager.getApi().setDateTime(szDateTime, nGmtOffset, new JsonHttpURLConnectionTask.CompletionHandler()
			{
				@Override
				public void onResponse(HttpURLConnectionResponse inResponse, JSONObject inJsonObject, Exception inException)
				{
					final boolean IS_RETRY_ENABLE = inException != null;

					try
					{
						if (HttpURLConnectionResponse.isOK(inResponse))
						{
							getAppMode();
						}
						else
						{
							delayedStop(IS_RETRY_ENABLE);
						}
					}
					catch (Exception e)
					{
						delayedStop(true);
					}
				}
			});
		}
		else
			Log.e(TAG, "cameraService is null");
	}

	private void getAppMode()
	{
		if (isCancelImmediate())
		{
			delayedStop();

			return;
		}

		mCameraManager.getAppMode(new CameraManager.CompletionHandler()
		{
			@Override
			public void onCompletion(CameraManager inCameraManager, HttpURLConnectionResponse inResponse, JSONObject inJsonObject, Exception inException)
			{
				final boolean IS_RETRY_ENABLE = inException != null;

				try
				{
					// The label lets an OK reply with no JSON body leave the block before the mode
					// is read.
					BREAK:
					if (HttpURLConnectionResponse.isOK(inResponse))
					{
						if (inJsonObject == null)
						{
							break BREAK;
						}

						AppMode theReplyedAppMode = inCameraManager.getAppMode();

						// Only the three working modes move on to connect.
						switch (inCameraManager.getAppMode())
						{
						case LIVEVIEW:
						case IMAGEPUSH:
						case WEBSERVER:
							broadcastAppMode(MESSAGE_APP_MODE_OK, theReplyedAppMode);

							connect();
							break;

						// FREE or REQUEST means the camera is not ready. After the NG broadcast
						// the mode is queried again one second later, and this repeats until a
						// working mode, an error or a cancel.
						case FREE:
						case REQUEST:
							broadcastMesaage(MESSAGE_APP_MODE_NG);

							// リクエストモードなら指定のモードを設定し、1秒後に再取得する
							if (theReplyedAppMode == AppMode.REQUEST)
							{
								if (mAppMode != AppMode.NONE)
								{
									// Sent only while a mode is still held; its success clears
									// mAppMode, so later REQUEST replies only poll.
									setAppMode();
								}
							}

							HandlerUtil.postOnMainLooper(new Runnable()
							{
								@Override
								public void run()
								{
									// stop() may have run meanwhile; nothing runs on this instance after it.
									if (mCameraManager != null)
									{
										getAppMode();
									}
								}
							}, 1000);
							break;

						default:
							break;
						}
					}
					else if (!HttpURLConnectionResponse.isForbidden(inResponse))
					{
						ToastUtil.debug(mCameraManager.getContext(), "getAppModeでエラー" + inException);

						delayedStop(IS_RETRY_ENABLE);
					}
				}
				catch (Exception e)
				{
					delayedStop(true);
				}
			}
		});
	}

	private void setAppMode()
	{
		if (isCancelImmediate())
		{
			delayedStop();

			return;
		}

		mCameraManager.getApi().setAppMode(mAppMode, new JsonHttpURLConnectionTask.CompletionHandler()
		{
			@Override
			public void onResponse(HttpURLConnectionResponse inResponse, JSONObject inJsonObject, Exception inException)
			{
				final boolean IS_RETRY_ENABLE = inException != null;

				try
				{
					if (HttpURLConnectionResponse.isOK(inResponse))
					{
						// No further step is started here; the one-second getAppMode poll set up
						// by the caller sees the new mode.
						mAppMode = AppMode.NONE;
					}
					else
					{
						delayedStop(IS_RETRY_ENABLE);
					}
				}
				catch (Exception e)
				{
					delayedStop(true);
				}
			}
		});
	}

	private void connect()
	{
		if (isCancelImmediate())
		{
			delayedStop();

			return;
		}

		mCameraManager.connect(new CameraManager.CompletionHandler()
		{
			@Override
			public void onCompletion(CameraManager inCameraManager, HttpURLConnectionResponse inResponse, JSONObject inJsonObject, Exception inException)
			{
				// A reserved cancel takes effect only here: the camera is disconnected first, then
				// the attempt ends without disposing the camera manager.
				if (isReserveCancel())
				{
					mCameraManager.disconnect(Cause.NORMAL, new CameraManager.CompletionHandler()
					{
						@Override
						public void onCompletion(CameraManager inCameraManager, HttpURLConnectionResponse inResponse, JSONObject inJsonObject, Exception inException)
						{
							mIsCancelled = true;

							delayedStop();
						}
					});
				}
				else
				{
					try
					{
						if (inCameraManager.isConnected())
						{
							// Connected normally: the camera's own mode and transfer type go into
							// the final broadcast.
							getAnalytics(inCameraManager.getCameraAddressInfo(), inCameraManager.getMode(), inCameraManager.getTransferType());
						}
						else
						{
							String thePredecessor = inCameraManager.getPredecessor();

							if (thePredecessor != null)
							{
								// 自端末が接続中の場合は接続済みとして扱う
								if (thePredecessor.equals(CameraManager.getDeviceName()))
								{
									ConnectedCameraAppMode theMode = null;
									switch (inCameraManager.getAppMode())
									{
									case LIVEVIEW:
										theMode = ConnectedCameraAppMode.LIVE;
										break;

									case IMAGEPUSH:
										theMode = ConnectedCameraAppMode.PUSH;
										break;

									case WEBSERVER:
										theMode = ConnectedCameraAppMode.WEB;
										break;

									default:
										break;
									}
									// With an app mode outside the three working ones, nothing
									// further is scheduled from this branch.
									if (theMode != null)
									{
										Log.w(TAG, "# Try emulate ConnectionOk (as " + theMode.getString() + ")");

										inCameraManager.didConnect(theMode);

										// This path has no transfer type, so the success broadcast
										// carries null for it.
										getAnalytics(inCameraManager.getCameraAddressInfo(), theMode, null);
									}
								}
								else
								{
									// Another device holds the camera: receivers get
									// MESSAGE_CONNECTION_NG with its name, and connect is tried
									// again each second.
									broadcastPredecessor(inCameraManager.getPredecessor());

									HandlerUtil.postOnMainLooper(new Runnable()
									{
										@Override
										public void run()
										{
											connect();
										}
									}, 1000);
								}
							}
							else
							{
								// With no predecessor reported, connect is simply retried after
								// one second.
								HandlerUtil.postOnMainLooper(new Runnable()
								{
									@Override
									public void run()
									{
										connect();
									}
								}, 1000);
							}
						}
					}
					catch (Exception e)
					{
						delayedStop(true);
					}
				}
			}
		});
	}

	/**
	 * Final step. The arguments are passed through into the MESSAGE_CONNECTION_OK broadcast.
	 */
	private void getAnalytics(final CameraAddressInfo inCameraAddressInfo, final ConnectedCameraAppMode inMode, final ImagePushTransferType inTransferType)
	{
		if (mCameraManager.hasAnalyticsCommand())
		{
			mCameraManager.getAnalytics(new CameraManager.CompletionHandler()
			{
				@Override
				public void onCompletion(CameraManager inCameraManager, HttpURLConnectionResponse inResponse, JSONObject inJsonObject, Exception inException)
				{
					final boolean IS_RETRY_ENABLE = inException != null;

					try
					{
						// A forbidden reply counts as success, so a camera that refuses analytics
						// still completes the connection.
						if (HttpURLConnectionResponse.isOK(inResponse) || HttpURLConnectionResponse.isForbidden(inResponse))
						{
							broadcastConnectionOk(inCameraAddressInfo, inMode, inTransferType);

							delayedStop();
						}
						else
						{
							delayedStop(IS_RETRY_ENABLE);
						}
					}
					catch (Exception e)
					{
						delayedStop(true);
					}
				}
			});
		}
		else
		{
			broadcastConnectionOk(inCameraAddressInfo, inMode, inTransferType);

			delayedStop();
		}
	}

	/**
	 * Used after success and after cancels, so the camera manager is kept.
	 */
	private void delayedStop()
	{
		delayedStop(false);
	}

	private void delayedStop(boolean inIsDisposeCameraManager)
	{
		final boolean IS_DISPOSE_CAMERA_MANAGER = inIsDisposeCameraManager;

		// stop runs 150 ms later on the main looper, after the callback that asked for it has
		// returned.
		HandlerUtil.postOnMainLooper(new Runnable()
		{
			@Override
			public void run()
			{
				stop(IS_DISPOSE_CAMERA_MANAGER);
			}
		}, 150);
	}

	private void stop(boolean inIsDisposeCameraManager)
	{
		// The END broadcast reads mCameraManager, so it must be sent before the field is cleared.
		broadcastMesaage(MESSAGE_END);
		mCameraManager.clearConnectionManager(CameraConnectionManager.this, inIsDisposeCameraManager);
		mCameraManager = null;
	}

	private boolean checkApiVersion(CameraApiVersion inApiVersion, CameraSeriesType inSeriesType)
	{
		// Both bounds are inclusive: VERSION_300 and VERSION_901 pass, and anything outside fails
		// before the camera type is checked.
		final CameraApiVersion MIN_VERSION = CameraApiVersion.VERSION_300;
		final CameraApiVersion MAX_VERSION = CameraApiVersion.VERSION_901;
		
		App theApp = (App) mCameraManager.getContext();

		boolean is_compatibleVersion = inApiVersion.compareTo(MIN_VERSION) >= 0;
		is_compatibleVersion &= inApiVersion.compareTo(MAX_VERSION) <= 0;
		if (is_compatibleVersion)
		{
			// アプリ種別とカメラ種別の組み合わせを確認する
			boolean is_compatible = false;

			// The app variant must match the camera type: the normal app accepts only cameras that
			// are neither golf nor business, the golf app only golf cameras, and the business app
			// only business cameras. An app of none of these variants accepts nothing.
			if (theApp.isNormalApp())
			{
				is_compatible = !mCameraManager.isGolfCamera() && !mCameraManager.isBizCamera();
			}
			else if (theApp.isGolfApp())
			{
				is_compatible = mCameraManager.isGolfCamera();
			}
			else if (theApp.isBizApp())
			{
				is_compatible = mCameraManager.isBizCamera();
			}

			return is_compatible;
		}
		else
		{
			Log.w(TAG, "Camera api version " + "\"" + inApiVersion.getString() + "\" is older than " + "\"" + MIN_VERSION.getString() + "\"" + " or newer than " + "\""
					+ MAX_VERSION.getString() + "\"");

			return false;
		}
	}

	/**
	 * inTransferType may be null when the connection was completed locally.
	 */
	private void broadcastConnectionOk(CameraAddressInfo inCameraAddressInfo, ConnectedCameraAppMode inMode, ImagePushTransferType inTransferType)
	{
		Intent theIntent = new Intent(ACTION_PHASE);
		theIntent.putExtra(EXTRA_MESSAGE, MESSAGE_CONNECTION_OK);
		theIntent.putExtra(EXTRA_ADDRESS, inCameraAddressInfo);
		theIntent.putExtra(EXTRA_MODE, inMode);
		theIntent.putExtra(EXTRA_TRANSFER_TYPE, inTransferType);
		sendLocalBroadcast(theIntent);
	}

	private void broadcastPredecessor(String inPredecessor)
	{
		Intent theIntent = new Intent(ACTION_PHASE);
		theIntent.putExtra(EXTRA_MESSAGE, MESSAGE_CONNECTION_NG);
		theIntent.putExtra(EXTRA_PREDECESSOR, inPredecessor);
		sendLocalBroadcast(theIntent);
	}

	private void broadcastAppMode(int inMessage, AppMode inAppMode)
	{
		Intent theIntent = new Intent(ACTION_PHASE);
		theIntent.putExtra(EXTRA_MESSAGE, inMessage);
		// The address comes from mCameraManager, so these broadcasts need it to be non-null.
		theIntent.putExtra(EXTRA_ADDRESS, mCameraManager.getCameraAddressInfo());
		theIntent.putExtra(EXTRA_APP_MODE, inAppMode);
		sendLocalBroadcast(theIntent);
	}

	private void broadcastMesaage(int inMessage)
	{
		Intent theIntent = new Intent(ACTION_PHASE);
		theIntent.putExtra(EXTRA_MESSAGE, inMessage);
		theIntent.putExtra(EXTRA_ADDRESS, mCameraManager.getCameraAddressInfo());
		
		sendLocalBroadcast(theIntent);
	}

	private void sendLocalBroadcast(Intent inIntent)
	{
		LocalBroadcastManager.getInstance(mCameraManager.getContext()).sendBroadcast(inIntent);
	}
}
