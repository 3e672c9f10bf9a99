package jp.co.dradania.exilimconnectnext.http;

import android.net.Network;
import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;

import jp.co.dradania.exilimconnectnext.util.ThreadUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask implementation for handling exchange with http server by using HttpURLConnection.
 */
public class JsonHttpURLConnectionTask extends AsyncTask<String, Integer, JSONObject> {

    /**
     * Tag for every log line of this task.
     */
    private static final String TAG = "JsonHttpURLConnectionTask";
    /**
     * Retries after the first attempt, so one execution makes at most 4 sessions.
     */
    private static final int RETRY_COUNT = 3;
    /**
     * Listener to be informed post execution of the task.
     */
    private CompletionHandler mCompletionHandler;
    /**
     * Post data of the request.
     */
    private String mPostBody;
    /**
     * Network used for creating connection.
     */
    private Network mNetwork;
    /**
     * timeout milliseconds of the session.
     */
    private final int mTimeoutMilliseconds;
    /**
     * Exception occurred while doing a requesting.
     */
    private Exception mException;
    /**
     * Response from the server after completion of the task.
     */
    private HttpURLConnectionResponse mResponse;
    /**
     * Shared by all tasks built with a null lock, so their sessions run one at a time.
     */
    private static final Object sLock = new Object();
    /**
     * Held for a whole session, from connect to reading the body, so tasks sharing it never
     * overlap on the network.
     */
    private final Object mLock;


    public static interface CompletionHandler {

