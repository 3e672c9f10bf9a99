/*
 * Downloads a list of files from a connected camera one at a time and mirrors every step into two
 * content providers: a per-file table keyed by ui_index, and a phase table holding overall
 * progress, counts, cancel cause and error code. A run starts with start(), which asks the camera
 * for its push list, or with start(Client, list), which copies a given list. Both clear earlier
 * rows, insert a phase row and add one START record per file. They then chain asynchronous
 * callbacks: optional thumbnails first, then full images, with each callback starting the next
 * index. Saving goes through one ImageInserter held from willSave to didSave, cancellation is kept
 * in mCancelCause, and the completion paths end in didComplete on the main looper.
 */
package jp.co.dradania.exilimconnectnext.camera;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.camera.params.Cause;
import jp.co.dradania.exilimconnectnext.camera.params.ImageFileInfo;
import jp.co.dradania.exilimconnectnext.camera.params.ImagePushTransferType;
import jp.co.dradania.exilimconnectnext.camera.params.ProgressPushType;
import jp.co.dradania.exilimconnectnext.camera.params.Resp;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.http.ImageDownloadTask;
import jp.co.dradania.exilimconnectnext.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimconnectnext.scene.SceneAlbumApi;
import jp.co.dradania.exilimconnectnext.snapstory.SnapStoryNotificationMgr;
import jp.co.dradania.exilimconnectnext.util.FileUtil;
import jp.co.dradania.exilimconnectnext.util.GeoTagUtil;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;
import jp.co.dradania.exilimconnectnext.util.ThreadUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 画像Pushのためのクラス。
 *
 * カメラから画像を1枚ずつ受信し、進捗をContentProviderに反映する。
 */
public class ImagePushManager {
    /** 画像受信のクライアント種別 */
    public enum Client {
        /** 不指定 */
        NONE,
        /** 画像受信 */
        RECEIVE_IMAGE,
        /** 自動転送 */
        AUTO,
        /** マルチ/シングルビューからの受信 */
        MULTI_OR_SINGLE_VIEW,
        RECENT;
        /**
         * True only for RECEIVE_IMAGE and AUTO, the clients whose transfer the camera drives. Only
         * these send progressPush and endPush requests to the camera, and only these get a
         * completion notification.
         */
        public boolean isPush() {
            return this == RECEIVE_IMAGE || this == AUTO;
        }
        /**
         * Only RECENT attaches the device's current location when willSave creates the
         * ImageInserter.
         */
        public boolean isAddLocation() {
            return this == RECENT;
        }
        /**
         * Clients for which getMatchedLocation looks up a location by the image's capture time;
         * NONE and RECENT skip the lookup.
         */
        public boolean isSaveMatchedLocation() {
            return this == RECEIVE_IMAGE || this == AUTO || this == MULTI_OR_SINGLE_VIEW;
        }

        /**
         * Label given to the operation history in didComplete. NONE, RECEIVE_IMAGE and RECENT all
         * fall through to the default ReceiveImage.
         */
        public String getOperationTypeString() {
            String operationType = "ReceiveImage";
            switch (this) {
                case AUTO:
                    operationType = "AutoReceive";
                    break;
                case MULTI_OR_SINGLE_VIEW:
                	operationType = "ReceiveInBrowser";
                    break;
                default:
                    break;
            }
            return operationType;
        }
    }

    /**
     * Written by cancel(Cause). Once isCancelled() is true, later cancel calls only log. It is
     * written to the cancelled column at COMPLETE and passed to the completion callback.
     */
    protected Cause mCancelCause = Cause.NORMAL;
    private static final String TAG = "ImagePushManager";
    private static final Uri CONTENT_URI = ImagePushProvider.ImagePushProviderColumns.CONTENT_URI;
    private static final Uri PHASE_CONTENT_URI = ImagePushPhaseProvider.ImagePushPhaseProviderColumns.CONTENT_URI;
    protected CameraManager mCameraManager;
    /**
     * Stays NONE until a start method picks the client; it decides progress reporting, thumbnail
     * use, location handling and notifications.
     */
    private Client mClient = Client.NONE;
    private App mApplicationContext;
    private ImagePushManagerDidCompleteCallback mDidCompleteCallback;

    /**
     * Size of the file list, set in startReceiveImage; stays 0 for an empty list.
     */
    protected int mNumOfImagesToReceive;
    /**
     * Counts images whose response was OK, non-empty, without exception and not cancelled. It is
     * written as num_in_copying at COMPLETE.
     */
    protected int mNumOfImagesInReceived;
    /**
     * @see #willSave
     * @see #didSave
     */
    private ImageInserter mImageInserter;
    /**
     * Becomes true once any saved image got a geotag, and adds the geotag suffix to the completion
     * notification.
     */
    protected boolean mIsExistsFilesIsGeoTagSaved;
    /**
     * Set before cancel() on a zero-byte image, a save exception or a missing thumbnail file;
     * written as error_code at COMPLETE.
     */
    private Error mError = Error.SUCCEEDED;
    /**
     * One-time share album read at construction; -1 means none, and then didSave falls back to the
     * album preferences.
     */
    private final long mSceneAlbumID;
    /**
     * Non-null only after start(Client, list); it makes updatePhaseWithNumOfImages write COPY as
     * transfer_type on every call.
     */
    private ImagePushTransferType mImagePushTransferOfCopy;
    /**
     * 画像Push完了時のコールバック
     */
    public interface ImagePushManagerDidCompleteCallback {
        /**
         * Called from the runnable that didComplete posts to the main looper, with the final
         * cancel cause.
         */
        void onDidComplete(Cause inCancelCause);
    }

