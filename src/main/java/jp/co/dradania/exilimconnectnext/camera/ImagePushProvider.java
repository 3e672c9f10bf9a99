/*
 * Tracks the images of a push transfer in one SQLite table and serves them through the Android
 * ContentProvider interface. Each row holds a name, length and total length, file path, URI, MIME
 * type and thumbnail. URIs resolve through a static UriMatcher to the table or to one row. Every
 * call goes to the helper's database, and each write and each returned cursor is tied to its URI
 * through the ContentResolver so observers refresh.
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
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

public class ImagePushProvider extends ContentProvider {

	private static final String TAG = LookInProvider.class.getSimpleName();

	public static final String AUTHORITY = "jp.co.dradania.exilimconnectforgolf.provider.imagepushprovider";

	private static final int IMAGE_PUSH_ITEMS = 1;
	private static final int IMAGE_PUSH_ITEM_ID = 2;
	/**
	 * Code 1 is the bare "imagepush" path and code 2 is that path plus a numeric id. Any other URI
	 * gives NO_MATCH and reaches the exception branches of query, getType, insert and delete.
	 */
	private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(AUTHORITY,
				ImagePushProviderColumns.PATH, IMAGE_PUSH_ITEMS);
		sUriMatcher.addURI(AUTHORITY,
				ImagePushProviderColumns.PATH + "/#", IMAGE_PUSH_ITEM_ID);
	}

	public static class ImagePushProviderColumns implements BaseColumns {

		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
				+ "/" + ImagePushProviderColumns.PATH);

		/**
		 * Used as the table name in the SQL calls too, so it must match DBHelper.TABLE_NAME.
		 */
		public static final String PATH = "imagepush";

		/**
		 * Content type required by Content Provider
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/jp.co.dradania.exilimconnectforgolf.app.imagepush";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/jp.co.dradania.exilimconnectforgolf.app.imagepush";

		/**
		 * Declaration of columns for this table
		 */
		public static final String UI_INDEX = "ui_index";
		public static final String PHASE = "phase";
		public static final String NAME = "name";
		public static final String LENGTH = "length";
		public static final String TOTAL_LENGTH = "total_length";
		public static final String FILE_PATH = "file_path";
		public static final String URI = "uri";
		public static final String MIME_TYPE = "mime_type";
		/**
		 * Stored as a BLOB, so it is read with Cursor.getBlob and written with
		 * ContentValues.put(String, byte[]).
		 */
		public static final String THUMBNAIL = "Thumbnail";

		private ImagePushProviderColumns() {
		}
	}

	private static class DBHelper extends SQLiteOpenHelper {
		private static final String DB_NAME = "imagepush.db";
		private static final int DB_VERSION = 1;
		private static final String TABLE_NAME = "imagepush";
		private static final String STRING_DROP = "DROP TABLE IF EXISTS "
				+ TABLE_NAME;
		/**
		 * UI_INDEX, PHASE, LENGTH and TOTAL_LENGTH default to 0 when an insert omits them; the
		 * TEXT and BLOB columns stay NULL.
		 */
		private static final String STRING_CREATE = "CREATE TABLE "
				+ TABLE_NAME
				+ " ("+ImagePushProviderColumns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ ImagePushProviderColumns.UI_INDEX + " INTEGER DEFAULT 0, "
				+ ImagePushProviderColumns.PHASE + " INTEGER DEFAULT 0, "
				
				+ ImagePushProviderColumns.NAME + " TEXT, "
				+ ImagePushProviderColumns.LENGTH + " INTEGER DEFAULT 0, "
				+ ImagePushProviderColumns.TOTAL_LENGTH + " INTEGER DEFAULT 0, "
				
				+ ImagePushProviderColumns.FILE_PATH + " TEXT, "
				+ ImagePushProviderColumns.URI + " TEXT, "
				+ ImagePushProviderColumns.MIME_TYPE + " TEXT, "
				+ ImagePushProviderColumns.THUMBNAIL + " BLOB" + ")";

		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(STRING_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrading drops the table, so every stored row is lost on a version change.
			db.execSQL(STRING_DROP);
			onCreate(db);
		}
	}

	private SQLiteDatabase mDb;
	private DBHelper mDBHelper;

	@Override
	public boolean onCreate() {
		mDBHelper = new DBHelper(getContext());
		// Opening writable at startup creates the file early; the return below reports false to
		// the system only if this yields null.
		mDb = mDBHelper.getWritableDatabase();
		return (mDb == null) ? false : true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (sUriMatcher.match(uri)) {
		// Falls through after adding the id filter, so the table is set once for both routes;
		// parseId reads the last segment as a long.
		case IMAGE_PUSH_ITEM_ID:
			qb.appendWhere(ImagePushProviderColumns._ID + "=" + ContentUris.parseId(uri));
		case IMAGE_PUSH_ITEMS:
			qb.setTables(ImagePushProviderColumns.PATH);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Any id filter is ANDed with the caller's selection; grouping and having are passed as
		// null.
		Cursor c = qb.query(mDBHelper.getReadableDatabase(), projection, selection,
				selectionArgs, null, null, sortOrder);
		// Registers the cursor so that notifyChange on this URI marks it as changed.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case IMAGE_PUSH_ITEMS:
			return ImagePushProviderColumns.CONTENT_TYPE;
		case IMAGE_PUSH_ITEM_ID:
			return ImagePushProviderColumns.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		Uri baseUri = null;
		if (sUriMatcher.match(uri) == IMAGE_PUSH_ITEMS) {
			baseUri = ImagePushProviderColumns.CONTENT_URI;
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		long rowId = mDBHelper.getWritableDatabase().insert(
				ImagePushProviderColumns.PATH, null, initialValues);

		// On -1 the method throws instead of returning a URI; row 12 would yield
		// ".../imagepush/12".
		if (rowId > 0) {
			Uri targetItemUri = ContentUris.withAppendedId(baseUri, rowId);
			getContext().getContentResolver().notifyChange(targetItemUri, null);

			return targetItemUri;
		}

		throw new IllegalArgumentException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		int rows = 0;

		switch (sUriMatcher.match(uri)) {
		case IMAGE_PUSH_ITEM_ID:
			// Unlike update, the id goes into the clause as text, so selectionArgs bind only the
			// "?" marks in the caller's selection.
			rows = db.delete(ImagePushProviderColumns.PATH, DatabaseUtils.concatenateWhere(
					ImagePushProviderColumns._ID + "=" + ContentUris.parseId(uri), selection),
					selectionArgs);
			break;
		case IMAGE_PUSH_ITEMS:
			rows = db.delete(ImagePushProviderColumns.PATH, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Fires even when zero rows were deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return rows;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		// An item URI narrows the rows to its id; other URIs are not checked. The URI is then
		// notified.
		if (sUriMatcher.match(uri) == IMAGE_PUSH_ITEM_ID) {
			// concatenateWhere wraps both parts in parentheses, and appendSelectionArgs puts the
			// id first so it binds the first "?"; a null caller selection leaves just "_id=?".
			selection = DatabaseUtils.concatenateWhere(ImagePushProviderColumns._ID + "=?", selection);
			selectionArgs = DatabaseUtils.appendSelectionArgs(
					new String[] { String.valueOf(ContentUris.parseId(uri)) }, selectionArgs);
		}
		int affected = mDBHelper.getWritableDatabase().update(
				ImagePushProviderColumns.PATH, values, selection,
				selectionArgs);

		// The notification follows regardless of the affected count.
		getContext().getContentResolver().notifyChange(uri, null);

		return affected;
	}
}
