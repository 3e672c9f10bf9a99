package jp.co.dradania.exilimconnectnext.scene;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.dradania.exilimconnectnext.util.CloseableUtil;
import jp.co.dradania.exilimconnectnext.util.FileUtil;

/**
 * Client of the album ContentProvider of the SCENE app (another app).
 *
 * The contract (authority, URIs, columns, methods):
 * <ul>
 * <li>{@link #ALBUMS_URI} content://AUTHORITY/albums: query lists the albums (columns _id,
 * _display_name, web_album_url, is_shared); insert {_display_name[, is_shared=1]} creates one
 * and returns content://AUTHORITY/albums/&lt;id&gt;.</li>
 * <li>content://AUTHORITY/albums/&lt;id&gt;: query gives that album.</li>
 * <li>content://AUTHORITY/albums/&lt;id&gt;/photos ({@link #createPhotoAddUri}): insert
 * {_display_name, mime_type, _size} returns content://AUTHORITY/albums/&lt;id&gt;/photos/&lt;photoId&gt;,
 * whose bytes the client then writes through openOutputStream.</li>
 * <li>call("get_api_version") returns a Bundle with int "api_version" (2 and later support shared
 * albums).</li>
 * </ul>
 * Every method returns a failure value (false, -1, null, an empty list) rather than throwing when
 * the app is missing or refuses.
 */
public class SceneAlbumApi {
    private static final String TAG = SceneAlbumApi.class.getSimpleName();

    /** Package of the SCENE app, which hosts the provider. */
    public static final String PACKAGE_NAME = "jp.co.dradania.scene";

    /** Authority of the SCENE album provider. */
    public static final String AUTHORITY = "jp.co.dradania.scene.albumprovider";

