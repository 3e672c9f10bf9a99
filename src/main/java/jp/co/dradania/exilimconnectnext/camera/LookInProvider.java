/*
 * Serves one SQLite table of file entries through a content provider, each row holding a name,
 * times, size, type, attributes, orientation, an optional thumbnail blob, a unique file path and a
 * ui_index. A UriMatcher sorts incoming URIs into the whole table or one row by numeric id, and
 * query, insert, update and delete share the DBHelper opened in onCreate. Each write notifies
 * observers of the URI it touched, and each query cursor watches the URI it was asked for, so open
 * cursors learn of changes. openFile opens the file named by a row's _data path, and
 * insertDefaultValues seeds rows with consecutive ui_index values in one transaction without a
 * provider instance.
 */
package jp.co.dradania.exilimconnectnext.camera;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.FileNotFoundException;

public class LookInProvider extends ContentProvider {

	private static final String TAG = LookInProvider.class.getSimpleName();
	
    public static final String AUTHORITY = "jp.co.dradania.exilimconnectforgolf.provider.lookinprovider";
    
    // Record
    private static final int LOOK_IN_ITEMS = 1;
    /**
     * Match codes: the bare table path gives LOOK_IN_ITEMS and a path with one numeric segment,
     * such as lookin/12, gives LOOK_IN_ITEM_ID; anything else is NO_MATCH, on which query,
     * getType, insert, delete and update throw.
     */
    private static final int LOOK_IN_ITEM_ID = 2;
    
    private DBHelper mDBHelper;
    private SQLiteDatabase mDb;
    
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    
    static {
    	sUriMatcher.addURI(AUTHORITY, LookInProviderColumns.PATH, LOOK_IN_ITEMS);
    	sUriMatcher.addURI(AUTHORITY, LookInProviderColumns.PATH + "/#", LOOK_IN_ITEM_ID);
    }
    
