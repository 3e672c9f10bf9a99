/*
 * Keeps the state of remote-capture screen controls in a SQLite table whose rows hold a control's
 * type number, visibility, enabled flag, a text value and an integer value. A UriMatcher sorts
 * URIs into the whole table or one row by id; query, insert, update and delete share the DBHelper
 * opened in onCreate, and each write notifies observers of the URI it was given.
 * RemoteCaptureUIController writes this table through a ContentResolver, matching rows by type, so
 * cursors on the table URI see each change.
 */
package jp.co.dradania.exilimconnectnext.camera;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

public class RemoteCaptureProvider extends ContentProvider {

	private static final String TAG = LookInProvider.class.getSimpleName();

    public static final String AUTHORITY = "jp.co.dradania.exilimconnectforgolf.provider.remotecaptureprovider";
    
    // Record
    private static final int REMOTE_CAPTURE_ITEMS = 1;
    /**
     * Code for a path with one numeric segment, such as remote_capture/3; the bare path gives
     * REMOTE_CAPTURE_ITEMS and anything else makes each operation throw.
     */
    private static final int LOOK_IN_ITEM_ID = 2;
    
    private DBHelper mDBHelper;
    private SQLiteDatabase mDb;
    
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    
    static {
    	sUriMatcher.addURI(AUTHORITY, RemoteCaptureProviderColumns.PATH, REMOTE_CAPTURE_ITEMS);
    	sUriMatcher.addURI(AUTHORITY, RemoteCaptureProviderColumns.PATH + "/#", LOOK_IN_ITEM_ID);
    }
    
	@Override
	public boolean onCreate() {
		mDBHelper = new DBHelper(getContext());
		// Opening here makes DBHelper.onCreate build the table when the provider starts.
		mDb = mDBHelper.getWritableDatabase();
		return mDb != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String orderBy;
		switch (sUriMatcher.match(uri)) {
		case REMOTE_CAPTURE_ITEMS:
			qb.setTables(RemoteCaptureProviderColumns.PATH);
			break;
		case LOOK_IN_ITEM_ID:
			// A single item URI replaces the caller's selection with its id
			selection = RemoteCaptureProviderColumns._ID + " = "
					+ ContentUris.parseId(uri);
			qb.setTables(RemoteCaptureProviderColumns.PATH);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		orderBy = sortOrder;
		
		// Get the database and run the query
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		// A null projection returns all columns, and sortOrder passes through unchanged.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, orderBy);

		// Tell the cursor what uri to watch, so it knows when its source data
		// changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		Log.i(TAG, "getType(" + uri + ")");
		switch (sUriMatcher.match(uri)) {
		case REMOTE_CAPTURE_ITEMS:
			return RemoteCaptureProviderColumns.CONTENT_TYPE;

		case LOOK_IN_ITEM_ID:
			return RemoteCaptureProviderColumns.CONTENT_ITEM_TYPE;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Only the table URI accepts inserts; on success the new row's URI, for example
		// .../remote_capture/8, is returned and notified.
		switch (sUriMatcher.match(uri)) {
		case REMOTE_CAPTURE_ITEMS:
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		Uri resultingURI = RemoteCaptureProviderColumns.CONTENT_URI;
		long rowId;
		// Get a writable database handle
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		
		rowId = db.insert(RemoteCaptureProviderColumns.PATH, null, initialValues);
		// db.insert returns -1 when the row cannot be written, which ends in the exception below
		// rather than a null return.
		if (rowId > 0) {
            resultingURI = ContentUris.withAppendedId(resultingURI, rowId);
            getContext().getContentResolver().notifyChange(resultingURI, null);
            return resultingURI;
        }
		throw new IllegalArgumentException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		int count = 0;
		switch (sUriMatcher.match(uri)) {
		case REMOTE_CAPTURE_ITEMS:
		case LOOK_IN_ITEM_ID:
			if (sUriMatcher.match(uri) == LOOK_IN_ITEM_ID) {
				// A single item URI replaces the caller's selection with its id
				selection = RemoteCaptureProviderColumns._ID + " = "
						+ ContentUris.parseId(uri);
			}
			// On the table URI a null selection, as RemoteCaptureUIController.removeAll passes,
			// deletes every row; observers are notified even when nothing was deleted.
			count = db.delete(RemoteCaptureProviderColumns.PATH, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
		case REMOTE_CAPTURE_ITEMS:
			break;
		case LOOK_IN_ITEM_ID:
			// A single item URI replaces the caller's selection with its id
			selection = RemoteCaptureProviderColumns._ID + " = ?";
			// Here the id is bound as an argument and the caller's own selection and arguments are
			// dropped, so item 4 updates row 4 alone whatever else was passed.
			selectionArgs = new String[] { String.valueOf(ContentUris.parseId(uri)) };
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// On the table URI rows are chosen only by selection. RemoteCaptureUIController
		// passes "type=?" with the type number. If no row has that type, 0 is returned and nothing
		// is written.
		int count = db.update(RemoteCaptureProviderColumns.PATH, values, selection, selectionArgs);
		// Notification goes to the URI given, so an update on the table URI wakes cursors watching
		// the table even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Contract for callers: TYPE holds UIType.intValue(), and the boolean flags put by the
	 * controller are stored as 1 or 0.
	 */
	public static class RemoteCaptureProviderColumns implements BaseColumns {
		public static final String PATH = "remote_capture";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

		/**
		 * The MIME type returned for {@link #CONTENT_URI}.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/jp.co.dradania.exilimconnectforgolf.app.remote_capture";

		/**
		 * The MIME type returned for a single item of {@link #CONTENT_URI}.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/jp.co.dradania.exilimconnectforgolf.app.remote_capture";
		
		/**
		 * Column names.
		 */
		public static final String TYPE = "type";
		public static final String VISIBILITY = "visibility";
		public static final String ENABLED = "enabled";
		public static final String VALUE = "value";
		public static final String INT_VALUE = "int_value";

		private RemoteCaptureProviderColumns() {}
	}
	
    private static class DBHelper extends SQLiteOpenHelper {
    	private static final String DB_NAME = "remote_capture.db";
    	private static final String TABLE_NAME = "remote_capture";
    	private static final int DB_VERSION = 1;
        public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        /**
         * type has no UNIQUE constraint, so several rows may share a type and an update by type
         * changes them all; value is the only column without a default and stays null when not
         * given.
         */
        private static final String STRING_CREATE =
        		"CREATE TABLE " + TABLE_NAME + " (" + 
        				RemoteCaptureProviderColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ", " +
        				RemoteCaptureProviderColumns.TYPE + " INTEGER DEFAULT 0" + ", " +
        				RemoteCaptureProviderColumns.VISIBILITY + " INTEGER DEFAULT 0" + ", " +
        				RemoteCaptureProviderColumns.ENABLED + " INTEGER DEFAULT 0" + ", " +
        				RemoteCaptureProviderColumns.VALUE + " TEXT" + ", " +
        				RemoteCaptureProviderColumns.INT_VALUE + " INTEGER DEFAULT 0" + 
        				")"
        		;
        private static final String STRING_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(STRING_CREATE);
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version bump drops the table with its rows and recreates it empty.
            db.execSQL(STRING_DROP);
            onCreate(db);
        }

    }
	
}