    /** 画像Pushの状態値 */
    public static enum Phase {
        NONE(0),
        /** ファイル(写真)取得準備中 */
        PREPARE_START(1),
        /** ファイル(写真)取得中 */
        START(2),
        /** サムネイルオープン */
        THUMBNAIL_OPEN(3),
        /** サムネイルクローズ */
        THUMBNAIL_CLOSE(4),
        /** 画像オープン */
        IMAGE_OPEN(5),
        /** 画像ダウンロード中 */
        IMAGE_PROGRESS(6),
        /** 画像クローズ */
        IMAGE_CLOSE(7),
        /** ファイル(写真)ダウンロード終了 */
        END(8),
        /**
         * ファイル(写真)転送キャンセル
         */
        CANCELED(9),
        /** 完了 */
        COMPLETE(10);

        private final int mValue;
        private Phase(int value) {
            mValue = value;
        }

        /**
         * Linear search over the constants; an unknown value, for example 11, returns NONE instead
         * of throwing.
         */
        public static Phase fromInt(int value) {
            for (Phase status : values()) {
                if (value == status.mValue) {
                    return status;
                }
            }
            return NONE;
        }
        public int intValue() {
            return mValue;
        }

        /**
         * コピー開始されたか否かを判定する。
         * @return コピー開始された場合はtrue
         */
        public boolean isStarted() {
            // The thumbnail phases, START and CANCELED do not count as started.
            return this == IMAGE_OPEN || this == IMAGE_PROGRESS || this == IMAGE_CLOSE
                    || this == END || this == COMPLETE;
        }
        /**
         * コピーキャンセルされた場合。
         * @return キャンセルされた場合はtrue
         */
        public boolean isCanceled() {
            return this == CANCELED;
        }
        /**
         * コピー中か否かを判定する。
         * @return
         *  コピー中の場合はtrue
         */
        public boolean isCopying() {
            return this == IMAGE_OPEN || this == IMAGE_PROGRESS;
        }
    }

    /** ImagePushエラー種別 */
    public static enum Error {
        /**
         * 成功
         */
        SUCCEEDED(0),

        /** 失敗 */
        FAILED(1),
        /** ストレージ容量不足エラー */
        STORAGE_FULL(2),
        /** ストレージなしエラー */
        NO_STORAGE(3),
        /** 0byteの画像が転送された */
        IMAGE_NO_DATE(4),
        /** サムネイル画像の取得に失敗 */
        DOWNLOAD_THUMBNAIL_FAILED(404);


        private final int mValue;
        private Error(int value) {
            mValue = value;
        }

        /**
         * Unknown codes, for example 5, map to SUCCEEDED, so a stored error_code never fails to
         * decode.
         */
        public static Error fromInt(int value) {
            for (Error error : values()) {
                if (value == error.mValue) {
                    return error;
                }
            }
            return SUCCEEDED;
        }

        public int intValue() {
            return mValue;
        }
    }

    /**
     * Provider内で全件削除する。
     * @param context
     */
    public static void removeAll(Context context) {
        // A null selection deletes every row of the per-file table and of the phase table.
        context.getContentResolver().delete(CONTENT_URI, null, null);
        context.getContentResolver().delete(PHASE_CONTENT_URI, null, null);
    }
    /**
     * @param cameraManager
     */
    public ImagePushManager(CameraManager cameraManager) {
        mCameraManager = cameraManager;
        // Keeps the application object, which supplies the one-time album, location, geotag, scene
        // album and notification services used below.
        mApplicationContext = (App)mCameraManager.getContext().getApplicationContext();
        mSceneAlbumID = mApplicationContext.getSceneAlbumIdForOneTimeShare();
        // The one-time album is cleared as soon as it is read, so only the first manager built
        // after it is set gets that album.
        if (mSceneAlbumID != -1) {
            // mSceneAlbumIDを保存したのでワンタイム設定をクリア
            mApplicationContext.setSceneAlbumIdForOneTimeShare(-1);
        }
    }

    /**
     * ImagePush開始。自動転送、又は画像受信の場合に利用する。
     */
    public void start() {
        // 転送タイプが取得されるまで待つ
        while (mCameraManager.getTransferType() == null) {
            // Blocks the calling thread in 150 ms sleeps until the camera manager reports a
            // transfer type; the loop has no timeout.
            Log.w(TAG, "Wait transferType..");
            ThreadUtil.sleep(150);
        }
        // Must come before insertPhase, because the phase updates use no selection and would
        // otherwise also change rows left from an earlier run.
        removeAll(); // 前回の分をクリア

        // ImagePushPhaseテーブルにinsertする。
        insertPhase(Phase.PREPARE_START, mCameraManager.getTransferType());

        // 転送タイプに応じてclientを決める
        if (mCameraManager.getTransferType() == ImagePushTransferType.AUTO) {
            // AUTO transfer gives the AUTO client; any other type gives RECEIVE_IMAGE. Both are
            // push clients, so the camera is told of progress.
            mClient = Client.AUTO;
        } else {
            mClient = Client.RECEIVE_IMAGE;
        }

        getPushList();

    }
    /**
     * Copyを開始する
     * @param inClient クライアント種別
     * @param imageFileInfoList イメージ情報リスト
     */
    public void start(Client inClient, List<ImageFileInfo> imageFileInfoList) {

        removeAll(); // 前回の分をクリア

        // ImagePushPhaseテーブルにinsertする。
        insertPhase(Phase.PREPARE_START, ImagePushTransferType.COPY);
        // From here on, every phase update writes COPY as transfer_type, whatever the camera
        // reports.
        mImagePushTransferOfCopy = ImagePushTransferType.COPY;
        // ファイル名を取り出す。
        ArrayList<String> theFileList = new ArrayList<String>(imageFileInfoList.size());
        for (ImageFileInfo theInfo : imageFileInfoList) {
            theFileList.add(theInfo.getName());
        }
        mClient = inClient;
        // The camera-side push list is skipped; file names come straight from the caller's list,
        // in its order.
        startReceiveImage(theFileList);

    }

