/*
 * Downloads one URL with an HTTP GET on a background AsyncTask and delivers the body either as a
 * file or as a decoded Bitmap, depending on which constructor was used. doInBackground opens the
 * connection through HttpURLConnectionUtil on the given Network and records the status and headers
 * in mResponse and any exception in mException. onPostExecute or onCancelled then hands these to
 * the completion handler on the UI thread. Sub-interfaces of the file handler add progress
 * reports, a caller-supplied output stream with a call after saving, and a veto checked before and
 * at the start of the background work. An optional PreAndPostExecuteHandler is called on start and
 * after a normal finish.
 */
package jp.co.dradania.exilimconnectnext.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Network;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class ImageDownloadTask extends AsyncTask<String, Long, Object> {

    private static final String TAG = "ImageDownloadTask";

    /**
     * Via onPostExecute, saved is the task's file after a 200 response (even if writing failed,
     * then error is set) and null otherwise; via onCancelled it is always the task's file, with
     * isCancelled true.
     */
    public interface CompletionHandlerWithFile {
        public void onResponse (
            HttpURLConnectionResponse response,
            boolean isCancelled,
            File saved,
            Exception error);
    }
    /**
     * When the file handler implements this, it gets bytes read and the expected length on the UI
     * thread, at most about every 300 ms plus once when the copy ends.
     */
    public interface CompletionHandlerWithFileWithProgress extends CompletionHandlerWithFile {
        public void onProgress (
            File saved,
            long bytesRead,
            long contentLength);
    }
    /**
     * onWillSave runs on the background thread and may return its own stream for the body; null
     * falls back to a FileOutputStream on the file. onDidSave follows a finished or cancelled
     * copy, before the stream is closed, but not a failed one.
     */
    public interface CompletionHandlerWithFileWithProgressWithSaveProcs extends CompletionHandlerWithFileWithProgress {
        public OutputStream onWillSave (
            File saving,
            String mimeType) throws FileNotFoundException;

        public void onDidSave (
            File saved,
            boolean isCancelled);
    }
    /**
     * result is null when no 200 response arrived or BitmapFactory could not decode the body.
     */
    public interface CompletionHandlerWithBitmap {
        public void onResponse (
                HttpURLConnectionResponse response,
                Bitmap result,
                Exception error);
    }

    public interface PreAndPostExecuteHandler {

        public void onPreExecute (
            ImageDownloadTask task);

        public void onPostExecute (
            ImageDownloadTask task);
    }

    /**
     * isExecute is asked twice: in onPreExecute on the UI thread, where false cancels the task,
     * and at the start of doInBackground, where false ends the work with a null result.
     */
    public interface CompletionHandlerWithPreExecute extends CompletionHandlerWithFile {

        public boolean isExecute (
            ImageDownloadTask task);
    }

    private Network  mNetwork;

    private File mFile;

    private PreAndPostExecuteHandler mPreAndPostExecuteHandler;
    private CompletionHandlerWithFile mCompletionHandlerWithFile;
    private CompletionHandlerWithBitmap mCompletionHandlerWithBitmap;
    private int mTimeoutMilliseconds;
    /**
     * Set once in the constructor when the file handler implements the progress interface; guards
     * both publishProgress and the cast in onProgressUpdate.
     */
    private boolean mIsWithProgress;
    /**
     * Written in doInBackground and read by the UI-thread callbacks; stays null when the
     * connection fails before a status code is read or the URL is rejected.
     */
    private HttpURLConnectionResponse mResponse;
    private Exception mException;

    public ImageDownloadTask (
        File file,
        Network network,
        int timeoutMilliseconds,
        CompletionHandlerWithFile completionHandler) {

        // File mode: there is no bitmap handler, so the body is written to file.
        this(file, network, timeoutMilliseconds, completionHandler, null);
    }

    public ImageDownloadTask (
            Network network,
            int timeoutMilliseconds,
            CompletionHandlerWithBitmap completionHandler) {

        // Bitmap mode: no file and no file handler, so the body is decoded in memory.
        this(null, network, timeoutMilliseconds, null, completionHandler);
    }

    private ImageDownloadTask (
        File file,
        Network network,
        int timeoutMilliseconds,
        CompletionHandlerWithFile completionHandlerWithFile,
        CompletionHandlerWithBitmap completionHandlerWithBitmap) {

        mFile = file;
        mNetwork = network;
        mTimeoutMilliseconds = timeoutMilliseconds;
        mCompletionHandlerWithFile = completionHandlerWithFile;
        if (mCompletionHandlerWithFile != null) {
            if (mCompletionHandlerWithFile instanceof CompletionHandlerWithFileWithProgress) {
                mIsWithProgress = true;
            }
        }
        mCompletionHandlerWithBitmap = completionHandlerWithBitmap;
    }

    public void setPreAndPostExecuteHandler (PreAndPostExecuteHandler handler) {

        mPreAndPostExecuteHandler = handler;
    }

    @Override
    protected Object doInBackground(String... params) {

        // A task cancelled before it starts does no network work.
        if (isCancelled()) {

            return null;
        }
        if (mCompletionHandlerWithFile != null &&
                mCompletionHandlerWithFile instanceof CompletionHandlerWithPreExecute) {

            CompletionHandlerWithPreExecute completionHandlerWithPreExecute =
                    (CompletionHandlerWithPreExecute)mCompletionHandlerWithFile;

            if (completionHandlerWithPreExecute.isExecute(this) == false) {
                return null;
            }
        }
        URL url;
        // Only the first parameter is used. With none, or with one that is not a valid URL, the
        // task returns null without recording an exception, so handlers see both mResponse and
        // error as null.
        if (params != null && params.length >= 1) {
            try {
                url = new URL(params[0]);
            } catch (MalformedURLException e) {
                Log.e(TAG, "invalid URL : " + params[0], e);
                return null;
            }
        } else {
            // Invalid parameter
            return null;
        }

        HttpURLConnection con = null;
        try {
            con = HttpURLConnectionUtil.createConnection(url, mNetwork, mTimeoutMilliseconds);
            // Forces a GET with a Connection: close header on the connection built for the given
            // Network and timeout.
            confgureConnection(con);

            if (url.getQuery() != null) {
                Log.v(TAG, ">>\t" + con.getRequestMethod() + " " + url.getPath() + "?" + url.getQuery());
            } else {
                Log.v(TAG, ">>\t" + con.getRequestMethod() + " " + url.getPath());
            }

            con.connect();

            int responseCode = con.getResponseCode();

            // Only 200 reads the body; any other code, e.g. 404, records the status and headers
            // with a null content type and returns null.
            if (responseCode == HttpURLConnection.HTTP_OK)
            {

                String contentType = con.getContentType();
                long contentLength = HttpURLConnectionUtil.getContentLength(con);

                Log.v(TAG, "ContentLength=" + contentLength + ", ContentType=" + contentType);

                HashMap<String, Object> headerFields = HttpURLConnectionUtil.readHeaderFields(con);
                mResponse = new HttpURLConnectionResponse(url, contentType, responseCode, headerFields);

                // File mode is checked first; the public constructors only ever set one handler
                // kind.
                if (mCompletionHandlerWithFile != null) {
                    return saveToFile(mFile, contentLength, new BufferedInputStream(con.getInputStream()));
                }
                if (mCompletionHandlerWithBitmap != null) {
                    // A non-image content type is only logged; decoding is still tried.
                    if (contentType == null || !contentType.startsWith("image/")) {
                        Log.e(TAG, "# Illegal contentType=" + contentType);
                    }
                    return saveToBitmap(new BufferedInputStream(con.getInputStream()));
                }
            } else if (responseCode == -1) {
                // -1 means no valid HTTP response was received; throwing sends it to mException
                // like any other connection failure.
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            } else {
                Log.e(TAG, "Error=" + responseCode + " " + con.getRequestMethod() + " " + url);
                HashMap<String, Object> headerFields = HttpURLConnectionUtil.readHeaderFields(con);
                mResponse = new HttpURLConnectionResponse(url, null, responseCode, headerFields);
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception caught", e);
            mException = e;
        } finally {
            // A return value is computed before finally runs, so the body has been read fully
            // before disconnect().
            try {
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception e) {
                // ignore.
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Long... values) {

        // Always the pair (bytes read, content length) passed by publishProgress in saveToFile.
        Long bytesRead = values[0];
        Long contentLength = values[1];

        if (mIsWithProgress) {
            CompletionHandlerWithFileWithProgress completionHandlerWithFile =
                (CompletionHandlerWithFileWithProgress)mCompletionHandlerWithFile;

            completionHandlerWithFile.onProgress(mFile, bytesRead, contentLength);
        }
    }

    @Override
    protected void onCancelled() {
        // Runs instead of onPostExecute once the task was cancelled, so only the file handler is
        // told, with the task's file. A bitmap handler and the PreAndPostExecuteHandler get no
        // call.
        Log.v(TAG, "onCancelled()");
        try {
            if (mCompletionHandlerWithFile != null) {
                mCompletionHandlerWithFile.onResponse(mResponse, isCancelled(), mFile, mException);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception caught in onCancelled", e);
        }
    }

    @Override
    protected void onPreExecute() {

        // Runs on the UI thread before the background work.
        if (mPreAndPostExecuteHandler != null) {
            mPreAndPostExecuteHandler.onPreExecute(this);
        }
        if (mCompletionHandlerWithFile != null &&
                mCompletionHandlerWithFile instanceof CompletionHandlerWithPreExecute) {

            CompletionHandlerWithPreExecute completionHandlerWithPreExecute =
                    (CompletionHandlerWithPreExecute)mCompletionHandlerWithFile;

            if (completionHandlerWithPreExecute.isExecute(this) == false) {
                // cancel(false) does not interrupt; it marks the task cancelled, so
                // doInBackground, if it runs, returns at its first check and onCancelled reports
                // the result.
                cancel(false);
            }
        }

    }

    @Override
    protected void onPostExecute(Object object) {

        try {
            if (object != null) {
                Log.v(TAG, "onPostExecute(" + object + ")");
            } else {
                Log.w(TAG, "onPostExecute(null object)");
            }
            // The casts rely on file mode returning a File and bitmap mode a Bitmap; null means no
            // result.
            if (mCompletionHandlerWithFile != null) {
                mCompletionHandlerWithFile.onResponse(mResponse, isCancelled(), (File)object, mException);
            } else if (mCompletionHandlerWithBitmap != null) {
                mCompletionHandlerWithBitmap.onResponse(mResponse, (Bitmap)object, mException);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception caught in onPostExecute", e);
        } finally {
            // Called even when the completion handler throws, because that call sits inside the
            // try.
            if (mPreAndPostExecuteHandler != null) {
                mPreAndPostExecuteHandler.onPostExecute(this);
            }
        }
    }

    /**
     * Copies the stream into the file in 32 KB chunks and returns the file argument in every case.
     * A null stream or file is only logged, and exceptions go to mException rather than being
     * thrown, so a partly written file can be returned along with an error.
     */
    private File saveToFile (File file, long contentLength, InputStream is) {
        if (is != null) {
            if (file != null) {
                CompletionHandlerWithFileWithProgressWithSaveProcs completionHandlerWithFileWithProgressWithSaveProcs = null;
                OutputStream os = null;
                try {
                    if (mCompletionHandlerWithFile instanceof CompletionHandlerWithFileWithProgressWithSaveProcs) {
                        completionHandlerWithFileWithProgressWithSaveProcs
                            = (CompletionHandlerWithFileWithProgressWithSaveProcs)mCompletionHandlerWithFile;
                    }
                    if (completionHandlerWithFileWithProgressWithSaveProcs != null) {
                        // mResponse is set in doInBackground just before saveToFile is called, so
                        // its MIME type is available here.
                        os = completionHandlerWithFileWithProgressWithSaveProcs.onWillSave(file, mResponse.getMIMEType());
                    }
                    if (os == null) {
                        os = openOutputStream(file);
                    }
                    if (os != null) {
                        long   lastPublish;
                        lastPublish = 0;
                        long start = System.currentTimeMillis();
                        byte[] buffer = new byte[1024*32];
                        long totalRead = 0;
                        while (true)
                        {
                            int bytesRead = is.read(buffer);
                            if (bytesRead == -1)
                            {
                                break;
                            }
                            if (bytesRead > 0) {
                                os.write(buffer, 0, bytesRead);
                                totalRead += bytesRead;
                                if (mIsWithProgress) {
                                    long now = System.currentTimeMillis();
                                    // Throttles progress: after each report the next is allowed
                                    // 300 ms later, e.g. chunks at 0, 100 and 350 ms report at 0
                                    // and 350. Cancellation is only checked at these points, so
                                    // without a progress handler a cancelled download copies to
                                    // the end.
                                    if (now >= lastPublish) {
                                        lastPublish = now + 300 /* msec */;
                                        publishProgress(totalRead, contentLength);
                                        if (isCancelled()) {
                                            Log.i(TAG, "Download cancelled: \"" + file.getName() + "\"");
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        long elapsed = System.currentTimeMillis() - start;
                        Log.i(TAG, "TotalRead: " + totalRead + "[byte], Elapsed: " + elapsed + "[msec], Throughput:" + ((float)totalRead) / elapsed + "[KB/sec]");

                        URL url = mResponse.getURL();

                        if (url.getQuery() != null) {
                            Log.v(TAG, "<<\t" + url.getPath() + "?" + url.getQuery() + " " + file.length() + "/" + contentLength);
                        } else {
                            Log.v(TAG, "<<\t" + url.getPath() + " " + file.length() + "/" + contentLength);
                        }

                        if (mIsWithProgress) {
                            // Final report so the handler sees the full total even when the last
                            // chunk fell inside the throttle window.
                            publishProgress(totalRead, contentLength);
                        }
                        // Flushed before onDidSave so the handler's stream holds all bytes; the
                        // close follows in finally.
                        os.flush();
                        if (completionHandlerWithFileWithProgressWithSaveProcs != null) {
                            completionHandlerWithFileWithProgressWithSaveProcs.onDidSave(file, isCancelled());
                        }
                    }
                } catch(Exception e) {
                    Log.e(TAG, "Exception caught", e);
                    mException = e;

                } finally {
                    // Closes whichever stream was used, including one returned by onWillSave.
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                Log.e(TAG, "saveToFile(File is null)");
            }
        } else {
            Log.e(TAG, "saveToFile(InputStream is null)");
        }

        return file;
    }

    private OutputStream openOutputStream(File file) throws FileNotFoundException {

        return new FileOutputStream(file);
    }

    private Bitmap saveToBitmap (InputStream is) {

        return BitmapFactory.decodeStream(is);
    }

    private void confgureConnection(HttpURLConnection con) throws Exception {

        // Asks the server to close the connection after the response rather than keep it alive.
        con.setRequestProperty("Connection", "close");

        con.setRequestMethod("GET");
    }
}
