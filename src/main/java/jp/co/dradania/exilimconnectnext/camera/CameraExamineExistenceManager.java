/*
 * Checks whether a camera answers at a given address and port, and if it does, sends its details
 * as a local broadcast shaped like a resolved network service. The static start makes an instance
 * that first queries the API version; a usable version leads to the camera-name query. From the
 * two replies it builds an NsdServiceInfo and a TYP/MDL attribute map and broadcasts them unless
 * cancelled. A request that fails with SocketTimeoutException is sent again immediately; any other
 * failure ends the probe without a broadcast.
 */
package jp.co.dradania.exilimconnectnext.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Network;
import android.net.nsd.NsdServiceInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import jp.co.dradania.exilimconnectnext.camera.params.CameraApiVersion;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.http.JsonHttpURLConnectionTask;

import org.json.JSONObject;

public class CameraExamineExistenceManager
{
	//--------------------------------------------------
	// 定数
	//--------------------------------------------------
	private static final String TAG = "ExamineExistence";

 	//--------------------------------------------------
	// フィールド
	//--------------------------------------------------
	private final Context mContext;

	private final String mServiceType;
	private final String mServiceName;

	private final CameraServiceApi mApi;

	private boolean mIsCancelled;

	private boolean mIsApiVersion4Later;
	/**
	 * Camera type and model. They are read from the version reply on API 4.0 and later, and taken
	 * from the camera name for older APIs.
	 */
	private String mTYP;
	private String mMDL;

	//--------------------------------------------------
	// public
	//--------------------------------------------------
	public static void start(Context inContext, String inServiceType, String inServiceName, String inAddress, int inPort, Network inNetwork)
	{
		// No reference to the instance is kept; it lives only through the callbacks of its pending
		// requests.
		CameraExamineExistenceManager theManager = new CameraExamineExistenceManager(inContext, inServiceType, inServiceName, inAddress, inPort, inNetwork);
		theManager.getApiVersion();
	}

	//--------------------------------------------------
	// private
	//--------------------------------------------------
	private CameraExamineExistenceManager(Context inContext, String inServiceType, String inServiceName, String inAddress, int inPort, Network inNetwork)
	{
		mContext = inContext;
		mServiceType = inServiceType;
		mServiceName = inServiceName;

		mApi = new CameraServiceApi(inAddress, inPort, inNetwork, inContext, "dummy", new Object());
	}

	private boolean isCancelled()
	{
		return mIsCancelled;
	}

	public void cancel()
	{
		mIsCancelled = true;
	}

	private void getApiVersion()
	{
		mApi.getApiVersion(new JsonHttpURLConnectionTask.CompletionHandler()
		{
			@Override
			public void onResponse(HttpURLConnectionResponse inResponse, JSONObject inJsonObject, Exception inException)
			{
				// The labeled block lets an unparsable version or a cancel leave without querying
				// the name.
				BREAK: if (HttpURLConnectionResponse.isOK(inResponse) && inJsonObject != null)
				{
					try
					{
						CameraApiVersion theApiVersion = CameraApiVersion.fromString(CameraServiceApi.getRespString(inJsonObject));

						// A null version, one that could not be parsed, counts as older than 4.0
						// here, and the check below then stops the probe.
						mIsApiVersion4Later = theApiVersion != null && theApiVersion.compareTo(CameraApiVersion.VERSION_400) >= 0;
						// On 4.0 and later the reply must carry TYP and MDL; getString throws if
						// either is missing, and the catch below ends the probe.
						mTYP = mIsApiVersion4Later ? inJsonObject.getString("TYP") : null;
						mMDL = mIsApiVersion4Later ? inJsonObject.getString("MDL") : null;

						if (theApiVersion == null || isCancelled())
						{
							break BREAK;
						}

						getCamName();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else if (inException instanceof SocketTimeoutException)
				{
					// The same request is sent again at once, with no limit on the number of
					// tries.
					getApiVersion();
				}
			}
		});
	}

	private void getCamName()
	{
		if (isCancelled())
		{
			return;
		}

		mApi.getCamName(new JsonHttpURLConnectionTask.CompletionHandler()
		{
			@Override
			public void onResponse(HttpURLConnectionResponse inResponse, JSONObject inJsonObject, Exception inException)
			{
				if(HttpURLConnectionResponse.isOK(inResponse) && inJsonObject != null)
				{
					try
					{
						String theCamName = CameraServiceApi.getRespString(inJsonObject);

						// API 4.0 より前はカメラ名から種別とモデルを取り出す
						if (!mIsApiVersion4Later && theCamName != null)
						{
							// For older APIs the type is the first two characters of the name and
							// the model is everything before the last hyphen; for example
							// "AB-CD-1" gives TYP "AB" and MDL "AB-CD". A name without a hyphen
							// leaves MDL null.
							mTYP = theCamName.length() >= 2 ? theCamName.substring(0, 2) : null;
							int lastIndexOf = theCamName.lastIndexOf('-');

							if (lastIndexOf != -1)
							{
								mMDL = theCamName.substring(0, lastIndexOf);
							}
						}

						NsdServiceInfo theServiceInfo = new NsdServiceInfo();
						// Falls back to the service name given to start when the camera returns no
						// name.
						theServiceInfo.setServiceName(theCamName != null ? theCamName : mServiceName);
						theServiceInfo.setServiceType(mServiceType);
						theServiceInfo.setPort(mApi.getPort());
						// A failed address lookup throws here and is caught below, so nothing is
						// broadcast.
						theServiceInfo.setHost(InetAddress.getByName(mApi.getRemoteAddress()));

						HashMap<String, String> theAttribute = new HashMap<>();
						theAttribute.put("TYP", mTYP);
						theAttribute.put("MDL", mMDL);

						// Cancellation is checked again right before the broadcast, since it may
						// have been set while the name request was pending.
						if (!isCancelled())
						{
							Intent theIntent = new Intent("jp.co.dradania.exilimconnectforgolf.app.BonjourClient.ACTION_SERVICE_RESOLVED");
							theIntent.putExtra("jp.co.dradania.exilimconnectforgolf.app.BonjourClient.EXTRA_SERVICE_INFO", theServiceInfo);
							theIntent.putExtra("jp.co.dradania.exilimconnectforgolf.app.BonjourClient.EXTRA_ATTRIBUTE", theAttribute);
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(theIntent);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else if (inException instanceof SocketTimeoutException)
				{
					getCamName();
				}
			}
		});
	}
}
