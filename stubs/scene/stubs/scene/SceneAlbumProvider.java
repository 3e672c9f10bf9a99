/*
 * Stand-in for the SCENE album app's ContentProvider (another app, not available here), as the
 * client scene/SceneAlbumApi uses it (its header gives the contract). Albums and their photos live
 * in an in-memory SQLite database, the photos' bytes in files under the context's cache directory.
 *
 *   content://jp.co.dradania.scene.albumprovider/albums                    query, insert, (delete)
 *   content://jp.co.dradania.scene.albumprovider/albums/<id>               query, delete
 *   content://jp.co.dradania.scene.albumprovider/albums/<id>/photos        query, insert
 *   content://jp.co.dradania.scene.albumprovider/albums/<id>/photos/<pid>  query, openFile, delete
 *   call("get_api_version") -> Bundle{int api_version} (2: shared albums)
 *
 * Album columns: _id, _display_name, web_album_url (shared albums only), is_shared (0/1).
 * Photo columns: _id, album_id, _display_name, mime_type, _size (declared), date_added.
 * An album insert needs a non-empty _display_name; is_shared=1 needs API version 2 and gives the
 * album a web address at once. Inserts and deletes notify the albums URI.
 *
 * Register it with install(context) (provider under its authority, the SCENE package with the
 * provider and a launcher activity in the package manager, so resolveContentProvider and
 * getLaunchIntentForPackage find it), or only the provider with
 * Robolectric.buildContentProvider(SceneAlbumProvider.class).create(AUTHORITY).
 */
package stubs.scene;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * Answers content URIs through one UriMatcher that maps album lists, single albums, an album's
 * photos and single photos to tables and id conditions, with rows kept in an in-memory SQLite
 * database that onCreate must build before any other call. Query, insert and delete are
 * synchronized on the instance, and each photo's bytes sit in a file named by album id and photo
 * id under a per-instance directory, whose album folder openFile creates on demand and whose files
 * deletePhotos removes before the rows go. Successful inserts and deletes notify ALBUMS_URI, which
 * returned cursors also watch when a context is present; update always reports zero rows.
 */
public class SceneAlbumProvider extends ContentProvider {

    public static final String PACKAGE_NAME = "jp.co.dradania.scene";
    public static final String AUTHORITY = "jp.co.dradania.scene.albumprovider";
    public static final String LAUNCHER_ACTIVITY = PACKAGE_NAME + ".MainActivity";
    public static final Uri ALBUMS_URI = Uri.parse("content://" + AUTHORITY + "/albums");

    public static final String METHOD_GET_API_VERSION = "get_api_version";
    public static final String EXTRA_API_VERSION = "api_version";
    /** Shared albums (web_album_url) exist from this version on. */
    public static final int API_VERSION_SHARED_ALBUM = 2;

    /** Host of the shared albums' web addresses. */
    public static final String WEB_HOST = "scene-album.example.com";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_DISPLAY_NAME = "_display_name";
    public static final String COLUMN_WEB_ALBUM_URL = "web_album_url";
    public static final String COLUMN_IS_SHARED = "is_shared";
    public static final String COLUMN_ALBUM_ID = "album_id";
    public static final String COLUMN_MIME_TYPE = "mime_type";
    public static final String COLUMN_SIZE = "_size";
    public static final String COLUMN_DATE_ADDED = "date_added";

    private static final String TABLE_ALBUMS = "albums";
    private static final String TABLE_PHOTOS = "photos";