        /**
         * Abstract method handles after a request is complete. This method will be called in UI
         * thread.
         *
         * @param response URLConnectionResponse object
         * @param json     Received json. Note may be null if error occurred
         * @param e        exception caused on processing
         */
        void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception e);
    }

    /**
     * CompletionHandler that can also decide whether the task should be executed at all.
     */
    public static interface CompletionHandlerWithPreExecute extends CompletionHandler {

        /**
         * To determine if it is necessary to execute the task. It is called at the start of
         * doInBackground(). If this method returns false, the task returns null without
         * starting a session.
         *
         * @param task task is about to be executed
         * @return true if it is necessary to execute the task, false otherwise
         */
        public boolean isExecute(JsonHttpURLConnectionTask task);
    }

    /**
     * Constructor for RPC with post body.
     *
     * @param postBody                Post body; null for GET.
     * @param network                 network used for creating connection
     * @param timeoutMilliseconds     timeout value for connecting
     * @param lock                    lock object. if multiple task are executed using the same
     *                                network, must have one lock object; null uses a shared lock
     * @param completionHandlerWrapper handle the result
     */
    public JsonHttpURLConnectionTask(JSONObject postBody, Network network,
                                     int timeoutMilliseconds,
                                     Object lock,
                                     CompletionHandler completionHandlerWrapper) {
        if (postBody != null) {
            this.mPostBody = postBody.toString();
        }
        this.mNetwork = network;
        this.mTimeoutMilliseconds = timeoutMilliseconds;
        // A null lock puts this task in line with every other task that also passed null.
        this.mLock = (lock == null) ? sLock : lock;
        setCompletionHandler(completionHandlerWrapper);
    }

    /**
     * Replace a listener.
     *
     * @param completionHandler CompletionHandler object to be used
     */
    public void setCompletionHandler(CompletionHandler completionHandler) {
        this.mCompletionHandler = completionHandler;
    }

    /**
     * Callback method called in a worker thread to execute the task. Note that this method is
     * designed to be executed once by design. So It would not guarantee to work properly if called
     * multiple times.
     *
     * @param urls url string to send to server.
     * @see AsyncTask#doInBackground(Object[])
     */
    @Override
    protected JSONObject doInBackground(String... urls) {
        // With no URL the handler still runs, with null response, json and exception.
        if (urls == null || urls.length < 1) {
            return null;
        }
        // This runs on the worker thread, not the UI thread.
        if (this.mCompletionHandler != null
                && mCompletionHandler instanceof CompletionHandlerWithPreExecute
                && !((CompletionHandlerWithPreExecute) mCompletionHandler).isExecute(this)) {
            return null;
        }
        JSONObject result = null;
        URL url;
        try {
            // Only the first URL is used.
            url = new URL(urls[0]);
        } catch (MalformedURLException e) {
            Log.e(TAG, "invalid URL : " + urls[0], e);
            return null;
        }
        // Counts down on each retryable failure. With 3, the loop stops when it reaches -1, after
        // four sessions.
        int remainRetry = RETRY_COUNT;
        while (true) {
            // Logged only from the second attempt on.
            if (remainRetry < RETRY_COUNT) {
                Log.w(TAG, "Retry \"" + url + "\" (will retry " + remainRetry + " times)");
            }
            result = doSession(url);
            //if the server is unavailable, wait a moment before retrying.
            if (HttpURLConnectionResponse.isUnavailable(mResponse)) {
                // Pause of 100 ms so the next attempt does not reach a server that is still busy.
                ThreadUtil.sleep(100);
            }
            // A failed session always returns null, so these two cases are retried only when the
            // session threw.
            if (result == null && mException instanceof EOFException) {
                //retry on "java.io.EOFException"
                (remainRetry)--;
            } else if (result == null && mException instanceof SocketTimeoutException) {
                //retry on timeout
                (remainRetry)--;
            } else if (HttpURLConnectionResponse.isUnavailable(mResponse)) {
                //retry if HTTP_UNAVAILABLE
                (remainRetry)--;
            } else if (HttpURLConnectionResponse.isInternalError(mResponse)) {
                //retry if HTTP_INTERNAL_ERROR
                (remainRetry)--;
            } else {
                // Success, any other HTTP status, a cancel or any other exception ends the loop
                // without a retry.
                break;
            }
            //if the try count is over, quit the loop
            if (remainRetry < 0) {
                break;
            }
        }
        // Null when retries ran out; the last session's response and exception are the ones
        // reported.
        return result;
    }

    /**
     * Callback method called on UI thread after the completion of the task. Note that this method
     * is designed to be executed once by design. So It would not guarantee to work properly if
     * called multiple times.
     *
     * @param jsonObject json object sent from the server. null may be passed if any error occurred
     * @see AsyncTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        // Catches everything so a failing handler cannot throw out of the UI-thread callback.
        try {
            if (jsonObject == null) {
                Log.w(TAG, "onPostExecute(null)");
            }
            if (mCompletionHandler != null) {
                // The response is null when the last session read no status code.
                mCompletionHandler.onResponse(mResponse, jsonObject, mException);
            }

        } catch (Exception e) {
            //catch all exceptions so that none escapes from the completion handler.
            Log.e(TAG, "Exception caught in onPostExecute", e);
        }
    }

    private JSONObject doSession(URL url) {
        HttpURLConnection urlConnection = null;
        JSONObject jsonObject;
        try {
            synchronized (mLock) {
                // Cleared on every attempt so an earlier failure is not reported with a later
                // result.
                mException = null;
                mResponse = null;
                // Cancellation is checked only before connecting. It returns null with no
                // exception, which ends the retry loop.
                if (isCancelled()) {
                    Log.i(TAG, "Session canceled : " + url);
                    return null;
                }
                urlConnection = HttpURLConnectionUtil.createConnection(url, mNetwork,
                        mTimeoutMilliseconds);
                // For POST this already sends the body, before connect() below.
                confgureConnection(urlConnection);
                // The request body is logged in full.
                if (mPostBody != null) {
                    Log.v(TAG,
                            ">>\t" + urlConnection.getRequestMethod() + " " + url.getPath() + " "
                                    + mPostBody);
                } else if (url.getQuery() != null) {
                    Log.v(TAG,
                            ">>\t" + urlConnection.getRequestMethod() + " " + url.getPath() + "?"
                                    + url.getQuery());
                } else {
                    Log.v(TAG,
                            ">>\t" + urlConnection.getRequestMethod() + " " + url.getPath());
                }
                urlConnection.connect();
                // -1 means the reply was not valid HTTP.
                int response = urlConnection.getResponseCode();
                String contentType = urlConnection.getContentType();
                HashMap<String, Object> headerFields =
                        HttpURLConnectionUtil.readHeaderFields(urlConnection);
                // Stored for every status so the handler can see error codes too.
                mResponse = new HttpURLConnectionResponse(url, contentType, response, headerFields);
                // Only 200 is parsed. Any other status, including other 2xx codes, returns null
                // with no exception set.
                if (response == HttpURLConnection.HTTP_OK) {
                    String raw = HttpURLConnectionUtil.readContent(urlConnection);
                    if (raw != null) {
                        // Throws JSONException when the body is not a JSON object.
                        jsonObject = new JSONObject(raw);
                        Log.v(TAG, "<<\t" + jsonObject.toString());
                        return jsonObject;
                    } else {
                        Log.e(TAG, "Failed to read response body.");
                        return null;
                    }
                } else if (response == -1) {
                    throw new IOException(
                            "Could not retrieve response code from HttpUrlConnection.");
                } else {
                    // The error response stays in mResponse for the retry checks and the handler.
                    Log.e(TAG, "Error=" + response + " " + urlConnection.getRequestMethod()
                            + " " + url);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to get content : " + url, e);
            mException = e;
        } catch (JSONException e) {
            Log.e(TAG, "invalid JSON String", e);
            mException = e;
        } catch (Exception e) {
            Log.e(TAG, "Exception caught", e);
            mException = e;
        } finally {
            // Always disconnects; failures while doing so are ignored.
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }


    /**
     * configure connection.
     *
     * @param urlConnection connection to get data from
     * @throws Exception if the connection cannot be configured or the post body cannot be written
     */
    private void confgureConnection(HttpURLConnection urlConnection) throws Exception {
        //ask the server to close the connection after each request.
        urlConnection.setRequestProperty("Connection", "close");
        // Any body makes this a POST; without one it is a GET.
        if (mPostBody != null) {
            urlConnection.setRequestMethod("POST");
            urlConnection.addRequestProperty("Content-Type", "application/json");
            urlConnection.setDoOutput(true);
            // Encoded first so the length below counts bytes, not characters. For example, a
            // one-character "é" is 2 bytes.
            byte[] data = mPostBody.getBytes("utf-8");
            // The declared length must equal the bytes written, or the write fails.
            urlConnection.setFixedLengthStreamingMode(data.length);
            DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
            dos.write(data);
            dos.close();
        } else {
            urlConnection.setRequestMethod("GET");
        }
    }
}