    public void cancel() {
        cancel(Cause.USER_CANCELLED);
    }
    /**
     * The cause is stored first and isCancelled() is checked again, because a cause that does not
     * count as cancelling (NORMAL, say) is kept without running cancelSelf. A later cancel call
     * can still replace it.
     */
    public void cancel(Cause cause) {
        if (!isCancelled()) {
            Log.w(TAG, "cancel(" + cause + ")");
            mCancelCause = cause;
            if (isCancelled()) {
                cancelSelf();
            }
        } else {
            Log.w(TAG, "cancel(" + cause + "): CancelCause=" + mCancelCause + " already set.");
        }
    }
    protected boolean isCancelled() {
        // FILE_NOTEXIST is listed on its own so that a missing file also stops the chain, whatever
        // Cause.isCanceled returns for it.
        return mCancelCause.isCanceled() || mCancelCause == Cause.FILE_NOTEXIST;
    }
    /**
     * Pushを停止させるキャンセルか否かを返す。
     * @return true... 停止
     */
    private boolean isStopPush() {
        return mCancelCause.isStopPush();
    }
    public void setDidCompleteCallback(ImagePushManagerDidCompleteCallback didCompleteCallback) {
        mDidCompleteCallback = didCompleteCallback;
    }

    /**
     * Aborts the running download and marks the phase END, then finishes in one of three ways. A
     * camera-initiated end completes at once. A stop-push cause disconnects and completes. Any
     * other cause reports endPush to the camera.
     */
    protected void cancelSelf() {
        mCameraManager.getApi().cancelDownload();

        // ImagePushPhaseの状態値をEndに変更し終了する。
        updatePhase(Phase.END);
        if (mCancelCause == Cause.TERMINATE_BY_CAMERA) {
            didComplete();
        } else if (isStopPush()) {
            // Push停止の場合、disconnectのみを呼び出す。
            disconnect(Cause.CANCEL);
            didComplete();
        } else {

            // A missing file reaches the camera as FILE_NOTEXIST; every other cause is reported as
            // CANCEL.
            if (mCancelCause == Cause.FILE_NOTEXIST) {
                endPush(Cause.FILE_NOTEXIST);
            } else {
                endPush(Cause.CANCEL);
            }
        }
    }
    /**
     * parsePushList returns null on a malformed list, and startReceiveImage does nothing further
     * for null.
     */
    private void startReceiveImagesWithJson(JSONObject json) {
        List<String> thePushList = parsePushList(json);
        startReceiveImage(thePushList);
    }
    /**
     * A null list does nothing. An empty list disconnects and completes at once. Otherwise START
     * rows are inserted and the download chain begins at index 0.
     */
    private void startReceiveImage(List<String> thePushList) {
        if (thePushList != null) {
            int theIndex = 0;
            for (String theSrcFileName : thePushList) {
                // Rows get ui_index 0, 1, 2 … in list order; every later row update selects on
                // that same index.
                insert(theIndex++, Phase.START, theSrcFileName);
            }
            if (!thePushList.isEmpty()) {
                mNumOfImagesToReceive = thePushList.size();
                updatePhaseWithNumOfImages(Phase.START, 0, thePushList.size(), Cause.NORMAL, Error.SUCCEEDED);

                // Push with AUTO transfer downloads images only. Push with another type, and
                // RECENT, fetch all thumbnails first and then the images. Other non-push clients
                // download images only.
                if (mClient.isPush()) {
                    switch (mCameraManager.getTransferType()) {
                    case AUTO:
                        // 自動転送の場合はサムネイルを取得しない
                        downloadImage(thePushList, 0);
                    	break;
                    default:
                        downloadThumbnail(thePushList, 0);
                        break;
                    }
                } else {
                    if (mClient == Client.RECENT) {
                        // サムネイルを使用する場合
                        downloadThumbnail(thePushList, 0);
                    } else {
                        // サムネイルを使用しない場合
                        downloadImage(thePushList, 0);
                    }
                }
            } else {
                disconnect(Cause.NORMAL);
                didComplete();
            }
        }
    }
    /**
     * 転送ファイル一覧を取得し、受信を開始する。
     * 403の場合はアプリモードを確認し、IDLE/READYなら終了、それ以外なら再度一覧を取得する。
     */

