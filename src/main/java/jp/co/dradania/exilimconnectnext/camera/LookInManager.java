/*
 * Mirrors the camera's image list into a local content-provider table and fills it in stages.
 * start optionally clears the table, then requestGetTotal asks the camera for its image count and
 * inserts default rows in the background for any new positions, reporting progress through
 * InsertCompletionHandler. requestGetList fetches one window of file entries. Each entry is
 * written into a row by a GetListTask, which then triggers a thumbnail download that
 * GetThumbnailTask stores as a blob. The shared fields mTotal, mFutureTotal, mIsStop and mRange
 * gate every step, and requestGetList does nothing until requestGetTotal has set a positive
 * mTotal.
 */
package jp.co.dradania.exilimconnectnext.camera;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import jp.co.dradania.exilimconnectnext.camera.params.Cause;
import jp.co.dradania.exilimconnectnext.camera.params.ImageFileInfo;
import jp.co.dradania.exilimconnectnext.camera.params.ImageOrientation;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.http.ImageDownloadTask;
import jp.co.dradania.exilimconnectnext.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LookInManager {
    private static final String TAG = "LookInManager";

    /**
     * Every query, insert, update and delete in this class targets this single table URI.
     */
    private static final Uri CONTENT_URI = LookInProvider.LookInProviderColumns.CONTENT_URI;
    /**
     * Marks "no count known yet" and also stands for a camera that reports zero images, so
     * requestGetTotal treats it as starting position 0.
     */
    private static final int INDEFINITE_COUNT = -1;

    private CameraManager mCameraManager;

    /**
     * Last image count taken from the camera, or INDEFINITE_COUNT. deleteWithFileInfo lowers it,
     * and requestGetList refuses to run while it is zero or below.
     */
    private int mTotal;

    /** 削除によって未来(実際の処理後)に確定する件数 */
    private int mFutureTotal;

    /**
     * Set by stop and cleared by start. It is checked before list requests, in isExecute, and
     * through isContinue between the database steps of each GetListTask.
     */
    private boolean mIsStop;

    /**
     * Window of the latest requestGetList call. It is null until that first call, and it is
     * replaced on each call so that tasks still queued for an older window fail isContinue.
     */
    private RangeParam mRange;

    private static final int NUM_OF_ITEMS_PER_REQUEST = 0;

    private ContentResolver getContentResolver() {
        return mCameraManager.getContext().getContentResolver();
    }

    /**
     * Callback of isExistWithFileName. It is delivered from AsyncQueryHandler.onQueryComplete, or
     * directly when the file name is null.
     */
    private interface IsExistHandler {
        /**
         * @param isFound ファイル名が一致するレコードが見つかった
         * @param isExist 指定カラムに値が存在する
         */
        void onQueryComplete(boolean isFound, boolean isExist);
    }

    /**
     * Receives insertion progress: (provider count, processed) every hundred rows, (insertCount,
     * insertCount) when insertion finishes, and (0, 0) when the camera has no images.
     */
    public interface InsertCompletionHandler {
        void onInserted(int count, int total);
    }

    /**
     * Half-open window [mPos, mPos + mNum). For example, pos 20 and num 10 accept UI indexes 20
     * through 29 and reject 30.
     */
    private class RangeParam {
        final int mPos;
        final int mNum;

        public RangeParam(int inPos, int inNum) {
            mPos = inPos;
            mNum = inNum;
        }

        /**
         *
         * @param inUiIndex 確認するUI_INDEX
         * @return true 範囲内
         */
        public boolean inRange(int inUiIndex) {
            // 確認するUI_INDEX >= pos && 確認するUI_INDEX - pos < num
            return inUiIndex >= mPos && (inUiIndex - mPos) < mNum;
        }
    }

    /**
     * Can return INDEFINITE_COUNT (-1), both before the first count arrives and when the camera
     * holds zero images.
     */
    public int getTotal() {
        return this.mTotal;
    }

    /**
     * Exclusive end of the current window, for example 20 + 10 = 30. It needs requestGetList to
     * have run first, because mRange is null before that.
     */
    public int getListRange() {
        return this.mRange.mPos + this.mRange.mNum;
    }

    /**
     * Only stores the manager. No request is made until start is called.
     */
    public LookInManager(CameraManager inCameraManager) {
        this.mCameraManager = inCameraManager;
    }

    public void start(final boolean needRestoreParams, InsertCompletionHandler inInsertCompletionHandler) {
        Log.v(TAG, "start(needRestoreParams=" + needRestoreParams + ")");
        // Cleared first so that the stop checks in the list and thumbnail chain pass again.
        this.mIsStop = false;

        // A fresh start forgets the count and empties the table, so requestGetTotal inserts every
        // row from position 0. When restoring, the existing rows and mTotal are kept and only
        // growth is inserted.
        if (needRestoreParams == false) {
	        this.mTotal = INDEFINITE_COUNT;
	        getContentResolver().delete(CONTENT_URI, null, null);
        }

        this.requestGetTotal(inInsertCompletionHandler, needRestoreParams);
    }

    /**
     * @param inDisConnect false カメラから切断しない
     */
    public void stop(boolean inDisConnect) {
        Log.v(TAG, "stop(" + inDisConnect + ")");
        // Set before the downloads are cancelled, so any isExecute or isContinue check that runs
        // afterwards refuses new work.
        this.mIsStop = true;

        this.mCameraManager.getApi().cancelDownload();

        // With false, requests stop but the camera connection stays open.
        if (inDisConnect) {
            //// 切断
            this.requestDisconnect(Cause.NORMAL);
        }
    }

    /**
     * ファイル名が完全一致するレコードの属性カラムを更新する。
     * @param inFileInfo カラムに設定する値(ファイル名/属性)
     */
    public void updateWithFileInfo(ImageFileInfo inFileInfo) {
        ContentValues values = new ContentValues();
        // Only the attr column is written, and the row is matched by name only.
        values.put("attr", inFileInfo.getAttr());

        // The update is asynchronous, so the row may not be changed yet when this method returns.
        this.updateWithName(inFileInfo.getName(), values);
    }

    /**
     * ファイル名が一致するレコードを削除する
     */
    public void deleteWithFileInfo(ImageFileInfo inFileInfo) {
        String where = "name=?";
        String[] selectionArgs = { inFileInfo.getName() };

        // Runs synchronously on the calling thread, unlike updateWithName.
        int count = getContentResolver().delete(CONTENT_URI, where, selectionArgs);

        if (count > 0) { //deleted
            Log.v(TAG, "deleted " + count + " rows (name=" + inFileInfo.getName() + ").");

            // Decremented once whenever at least one row was removed, keeping mTotal close to the
            // table's row count.
            this.mTotal--;
        }
    }

    /**
     * 削除数を通知する
     *
     * @param inDeleteCount 削除枚数
     */
    public void noticeDeleteCount(int inDeleteCount) {
        // Expected count once the pending deletes finish. For example, mTotal 5 minus 5 deletes
        // gives 0, and isExecute then blocks further list requests. requestGetTotal later resets
        // this value to mTotal.
        this.mFutureTotal = this.mTotal - inDeleteCount;
    }

    public void requestGetList(final int inPos, final int inNum) {
        if (this.mIsStop) {
            //// 中止
            return;
        }
        // Covers both INDEFINITE_COUNT and a count not yet received, so no request is sent before
        // requestGetTotal has succeeded.
        if (mTotal <= 0) {
            //// 画像0件
            Log.w(TAG, "requestGetList(pos: " + inPos + ", num: " + inNum + ") mTotal=" + mTotal);
            return;
        }

        // Replaced before the request is sent, so tasks from an earlier window stop at their next
        // isContinue check.
        this.mRange = new RangeParam(inPos, inNum);
        HashMap<String, String> urlParamsMap = new HashMap<String, String>();
        urlParamsMap.put("pos", String.valueOf(inPos));
        urlParamsMap.put("num", String.valueOf(inNum));
        urlParamsMap.put("sort", "1");
        this.mCameraManager.getApi().getList(urlParamsMap, new JsonHttpURLConnectionTask.CompletionHandlerWithPreExecute() {

            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception e) {
                // A failed request has no JSON and leaves the table unchanged.
                if (json == null) {
                    return;
                }

                try {
                    int resImages = json.getInt("images");
                    JSONArray resFiles = json.getJSONArray("files");

                    // Each entry gets its own task with UI index inPos + i, so pos 20 yields 20,
                    // 21 and so on. execute() uses AsyncTask's default serial executor, so the
                    // entries are written one after another.
                    for (int i = 0; i < resFiles.length(); i++) {
                        JSONObject file = resFiles.getJSONObject(i);
                        GetListTask task = new GetListTask();
                        task.execute(new GetListTaskParam(inPos + i, file));
                    }

                    // A mismatch between the reported count and the array length is only logged.
                    // Every array entry is still processed.
                    if (resImages != resFiles.length()) {
                        Log.w(TAG, "images: " + resImages + ", files.length: " + resFiles.length());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public boolean isExecute(JsonHttpURLConnectionTask task) {
                return (!mIsStop && mFutureTotal > 0 && mTotal > 0);
            }

        });
    }

    /**
     * 指定画像のプレビュー画像取得処理要求
     */
    public void requestPreview(final String inFileName) {
        //// null判定
        this.isExistWithFileName(inFileName, "_data", new IsExistHandler() {

            @Override
            public void onQueryComplete(boolean isFound, boolean isExist) {
                // The preview is downloaded only when the row exists and its _data column is null.
                // A missing row or an existing path skips the download.
                if (isFound == true &&
                        isExist == false) {// DATAカラムが無い場合のみ処理を行う
                    //// preview取得
                    mCameraManager.getApi().getPreview(inFileName, new ImageDownloadTask.CompletionHandlerWithFile() {

                        @Override
                        public void onResponse(HttpURLConnectionResponse response, boolean canceled, File destFile, Exception e) {
                            // A cancelled download, or one with no file, leaves _data null, so a
                            // later call tries again.
                            if (canceled == false &&
                                    destFile != null) {
                                try {
                                    ContentValues values = new ContentValues();
                                    // The absolute path of the downloaded file is stored
                                    // asynchronously through updateWithName.
                                    values.put("_data", destFile.getAbsolutePath());
                                    updateWithName(inFileName, values);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                    });
                }
            }
        });
    }

    /**
     * 指定画像のサムネイル取得処理要求
     */
    private void requestThumbnail(final String inFileName, final int inUiIndex) {
        // isExistWithFileName treats HasThumbnail specially: it counts as present only when the
        // value is the integer 1.
        this.isExistWithFileName(inFileName, "HasThumbnail", new IsExistHandler() {

            @Override
            public void onQueryComplete(boolean isFound, boolean isExist) {
                if (isFound == true &&
                        isExist == false) {// サムネイルが無い場合のみ処理を行う
                    //// thumbnail取得
                    mCameraManager.getApi().getThumbnail(inFileName, new ImageDownloadTask.CompletionHandlerWithPreExecute() {
                        @Override
                        public boolean isExecute(ImageDownloadTask task) {
                            // Rechecked at the moment the download starts, so thumbnails for a
                            // window the user has left are skipped.
                            return isContinue(inUiIndex);
                        }

                        @Override
                        public void onResponse(HttpURLConnectionResponse response, boolean canceled, File destFile, Exception e) {
                            if (canceled == false &&
                                    destFile != null) {
                                // Runs on the thread pool, so thumbnail blobs can be written in
                                // parallel, unlike the serial GetListTask queue.
                                GetThumbnailTask task = new GetThumbnailTask();
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new GetThumbnailTaskParam(destFile, inFileName));
                            }
                        }
                    });
                }
            }
        });
    }

    private void requestGetTotal(final InsertCompletionHandler inCompletionHandler, final boolean inNeedRestoreParams) {
        // The count comes back in the "images" key. A response without that key leaves mTotal and
        // mFutureTotal unchanged.
        this.mCameraManager.getApi().getTotal(new JsonHttpURLConnectionTask.CompletionHandler() {

            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception e) {
                try {
                    if (json != null &&
                            json.has("images") == true) {
                        final int total = json.getInt("images");
                        // Resetting to -1 makes the next comparison 0 > -1 true, so the zero-image
                        // branch below reports onInserted(0, 0).
                        if (total == 0) {
                            mTotal = INDEFINITE_COUNT;
                        }

                        if (total > mTotal) {               /* 増加 */
                            if (total > 0) {
                                // Only positions not already covered are inserted. For example,
                                // mTotal 120 and total 150 give start 120 and insertCount 30,
                                // while a fresh -1 and 150 give start 0 and insertCount 150.
                                final int start = (mTotal == INDEFINITE_COUNT) ? 0     : mTotal;

                                final int insertCount = (mTotal == INDEFINITE_COUNT) ? total : total - mTotal;
                                Log.i(TAG, "total: " + mTotal + " => " + total);
                                Log.i(TAG, "start: " + start + ", insertCount: " + insertCount);

                                // 全カラム初期値で一括挿入する
                                new AsyncTask<Void, Integer, Void>() {

                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        // The bulk insert runs on the AsyncTask background thread.
                                        // Its callback arguments are forwarded as progress.
                                        LookInProvider.insertDefaultValues(mCameraManager.getContext(), start, insertCount, new LookInProvider.InsertHandler() {
                                            @Override
                                            public void onInserted(int total, int processed) {
                                                // 100件ごとに進捗通知
                                                if ((total % 100) == 0) {
                                                    // Progress is published only when the first callback
                                                    // value is a multiple of 100, for example 100 or
                                                    // 200, not 150.
                                                    publishProgress(total, processed);
                                                }
                                            }
                                        });
                                        return null;
                                    }

                                    @Override
                                    protected void onProgressUpdate(Integer... values) {
                                        // 進捗をUIスレッドで転送する
                                        if (inCompletionHandler != null) {
                                            // onProgressUpdate runs on the UI thread, so the
                                            // handler can touch views.
                                            inCompletionHandler.onInserted(values[0], values[1]);
                                        }
                                    }

                                    @Override
                                    protected void onPostExecute(Void result) {
                                        // 挿入完了を通知
                                        if (inCompletionHandler != null) {
                                            // The final report uses insertCount for both
                                            // arguments, even when the last progress step was not
                                            // a multiple of 100.
                                            inCompletionHandler.onInserted(insertCount, insertCount);
                                        }
                                    }
                                }.execute();
                            } else {
                                final int theTotal = total;
                                // 画像0件を通知する
                                HandlerUtil.postOnMainLooper(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (inCompletionHandler != null) {
                                            inCompletionHandler.onInserted(0, theTotal);
                                        }
                                    }
                                });
                            }
                        } else if (total < mTotal) {        /* 減少 */
                            // A smaller count only logs. No rows are removed here.
                            Log.v(TAG, "total: " + mTotal + " => " + total);
                        } else {                            /* 変化なし */
                            Log.v(TAG, "total: " + mTotal + " == " + total);
                        }
                        // Assigned at once, while the background insertion may still be running,
                        // so requestGetList can proceed before every row exists.
                        mTotal = (total == 0) ? INDEFINITE_COUNT : total;
                        // Discards any pending-delete estimate from noticeDeleteCount.
                        mFutureTotal = getTotal();
                    }
                } catch (Exception ex) {
                    // If getInt throws, the previous mTotal is kept.
                    ex.printStackTrace();
                }
            }

        });
    }

    private void requestDisconnect(Cause inCause) {
        // Asks CameraManager to disconnect with the given cause. Nothing here depends on the
        // outcome.
        this.mCameraManager.disconnect(inCause, new CameraManager.CompletionHandler() {

            @Override
            public void onCompletion(CameraManager cameraManager, HttpURLConnectionResponse response, JSONObject respJSON, Exception e) {
                HttpURLConnectionResponse.isOK(response);
            }
        });
    }

    /**
     * <pre>
     * 一覧処理を継続できるか
     * ・一覧表示停止でない
     * ・指定UI_INDEXが取得一覧範囲内
     * </pre>
     * @param inUiIndex 指定UI_INDEX
     * @return true 継続可能
     */
    private boolean isContinue(int inUiIndex) {
        // mRange is always set by requestGetList before any GetListTask or thumbnail request
        // exists, so it is not null here.
        return (!this.mIsStop &&
                mRange.inRange(inUiIndex));
    }

    /**
     * ファイル名が一致するレコードの指定カラムに値が存在するかを確認する。
     * 結果はハンドラで通知する
     * @param inFileName 検索対象ファイル名
     * @param inColumnName 確認するカラム名
     * @param inIsExistHandler ハンドラ
     */
    private void isExistWithFileName(String inFileName, final String inColumnName, IsExistHandler inIsExistHandler) {
        // A null name never reaches the provider. The handler is called synchronously with (false,
        // false), so callers skip their download.
        if (inFileName != null) {
            // The query runs on AsyncQueryHandler's worker thread, and onQueryComplete runs on the
            // thread that created the handler.
            new AsyncQueryHandler(getContentResolver()) {

                @Override
                protected void onQueryComplete(int token, Object cookie, Cursor c) {
                    boolean isExist = false;
                    boolean isFound = false;
	                if (c != null) {
	                    // Only the first matching row is examined.
	                    if (c.moveToNext() == true) {
	                        //// 取得

		                    final int index = c.getColumnIndex(inColumnName);
		                    if (index != -1) {
		                    	final int type = c.getType(index);
		                    	if (type == Cursor.FIELD_TYPE_BLOB) {
			                    	final byte[] blob = c.getBlob(index);
				                    // A blob counts as present only when it is longer than one
				                    // byte.
				                    if (blob.length > 1) {
				                        isExist = true;
				                    }
		                    	} else if (inColumnName.equals("HasThumbnail")){
		                    		if (c.getInt(index) == 1) {
		                    			isExist = true;
		                    		}
		                    	} else {
				                    // For any other column, present means not null.
				                    isExist = (c.isNull(index) == false);
		                    	}
		                    } else {
		                    	Log.w(TAG, "isExistWithFileName(" + inFileName + ", " + inColumnName + "): getColumnIndex returns -1");
		                    }
                            // A row counts as found even when the column is missing. isExist then
                            // stays false, so callers still download.
                            isFound = true;
	                    } else {
	                    	Log.w(TAG, "Fail to moveToNext: isExistWithFileName(" + inFileName + ", " + inColumnName + ")");
	                    }
                        // Closed only after the values have been read, in both the found and the
                        // empty case.
                        c.close();
	                } else {
	                    Log.w(TAG, "Cursor is null: isExistWithFileName(" + inFileName + ", " + inColumnName + ")");
	                }
                    if (inIsExistHandler != null) {
                        inIsExistHandler.onQueryComplete(isFound, isExist);
                    }
                }

            }.startQuery(0, null, CONTENT_URI, null, "name=?", new String[] {inFileName}, null);
        } else {
	        Log.w(TAG, "isExistWithFileName(" + inFileName + ", " + inColumnName + ")");

	        if (inIsExistHandler != null) {
		        inIsExistHandler.onQueryComplete(false, false);
	        }
        }
    }

    /**
     * UI_INDEXが一致するレコードが存在するかを確認する
     * @param inUiIndex UI_INDEX
     * @param inExistName trueならNAMEがNULLでないことも確認する
     * @return true 存在する
     */
    private boolean isExistWithFileUiIndex(int inUiIndex, boolean inExistName) {
        boolean result = false;

        // Synchronous query. It is called from GetListTask.doInBackground, off the UI thread.
        Cursor c = getContentResolver().query(
                CONTENT_URI
                , null
                , "ui_index=?"
                , new String[] { String.valueOf(inUiIndex) }
                , null);

        if (c != null) {
            if (c.moveToNext() == true) {
                if (inExistName) {
                    // With inExistName true, a placeholder row whose name is still null does not
                    // count.
                    result = (c.isNull(c.getColumnIndex("name")) == false);
                } else {
                    result = true;
                }
            }
            c.close();
        }

        return result;
    }

    /**
     * UI_INDEXが一致するレコードに、新しいUI_INDEXを設定する
     * @param inPrevUiIndex 前UI_INDEX
     * @param inNewUiIndex 新UI_INDEX
     */
    private void updateWithFileUiIndex(int inPrevUiIndex, int inNewUiIndex) {
        // Equal indexes would leave the table unchanged, so no update is sent.
        if (inNewUiIndex != inPrevUiIndex) {
            String where = "ui_index=?";
            String[] selectionArgs = { String.valueOf(inPrevUiIndex) };
            ContentValues values = new ContentValues();
            values.put("ui_index", inNewUiIndex);

            // Every row holding the old index is renumbered. More than one match is only logged.
            int count = getContentResolver().update(CONTENT_URI, values, where, selectionArgs);
            if (count > 0) { //updated
                if (count > 1) {/* 同じUI_INDEXが複数ある */
                    Log.w(TAG, count + " updated UI_INDEX " + inPrevUiIndex + " -> " + inNewUiIndex);
                }
            }
        }
    }

    public void updateWithName(String inName, ContentValues inValues) {
        // An empty anonymous subclass is needed because AsyncQueryHandler is abstract. The update
        // is fire-and-forget with token 0 and no cookie.
        AsyncQueryHandler handler = new AsyncQueryHandler(getContentResolver()) {};
        handler.startUpdate(0
                , null
                , CONTENT_URI
                , inValues
                , "name=?"
                , new String[] { inName });
    }

    /**
     * レコード数を取得する
     */
    private int getCount() {
        int count = 0;
        // The count(*) projection returns one row with a single column. The result is 0 when the
        // cursor is null or empty.
        Cursor c = getContentResolver().query(CONTENT_URI, new String[] { "count(*) AS count" }, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
            c.close();
        }
        return count;
    }

    /**
     * JSONのファイル情報から、静止画一覧のファイル情報レコードを作成する
     * @param inFileInfo サーバーからJSONのファイル情報
     * @return ファイル情報レコード
     */
    private ContentValues contentValuesFromFileInfo(JSONObject inFileInfo, int uiIndex) {
        ContentValues values = null;
        // Returns null for null input. Otherwise ui_index is always set, and keys missing from the
        // JSON are left out so an update keeps those columns unchanged.
        if (inFileInfo != null) {
            values = new ContentValues();
            try {
                values.put("ui_index", uiIndex);

                if (inFileInfo.has("name") == true) {
                    String name = inFileInfo.getString("name");
                    values.put("name", name);
                }
                if (inFileInfo.has("mtime") == true) {
                    String mtime = inFileInfo.getString("mtime");
                    values.put("mtime", mtime);
                }
                if (inFileInfo.has("ctime") == true) {
                    String ctime = inFileInfo.getString("ctime");
                    values.put("ctime", ctime);
                }
                if (inFileInfo.has("size") == true) {
	                long size = inFileInfo.getLong("size");
	                if (size < 0) {// 負値を補正
		                Log.w(TAG, "old: " + size);
						// Adds 2^32 so that a size which wrapped negative as a signed 32-bit value
						// is read as unsigned, for example -1 becomes 4294967295.
						size += 4294967296L;
		                Log.w(TAG, "new: " + size);
	                }
                    values.put("size", size);
                }
                if (inFileInfo.has("type") == true) {
                    int type = inFileInfo.getInt("type");
                    values.put("type", type);
                }
                if (inFileInfo.has("attr") == true) {
                    int attr = inFileInfo.getInt("attr");
                    values.put("attr", attr);
                }
                if (inFileInfo.has("orientation") == true) {
                    int orientation = inFileInfo.getInt("orientation");
                    values.put("orientation", orientation);
                } else {
                    // Rows without orientation in the JSON get the HORIZONTAL value.
                    values.put("orientation", ImageOrientation.HORIZONTAL.jsonValue());
                }
            } catch (Exception ex) {
                // A failure partway through returns the values gathered up to that point.
                ex.printStackTrace();
            }
        }
        return values;
    }

    public class GetListTaskParam {
        private String mFileName;
        /** UI用UI_INDEX(InsertしたテーブルのPKとは別モノ) */
        private int mUiIndex;
        private JSONObject mFileInfo;

        public GetListTaskParam(int inUiIndex, JSONObject inFileInfo) {
            this.mFileInfo = inFileInfo;
            this.mUiIndex = inUiIndex;

            // The name stays null if the entry has no "name" key. The later name lookups then use
            // a null argument.
            String fileName = null;
			try {
				fileName = this.mFileInfo.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
            this.mFileName = fileName;
        }

        public String getFileName() {
            return this.mFileName;
        }

        public int getUiIndex() {
            return this.mUiIndex;
        }

        public JSONObject getFileInfo() {
            return this.mFileInfo;
        }
    }

    /**
     * JSONのファイル情報で静止画一覧のレコードを更新する
     */
    public class GetListTask extends AsyncTask<GetListTaskParam, Void, GetListTaskParam> {

        @Override
        protected GetListTaskParam doInBackground(GetListTaskParam... params) {
            // Only the first parameter is used, and each task receives exactly one.
            GetListTaskParam param = params[0];
            String tmpFileName = param.getFileName();
            int uiIndex = param.getUiIndex();

            // The values are built before the range check, and their ui_index is the position
            // requested from the camera.
            ContentValues values = contentValuesFromFileInfo(param.getFileInfo(), uiIndex); // レコード内容の設定

            // isContinue is repeated before each database step because the window can move while
            // the task waits in the serial queue.
            if (isContinue(uiIndex) == false) {
                //// 範囲外なので処理しない
                return null;
            }

            /*-- ファイル名からデータを取り出してみる --*/
            int index = -1;
            boolean isExist = false;

            // Looks for a row that already carries this file name, to reuse its _id and current
            // ui_index.
            Cursor c = getContentResolver().query(
                    CONTENT_URI
                    , new String[] { "_id", "ui_index" }
                    , "name=?"
                    , new String[] {tmpFileName}
                    , null);

            if (c != null) {
                if (c.moveToFirst() == true) {
                    //// ファイル名に対するデータが存在
                    isExist = true;
                    index = c.getInt(c.getColumnIndex("ui_index"));
                }
                c.close();
            }

            if (isExist == true) {
                //// 存在
                Log.v(TAG, "Found " + tmpFileName + ", UI_INDEX=" + index);

                if (isContinue(uiIndex) == false) {
                    //// 範囲外なので処理しない
                    return null;
                }
                //// 存在(レコードを更新)
                if (isExistWithFileUiIndex(uiIndex, false) == true) {
                    // If another row already holds the target index, it takes this file's old
                    // index. For example, if the file sits at 5 and arrives for index 3, the row
                    // at 3 moves to 5 and the file's row then gets 3.
                    Log.i(TAG, "isExist UI_INDEX=" + index + " -> " + uiIndex);
                    updateWithFileUiIndex(uiIndex, index);
                }
                // Overwrites every column present in values, ui_index included, for the row
                // matching the name.
                getContentResolver().update(CONTENT_URI, values
                        , "name=?"
                        , new String[] { tmpFileName });
            } else {
                //// 存在しない
                Log.v(TAG, "Not found " + tmpFileName);

                if (isContinue(uiIndex) == false) {
                    //// 範囲外なので処理しない
                    return null;
                }

                int emptyIndex = -1;
                int emptyID = -1;

                // Picks the placeholder row with a null name and the lowest ui_index, which is the
                // next slot to fill.
                c = getContentResolver().query(
                        CONTENT_URI
                        , new String[] { "_id", "ui_index" }
                        , "name is null"
                        , null
                        , "ui_index ASC LIMIT 1");

                if (c != null) {
                    if (c.moveToFirst()  == true) {
                        //// 未設定のレコードを取得
                        emptyIndex = c.getInt(c.getColumnIndex("ui_index"));
                        emptyID = c.getInt(c.getColumnIndex("_id"));
                    }
                    c.close();
                }
                if (!isContinue(uiIndex)) {
                    //// 範囲外なので処理しない
                    return null;
                }
                // With no placeholder, nothing is written. The thumbnail step then finds no row
                // and skips its download.
                if (emptyIndex != -1) {
                    // The placeholder already sits at the requested index, so it is filled
                    // directly by _id.
                    if (uiIndex == emptyIndex) {
                        Log.i(TAG, "ID=" + emptyID + ": ui_index " + uiIndex);
                        //// 挿入(レコードを更新)
                        getContentResolver().update(CONTENT_URI, values
                                , "_id=?"
                                , new String[] { String.valueOf(emptyID) });
                    } else {
                        // Otherwise the row at the requested index moves to the placeholder's
                        // index. For example, with the placeholder at 7 and the entry for 4, the
                        // row at 4 becomes 7 and the placeholder row takes 4.
                        if (isExistWithFileUiIndex(uiIndex, false) == true) {
                            updateWithFileUiIndex(uiIndex, emptyIndex);
                        }
                        Log.i(TAG, "ID=" + emptyID + ": ui_index " + uiIndex + " <- " + emptyIndex);
                        //// 挿入(レコードを更新)
                        getContentResolver().update(CONTENT_URI, values
                                , "_id=?"
                                , new String[] { String.valueOf(emptyID) });
                    }
                }
            }
            // The parameter is returned whenever the task ran past its range checks, and that
            // triggers the thumbnail request.
            return param;
        }

        @Override
        protected void onPostExecute(GetListTaskParam param) {
            // A null result means the window changed or the manager stopped.
            if (param != null) {
                //// レコード更新後、サムネイル取得へ
                requestThumbnail(param.getFileName(), param.getUiIndex());
            }
        }
    }

    public class GetThumbnailTaskParam {
        File mFile;
        String mFileName;

        public GetThumbnailTaskParam(File inFile, String inFileName) {
            this.mFile = inFile;
            this.mFileName = inFileName;
        }

        public File getFile() {
            return mFile;
        }

        public String getFileName() {
            return this.mFileName;
        }
    }

    /**
     * 取得したサムネイルをテーブルに保存する
     */
    class GetThumbnailTask extends AsyncTask<GetThumbnailTaskParam, Void, Integer> {
        @Override
        protected Integer doInBackground(GetThumbnailTaskParam... params) {
            // Only the first parameter is used.
            GetThumbnailTaskParam param = params[0];
            File destFile = param.getFile();
            String fileName = param.getFileName();

            Integer result = null;
            //// サムネイル取得
            byte[] thumbnail = null;
            FileInputStream fis = null;
            try {
                // An empty file is not stored. result stays null and HasThumbnail is left
                // unchanged.
                if (destFile.length() > 0) {
                    // The whole file is read into one array. Its length must fit in an int.
                    thumbnail = new byte[(int)destFile.length()];
                    fis = new FileInputStream(destFile);
                    // readFully fills the whole array or throws, so a partial thumbnail is never
                    // stored.
                    new DataInputStream(fis).readFully(thumbnail);

                    //// 取得成功
                    ContentValues values = new ContentValues();
                    // The flag is set together with the blob, so isExistWithFileName sees the
                    // thumbnail as present and later calls skip the download.
                    values.put("HasThumbnail", true);
                    values.put("Thumbnail", thumbnail);

                    result = getContentResolver().update(
                            CONTENT_URI
                            , values
                            , "name=?"
                            , new String[] {fileName});

                } else {
                    Log.w(TAG, "GetThumbnailTask: " + destFile + " file length is 0.");
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Only the FileInputStream is closed. Closing it releases the file even though the
                // DataInputStream wrapper is never closed.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
        }
    }

}
