package jp.co.dradania.exilimconnectnext.ui;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: the phone's media store, which Robolectric lacks. Rows live in memory; a row's file
 * is the path in its _data column, opened for the app as the system's provider does. It makes no
 * thumbnails (getType is unknown, so typed opens fail as for an unreadable file).
 */
public class PhoneMediaStore extends ContentProvider {

    final List<Row> rows = new ArrayList<>();

    static final class Row {
        final Uri uri;
        final Map<String, Object> values = new LinkedHashMap<>();

        Row(Uri uri) {
            this.uri = uri;
        }
    }

    static PhoneMediaStore install() {
        return Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Uri rowUri = ContentUris.withAppendedId(uri, rows.size() + 1);
        Row row = new Row(rowUri);
        for (String key : values.keySet()) {
            row.values.put(key, values.get(key));
        }
        rows.add(row);
        return rowUri;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        Row row = find(uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        if (row != null) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.values.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Row row = find(uri);
        if (row == null) {
            return 0;
        }
        for (String key : values.keySet()) {
            row.values.put(key, values.get(key));
        }
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Row row = find(uri);
        return row != null && rows.remove(row) ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Row row;
        synchronized (this) {
            row = find(uri);
        }
        if (row == null || row.values.get(MediaStore.MediaColumns.DATA) == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File((String) row.values.get(MediaStore.MediaColumns.DATA)),
                ParcelFileDescriptor.parseMode(mode));
    }

    synchronized Row find(Uri uri) {
        for (Row row : rows) {
            if (row.uri.equals(uri)) {
                return row;
            }
        }
        return null;
    }
}