    private static final int ALBUMS = 1;
    private static final int ALBUM = 2;
    private static final int PHOTOS = 3;
    private static final int PHOTO = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "albums", ALBUMS);
        MATCHER.addURI(AUTHORITY, "albums/#", ALBUM);
        MATCHER.addURI(AUTHORITY, "albums/#/photos", PHOTOS);
        MATCHER.addURI(AUTHORITY, "albums/#/photos/#", PHOTO);
    }

    private final SecureRandom mRandom = new SecureRandom();
    private SQLiteDatabase mDb;
    private File mPhotoDir;
    private volatile int mApiVersion = API_VERSION_SHARED_ALBUM;

    /**
     * Registers the provider under AUTHORITY and installs the SCENE package (with this provider and a
     * launcher activity) in the package manager.
     */
    public static SceneAlbumProvider install(Context context) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = PACKAGE_NAME;
        app.name = PACKAGE_NAME;
        app.enabled = true;

        ProviderInfo provider = new ProviderInfo();
        provider.authority = AUTHORITY;
        provider.name = SceneAlbumProvider.class.getName();
        provider.packageName = PACKAGE_NAME;
        provider.exported = true;
        provider.enabled = true;
        provider.applicationInfo = app;

        PackageInfo pkg = new PackageInfo();
        pkg.packageName = PACKAGE_NAME;
        pkg.versionName = "2.0";
        pkg.applicationInfo = app;
        pkg.providers = new ProviderInfo[]{provider};

        ShadowPackageManager pm = Shadows.shadowOf(context.getPackageManager());
        pm.installPackage(pkg);
        ComponentName component = new ComponentName(PACKAGE_NAME, LAUNCHER_ACTIVITY);
        // Added to the installed package, with the filter getLaunchIntentForPackage looks for.
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(component, filter);

        return Robolectric.buildContentProvider(SceneAlbumProvider.class).create(provider).get();
    }

    // =============================================================================================
    // For tests
    // =============================================================================================

    /** API version answered to get_api_version (1: no shared albums). */
    public void setApiVersion(int version) {
        mApiVersion = version;
    }

    /** Creates an album as the SCENE user would; returns its id. */
    public long createAlbum(String name, boolean shared) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_DISPLAY_NAME, name);
        values.put(COLUMN_IS_SHARED, shared ? 1 : 0);
        Uri uri = insert(ALBUMS_URI, values);
        return (uri == null) ? -1L : ContentUris.parseId(uri);
    }

    // =============================================================================================
    // ContentProvider
    // =============================================================================================

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE " + TABLE_ALBUMS + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_DISPLAY_NAME + " TEXT NOT NULL, "
                + COLUMN_WEB_ALBUM_URL + " TEXT, "
                + COLUMN_IS_SHARED + " INTEGER NOT NULL DEFAULT 0, "
                + COLUMN_DATE_ADDED + " INTEGER)");
        mDb.execSQL("CREATE TABLE " + TABLE_PHOTOS + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_ALBUM_ID + " INTEGER NOT NULL, "
                + COLUMN_DISPLAY_NAME + " TEXT NOT NULL, "
                + COLUMN_MIME_TYPE + " TEXT, "
                + COLUMN_SIZE + " INTEGER, "
                + COLUMN_DATE_ADDED + " INTEGER)");
        Context context = getContext();
        File base = (context != null) ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
        mPhotoDir = new File(base, "scene-album-" + System.identityHashCode(this));
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        String where;
        String[] args;
        switch (MATCHER.match(uri)) {
            case ALBUMS:
                table = TABLE_ALBUMS;
                where = selection;
                args = selectionArgs;
                if (sortOrder == null) {
                    sortOrder = COLUMN_ID + " ASC";
                }
                if (projection == null) {
                    projection = new String[]{COLUMN_ID, COLUMN_DISPLAY_NAME, COLUMN_WEB_ALBUM_URL, COLUMN_IS_SHARED};
                }
                break;
            case ALBUM:
                table = TABLE_ALBUMS;
                where = and(COLUMN_ID + "=" + ContentUris.parseId(uri), selection);
                args = selectionArgs;
                if (projection == null) {
                    projection = new String[]{COLUMN_ID, COLUMN_DISPLAY_NAME, COLUMN_WEB_ALBUM_URL, COLUMN_IS_SHARED};
                }
                break;
            case PHOTOS:
                table = TABLE_PHOTOS;
                where = and(COLUMN_ALBUM_ID + "=" + albumId(uri), selection);
                args = selectionArgs;
                if (sortOrder == null) {
                    sortOrder = COLUMN_ID + " ASC";
                }
                break;
            case PHOTO:
                table = TABLE_PHOTOS;
                where = and(COLUMN_ALBUM_ID + "=" + albumId(uri) + " AND " + COLUMN_ID + "=" + ContentUris.parseId(uri), selection);
                args = selectionArgs;
                break;
            default:
                return null;
        }
        Cursor cursor = mDb.query(table, projection, where, args, null, null, sortOrder);
        Context context = getContext();
        if (context != null) {
            cursor.setNotificationUri(context.getContentResolver(), ALBUMS_URI);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long now = System.currentTimeMillis();
        switch (MATCHER.match(uri)) {
            case ALBUMS: {
                String name = (values == null) ? null : values.getAsString(COLUMN_DISPLAY_NAME);
                if (name == null || name.isEmpty()) {
                    return null;
                }
                Integer shared = values.getAsInteger(COLUMN_IS_SHARED);
                boolean isShared = shared != null && shared.intValue() == 1;
                if (isShared && mApiVersion < API_VERSION_SHARED_ALBUM) {
                    return null;
                }
                ContentValues row = new ContentValues();
                row.put(COLUMN_DISPLAY_NAME, name);
                row.put(COLUMN_IS_SHARED, isShared ? 1 : 0);
                row.put(COLUMN_DATE_ADDED, now);
                if (isShared) {
                    row.put(COLUMN_WEB_ALBUM_URL, "https://" + WEB_HOST + "/albums/" + newToken());
                }
                long id = mDb.insert(TABLE_ALBUMS, null, row);
                if (id < 0) {
                    return null;
                }
                notifyAlbums();
                return ContentUris.withAppendedId(ALBUMS_URI, id);
            }
            case PHOTOS: {
                long albumId = albumId(uri);
                if (!albumExists(albumId)) {
                    return null;
                }
                String name = (values == null) ? null : values.getAsString(COLUMN_DISPLAY_NAME);
                if (name == null || name.isEmpty()) {
                    return null;
                }
                ContentValues row = new ContentValues();
                row.put(COLUMN_ALBUM_ID, albumId);
                row.put(COLUMN_DISPLAY_NAME, name);
                row.put(COLUMN_MIME_TYPE, values.getAsString(COLUMN_MIME_TYPE));
                row.put(COLUMN_SIZE, values.getAsLong(COLUMN_SIZE));
                row.put(COLUMN_DATE_ADDED, now);
                long id = mDb.insert(TABLE_PHOTOS, null, row);
                if (id < 0) {
                    return null;
                }
                notifyAlbums();
                return ContentUris.withAppendedId(uri, id);
            }
            default:
                return null;
        }
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        switch (MATCHER.match(uri)) {
            case ALBUM: {
                long albumId = ContentUris.parseId(uri);
                deletePhotos(COLUMN_ALBUM_ID + "=" + albumId);
                count = mDb.delete(TABLE_ALBUMS, COLUMN_ID + "=" + albumId, null);
                break;
            }
            case PHOTO:
                count = deletePhotos(COLUMN_ALBUM_ID + "=" + albumId(uri) + " AND " + COLUMN_ID + "=" + ContentUris.parseId(uri));
                break;
            default:
                return 0;
        }
        if (count > 0) {
            notifyAlbums();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case ALBUMS:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".album";
            case ALBUM:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + ".album";
            case PHOTOS:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".photo";
            case PHOTO: {
                String type = photoMimeType(albumId(uri), ContentUris.parseId(uri));
                return (type != null) ? type : "application/octet-stream";
            }
            default:
                return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != PHOTO) {
            throw new FileNotFoundException("no file at " + uri);
        }
        long albumId = albumId(uri);
        long photoId = ContentUris.parseId(uri);
        synchronized (this) {
            if (!photoExists(albumId, photoId)) {
                throw new FileNotFoundException("no photo " + uri);
            }
        }
        File file = photoFile(albumId, photoId);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new FileNotFoundException("cannot create " + dir);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (METHOD_GET_API_VERSION.equals(method)) {
            Bundle result = new Bundle();
            result.putInt(EXTRA_API_VERSION, mApiVersion);
            return result;
        }
        return null;
    }

    // =============================================================================================

    private static long albumId(Uri uri) {
        return Long.parseLong(uri.getPathSegments().get(1));
    }

    private static String and(String a, String b) {
        return (b == null || b.isEmpty()) ? a : "(" + a + ") AND (" + b + ")";
    }

    private boolean albumExists(long albumId) {
        Cursor c = mDb.query(TABLE_ALBUMS, new String[]{COLUMN_ID}, COLUMN_ID + "=" + albumId, null, null, null, null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    private boolean photoExists(long albumId, long photoId) {
        Cursor c = mDb.query(TABLE_PHOTOS, new String[]{COLUMN_ID},
                COLUMN_ALBUM_ID + "=" + albumId + " AND " + COLUMN_ID + "=" + photoId, null, null, null, null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    private String photoMimeType(long albumId, long photoId) {
        Cursor c = mDb.query(TABLE_PHOTOS, new String[]{COLUMN_MIME_TYPE},
                COLUMN_ALBUM_ID + "=" + albumId + " AND " + COLUMN_ID + "=" + photoId, null, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private int deletePhotos(String where) {
        Cursor c = mDb.query(TABLE_PHOTOS, new String[]{COLUMN_ALBUM_ID, COLUMN_ID}, where, null, null, null, null);
        try {
            while (c.moveToNext()) {
                File file = photoFile(c.getLong(0), c.getLong(1));
                if (file.exists() && !file.delete()) {
                    file.deleteOnExit();
                }
            }
        } finally {
            c.close();
        }
        return mDb.delete(TABLE_PHOTOS, where, null);
    }

    private File photoFile(long albumId, long photoId) {
        return new File(new File(mPhotoDir, String.valueOf(albumId)), String.valueOf(photoId));
    }

    private String newToken() {
        byte[] bytes = new byte[8];
        mRandom.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02x", b & 0xFF));
        }
        return sb.toString();
    }

    private void notifyAlbums() {
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(ALBUMS_URI, null);
        }
    }
}
