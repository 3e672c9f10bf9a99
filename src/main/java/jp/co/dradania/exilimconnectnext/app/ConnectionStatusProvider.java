/*
 * Serves a single SQLite table of connection-status rows, each holding a type, a name and a
 * status. Two URI forms are accepted: the collection path, and the collection path plus a numeric
 * id. sUriMatcher maps each form to a code, and every operation branches on that code. Writes call
 * notifyChange on the URI, so cursors that registered through setNotificationUri are told to
 * re-query. DBHelper creates the table; a schema version change drops and recreates it.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.content.ContentProvider;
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

public class ConnectionStatusProvider extends ContentProvider {
    private static final String TAG = ConnectionStatusProvider.class.getSimpleName();
    /**
     * Match codes returned by sUriMatcher; NO_MATCH falls to the exception branches.
     */
    private static final int CONNECTION_STATUSES        = 1;
    private static final int CONNECTION_STATUS_ID   = 2;
    public static final String AUTHORITY = "jp.co.dradania.exilimconnectforgolf.provider.connectionstatusprovider";
    private DBHelper mDBHelper;
    private SQLiteDatabase mDb;
    /**
     * "#" matches only a numeric segment: ".../connection_status/5" gives CONNECTION_STATUS_ID,
     * while ".../connection_status/abc" gives NO_MATCH.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(AUTHORITY, Columns.PATH, CONNECTION_STATUSES);
        sUriMatcher.addURI(AUTHORITY, Columns.PATH + "/#", CONNECTION_STATUS_ID);
    }

    @Override
    public boolean onCreate() {
        // Opening the database at creation time makes onCreate report failure through its return
        // value; the other methods fetch the database from the helper again.
        mDBHelper = new DBHelper(getContext());
        mDb = mDBHelper.getWritableDatabase();
        return mDb != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        int match = sUriMatcher.match(uri);
        switch (match) {
        case CONNECTION_STATUSES:
        case CONNECTION_STATUS_ID:
            // Both URI forms read the same table. The id in an item URI narrows the rows to that
            // row; selection filters them further.
            queryBuilder.setTables(DBHelper.TABLE_NAME);
            if (match == CONNECTION_STATUS_ID) {
                // parseId reads the last path segment; appendWhere is ANDed with any caller
                // selection.
                queryBuilder.appendWhere(Columns._ID + "=" + ContentUris.parseId(uri));
            }
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        Cursor c = queryBuilder.query(db, projection, /*selection*/ selection, selectionArgs,
                /*groupBy*/ null, /*having*/ null, sortOrder);

        // A cursor on the collection URI also hears inserts notified on item URIs such as
        // ".../connection_status/7", because setNotificationUri watches descendant URIs.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
        case CONNECTION_STATUSES:
            return Columns.CONTENT_TYPE;
        case CONNECTION_STATUS_ID:
            return Columns.CONTENT_ITEM_TYPE;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts are accepted only on the collection URI, never on an item URI.
        if (sUriMatcher.match(uri) != CONNECTION_STATUSES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Uri contentUri = Columns.CONTENT_URI;

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        long rowID = db.insert(DBHelper.TABLE_NAME, null, values);

        // db.insert returns -1 on failure. AUTOINCREMENT ids start at 1, so any successful insert
        // passes this check. Example: new row 7 returns CONTENT_URI with "/7" appended.
        if (rowID > 0) {
            Uri returnURI = ContentUris.withAppendedId(contentUri, rowID);
            getContext().getContentResolver().notifyChange(returnURI, null);
            return returnURI;
        }
        throw new IllegalArgumentException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count = 0;

        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        switch (sUriMatcher.match(uri)) {
        case CONNECTION_STATUSES:
            // A null where clause deletes every row, as GeoTagMgr-style removeAll callers rely on.
            count = db.delete(DBHelper.TABLE_NAME, where, whereArgs);
            break;
        case CONNECTION_STATUS_ID:
            // concatenateWhere ANDs the id test with the caller's clause; a null clause leaves
            // just the id test.
            count = db.delete(DBHelper.TABLE_NAME, DatabaseUtils.concatenateWhere(
                    Columns._ID + "=" + ContentUris.parseId(uri), where), whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // An item URI narrows the rows to its id. The URI also decides which observers are notified.
        if (sUriMatcher.match(uri) == CONNECTION_STATUS_ID) {
            selection = DatabaseUtils.concatenateWhere(
                    Columns._ID + "=" + ContentUris.parseId(uri), selection);
        }
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // With no item id and a null selection, every row is updated.
        int retVal = db.update(DBHelper.TABLE_NAME, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return retVal;
    }

    /**
     * Schema: _id auto-increments; type and status default to 0 when they are omitted.
     */
    private static class DBHelper extends SQLiteOpenHelper {
        private static final String DB_NAME = "connection_status.db";
        private static final int DB_VERSION = 1;
        public static final String TABLE_NAME = "connection_status";

        private static final String STRING_CREATE =
            "CREATE TABLE " + TABLE_NAME
            + " ("
                + Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", " + Columns.TYPE + " INTEGER DEFAULT 0"
                + ", " + Columns.NAME + " TEXT"
                + ", " + Columns.STATUS + " INTEGER DEFAULT 0"
            + ")";

        private static final String STRING_DROP =
                "DROP TABLE IF EXISTS " + TABLE_NAME;

        public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(STRING_CREATE);
        }

        /**
         * Dropping the table discards all rows; ConnectionStatusMgr.start() writes the Wi-Fi and
         * BLE rows again.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(STRING_DROP);
            onCreate(db);
        }
    }

    /**
     * _ID comes from BaseColumns. CONTENT_URI is built from AUTHORITY and PATH, and both managers
     * and the matcher must use these same values.
     */
    public static class Columns implements BaseColumns {
        private Columns(){}

        public static final String PATH = "connection_status";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);
        /**
         * MIME types returned by getType for the collection and item URI forms.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/jp.co.dradania.exilimconnectforgolf.app.connection_status";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/jp.co.dradania.exilimconnectforgolf.app.connection_status";

        public static final String TYPE = "type";
        public static final String NAME = "name";
        public static final String STATUS = "status";
    }
}
