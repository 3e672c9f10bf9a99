/*
 * Stand-in for the phone's media store (the "media" authority, MediaStore.AUTHORITY) as the app
 * knows it at target SDK 29 with legacy storage: the file-path media store. A row keeps the values
 * the app inserts, _data (the file's path) included, which Robolectric's own provider refuses;
 * writing through a row's Uri writes the file at its _data path. Rows are kept per table (the
 * Uri's path without the row id) and read back by row or by table. AndroidHost.preparePhone
 * registers it when the app starts.
 */
package stubs.start;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Shadows;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class MediaStoreProvider extends ContentProvider {

    private final Map<String, Map<Long, ContentValues>> mTables = new LinkedHashMap<String, Map<Long, ContentValues>>();
    private long mNextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private static String tableOf(Uri uri) {
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            String path = uri.getPath();
            return path.substring(0, path.length() - last.length() - 1);
        }
        return uri.getPath();
    }

    private static long idOf(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
    }

    /** The rows the Uri names: one row, or all rows of a table. */
    private List<Map.Entry<Long, ContentValues>> select(Uri uri) {
        List<Map.Entry<Long, ContentValues>> result = new ArrayList<Map.Entry<Long, ContentValues>>();
        Map<Long, ContentValues> t = mTables.get(tableOf(uri));
        if (t == null) {
            return result;
        }
        long id = idOf(uri);
        for (Map.Entry<Long, ContentValues> e : t.entrySet()) {
            if (id < 0 || e.getKey() == id) {
                result.add(e);
            }
        }
        return result;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<Map.Entry<Long, ContentValues>> rows = select(uri);
        String[] columns = projection;
        if (columns == null) {
            List<String> all = new ArrayList<String>();
            all.add(MediaStore.MediaColumns._ID);
            for (Map.Entry<Long, ContentValues> e : rows) {
                for (String k : e.getValue().keySet()) {
                    if (!all.contains(k)) {
                        all.add(k);
                    }
                }
            }
            columns = all.toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map.Entry<Long, ContentValues> e : rows) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = MediaStore.MediaColumns._ID.equals(columns[i]) ? e.getKey() : e.getValue().get(columns[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // no thumbnails are made, so typed opens fail as for an unreadable file
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String table = tableOf(uri);
        Map<Long, ContentValues> t = mTables.get(table);
        if (t == null) {
            t = new LinkedHashMap<Long, ContentValues>();
            mTables.put(table, t);
        }
        long id = mNextId++;
        final ContentValues row = new ContentValues(values);
        t.put(id, row);
        Uri rowUri = ContentUris.withAppendedId(uri.buildUpon().path(table).build(), id);
        if (row.getAsString(MediaStore.MediaColumns.DATA) != null) {
            // Writing through the row's Uri writes its _data file. (Robolectric's ContentResolver
            // takes a registered stream first; a ParcelFileDescriptor from openFile cannot be
            // closed without opening java.io to Robolectric.)
            Shadows.shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(rowUri,
                    new Supplier<OutputStream>() {
                        @Override
                        public OutputStream get() {
                            try {
                                return new FileOutputStream(row.getAsString(MediaStore.MediaColumns.DATA));
                            } catch (IOException e) {
                                return null;
                            }
                        }
                    });
        }
        return rowUri;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<Map.Entry<Long, ContentValues>> rows = select(uri);
        Map<Long, ContentValues> t = mTables.get(tableOf(uri));
        for (Map.Entry<Long, ContentValues> e : rows) {
            t.remove(e.getKey());
        }
        return rows.size();
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<Map.Entry<Long, ContentValues>> rows = select(uri);
        for (Map.Entry<Long, ContentValues> e : rows) {
            e.getValue().putAll(values);
        }
        return rows.size();
    }
}
