/*
 * Stores geotag rows, one per image capture with a location fix, in a private SQLite table and
 * serves them through the ContentResolver API. A static UriMatcher sorts each incoming URI into
 * either the whole collection or a single row addressed by numeric id. Query, insert, delete and
 * update each switch on that result before touching the table. DBHelper owns the schema and the
 * database file, and onCreate opens it once so the table exists before the first request. Every
 * write calls notifyChange, and query registers its cursor on its URI, so open cursors learn about
 * inserts, updates and deletes.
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

public class GeoTagProvider extends ContentProvider {
    private static final String TAG = GeoTagProvider.class.getSimpleName();

    public static final String AUTHORITY = "jp.co.dradania.exilimconnectforgolf.provider.geotagprovider";
    /**
     * Column names and URIs shared by callers and by DBHelper's CREATE statement. The _ID column
     * comes from BaseColumns, and the private constructor keeps the class from being instantiated.
     */
    public static class GeoTagColumns implements BaseColumns {
        public static final String PATH = "geotag";
        /**
         * Collection URI. Appending a row id, as insert does, gives the single-row URI, for
         * example .../geotag/5.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

        /**
         * MIME type that getType returns for a single-row URI; CONTENT_TYPE below is the one for
         * the collection.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/jp.co.dradania.exilimconnectforgolf.app.geotag";
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/jp.co.dradania.exilimconnectforgolf.app.geotag";

        /** 撮影日付. ImageCaptureTime(Integer) */
        public static final String IMAGE_CAPTURE_TIME = "ImageCaptureTime";
        /** 受信日付. RcvTime(Integer) */
        public static final String RCV_TIME = "RcvTime";
        /** provider. Provider(String) */
        public static final String PROVIDER = "Provider";
        /** location. Time(Integer) */
        public static final String TIME = "Time";
        /** location. ElapsedRealtimeNanos(Integer) */
        public static final String ELAPSED_READ_TIME_NANOS = "ElapsedRealtimeNanos";
        /** Latitude(Real) */
        public static final String LATITUDE = "Latitude";
        /** Longitude(Real) */
        public static final String LONGITUDE = "Longitude";
        /** hasAltitude(Integer) */
        public static final String HAS_ALTITUDE = "hasAltitude";
        /** Altitude(Real) */
        public static final String ALTITUDE = "Altitude";
        /** hasSpeed(Integer) */
        public static final String HAS_SPEED = "hasSpeed";
        /** Speed(Real) */
        public static final String SPEED = "Speed";
        /** hasBearing(Integer) */
        public static final String HAS_BEARING = "hasBearing";
        /** Bearing(Real) */
        public static final String BEARING = "Bearing";
        /** hasAccuracy(Integer) */
        public static final String HAS_ACCURACY = "hasAccuracy";
        /** Accuracy(Real) */
        public static final String ACCURACY = "Accuracy";

        private GeoTagColumns() {}
    }

    /** UriMatcher用：全て. */
    private static final int GEO_TAGS = 1;
    /** UriMatcher用：ID. */
    private static final int GEO_TAG_ID = 2;

    /**
     * The "#" pattern matches only a numeric segment. So geotag/5 yields GEO_TAG_ID, while
     * geotag/abc or any other path yields NO_MATCH, and each operation rejects it with
     * IllegalArgumentException.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(GeoTagProvider.AUTHORITY, GeoTagColumns.PATH, GEO_TAGS);
        sUriMatcher.addURI(GeoTagProvider.AUTHORITY, GeoTagColumns.PATH + "/#", GEO_TAG_ID);
    }

    /**
     * Creates the table on first open and recreates it on a schema version change. The operations
     * below ask it for the database each time, and SQLiteOpenHelper hands back its cached open
     * instance.
     */
    private DBHelper mDBHelper;
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDBHelper = new DBHelper(getContext());
        // Opening the writable database here runs DBHelper.onCreate on first launch, so the table
        // exists before any query. A non-null result reports the provider as loaded.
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
            case GEO_TAGS:
                break;
            case GEO_TAG_ID:
                // SQLiteQueryBuilder ANDs this clause with the caller's selection. For
                // .../geotag/7 with selection "Latitude>0", the query reads rows where _id=7 and
                // Latitude>0. parseId reads the last path segment as a long.
                qb.appendWhere(GeoTagColumns._ID + "=" + ContentUris.parseId(uri));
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
        // Ties the cursor to the requested URI. A notifyChange from insert, update or delete on
        // that URI, or on a row URI beneath it, then tells the cursor's observers to reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case GEO_TAG_ID:
                return GeoTagColumns.CONTENT_ITEM_TYPE;
            case GEO_TAGS:
                return GeoTagColumns.CONTENT_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows can be inserted only through the collection URI. A row URI such as .../geotag/5 is
        // rejected, since SQLite assigns the id.
        switch (sUriMatcher.match(uri)) {
            case GEO_TAGS:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Uri contentUri = GeoTagColumns.CONTENT_URI;

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        long rowId = db.insert(DBHelper.TABLE_NAME, null, values);

        // SQLiteDatabase.insert returns -1 on failure, and AUTOINCREMENT ids start at 1, so a
        // positive value means a row was written. The returned URI, e.g. .../geotag/12 for row 12,
        // lets the caller address that row later.
        if (rowId > 0) {
            Uri insertUri = ContentUris.withAppendedId(contentUri, rowId);
            getContext().getContentResolver().notifyChange(insertUri, null);
            return insertUri;
        }
        // A failed insert is reported as an exception rather than a null URI, so callers must be
        // ready to catch it.
        throw new IllegalArgumentException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case GEO_TAGS:
                break;
            case GEO_TAG_ID:
                // concatenateWhere joins the id clause and the caller's selection with AND, giving
                // for example (_id=7) AND (Provider='gps'). With no caller selection only _id=7
                // remains, so a single-row URI never reaches other rows.
                selection = DatabaseUtils.concatenateWhere(
                        GeoTagColumns._ID + "=" + ContentUris.parseId(uri), selection);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // On the collection URI, a null selection removes every row in the table.
        count = db.delete(DBHelper.TABLE_NAME, selection, selectionArgs);

        // Notifies observers registered against this provider that the data changed
        getContext().getContentResolver().notifyChange(uri, null);
        // Number of rows removed, which is 0 when the id or selection matched nothing; observers
        // are notified even then.
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case GEO_TAGS:
                break;
            case GEO_TAG_ID:
                // Same id narrowing as in delete, so updating .../geotag/7 changes at most that
                // row whatever selection is supplied.
                selection = DatabaseUtils.concatenateWhere(
                        GeoTagColumns._ID + "=" + ContentUris.parseId(uri), selection);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        count = db.update(
                DBHelper.TABLE_NAME,
                values,
                selection,
                selectionArgs);

        // Notifies observers registered against this provider that the data changed
        getContext().getContentResolver().notifyChange(uri, null);
        // Number of rows changed, which is 0 when nothing matched; observers are still notified in
        // that case.
        return count;
    }

    private static class DBHelper extends SQLiteOpenHelper {
        public static final String TABLE_NAME = "geoTag";
        private static final int DB_VERSION = 1;
        private static final String DB_NAME = "geoTag.db";
        /**
         * Timestamps and the has-flags are INTEGER columns defaulting to 0, and the coordinate,
         * altitude, speed, bearing and accuracy columns are REAL defaulting to 0. A row inserted
         * with only some values therefore still reads back numbers for the rest. Provider is TEXT
         * with no default, so it stays NULL when omitted.
         */
        private static final String STRING_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
                + GeoTagColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + GeoTagColumns.IMAGE_CAPTURE_TIME + " INTEGER DEFAULT 0, "
                + GeoTagColumns.RCV_TIME + " INTEGER DEFAULT 0, "
                + GeoTagColumns.PROVIDER + " TEXT, "
                + GeoTagColumns.TIME + " INTEGER DEFAULT 0, "
                + GeoTagColumns.ELAPSED_READ_TIME_NANOS + " INTEGER DEFAULT 0, "
                + GeoTagColumns.LATITUDE + " REAL DEFAULT 0.0, "
                + GeoTagColumns.LONGITUDE + " REAL DEFAULT 0.0, "
                + GeoTagColumns.HAS_ALTITUDE + " INTEGER DEFAULT 0, "
                + GeoTagColumns.ALTITUDE + " REAL DEFAULT 0, "
                + GeoTagColumns.HAS_SPEED + " INTEGER DEFAULT 0, "
                + GeoTagColumns.SPEED + " REAL DEFAULT 0.0, "
                + GeoTagColumns.HAS_BEARING + " INTEGER DEFAULT 0, "
                + GeoTagColumns.BEARING + " REAL DEFAULT 0.0, "
                + GeoTagColumns.HAS_ACCURACY + " INTEGER DEFAULT 0, "
                + GeoTagColumns.ACCURACY + " REAL DEFAULT 0.0"
                + ")";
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
            db.execSQL(STRING_DROP);
            onCreate(db);
        }
    }

}
