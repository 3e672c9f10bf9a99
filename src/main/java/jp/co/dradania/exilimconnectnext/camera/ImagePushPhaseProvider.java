/*
 * Keeps image-push phase state in one SQLite table and serves it through the Android
 * ContentProvider interface. A static UriMatcher routes each URI either to the whole table or to
 * one row by numeric id. Each method then runs the matching SQLite call on the database opened by
 * the nested helper and notifies the URI through the ContentResolver. Cursors from query are
 * registered on their URI, so later inserts, updates and deletes reach them.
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

public class ImagePushPhaseProvider extends ContentProvider {

	private static final String TAG = LookInProvider.class.getSimpleName();

	public static final String AUTHORITY = "jp.co.dradania.exilimconnectforgolf.provider.imagepushphaseprovider";

	private static final int IMAGE_PUSH_PHASE_ITEMS = 1;
	private static final int IMAGE_PUSH_PHASE_ITEM_ID = 2;
	/**
	 * The "/#" pattern matches only a numeric last segment. ".../imagepushphase/7" gives the item
	 * code, while ".../imagepushphase/abc" gives NO_MATCH, which query, getType, insert and delete
	 * reject with IllegalArgumentException.
	 */
	private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(AUTHORITY,
				ImagePushPhaseProviderColumns.PATH, IMAGE_PUSH_PHASE_ITEMS);
		sUriMatcher.addURI(AUTHORITY,
				ImagePushPhaseProviderColumns.PATH + "/#", IMAGE_PUSH_PHASE_ITEM_ID);
	}

	public static class ImagePushPhaseProviderColumns implements BaseColumns {
		/**
		 * PATH is declared below, but it is a compile-time String constant, so it is already
		 * inlined here and the URI ends in "/imagepushphase".
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
				+ "/" + ImagePushPhaseProviderColumns.PATH);
		/**
		 * Also serves as the table name in every SQLite call, so it must stay equal to
		 * DBHelper.TABLE_NAME.
		 */
		public static final String PATH = "imagepushphase";
		/**
		 * Content type required by Content Provider
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/jp.co.dradania.exilimconnectforgolf.app.imagepushphase";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/jp.co.dradania.exilimconnectforgolf.app.imagepushphase";
		/**
		 * Declaration of columns for this table
		 */
		public static final String PHASE = "phase";
		public static final String TRANSFER_TYPE = "transfer_type";
		public static final String CANCELLED = "cancelled";
		public static final String ERROR_CODE = "error_code";
		public static final String NUM_OF_IMAGES_IN_COPYING = "num_in_copying";
		public static final String NUM_OF_IMAGES_TO_RECEIVE = "num_to_receive";
		public static final String IS_EXISTS_FILES_GEO_TAG_SAVED = "is_exists_files_geo_tag_saved";

		private ImagePushPhaseProviderColumns() {
		}
	}

	/**
	 * Numeric columns default to 0, so an insert that omits them stores 0; TRANSFER_TYPE has no
	 * default and stays NULL.
	 */
	private static class DBHelper extends SQLiteOpenHelper {
		private static final String DB_NAME = "imagepushphase.db";
		private static final int DB_VERSION = 1;
		private static final String TABLE_NAME = "imagepushphase";
		private static final String STRING_DROP = "DROP TABLE IF EXISTS "
				+ TABLE_NAME;
		private static final String STRING_CREATE = "CREATE TABLE "
				+ TABLE_NAME
				+ " ("+ImagePushPhaseProviderColumns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ ImagePushPhaseProviderColumns.PHASE + " INTEGER DEFAULT 0, "
				+ ImagePushPhaseProviderColumns.TRANSFER_TYPE + " TEXT, "
				+ ImagePushPhaseProviderColumns.CANCELLED + " INTEGER DEFAULT 0, "
				+ ImagePushPhaseProviderColumns.ERROR_CODE + " INTEGER DEFAULT 0, "
				+ ImagePushPhaseProviderColumns.NUM_OF_IMAGES_IN_COPYING + " INTEGER DEFAULT 0, "
				+ ImagePushPhaseProviderColumns.NUM_OF_IMAGES_TO_RECEIVE + " INTEGER DEFAULT 0, "
				+ ImagePushPhaseProviderColumns.IS_EXISTS_FILES_GEO_TAG_SAVED + " INTEGER DEFAULT 0" + ")";

		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(STRING_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table and recreates it empty, discarding every stored
			// row.
			db.execSQL(STRING_DROP);
			onCreate(db);
		}
	}

	private SQLiteDatabase mDb;
	private DBHelper mDBHelper;

	@Override
	public boolean onCreate() {
		mDBHelper = new DBHelper(getContext());
		// Creates or upgrades the file at startup; the other methods ask the helper for a database
		// on each call rather than reading this field.
		mDb = mDBHelper.getWritableDatabase();
		return (mDb == null) ? false : true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (sUriMatcher.match(uri)) {
		// No break: the id case adds its WHERE term and then falls through to set the table, so
		// both routes share the query below.
		case IMAGE_PUSH_PHASE_ITEM_ID:
			qb.appendWhere(ImagePushPhaseProviderColumns._ID + "=" + ContentUris.parseId(uri));
		case IMAGE_PUSH_PHASE_ITEMS:
			qb.setTables(ImagePushPhaseProviderColumns.PATH);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		Cursor c = qb.query(mDBHelper.getReadableDatabase(), projection, selection,
				selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case IMAGE_PUSH_PHASE_ITEMS:
			return ImagePushPhaseProviderColumns.CONTENT_TYPE;
		case IMAGE_PUSH_PHASE_ITEM_ID:
			return ImagePushPhaseProviderColumns.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		Uri baseUri = null;
		if (sUriMatcher.match(uri) == IMAGE_PUSH_PHASE_ITEMS) {
			baseUri = ImagePushPhaseProviderColumns.CONTENT_URI;
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// SQLiteDatabase.insert returns -1 on error, which the check below treats as failure.
		long rowId = mDBHelper.getWritableDatabase().insert(
				ImagePushPhaseProviderColumns.PATH, null, initialValues);

		if (rowId > 0) {
			// For rowId 5 this gives ".../imagepushphase/5", which is both notified and returned
			// to the caller.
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
		// The id is inlined as a literal, so selectionArgs fill only the caller's placeholders: id
		// 4 with "phase=?" becomes "(_id=4) AND (phase=?)".
		case IMAGE_PUSH_PHASE_ITEM_ID:
			rows = db.delete(ImagePushPhaseProviderColumns.PATH, DatabaseUtils.concatenateWhere(
					ImagePushPhaseProviderColumns._ID + "=" + ContentUris.parseId(uri), selection),
					selectionArgs);
			break;
		case IMAGE_PUSH_PHASE_ITEMS:
			rows = db.delete(ImagePushPhaseProviderColumns.
					PATH, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return rows;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		// An item URI narrows the rows to its id. Other URIs are not checked, so the table is
		// updated for any URI and that URI is notified.
		if (sUriMatcher.match(uri) == IMAGE_PUSH_PHASE_ITEM_ID) {
			// Here the id is a placeholder, and appendSelectionArgs puts its value first to keep
			// the ? order: id 3 with "phase=?" and {"2"} becomes "(_id=?) AND (phase=?)" with
			// {"3","2"}.
			selection = DatabaseUtils.concatenateWhere(ImagePushPhaseProviderColumns._ID + "=?", selection);
			selectionArgs = DatabaseUtils.appendSelectionArgs(
					new String[] { String.valueOf(ContentUris.parseId(uri)) }, selectionArgs);
		}
		int affected = mDBHelper.getWritableDatabase().update(
				ImagePushPhaseProviderColumns.PATH, values, selection,
				selectionArgs);

		// Sent even when no row changed, as in delete.
		getContext().getContentResolver().notifyChange(uri, null);

		return affected;
	}
}
