/*
 * Records user operations such as pairing, automatic receive and image receive as rows in
 * OperationHistoryProvider. Each row holds the current time, an operation type string and an image
 * count. Every insert is followed by a trim that deletes the oldest rows until at most mMaxCount
 * remain, so the table works as a bounded log. removeAllOperationHistory clears it entirely.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

/**
 * 操作履歴を管理するクラス.
 */
public class OperationHistoryMgr {

    /** ログ用TAG */
    private static final String TAG = OperationHistoryMgr.class.getSimpleName();

    private final static Uri CONTENT_URI = OperationHistoryProvider.OperationHistoryColumns.CONTENT_URI;

    public static final String Paring = "Paring";
    public static final String AutoReceive = "AutoReceive";
    public static final String ReceiveInBrowser = "ReceiveInBrowser";
    public static final String ReceiveImage = "ReceiveImage";
    public static final String LiveView = "LiveView";

    private Context mContext;
    /**
     * Upper bound on stored rows, enforced after each insert rather than when the manager is
     * created.
     */
    private int mMaxCount;

    /**
     * コンストラクタ.
     *
     * @param maxCount 履歴の最大数.
     */
    public OperationHistoryMgr(Context context, int maxCount) {
        mContext = context;
        mMaxCount = maxCount;
    }

    /**
     * 操作履歴を追加する.
     *
     * @param type {@link #Paring}、
     *             {@link #AutoReceive}、
     *             {@link #ReceiveInBrowser}、
     *             {@link #LiveView}
     */
    public void addOperationHistory(String type) {
        Log.d(TAG, "addOperationHistory(" + type + ")");
        // Operations other than image receives store an image count of 0.
        insert(type, 0);
    }

    /**
     * 受信操作履歴を追加する.
     *
     * @param type {@link #ReceiveImage}
     */
    public void addReceiveImageOperationHistory(String type, int imageCount) {
        Log.d(TAG, "addReceiveImageOperationHistory(" + type
                + ", " + imageCount + ")");
        insert(type, imageCount);
    }

    /**
     * すべての履歴を削除する.
     */
    public void removeAllOperationHistory() {
        // A null selection on the collection URI makes the provider delete every row; the returned
        // count is only logged.
        int delete = mContext.getContentResolver().delete(CONTENT_URI, null, null);
        Log.v(TAG, "deleted " + delete + " rows.");
    }

    /**
     * 操作履歴を追加する.
     *
     * @param type {@link #ReceiveImage}、
     *             {@link #ReceiveInBrowser}、
     *             {@link #LiveView}
     */
    private Uri insert(String type, int imageCount) {
        // 日付
        final ContentValues values = new ContentValues();
        // Milliseconds since the epoch; the trim sorts on this value to find the oldest rows.
        long date = new Date().getTime();
        values.put(OperationHistoryProvider.OperationHistoryColumns.DATE, date);
        values.put(OperationHistoryProvider.OperationHistoryColumns.TYPE, type);
        values.put(OperationHistoryProvider.OperationHistoryColumns.NUM_OF_IMAGES, imageCount);
        Uri uri = mContext.getContentResolver().insert(CONTENT_URI, values);
        Log.v(TAG, "inserted " + uri);
        // 履歴の最大数を超えないよう保持する.
        checkMaxNumberOfHistorys();
        return uri;
    }

    /**
     * 履歴の最大数を超えないよう保持する.
     */
    private void checkMaxNumberOfHistorys() {
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI,
                null, null, null, OperationHistoryProvider.OperationHistoryColumns.DATE + " ASC");
        try {
            if (cursor != null) {
                // Example: with mMaxCount 50 and 53 rows, remove is 3. The loop collects the ids
                // of the three earliest-dated rows, and the for loop deletes each by _id.
                if (cursor.getCount() > mMaxCount) {
                    int remove = cursor.getCount() - mMaxCount;
                    ArrayList<Integer> list = new ArrayList<>();
                    // The cursor starts before the first row, so moveToNext visits rows from the
                    // oldest on, and the break stops once enough ids are gathered.
                    while (cursor.moveToNext()) {
                        list.add(cursor.getInt(cursor.getColumnIndexOrThrow(
                                OperationHistoryProvider.OperationHistoryColumns._ID)));
                        if (list.size() == remove) {
                            break;
                        }
                    }
                    // Each id is deleted in its own call, so the provider sends one change
                    // notification per removed row.
                    for (int id : list) {
                        int delete = mContext.getContentResolver().delete(CONTENT_URI,
                                OperationHistoryProvider.OperationHistoryColumns._ID + "=" + id, null);
                        Log.v(TAG, "Did delete id=" + id + ", " + delete + " rows.");
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while trimming is logged and swallowed, so the insert that triggered it
            // still returns its URI; the finally block closes the cursor either way.
            Log.e(TAG, "Exception caught in checkMaxNumberOfHistorys: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