    private static final Uri BASE_URI = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).build();

    private static final String PATH_ALBUMS = "albums";
    private static final String PATH_PHOTOS = "photos";

    /** All albums: content://jp.co.dradania.scene.albumprovider/albums */
    public static final Uri ALBUMS_URI = Uri.withAppendedPath(BASE_URI, PATH_ALBUMS);

    // Album columns
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_DISPLAY_NAME = "_display_name";
    private static final String COLUMN_WEB_ALBUM_URL = "web_album_url";
    private static final String COLUMN_IS_SHARED = "is_shared";

    // Photo columns (insert only)
    private static final String COLUMN_MIME_TYPE = "mime_type";
    private static final String COLUMN_SIZE = "_size";

    private static final String[] ALBUM_PROJECTION = {
            COLUMN_ID, COLUMN_DISPLAY_NAME, COLUMN_WEB_ALBUM_URL, COLUMN_IS_SHARED
    };

    // Provider call
    private static final String METHOD_GET_API_VERSION = "get_api_version";
    private static final String EXTRA_API_VERSION = "api_version";

    /** First API version with shared albums (web_album_url). */
    private static final int API_VERSION_SHARED_ALBUM = 2;

    private static final int COPY_BUFFER_SIZE = 64 * 1024;

    /**
     * An album of the SCENE app.
     */
    public static class Album {
        /** Album id in the provider. */
        public long id;
        /** Name shown to the user. */
        public String name;
        /** Web address of a shared album; null for a private album. */
        public String webAlbumUrl;

        @Override
        public String toString() {
            return "Album{id=" + id + ", name=" + name + ", webAlbumUrl=" + webAlbumUrl + "}";
        }
    }

    private final Context mContext;
    private final List<Album> mAlbums = new ArrayList<>();

    /**
     * Whether this platform can talk to the provider (ContentResolver.call needs API 11). Whether
     * the SCENE app is installed and accepts this app is told by {@link #ensureAuthorized()}.
     */
    public static boolean isAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public SceneAlbumApi(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Content URI that photos are added to with {@link #addPhoto(Uri, File)}.
     */
    public static Uri createPhotoAddUri(long albumId) {
        return ALBUMS_URI.buildUpon()
                .appendPath(String.valueOf(albumId))
                .appendPath(PATH_PHOTOS)
                .build();
    }

    /**
     * True when the SCENE album provider is installed and this app holds the permissions it
     * declares, so that queries and inserts can succeed.
     */
    public boolean ensureAuthorized() {
        ProviderInfo info = findProvider();
        if (info == null) {
            Log.w(TAG, "ensureAuthorized: provider " + AUTHORITY + " not found.");
            return false;
        }
        if (!hasPermission(info.readPermission) || !hasPermission(info.writePermission)) {
            Log.w(TAG, "ensureAuthorized: permission missing (read=" + info.readPermission
                    + ", write=" + info.writePermission + ")");
            return false;
        }
        return true;
    }

    /**
     * The provider's API version, or defaultValue when it can't be asked.
     */
    public int getVersion(Context context, int defaultValue) {
        if (!isAvailable()) {
            return defaultValue;
        }
        try {
            Bundle result = context.getContentResolver().call(BASE_URI, METHOD_GET_API_VERSION, null, null);
            if (result != null && result.containsKey(EXTRA_API_VERSION)) {
                return result.getInt(EXTRA_API_VERSION, defaultValue);
            }
        } catch (RuntimeException e) {
            // IllegalArgumentException when the provider is missing, SecurityException when it
            // refuses.
            Log.w(TAG, "getVersion failed. " + e);
        }
        return defaultValue;
    }

    /**
     * Reads the album list from the provider. On success {@link #getAlbums()} returns it.
     *
     * @return false when the provider can't be read (the previous list is kept)
     */
    public boolean loadAlbums() {
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(ALBUMS_URI, ALBUM_PROJECTION, null, null, null);
            if (cursor == null) {
                Log.w(TAG, "loadAlbums: no cursor.");
                return false;
            }
            List<Album> albums = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                albums.add(readAlbum(cursor));
            }
            synchronized (mAlbums) {
                mAlbums.clear();
                mAlbums.addAll(albums);
            }
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "loadAlbums failed. " + e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The albums read by the last successful {@link #loadAlbums()}, in the provider's order; empty
     * before that.
     */
    public List<Album> getAlbums() {
        synchronized (mAlbums) {
            return new ArrayList<>(mAlbums);
        }
    }

    /**
     * Reads one album from the provider.
     *
     * @return the album, or null when it does not exist or can't be read
     */
    public Album getAlbum(long albumId) {
        Cursor cursor = null;
        try {
            Uri uri = ContentUris.withAppendedId(ALBUMS_URI, albumId);
            cursor = mContext.getContentResolver().query(uri, ALBUM_PROJECTION, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return readAlbum(cursor);
            }
            return null;
        } catch (RuntimeException e) {
            Log.w(TAG, "getAlbum(" + albumId + ") failed. " + e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Creates a private album.
     *
     * @return the new album's id, or -1 on failure
     */
    public int addAlbum(String name) {
        long id = insertAlbum(name, false);
        if (id > Integer.MAX_VALUE) {
            Log.e(TAG, "addAlbum: id " + id + " does not fit an int.");
            return -1;
        }
        return (int) id;
    }

    /**
     * Creates a shared album, which gets a web address (see {@link Album#webAlbumUrl}). Needs API
     * version 2 or later.
     *
     * @return the new album's id, or -1 on failure
     */
    public long addSharedAlbum(String name) {
        if (getVersion(mContext, 0) < API_VERSION_SHARED_ALBUM) {
            Log.w(TAG, "addSharedAlbum: shared albums are not supported.");
            return -1;
        }
        return insertAlbum(name, true);
    }

    /**
     * Adds a copy of the file to the album whose photo URI is given (see
     * {@link #createPhotoAddUri(long)}).
     *
     * @return the new photo's content URI, or null on failure
     */
    public Uri addPhoto(Uri photoAddUri, File file) {
        if (photoAddUri == null || file == null || !file.isFile()) {
            Log.w(TAG, "addPhoto: nothing to add (" + photoAddUri + ", " + file + ")");
            return null;
        }
        ContentResolver resolver = mContext.getContentResolver();
        Uri photoUri;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_DISPLAY_NAME, file.getName());
            values.put(COLUMN_MIME_TYPE, getMimeType(file));
            values.put(COLUMN_SIZE, file.length());
            photoUri = resolver.insert(photoAddUri, values);
        } catch (RuntimeException e) {
            Log.w(TAG, "addPhoto: insert failed. " + e);
            return null;
        }
        if (photoUri == null) {
            Log.w(TAG, "addPhoto: insert refused for " + photoAddUri);
            return null;
        }

        InputStream in = null;
        OutputStream out = null;
        boolean written = false;
        try {
            in = new FileInputStream(file);
            out = resolver.openOutputStream(photoUri, "w");
            if (out != null) {
                byte[] buffer = new byte[COPY_BUFFER_SIZE];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
                out.flush();
                written = true;
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "addPhoto: write failed. " + e);
        } finally {
            CloseableUtil.close(in);
            CloseableUtil.close(out);
        }

        if (!written) {
            // Drops the empty entry the insert made.
            try {
                resolver.delete(photoUri, null, null);
            } catch (RuntimeException e) {
                Log.w(TAG, "addPhoto: cleanup failed. " + e);
            }
            return null;
        }
        return photoUri;
    }

    private long insertAlbum(String name, boolean shared) {
        if (name == null || name.isEmpty()) {
            return -1;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_DISPLAY_NAME, name);
            if (shared) {
                values.put(COLUMN_IS_SHARED, 1);
            }
            Uri uri = mContext.getContentResolver().insert(ALBUMS_URI, values);
            if (uri == null) {
                Log.w(TAG, "insertAlbum(" + name + "): refused.");
                return -1;
            }
            return ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            // Also NumberFormatException / UnsupportedOperationException from parseId.
            Log.w(TAG, "insertAlbum(" + name + ") failed. " + e);
            return -1;
        }
    }

    private static Album readAlbum(Cursor cursor) {
        Album album = new Album();
        album.id = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID));
        int nameIndex = cursor.getColumnIndex(COLUMN_DISPLAY_NAME);
        album.name = (nameIndex >= 0) ? cursor.getString(nameIndex) : null;
        int urlIndex = cursor.getColumnIndex(COLUMN_WEB_ALBUM_URL);
        album.webAlbumUrl = (urlIndex >= 0 && !cursor.isNull(urlIndex)) ? cursor.getString(urlIndex) : null;
        return album;
    }

    private ProviderInfo findProvider() {
        try {
            return mContext.getPackageManager().resolveContentProvider(AUTHORITY, 0);
        } catch (RuntimeException e) {
            Log.w(TAG, "findProvider failed. " + e);
            return null;
        }
    }

    private boolean hasPermission(String permission) {
        if (permission == null) {
            return true;
        }
        return mContext.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    private static String getMimeType(File file) {
        String extension = FileUtil.pathExtension(file);
        if (extension != null) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
            if (type != null) {
                return type;
            }
        }
        return "application/octet-stream";
    }
}