	@Override
	public boolean onCreate() {
		mDBHelper = new DBHelper(getContext());
		// Opening here makes DBHelper.onCreate build the table when the provider starts rather
		// than on the first request.
		mDb = mDBHelper.getWritableDatabase();
		return mDb != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String orderBy;
		switch (sUriMatcher.match(uri)) {
		case LOOK_IN_ITEMS:
			qb.setTables(LookInProviderColumns.PATH);
			break;
		case LOOK_IN_ITEM_ID:
			// A single item URI replaces the caller's selection with its id
			selection = LookInProviderColumns._ID + " = "
					+ ContentUris.parseId(uri);
			qb.setTables(LookInProviderColumns.PATH);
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
		case LOOK_IN_ITEMS:
			return LookInProviderColumns.CONTENT_TYPE;

		case LOOK_IN_ITEM_ID:
			return LookInProviderColumns.CONTENT_ITEM_TYPE;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Only the table URI accepts inserts; on success the returned and notified URI is the
		// table URI with the new id appended, for example .../lookin/42.
		switch (sUriMatcher.match(uri)) {
		case LOOK_IN_ITEMS:
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		Uri resultingURI = LookInProviderColumns.CONTENT_URI;
		long rowId;
		// Get a writable database handle
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		
		rowId = db.insert(LookInProviderColumns.PATH, null, initialValues);
		// db.insert returns -1 when the row cannot be written, for instance when another row
		// already holds the same _data path under its UNIQUE constraint, and that case ends in the
		// exception below.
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
		case LOOK_IN_ITEMS:
		case LOOK_IN_ITEM_ID:
			if (sUriMatcher.match(uri) == LOOK_IN_ITEM_ID) {
				// concatenateWhere ANDs the id with the caller's selection: item 5 with 'type = 1'
				// becomes '(_id = 5) AND (type = 1)', and with a null selection just '_id = 5'.
				selection = DatabaseUtils.concatenateWhere(
						LookInProviderColumns._ID + " = " + ContentUris.parseId(uri), selection);
			}
			// On the table URI a null selection deletes every row. Observers of uri are notified
			// even when count is 0.
			count = db.delete(LookInProviderColumns.PATH, selection, selectionArgs);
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
		case LOOK_IN_ITEMS:
			break;
		case LOOK_IN_ITEM_ID:
			// As in delete, item 7 with selection 'size > 0' becomes '(_id = 7) AND (size > 0)',
			// so at most row 7 changes.
			selection = DatabaseUtils.concatenateWhere(
					LookInProviderColumns._ID + " = " + ContentUris.parseId(uri), selection);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// The row id of an item URI, together with selection and selectionArgs, chooses the
		// rows.
		int count = db.update(LookInProviderColumns.PATH, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		// openFileHelper queries this URI for its _data column and opens the file at that path in
		// the given mode; anything but exactly one matching row with a path ends in
		// FileNotFoundException.
		return openFileHelper(uri, mode);
	}

	/**
	 * Progress callback for insertDefaultValues: inserted counts the rows notified so far, from 1
	 * up to total.
	 */
	public static interface InsertHandler {
		public void onInserted(int inserted, int total);
	}
	
	/**
	 * Inserts count rows in one transaction, then notifies each new row's URI and reports
	 * progress. With begin 3 and count 2, rows get ui_index 3 and 4 and the handler sees (1, 2)
	 * then (2, 2). setTransactionSuccessful is reached only after the loop, so an SQLiteException
	 * rolls back every insert.
	 */
	public static void insertDefaultValues(Context context, int begin, int count, InsertHandler handler) {
		long[] rowIds = new long[count];
		DBHelper db = new DBHelper(context);
		SQLiteDatabase wdb = db.getWritableDatabase();
		wdb.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			for (int i = begin; i < (begin + count); i++) {
				values.put(LookInProviderColumns.UI_INDEX, i);
				long rowId = wdb.insert(LookInProviderColumns.PATH, null, values);
				if (rowId > 0) {
					// rowIds starts at 0 while i starts at begin, hence the offset; a slot stays 0
					// when its insert returns -1.
					rowIds[i - begin] = rowId;
				}
				// Cleared so each row carries only its own ui_index and every other column takes
				// its default.
				values.clear();
			}
			wdb.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			wdb.endTransaction();
			wdb.close();
		}

		// Runs after endTransaction, so observers that re-query read committed rows.
		for (int i = 0; i < count; i++) {
			long rowId = rowIds[i];
			Uri uri = ContentUris.withAppendedId(LookInProviderColumns.CONTENT_URI, rowId);
			context.getContentResolver().notifyChange(uri, null);
			if (handler != null) {
				handler.onInserted(i + 1, count);
			}
		}
	}
	
	public static class LookInProviderColumns implements BaseColumns {
		public static final String PATH = "lookin";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

		/**
		 * The MIME type returned for {@link #CONTENT_URI}.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/jp.co.dradania.exilimconnectforgolf.app.lookin";

		/**
		 * The MIME type returned for a single item of {@link #CONTENT_URI}.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/jp.co.dradania.exilimconnectforgolf.app.lookin";
		
		/**
		 * Column names.
		 */
		public static final String NAME = "name";
		public static final String MTIME = "mtime";
		public static final String CTIME = "ctime";
		public static final String SIZE = "size";
		public static final String TYPE = "type";
		public static final String ATTR = "attr";
		public static final String ORIENTATION = "orientation";
		public static final String THUMBNAIL = "Thumbnail";
		public static final String _DATA = "_data";
		public static final String HAS_THUMBNAIL = "HasThumbnail";
		/**
		 * The only column insertDefaultValues sets; it defaults to 0 otherwise.
		 */
		public static final String UI_INDEX = "ui_index";

		private LookInProviderColumns() {}
	}

    private static class DBHelper extends SQLiteOpenHelper {
    	private static final String DB_NAME = "lookin.db";
    	private static final String TABLE_NAME = "lookin";
    	private static final int DB_VERSION = 1;
        public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        /**
         * _id autoincrements, so ids of deleted rows are not handed out again; numeric columns
         * default to 0, text and blob columns to null.
         */
        private static final String STRING_CREATE =
        		"CREATE TABLE " + TABLE_NAME + " (" + 
        				LookInProviderColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ", " +
        				LookInProviderColumns.UI_INDEX + " INTEGER DEFAULT 0" + ", " +
        				LookInProviderColumns.NAME + " TEXT" + ", " +
        				LookInProviderColumns.MTIME + " TEXT" + ", " +
        				LookInProviderColumns.CTIME + " TEXT" + ", " +
        				LookInProviderColumns.SIZE + " INTEGER DEFAULT 0" + ", " +
        				LookInProviderColumns.TYPE + " INTEGER DEFAULT 0" + ", " +
        				LookInProviderColumns.ATTR + " INTEGER DEFAULT 0" + ", " + 
        				LookInProviderColumns.ORIENTATION + " INTEGER DEFAULT 0" + ", " + 
        				LookInProviderColumns.THUMBNAIL + " BLOB" + ", " + 
        				LookInProviderColumns.HAS_THUMBNAIL + " INTEGER DEFAULT 0" + ", " + 
        				LookInProviderColumns._DATA + " TEXT UNIQUE" + 
        				")"
        		;
        private static final String STRING_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(STRING_CREATE);
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version bump drops the table with all its rows and recreates it empty.
            db.execSQL(STRING_DROP);
            onCreate(db);
        }

    }
	
}