    private void getPushList() {
        // Fetches the camera's file list. On 200 with a body it acknowledges the list and starts
        // receiving only if the acknowledgement succeeds and is not DISCONNECTED. On 403 it checks
        // the app mode. Any other result completes without downloads.
        mCameraManager.getApi().getPushList(new JsonHttpURLConnectionTask.CompletionHandler() {

            @Override
            public void onResponse(HttpURLConnectionResponse connectionResponse, final JSONObject thePushList,
                    Exception exception) {
                if (HttpURLConnectionResponse.isOK(connectionResponse)) {
                	if(thePushList != null) {
	                    // The acknowledgement carries the list response's content length as its
	                    // size.
	                    mCameraManager.getApi().progressPush(
	                            ProgressPushType.FILE_LIST, "filelist",
	                            connectionResponse.getContentLength(), (new JsonHttpURLConnectionTask.CompletionHandler() {

	                                @Override
	                                public void onResponse(
	                                        HttpURLConnectionResponse connectionResponse, JSONObject json,
	                                        Exception exception) {
	                                    try {
	                                        if (HttpURLConnectionResponse.isOK(connectionResponse)
	                                                && json != null) {
	                                            if (CameraServiceApi.getResp(json) == Resp.DISCONNECTED) {
	                                                didComplete();
	                                            } else {
	                                                startReceiveImagesWithJson(thePushList);
	                                            }
	                                        } else {
	                                            didComplete();
	                                        }
	                                    } catch (Exception e) {
	                                        Log.e(TAG, "Exception caught: " + e);
	                                        didComplete();
	                                    }
	                                }
	                            }));
                	} else {
                	    didComplete();
                	}
                } else if (connectionResponse.getStatusCode() == 403 ) {
                    // On 403 the camera's app mode decides the next step. IDLE or READY clean up
                    // and finish. Any other mode posts another getPushList, so this repeats as
                    // long as the camera keeps answering 403 in such a mode.
                    mCameraManager.getApi().getAppMode(new JsonHttpURLConnectionTask.CompletionHandler() {
                        
                        @Override
                        public void onResponse(HttpURLConnectionResponse connectionResponse, JSONObject json,
                                Exception exception) {
                            try {
                                if (HttpURLConnectionResponse.isOK(connectionResponse)) {
                                    if (CameraServiceApi.isRespOK(json)) {
                                        String appMode = json.getString("state");
                                        if (appMode.equals("IDLE")
                                                || appMode.equals("READY")) {
                                            // IDLEまたはReadyなら終了
                                            mCameraManager.cleanup();
                                            didComplete();
                                        } else {
                                            // その他のステータスなら再度転送リストを取得

                                            HandlerUtil.postOnMainLooper(new Runnable() {
                                                @Override
                                                public void run() {
                                                    getPushList();
                                                }
                                            });

                                        }
                                    } else {
                                        didComplete();
                                    }
                                } else {
                                    didComplete();
                                }
                            } catch (Exception e2) {
                                e2.printStackTrace();
                                didComplete();
                            }
                            
                        }
                    });
                } else {
                    didComplete();

                }
            }
        });
    }

    /**
     * 1枚ずつダウンロード処理を行う。
     *
     * 1枚ダウンロードが完了すると次の画像のダウンロードを行う。
     * @param inFileNames ダウンロード対象のファイル名リスト
     * @param inIndex ダウンロード対象のIndex
     * @return true:ダウンロード実行 false:対象レコード無し
     */
    private boolean downloadImage(final List<String> inFileNames, final int inIndex) {
        // Returns true whenever the index is in range, even when cancelled and no request is made.
        // False means past the end, which callers take as the cue for endPush.
        if (inFileNames != null && inIndex < inFileNames.size()) {
            final String theFileName = inFileNames.get(inIndex);

            // The cancel flag is only checked here, before each new file, so a cancel stops the
            // chain at the next index.
            if (!isCancelled()) {
                // num_in_copying is one-based: index 0 of 3 files is written as 1 of 3.
                updatePhaseWithNumOfImages(Phase.IMAGE_OPEN, inIndex + 1, inFileNames.size(), Cause.NORMAL, Error.SUCCEEDED);
                update(inIndex, Phase.IMAGE_OPEN, 0, 0);
                mCameraManager.getApi().getImage(theFileName, new ImageDownloadTask.CompletionHandlerWithFileWithProgressWithSaveProcs() {
                    @Override
                    public OutputStream onWillSave(File inFile, String inMimeType) throws FileNotFoundException {
                        // The download writes into the stream returned here, which the
                        // ImageInserter opens.
                        return ImagePushManager.this.willSave(inIndex, theFileName, inFile, inMimeType);
                    }
                    @Override
                    public void onProgress(File inFile, long inCurrentLength, long inContentLength) {
                        progressPushForImage(theFileName, inCurrentLength, 500);
                        // Keeps the file's row up to date with bytes received so far and the total
                        // length.
                        update(inIndex, Phase.IMAGE_PROGRESS, inCurrentLength, inContentLength);
                    }
                    @Override
                    public void onDidSave(File inFile, boolean cancelled) {
                        // Marks the phase row's transfer_type SAVED for each saved file while the
                        // phase stays IMAGE_OPEN.
                        updatePhaseWithNumOfImagesSaved(Phase.IMAGE_OPEN, ImagePushTransferType.SAVED, Cause.NORMAL, Error.SUCCEEDED);
                        ImagePushManager.this.didSave(inFile, cancelled);
                    }
                    @Override
                    public void onResponse(final HttpURLConnectionResponse connectionResponse, boolean cancelled, File file,
                            Exception exception) {

                        if (HttpURLConnectionResponse.isOK(connectionResponse)) {
                            // Length is cast to int, so it is taken as valid only for files below
                            // 2 GiB.
                            int theFileLength = (int)file.length();
                            // A zero-byte result is deleted and treated as an error cancel rather
                            // than counted.
                            if (theFileLength == 0) {
                                // 0byteの場合はファイルを削除し、転送をキャンセルする
                                file.delete();
                                mError = Error.IMAGE_NO_DATE;
                                Log.e(TAG, "cancel by [" + Error.IMAGE_NO_DATE + "]");
                                cancel();
                            } else if (exception == null) {
                                // A cancelled download still moves on to the next index; it is
                                // only left out of the count and its row is marked CANCELED.
                                if (!cancelled) {
                                    mNumOfImagesInReceived++;
                                }
                                int theContentLength = (int)connectionResponse.getContentLength();

                                update(inIndex, cancelled ? Phase.CANCELED : Phase.IMAGE_CLOSE, theFileLength, theContentLength);
                                if (mClient.isPush()) {

                                    // For push clients the next image starts only after the camera
                                    // answers this report, whatever that answer is.
                                    mCameraManager.getApi().progressPush(ProgressPushType.IMAGE, theFileName,
                                            theFileLength, new JsonHttpURLConnectionTask.CompletionHandler() {
                                                @Override
                                                public void onResponse(HttpURLConnectionResponse connectionResponse,
                                                        JSONObject json, Exception exception) {
                                                    if (!downloadImage(inFileNames, inIndex + 1)) {
                                                        endPush(Cause.NORMAL);
                                                    }
                                                }
                                            });

                                } else {
                                    if (!downloadImage(inFileNames, inIndex + 1)) {
                                        endPush(Cause.NORMAL);
                                    }
                                }
                            } else {
                                // 保存時の例外はストレージ不足として扱う
                                mError = Error.STORAGE_FULL;
                                didSave(file, true);
                                Log.e(TAG, "cancel by [Exception]" + exception);
                                cancel();
                            }
                        } else {
                            // HTTP 404 or an internal error count as a missing file and lead to
                            // endPush(FILE_NOTEXIST) via cancelSelf; any other failure status is
                            // handled as a user cancel.
                            boolean isFileNotExist = HttpURLConnectionResponse.isNotFound(connectionResponse)
                                    || HttpURLConnectionResponse.isInternalError(connectionResponse);
                            String appModeString = String.valueOf(connectionResponse.getStatusCode());
                            Log.e(TAG, "cancel by [getImage failed:" + appModeString + "]");
                            if (isFileNotExist) {
                                cancel(Cause.FILE_NOTEXIST);
                            } else {
                                cancel(Cause.USER_CANCELLED);
                            }
                        }
                    }
                });
            } else {
                Log.w(TAG, "Stop next download \"" + theFileName + "\"");
            }
            return true;
        }
        return false;
    }

