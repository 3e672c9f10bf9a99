/*
 * Sends a periodic heartbeat to the camera through CameraServiceApi and stops itself after too
 * many failures in a row. A java.util.Timer ticks on its own thread after mDelayMilliseconds, then
 * every mPeriodMilliseconds. Each tick posts the actual send to the Handler created in the
 * constructor and blocks on a latch until the response callback has finished, so ticks never
 * overlap. A failed response raises mErrorCount, and a successful one resets it to zero. Reaching
 * mMaxErrorCount cancels the timer and reports Cause.HEART_BEAT_ERROR to the error handler.
 */
package jp.co.dradania.exilimconnectnext.camera;

import android.os.Handler;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import jp.co.dradania.exilimconnectnext.camera.params.Cause;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.http.JsonHttpURLConnectionTask;

import org.json.JSONObject;

public class HeartBeatManager {
    public interface ErrorHandler {
        void onError(Cause inCause);
    }

    private static final String TAG = "HeartBeatManager";

    /**
     * Default request frame rate, set in the constructor.
     */
    public static final int FRAME_RATE_NONE = -1;

    private final long mDelayMilliseconds;
    private final long mPeriodMilliseconds;
    private final int mMaxErrorCount;
    /**
     * Count of consecutive failed heartbeats; start and any successful response reset it to 0.
     */
    private int mErrorCount;

    private CameraServiceApi mApi;
    private int mRequestFrameRate;
    private ErrorHandler mErrorHandler;
    private Timer mTimer;
    private Handler mHandler;

    public HeartBeatManager(
            CameraServiceApi inApi, long inDelayMilliseconds, long inPeriodMilliseconds, int inMaxErrorCount,
            ErrorHandler inErrorHandler)
    {
        super();

        this.mApi = inApi;
        this.setRequestFrameRate(FRAME_RATE_NONE);
        this.mErrorHandler = inErrorHandler;

        this.mDelayMilliseconds = inDelayMilliseconds;
        this.mPeriodMilliseconds = inPeriodMilliseconds;
        this.mMaxErrorCount = inMaxErrorCount;

        // A no-argument Handler binds to the Looper of the constructing thread, so every send and
        // callback chain starts on that thread.
        this.mHandler = new Handler();
    }

    /**
     * Getter and setter share this object's lock, so a rate set on another thread is seen by the
     * send running on the Handler's thread.
     */
    public int getRequestFrameRate() {
        synchronized ( this ) {
            return this.mRequestFrameRate;
        }
    }

    public void setRequestFrameRate(int inRequestFrameRate) {
        synchronized ( this ) {
            this.mRequestFrameRate = inRequestFrameRate;
        }
    }

    public int getErrorCount() {
        return this.mErrorCount;
    }

    /**
     * Uses fixed-delay scheduling: the first tick comes after mDelayMilliseconds, and each later
     * tick comes mPeriodMilliseconds after the previous one started.
     */
    public void start() {
        this.mErrorCount = 0;
        this.mTimer = new Timer();
        this.mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendHeartBeatInUiThread();
            }
        }, this.mDelayMilliseconds, this.mPeriodMilliseconds);
    }

    /**
     * Can be called when not started. Future ticks are dropped, but a send already posted still
     * runs to its callback.
     */
    public void stop() {
        if ( this.mTimer != null ) {
            this.mTimer.cancel();
            this.mTimer = null;
        }
    }

    // ---------------------
    // Private functions.
    // ---------------------
    private void sendHeartBeatInUiThread() {
        if ( this.mHandler != null ) {
            // Released exactly once by sendHeartBeat, either when it skips the send or at the end
            // of the response callback.
            final CountDownLatch theCompLatch = new CountDownLatch(1);
            this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendHeartBeat(theCompLatch);
                }
            });

            try {
                // Blocking the timer thread here keeps the next tick waiting until this
                // heartbeat's response has been handled.
                theCompLatch.await();
            } catch ( InterruptedException e ) {
                e.printStackTrace();
            }
        }
    }

    private void sendHeartBeat(final CountDownLatch inCompLatch) {
        long theNowMillis = System.currentTimeMillis();
        // When the API reports no heartbeat is needed at this time, the tick counts as neither a
        // success nor a failure.
        if ( this.mApi.isNeedSendHeartbeat(theNowMillis) == false ) {
            inCompLatch.countDown();
            return;
        }

        this.mApi.heartBeat(this.getRequestFrameRate(), new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse inResponse, JSONObject inResponseData, Exception inException) {
                // Each of these counts as one failure: a null response, a non-200 status, a null
                // body, a resp that is not success, or an exception while reading it. Only a
                // successful resp resets the count.
                if ( inResponse != null ) {
                    int theHttpStatusCode = inResponse.getStatusCode();
                    if ( theHttpStatusCode == 200 ) {
                        if ( inResponseData != null ) {
                            try {
                                if ( CameraServiceApi.getResp(inResponseData).isSuccess() == false ) {
                                    Log.w(TAG, "sendHeartBeat response: " + inResponseData);
                                    ++HeartBeatManager.this.mErrorCount;
                                } else {
                                    HeartBeatManager.this.mErrorCount = 0;
                                }
                            } catch ( Exception e ) {
                                Log.e(TAG, "Exception caught in sendHeartBeat.");
                                e.printStackTrace();
                                ++HeartBeatManager.this.mErrorCount;
                            }
                        } else {
                            Log.w(TAG, "sendHeartBeat inResponseData null.");
                            ++HeartBeatManager.this.mErrorCount;
                        }
                    } else {
                        Log.w(TAG, "sendHeartBeat http response: " + theHttpStatusCode);
                        ++HeartBeatManager.this.mErrorCount;
                    }
                } else {
                    Log.w(TAG, "sendHeartBeat inResponse null.");
                    ++HeartBeatManager.this.mErrorCount;
                }

                // With mMaxErrorCount 3, three failing ticks in a row stop the timer, and any
                // success in between resets the count. stop runs while the timer thread still
                // waits on the latch, so the countDown below must still run.
                if ( HeartBeatManager.this.mErrorCount >= HeartBeatManager.this.mMaxErrorCount ) {
                    Log.e(TAG, "heartBeat stop.");
                    HeartBeatManager.this.stop();
                    if ( HeartBeatManager.this.mErrorHandler != null ) {
                        HeartBeatManager.this.mErrorHandler.onError(Cause.HEART_BEAT_ERROR);
                    }
                }

                // Must be reached on every path, or the timer thread stays blocked.
                inCompLatch.countDown();
            }
        });
    }
}
