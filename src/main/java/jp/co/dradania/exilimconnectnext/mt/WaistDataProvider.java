/*
 * Content provider over one SQLite table of waist angle samples; each row carries a point id,
 * three REAL angle values, an offset time and the request time. It accepts two URI shapes, the
 * collection path and the collection path with a numeric id, and throws IllegalArgumentException
 * for anything else. Writes notify the affected URI, and query ties its cursor to the request URI
 * so those notifications refresh it. A private SQLiteOpenHelper owns the schema and rebuilds the
 * table empty whenever the stored version differs.
 */
package jp.co.dradania.exilimconnectnext.mt;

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
import android.util.Log;

import jp.co.dradania.exilimconnectnext.camera.LookInProvider;

public class WaistDataProvider extends ContentProvider {

	public static final String AUTHORITY = "jp.co.dradania.exilimconnectforgolf.provider.waistdataprovider";
	private static final String TAG = LookInProvider.class.getSimpleName();
	
	public static class WaistDataProviderProviderColumns implements BaseColumns {
		private WaistDataProviderProviderColumns() {}

		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + WaistDataProviderProviderColumns.PATH);

		public static final String PATH = "waist_data"; //テーブル名プロパティ
		public static final String POINT_ID = "pointId";
		public static final String ANGLE_X = "angleX";
		public static final String ANGLE_Y = "angleY";
		public static final String ANGLE_Z = "angleZ";
		public static final String OFFSET_TIME = "offsetTime";
		public static final String REQ_TIME = "reqTime"; //取得リクエスト送信時間
		public static final String CONTENT_TYPE = 
				"vnd.android.cursor.dir/jp.co.dradania.exilimconnectforgolf.app.waist_data";
		public static final String CONTENT_ITEM_TYPE = 
				"vnd.android.cursor.item/jp.co.dradania.exilimconnectforgolf.app.waist_data";
	}

	// URI
	private static final int WAIST_DATA_ITEMS = 1;
	private static final int WAIST_DATA_ITEM_ID = 2;
	
	private DBHelper mDBHelper;
	/**
	 * Filled in onCreate only. Every operation gets its database from mDBHelper instead of this
	 * field.
	 */
	private SQLiteDatabase mDb;
	
	private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(AUTHORITY, WaistDataProviderProviderColumns.PATH, WAIST_DATA_ITEMS);
		// Only digits match #; for example, waist_data/12 maps to WAIST_DATA_ITEM_ID, while
		// waist_data/x falls through to NO_MATCH.
		sUriMatcher.addURI(AUTHORITY, WaistDataProviderProviderColumns.PATH + "/#", WAIST_DATA_ITEM_ID);
	}
	
	@Override
	public boolean onCreate() {
		mDBHelper = new DBHelper(getContext());
		mDb = mDBHelper.getWritableDatabase();
		// Opening the writable database here runs table creation or upgrade at provider start-up,
		// and false reports that it failed.
		return (mDb == null) ? false : true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		switch (sUriMatcher.match(uri)) {
		case WAIST_DATA_ITEMS:
			qb.setTables(DBHelper.TABLE_NAME);
			break;
		case WAIST_DATA_ITEM_ID:
			qb.setTables(DBHelper.TABLE_NAME);
			// The caller's selection is discarded for an item URI; for example, .../waist_data/12
			// becomes _id = 12. Any selectionArgs supplied are still handed to the query.
			selection = BaseColumns._ID + " = " + ContentUris.parseId(uri);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		Cursor c = qb.query(mDBHelper.getReadableDatabase(), projection,
				selection, selectionArgs, null, null, sortOrder);
		// Lets this cursor receive the notifyChange calls issued by the write methods for the same
		// URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;		
	}

	@Override
	public String getType(Uri uri) {
		Log.i(TAG, "getType(" + uri + ")");
		
		switch (sUriMatcher.match(uri)) {
		case WAIST_DATA_ITEMS:
			return WaistDataProviderProviderColumns.CONTENT_TYPE;
		case WAIST_DATA_ITEM_ID:
			return WaistDataProviderProviderColumns.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri newUri = null;
		
		switch (sUriMatcher.match(uri)) {
		case WAIST_DATA_ITEMS:
		// Both URI shapes insert into the same table; the result is built from the collection URI,
		// so an id in the request has no effect.
		case WAIST_DATA_ITEM_ID:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		newUri = WaistDataProviderProviderColumns.CONTENT_URI;
		
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
        long rowId = db.insert(DBHelper.TABLE_NAME, null, values);

		// db.insert signals failure with -1, which is reported here as an exception. AUTOINCREMENT
		// ids begin at 1, so any success passes this test.
		if (rowId > 0) {
			newUri = ContentUris.withAppendedId(newUri, rowId);

			Context context = getContext();
			ContentResolver resolver = context.getContentResolver();
			resolver.notifyChange(newUri, null);
		} else {
			throw new IllegalArgumentException("Failed to insert row into " + uri);
		}
		
		return newUri;
	}

	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		int count = 0;
		SQLiteDatabase db = mDBHelper.getWritableDatabase();

		switch (sUriMatcher.match(uri)) {
		case WAIST_DATA_ITEMS:
			break;
		case WAIST_DATA_ITEM_ID:
			where = DatabaseUtils.concatenateWhere(BaseColumns._ID + " = " + ContentUris.parseId(uri), where);
		    break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// A collection URI with a null where removes all rows;
		// MTRemoteCaptureProvider.removeWaistDataAll relies on this.
		count = db.delete(DBHelper.TABLE_NAME, where, selectionArgs);
		
		// The notification is sent whether or not any row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] selectionArgs) {
		int count = 0;
		SQLiteDatabase db = mDBHelper.getWritableDatabase();

		switch (sUriMatcher.match(uri)) {
		case WAIST_DATA_ITEMS:
			break;
		case WAIST_DATA_ITEM_ID:
			where = DatabaseUtils.concatenateWhere(BaseColumns._ID + " = " + ContentUris.parseId(uri), where);
		    break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Item URIs restrict the update to that id plus the caller's clause; collection URIs apply
		// the caller's clause alone, so a null clause updates every row.
		count = db.update(DBHelper.TABLE_NAME, values, where, selectionArgs);
		
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	private static class DBHelper extends SQLiteOpenHelper {
		private static final String TABLE_NAME = "waist_data";
		private static final int DB_VERSION = 2;
		private static final String DB_NAME = "waist_data.db";
		private static final String STRING_CREATE = "CREATE TABLE " + TABLE_NAME + 
				" (_id INTEGER PRIMARY KEY AUTOINCREMENT" + 
				", pointId INTEGER DEFAULT 0" + 
				", angleX REAL DEFAULT 0" +
				", angleY REAL DEFAULT 0" + 
				", angleZ REAL DEFAULT 0" + 
				", offsetTime INTEGER DEFAULT 0" + 
				", reqTime INTEGER DEFAULT 0" +
				")";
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
			// When the version differs, every stored waist sample is lost, because the table is
			// dropped and then recreated empty.
			db.execSQL(STRING_DROP);
			onCreate(db);
		}
	}

}
