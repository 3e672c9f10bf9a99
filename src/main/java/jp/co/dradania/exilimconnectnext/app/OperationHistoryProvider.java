/*
 * Stores the operation-history table in its own SQLite file and exposes it through the
 * ContentResolver API as one collection URI plus numeric row URIs. Query, getType, insert and
 * delete reject URIs the matcher does not recognise. Update narrows to one row only for a row URI,
 * and otherwise applies the caller's selection to the whole table. Each write calls notifyChange
 * on the URI it received, and query registers its cursor on its URI, so observers reload after
 * changes. DBHelper creates the table on first open and rebuilds it when the schema version
 * changes.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 操作履歴のデータベースへのアクセスを提供する{@link ContentProvider}.
 */
public class OperationHistoryProvider extends ContentProvider {
    
    public static final String AUTHORITY = "jp.co.dradania.exilimconnectforgolf.provider.operationhistoryprovider";

    /**
     * The contract between this provider and applications. Contains definitions
     * for the supported URIs and columns.
     */
    public static class OperationHistoryColumns implements BaseColumns {
        public static final String PATH = "operationhistory";
        /**
         * Collection URI that OperationHistoryMgr uses for inserts, trims and clearing. Row URIs
         * append an id, e.g. .../operationhistory/4.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/jp.co.dradania.exilimconnectforgolf.app.operationHistory";
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/jp.co.dradania.exilimconnectforgolf.app.operationHistory";
        
        /** 日付 */
        public static final String DATE = "date";
        /** タイプ */
        public static final String TYPE = "type";
        /** 受信枚数 */
        public static final String NUM_OF_IMAGES = "num_of_images";
        
        private OperationHistoryColumns() {
        }
    }

    // ////////////////////////////////////
    // Private
    // ////////////////////////////////////
    /** UriMatcher用：全て. */
    private static final int OPERATION_HISTORYS = 1;
    /** UriMatcher用：ID. */
    private static final int OPERATION_HISTORY_ID = 2;

    /**
     * "#" accepts only digits, so the last path segment of a matched row URI is always numeric
     * when query and delete place it into SQL text.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(OperationHistoryProvider.AUTHORITY, OperationHistoryColumns.PATH, OPERATION_HISTORYS);
        sUriMatcher.addURI(OperationHistoryProvider.AUTHORITY, OperationHistoryColumns.PATH + "/#", OPERATION_HISTORY_ID);
    }

    private DBHelper mDBHelper;
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDBHelper = new DBHelper(getContext());
        // Opening the writable database at creation runs DBHelper.onCreate on first install, so
        // the table exists before the first call. mDb only feeds the success result.
        mDb = mDBHelper.getWritableDatabase();
        return (mDb != null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Constructs a new query builder and sets its table name
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(DBHelper.TABLE_NAME);

        switch (sUriMatcher.match(uri)) {
            case OPERATION_HISTORYS:
                break;
            case OPERATION_HISTORY_ID:
                // Example: .../operationhistory/4 adds _id=4, which the builder ANDs with any
                // selection passed in.
                qb.appendWhere(OperationHistoryColumns._ID + "=" + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Opens the database object in "read" mode, since no writes need to be done.
        SQLiteDatabase db = mDBHelper.getReadableDatabase();

        Cursor c = qb.query(
                db,         // The database to query
                projection, // The columns to return from the query
                selection,  // The columns for the where clause
                selectionArgs,  // The values for the where clause
                null,           // don't group the rows
                null,           // don't filter by row groups
                sortOrder);     // The sort order
        // Registering on the requested URI lets the notifyChange calls from insert (on the new row
        // URI), delete and update reach this cursor's observers.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case OPERATION_HISTORY_ID:
                return OperationHistoryColumns.CONTENT_ITEM_TYPE;
            case OPERATION_HISTORYS:
                return OperationHistoryColumns.CONTENT_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (sUriMatcher.match(uri)) {
            case OPERATION_HISTORYS:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Uri contentUri = OperationHistoryColumns.CONTENT_URI;

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        long rowId = db.insert(DBHelper.TABLE_NAME, null, values);

        // SQLiteDatabase.insert returns -1 when the row is rejected, and ids start at 1, so a
        // positive id means success. The caller gets back e.g. .../operationhistory/9.
        if (rowId > 0) {
            Uri insertUri = ContentUris.withAppendedId(contentUri, rowId);
            getContext().getContentResolver().notifyChange(insertUri, null);
            return insertUri;
        }
        // A failed insert surfaces as an exception, not as a null URI.
        throw new IllegalArgumentException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case OPERATION_HISTORYS:
                break;
            case OPERATION_HISTORY_ID:
                // Yields (_id=4) AND (caller selection), or just _id=4 when none is given, so a
                // row URI cannot delete other rows.
                selection = DatabaseUtils.concatenateWhere(
                        OperationHistoryColumns._ID + "=" + uri.getLastPathSegment(), selection);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // A null selection on the collection URI removes every row, which removeAllOperationHistory
        // relies on. Trimming instead passes a selection of the form _id=<n>.
        count = db.delete(DBHelper.TABLE_NAME, selection, selectionArgs);

        // Notifies observers registered against this provider that the data
        // changed
        getContext().getContentResolver().notifyChange(uri, null);
        // OperationHistoryMgr receives this count and only logs it.
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        int count;
        // Here the id is bound as a "?" argument placed ahead of the caller's own arguments. For
        // .../operationhistory/4 with selection "type=?" and args {"LiveView"}, the clause becomes
        // (_id=?) AND (type=?) with args {"4","LiveView"}.
        if (sUriMatcher.match(uri) == OPERATION_HISTORY_ID) {
            selection = DatabaseUtils.concatenateWhere(OperationHistoryColumns._ID + "=?", selection);
            selectionArgs = DatabaseUtils.appendSelectionArgs(
                    new String[] { uri.getLastPathSegment() }, selectionArgs);
        }
        // A collection URI, or any URI the matcher does not recognise, reaches this call with the
        // caller's selection unchanged, and a null selection updates every row.
        count = db.update(
                DBHelper.TABLE_NAME,
                values,
                selection,
                selectionArgs);

        // Notifies observers registered against this provider that the data
        // changed
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private static class DBHelper extends SQLiteOpenHelper {

        private static final int DB_VERSION = 1;
        /**
         * A separate file from GeoTagProvider's geoTag.db, so each helper versions its own schema.
         */
        private static final String DB_NAME = "app.db";
        public static final String TABLE_NAME = "operationHistory";
        /**
         * Rows inserted without a date or image count read back 0, while type has no default and
         * stays NULL when omitted.
         */
        private static final String STRING_CREATE = "CREATE TABLE "
                + TABLE_NAME + " ("
                + OperationHistoryColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + OperationHistoryColumns.DATE + " INTEGER DEFAULT 0, "
                + OperationHistoryColumns.TYPE + " TEXT, "
                + OperationHistoryColumns.NUM_OF_IMAGES + " INTEGER DEFAULT 0" + ")";
        private static final String STRING_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
        
        public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(STRING_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table and recreates it, so history is discarded rather
            // than migrated.
            db.execSQL(STRING_DROP);
            onCreate(db);
        }
    }

}