    /**
     * @param inIndex
     *            現在実行中のダウンロード対象RecordのIndex。 次にDownloadするRecordのIndexは inIndex + 1
     * @return true:ダウンロード実行 false:対象レコード無し
     */
    private boolean downloadThumbnail(final List<String> inFileNames, final int inIndex) {
        // Walks the thumbnails index by index, then restarts at index 0 for the full images.
        // Unlike downloadImage, it does not check the cancel flag before each request.
        if (inFileNames != null && inIndex < inFileNames.size()) {
            final String theThumbName = inFileNames.get(inIndex);
            update(inIndex, Phase.THUMBNAIL_OPEN, 0, 0);
            mCameraManager.getApi().getThumbnail(theThumbName, new ImageDownloadTask.CompletionHandlerWithFile() {
                @Override
                public void onResponse(HttpURLConnectionResponse connectionResponse, boolean cancelled, File file,
                        Exception exception) {
                    // A null file means nothing was received; the run is cancelled and the
                    // thumbnail error is recorded.
                    if (file == null) {
                        cancel();
                        mError = Error.DOWNLOAD_THUMBNAIL_FAILED;
                    } else if (HttpURLConnectionResponse.isOK(connectionResponse)
                            || HttpURLConnectionResponse.isNotFound(connectionResponse)) {
                        final int theThumbLength = (int)file.length();
                        // The thumbnail bytes are copied into the row's Thumbnail column, after
                        // which the temporary file is no longer needed.
                        update(inIndex, Phase.THUMBNAIL_CLOSE, 0, 0, file);
                        // DBに格納したのでファイルは削除する
                        if (file != null && !file.delete()) {
                            Log.w(TAG, "Fail to delete " + file);
                        }
                        if (mClient.isPush()) {
                            mCameraManager.getApi().progressPush(ProgressPushType.THUMBNAIL, theThumbName,
                                    theThumbLength, new JsonHttpURLConnectionTask.CompletionHandler() {
                                        @Override
                                        public void onResponse(HttpURLConnectionResponse connectionResponse,
                                                JSONObject json, Exception exception) {
                                            // Once past the last thumbnail, the image pass starts
                                            // from index 0.
                                            if (!downloadThumbnail(inFileNames, inIndex + 1)) {
                                                downloadImage(inFileNames, 0);
                                            }
                                        }
                                    });

                        } else {
                            if (!downloadThumbnail(inFileNames, inIndex + 1)) {
                                downloadImage(inFileNames, 0);
                            }
                        }
                    } else {
                        cancel();

                    }
                }
            });
            return true;
        }
        return false;
    }
    /**
     * 画像ダウンロードの進捗をカメラに通知する。
     * @param theThumbName
     * @param currentLength
     * @param percent
     */
    private void progressPushForImage(String theThumbName, long currentLength, int percent) {
        // Only push clients report progress to the camera.
        if (!mClient.isPush()) {
            return;
        }

        // The reply is ignored; progress reports do not hold up the download.
        mCameraManager.getApi().progressPush(ProgressPushType.IMAGE, theThumbName, currentLength, new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse connectionResponse, JSONObject json, Exception exception) {
            }
        });

    }

    /**
     * Tells the camera the push ended and then disconnects with a cause mapped from it. NORMAL
     * becomes SNS. MEMORY_FULL and FILE_NOTEXIST become NORMAL. Any other cause is only logged and
     * not disconnected. Non-push clients complete directly.
     */
    private void endPush(final Cause inCause) {

        if (mClient.isPush()) {
            mCameraManager.getApi().endPush(inCause, new JsonHttpURLConnectionTask.CompletionHandler() {
                @Override
                public void onResponse(HttpURLConnectionResponse connectionResponse, JSONObject json, Exception exception) {
                    // Completion follows whatever the camera answers, including failures.
                    updatePhase(Phase.END);
                    switch (inCause) {
                    case NORMAL:
                        disconnect(Cause.SNS);
                        break;
                    case CANCEL:
                        disconnect(Cause.CANCEL);
                        break;
                    case MEMORY_FULL:
                        disconnect(Cause.NORMAL);
                        break;
                    case FILE_NOTEXIST:
                        disconnect(Cause.NORMAL);
                        break;
                    default:
                        Log.w(TAG, "Unknown cause=" + inCause + " for endPush");
                        break;
                    }
                    didComplete();
                }
            });
        } else {
            didComplete();
        }
    }

    private void disconnect(Cause inCause) {
        // No completion handler is passed, so completion here does not wait for the disconnect.
        mCameraManager.disconnect(inCause, null);
    }


    /**
     * @param inFile
     * @return
     */
    private OutputStream willSave(int inIndex, String srcFileName, File inFile, String inMimeType) throws FileNotFoundException {
        // The location is attached only for RECENT, taken at the moment the download begins.
        Location theLocation = null;
        if (mClient.isAddLocation()) {
            theLocation = mApplicationContext.getLocationUpdater().getLocation();
        }
        // Only one ImageInserter is kept, which holds because downloads run one after another;
        // didSave uses it and then drops it.
        mImageInserter = new ImageInserter(mCameraManager.getContext(), srcFileName, inFile, inMimeType, theLocation, null);
        Uri theUri = null;
        // Videos are not inserted here, so their row gets no uri.
        if (!mImageInserter.isVideo()) {
            // imageのみInsertする。
            theUri = mImageInserter.insert();
        }
        update(inIndex, inFile.getAbsolutePath(), theUri != null ? theUri.toString() : null, inMimeType);
        return mImageInserter.openOutputStream();
    }
    private void didSave(File file, boolean cancelled) {

        // On success, finalises the media entry, adds a geotag, files the image into a scene
        // album, notifies, registers the thumbnail and logs. On cancel, removes the inserted
        // entry. Either way it needs the inserter set by willSave.
        if (!cancelled) {
            // Save完了
            String thePath = null;
            if (!mImageInserter.isVideo()) {
                // imageのみUpdateする。
                mImageInserter.update();
            }
            thePath = file.getAbsolutePath();
            // Geotags are written only for images, and only while the location updater reports a
            // valid location.
            if (mApplicationContext.getLocationUpdater().isLocationValid() && !mImageInserter.isVideo()) {
                Location theLocationSession = null;
                {
                    theLocationSession = mImageInserter.getLocation();
                }
                // 撮影日時に一致する位置情報があればそちらを優先する
                Location theMatchedLocation = getMatchedLocation(thePath);
                Log.v(TAG, "Location: " + theLocationSession + ", MatchedLocation: " + theMatchedLocation);
                Location theLocation = theLocationSession;
                // A location matched to the capture time takes priority over the one taken at
                // download start.
                if (theMatchedLocation != null) {
                    theLocation = theMatchedLocation;
                }
                if (theLocation != null) {
                    Log.d(TAG, "appendGeoTag(" + thePath + ", " + theLocation + ")");
                    if (GeoTagUtil.appendGeoTag(thePath, theLocation)) {
                        updatePhaseWithGeoTagSaved(true);
                        mIsExistsFilesIsGeoTagSaved = true;
                    }
                }
            }


            // 設定に応じて画像をシーンアルバムに追加
            if (AppPreferences.getAutoSortingToSceneAlbumID(mApplicationContext) || (mSceneAlbumID != -1)) {
                long theAlbumId = (mSceneAlbumID == -1) ? AppPreferences.getSelectedAlbumID(mApplicationContext) : mSceneAlbumID;
                addToSceneAlbum(thePath, theAlbumId);
            }

            // Notifications are built for images only, and not in the golf app.
            if (!mApplicationContext.isGolfApp() && !mImageInserter.isVideo()) {
                // Notificationは画像のみ
                Uri theUri = mImageInserter.getUri();
                if (theUri != null) {
                    ArrayList<Uri> theUriList = new ArrayList<Uri>(1);
                    theUriList.add(theUri);
                    SnapStoryNotificationMgr.NotifyContent(mApplicationContext, theUriList);
                }
            }

            mImageInserter.registThumbnail();

            GoogleAnalyticsSender.logImagePush(mClient.toString(), FileUtil.pathExtension(file));
            
            // Only videos are sent for transcoding, and not in the golf app.
            if(!mApplicationContext.isGolfApp() && mImageInserter.isVideo()){
            	mApplicationContext.transcode(file.getPath());
            }
        } else {
            // Cancel
            mImageInserter.delete();
        }
        // Cleared so that the next willSave starts a fresh inserter.
        mImageInserter = null;
    }


    /**
     * 画像の撮影日時に一致する位置情報を取得する。
     * @param thePath
     * @return 一致する位置情報。無い場合はnull
     */
    private Location getMatchedLocation(String thePath) {
        Location theMatchedLocation = null;
        // Only clients with isSaveMatchedLocation look this up, and only when a geotag manager
        // exists; otherwise the result is null.
        if (mClient.isSaveMatchedLocation()) {
            if (mApplicationContext.getGeoTagMgr() != null) {
                // Reads the capture date and time from the saved file's metadata; that value is
                // the lookup key.
                long theMatchedDate = GeoTagUtil.getDateTimeOriginal(thePath);
                theMatchedLocation = mApplicationContext.getGeoTagMgr().getLocationWithImageCaptureTime(theMatchedDate);
                if (theMatchedLocation != null) {
                    Log.d(TAG, "Date time original: " + theMatchedDate + " => Location: " + theMatchedLocation
                            + " (" + thePath + ")");
                } else {
                    Log.d(TAG, "Location not found for Date time original: " + theMatchedDate + " (" + thePath + ")");
                }
            }
        }
        return theMatchedLocation;
    }

    /**
     * Uploads the saved photo only if the connected SSID is in the app's SSID list, the album id
     * is not -1 and a scene album API exists.
     */
    private void addToSceneAlbum(String thePath, long theAlbumID) {
        // Scene Album
        final SceneAlbumApi theSceneAlbumApi = mApplicationContext.getSceneAlbumApi();
        List<String> theSSIDList = mApplicationContext.getSSIDList();
        String theConnectedSSID = mApplicationContext.getConnectedSSID();
        boolean isReLogined = false;
        for (String SSID : theSSIDList) {
            if (SSID.equals(theConnectedSSID)) {
                isReLogined = true;
                break;
            }
        }
        if ((theSceneAlbumApi != null) && (theAlbumID != -1) && isReLogined) {
            theSceneAlbumApi.addPhoto(SceneAlbumApi.createPhotoAddUri(theAlbumID),
                    new File(thePath));
            Log.d(TAG, "\"" + thePath + "\" add to Scene Album(id=" + theAlbumID + ").");
        }
    }

    /**
     * 転送ファイルリストのJSONをparseする。
     *
     * @param jsonObject {"images": 2, "files": [{"name": "file name"}, ...]}
     * @return ファイル名のリスト。parseできない場合はnull
     */
    private List<String> parsePushList(final JSONObject jsonObject) {
        // Returns null when the keys are missing or when images differs from the number of
        // entries. A missing "images" throws before "files" is read, so that also gives null. For
        // example, {"images":2,"files":[{"name":"A"},{}]} yields ["A", null]: an entry without a
        // name stays as null so positions keep matching the camera's list.
        List<String> theFileList = null;

        if (jsonObject != null) {
            int theImages = 0;
            JSONArray theFiles = null;
            try {
                theImages = jsonObject.getInt("images");
                theFiles = jsonObject.getJSONArray("files");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (theFiles != null) {
                if (theFiles.length() == theImages) {
                    theFileList = new ArrayList<String>(theFiles.length());
                    for (int theIndex = 0; theIndex < theFiles.length(); theIndex++) {
                        String theName = null;
                        try {
                            theName = theFiles.getJSONObject(theIndex).getString("name");
                        } catch (Exception e) {
                            Log.e(TAG, "get \"name\" failed. " + e);
                        }
                        if (theName == null || theName.length() == 0) {
                            Log.e(TAG, "\"name\" in files is empty. index=" + theIndex);
                        }
                        theFileList.add(theName);
                    }
                } else {
                    Log.e(TAG, "images(" + theImages + ") != file.length(" + theFiles.length() + ").");
                }
            } else {
                if (theImages > 0) {
                    Log.e(TAG, "files is null, but images=" + theImages + ".");
                }
            }
        }
        return theFileList;
    }

    /**
     * 完了状態をProviderに反映し、完了通知とコールバックを行う。
     */
    protected void didComplete() {
        // Runs 100 ms later on the main looper. It writes the final COMPLETE row, records history,
        // logs counts, shows a notification for push clients with at least one image, calls the
        // callback, and last of all detaches this manager from the camera manager.
        HandlerUtil.postOnMainLooper(new Runnable() {

            @Override
            public void run() {

                // Unlike other phase updates, this one writes the real cancel cause and error
                // instead of NORMAL and SUCCEEDED.
                updatePhaseWithNumOfImages(Phase.COMPLETE, mNumOfImagesInReceived, mNumOfImagesToReceive, mCancelCause, mError);

                mApplicationContext.getOperationHistoryMgr().addReceiveImageOperationHistory(mClient.getOperationTypeString(),
                        mNumOfImagesInReceived);

                if (mClient == Client.RECEIVE_IMAGE) {
                    GoogleAnalyticsSender.logImageCountPerRcv(mNumOfImagesInReceived);
                }

                // With no image received, no notification is shown, even when the run ended
                // normally.
                if (mClient.isPush() && mNumOfImagesInReceived > 0) {
                    String title = mApplicationContext.getString(mClient == Client.AUTO ? R.string.change_auto_transfer_mode
                            : R.string.receive_photo);
                    String message = String.format(mApplicationContext.getString(R.string.fmt_image_push_complete), mNumOfImagesInReceived);
                    if (mIsExistsFilesIsGeoTagSaved) {
                        message += " (" + mApplicationContext.getString(R.string.with_geo_tag) + ")";
                    }
                    mApplicationContext.postNotification(title, message);
                    if (mClient == Client.AUTO) {
                        mApplicationContext.onCompleteImagePush();
                    }
                }

                if (mDidCompleteCallback != null) {
                    mDidCompleteCallback.onDidComplete(mCancelCause);
                }
                mCameraManager.clearImagePushManager();
            }
        }, 100);
    }


    protected void removeAll() {
        // Clears both tables through the camera manager's context.
        removeAll(mCameraManager.getContext());
    }
    /**
     * 画像ダウンロードレコードを作成する。
     *
     * @param uiIndex インデックス
     * @param phase 状態値
     * @param name ファイル名
     *
     * @return insertしたUri（ContentProviderの返り値）
     */
    protected Uri insert(int uiIndex, Phase phase, String name) {
        // Creates the file's row with index, phase and name only; lengths, path, uri and thumbnail
        // are added by later updates.
        ContentValues values = new ContentValues();
        values.put("ui_index", uiIndex);
        values.put("phase", phase.intValue());
        values.put("name", name);
        return mCameraManager.getContext().getContentResolver().insert(CONTENT_URI, values);
    }

    /**
     * 画像保存前にファイルパス、Uri、MimeTypeを更新する。
     *
     * @param index
     * @param filePath
     * @param uri
     * @param mimeType
     */
    private void update(int index, String filePath, String uri, String mimeType) {
        Log.v(TAG, "update(" + index + ", " + filePath + ", " + uri + ", " + mimeType + ")");
        ContentValues values = new ContentValues();
        if (filePath != null) {
            values.put("file_path", filePath);
        }
        if (uri != null) {
            values.put("uri", uri);
        }
        if (mimeType != null) {
            values.put("mime_type", mimeType);
        }

        // 更新する値が無い場合はupdateしない
        if (values.size() > 0) {
            String[] params = { String.valueOf(index) };
            mCameraManager.getContext().getContentResolver().update(CONTENT_URI, values, "ui_index=?", params);
        }
    }

    /**
     * @param index
     * @param phase
     * @param length
     * @param totalLength
     */
    protected void update(int index, Phase phase, long length, long totalLength) {
        // Same as the five-argument update with no thumbnail file, so only phase and lengths
        // change.
        update(index, phase, length, totalLength, null);
    }

    /**
     * 画像サムネイル、画像ダウンロード処理用
     * @param index
     * @param phase
     * @param length
     * @param totalLength
     * @param file サムネイルファイル
     */
    private void update(int index, Phase phase, long length, long totalLength, File file) {
        // Lengths are written only when positive, so the zero lengths sent with IMAGE_OPEN and
        // THUMBNAIL_OPEN leave earlier values in place.
        String[] params = { String.valueOf(index) };
        ContentValues values = new ContentValues();
        values.put("phase", phase.intValue());
        if (length > 0) {
            values.put("length", length);
        }
        if (totalLength > 0) {
            values.put("total_length", totalLength);
        }

        // サムネイルファイルの内容をDBカラムに格納する。
        try {
            // Reads the whole thumbnail into memory. The loop repeats read because one call may
            // return fewer bytes than asked for.
            if (file != null && file.exists()) {
                byte[] bytes = new byte[(int)file.length()];
                FileInputStream input = new FileInputStream(file);
                try {
                    int theOffset = 0;
                    int theRead;
                    while (theOffset < bytes.length
                            && (theRead = input.read(bytes, theOffset, bytes.length - theOffset)) > 0) {
                        theOffset += theRead;
                    }
                } finally {
                    input.close();
                }
                values.put("Thumbnail", bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mCameraManager.getContext().getContentResolver().update(CONTENT_URI, values, "ui_index=?", params);
    }

    /**
     * 転送状態を表す"Phase"を挿入する。
     * 転送処理の各タイミングに合わせ本クラス内で都度更新される。
     */
    protected Uri insertPhase(Phase phase, ImagePushTransferType inType) {
        // Phase updates below use no selection and so change every row of this table; the
        // removeAll that comes before this insert in both start methods keeps that to the one row
        // of this run.
        ContentValues values = new ContentValues();
        values.put("phase", phase.intValue());
        values.put("transfer_type", inType.getString());
        return mCameraManager.getContext().getContentResolver().insert(PHASE_CONTENT_URI, values);
    }

    /**
     * Phaseのみを更新する。
     */
    private void updatePhase(Phase phase) {
        // Passing -1 leaves both counts unchanged, but cancelled and error_code are reset to
        // NORMAL and SUCCEEDED.
        updatePhaseWithNumOfImages(phase, -1, -1, Cause.NORMAL, Error.SUCCEEDED);
    }

    /**
     * @param numInCopying 負の場合は更新しない
     * @param numToReceive 負の場合は更新しない
     */
    protected void updatePhaseWithNumOfImages(Phase phase, int numInCopying, int numToReceive, Cause inCause, Error inError) {
        ContentValues values = new ContentValues();
        values.put("phase", phase.intValue());
        if (numInCopying >= 0) {
            values.put("num_in_copying", numInCopying);
        }
        if (numToReceive >= 0) {
            values.put("num_to_receive", numToReceive);
        }
        values.put("cancelled", inCause.intValue());
        values.put("error_code", inError.intValue());
        // A copy run always writes COPY. Otherwise the camera's transfer type is written only at
        // COMPLETE, and only if it is known.
        if (mImagePushTransferOfCopy != null) {
            if (mImagePushTransferOfCopy.equals(ImagePushTransferType.COPY)) {
                values.put("transfer_type", ImagePushTransferType.COPY.getString());
            }
        } else if (phase == Phase.COMPLETE && mCameraManager.getTransferType() != null) {

            values.put("transfer_type", mCameraManager.getTransferType().getString());
        }
        mCameraManager.getContext().getContentResolver().update(PHASE_CONTENT_URI, values, null, null);
    }
    /**
     * Phaseと転送タイプを更新する。
     */
    protected void updatePhaseWithNumOfImagesSaved(Phase phase, ImagePushTransferType inType, Cause cause, Error error) {
        // Used after each saved file; it also resets cancelled and error_code from the arguments
        // and leaves the counts as they are.
        ContentValues values = new ContentValues();
        values.put("phase", phase.intValue());
        values.put("cancelled", cause.intValue());
        values.put("error_code", error.intValue());
        {
        values.put("transfer_type", inType.getString());
        }
        mCameraManager.getContext().getContentResolver().update(PHASE_CONTENT_URI, values, null, null);
    }

    private void updatePhaseWithGeoTagSaved(boolean isGeoTagSaved) {
        ContentValues values = new ContentValues();
        // Only ever called with true, once for each geotagged image; the flag is never set back to
        // false here.
        values.put("is_exists_files_geo_tag_saved", isGeoTagSaved);

        mCameraManager.getContext().getContentResolver().update(PHASE_CONTENT_URI, values, null, null);
    }

}
