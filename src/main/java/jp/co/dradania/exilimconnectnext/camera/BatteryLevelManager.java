/*
 * Polls the camera's battery level on a java.util.Timer. Each tick posts a BATT_LEVEL parameter
 * request to the main looper, then blocks the timer thread on a one-count latch until the reply
 * callback releases it, so one poll finishes before the next starts. A successful reply becomes a
 * BatteryLevel and is sent as a local broadcast under ACTION_BATTERY_INFO with
 * EXTRA_BATTERY_LEVEL; a failed reply sends nothing. start begins polling after mDelayMilliseconds
 * and stop cancels the timer.
 */
package jp.co.dradania.exilimconnectnext.camera;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import jp.co.dradania.exilimconnectnext.camera.params.BatteryLevel;
import jp.co.dradania.exilimconnectnext.camera.params.ParamId;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryLevelManager
{
	//--------------------------------------------------
	// フィールド
	//--------------------------------------------------
	private final long mDelayMilliseconds;
	/**
	 * Gap between ticks. The timer runs every tick on its single thread, so a tick still waiting
	 * for its reply also holds back the next one.
	 */
	private final long mPeriodMilliseconds;
	private final CameraServiceApi mApi;
	private final Context mContext;

	private Timer mTimer;

	//--------------------------------------------------
	// インテント
	//--------------------------------------------------
	public static final String ACTION_BATTERY_INFO = "jp.co.dradania.exilimconnectforgolf.camera.BatteryLevelManager.ACTION_BATTERY_INFO";

	public static final String EXTRA_BATTERY_LEVEL = "jp.co.dradania.exilimconnectforgolf.camera.BatteryLevelManager.EXTRA_BATTERY_LEVEL";

	//--------------------------------------------------
	// public
	//--------------------------------------------------
	public BatteryLevelManager(Context inContext, CameraServiceApi inApi, long inDelayMilliseconds, long inPeriodMilliseconds)
	{
		mContext = inContext;
		mApi = inApi;
		mDelayMilliseconds = inDelayMilliseconds;
		mPeriodMilliseconds = inPeriodMilliseconds;
	}

	public void start()
	{
		// A fresh Timer is needed on each start because a cancelled Timer cannot schedule again;
		// stop sets this field to null.
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run()
			{
				confirmBatteryLevelInUiThread();
			}
		}, mDelayMilliseconds, mPeriodMilliseconds);
	}

	public void stop()
	{
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
	}

	//--------------------------------------------------
	// private
	//--------------------------------------------------
	private void confirmBatteryLevelInUiThread()
	{
		// Only the reply callback in confirmBatteryLevel counts this down, and it does so whether
		// or not the reply was OK.
		final CountDownLatch theCompLatch = new CountDownLatch(1);

		// The request is issued from the main looper while this method keeps running on the timer
		// thread.
		HandlerUtil.postOnMainLooper(new Runnable()
		{
			@Override
			public void run()
			{
				confirmBatteryLevel(theCompLatch);
			}
		});

		try
		{
			// Waits on the timer thread, not the main thread, until the posted request has called
			// back.
			theCompLatch.await();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	private void confirmBatteryLevel(final CountDownLatch inCompLatch)
	{
		final ParamId PARAM_ID = ParamId.BATT_LEVEL;

		mApi.getParam(PARAM_ID, new JsonHttpURLConnectionTask.CompletionHandler()
		{
			@Override
			public void onResponse(HttpURLConnectionResponse inResponse, JSONObject inJsonObject, Exception inException)
			{
				if (HttpURLConnectionResponse.isOK(inResponse))
				{
					try
					{
						JSONObject theBattParams = inJsonObject;
						// The reply keys the value by the parameter's numeric id written as a
						// string.
						BatteryLevel theBatteryLevel = BatteryLevel.fromInt(theBattParams.getInt(String.valueOf(PARAM_ID.intValue())));

						broadcastBatteryLevel(theBatteryLevel);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}

				// Counted down after the OK branch so a failed or unparsable reply still frees the
				// waiting timer thread.
				inCompLatch.countDown();
			}
		});
	}

	private void broadcastBatteryLevel(BatteryLevel inBatteryLevel)
	{
		Intent theIntent = new Intent(ACTION_BATTERY_INFO);
		theIntent.putExtra(EXTRA_BATTERY_LEVEL, inBatteryLevel);
		sendLocalBroadcast(theIntent);
	}

	private void sendLocalBroadcast(Intent inIntent)
	{
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(inIntent);
	}
}
