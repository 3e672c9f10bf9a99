/*
 * Stores Location fixes in a content provider, keyed by image capture time, and reads them back,
 * keeping the row count capped. insert removes any row with the same capture time, writes the
 * receive time and every Location field, then calls checkMaxNumber to trim the rows with the
 * oldest receive times beyond mMaxCount. getLocationWithImageCaptureTime rebuilds a Location from
 * the first matching row. putContentValuesWithLocation and fillLocationWithCursor use the same
 * column names, so a column added to one must be added to the other.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

public class GeoTagMgr {
    private static final String TAG = GeoTagMgr.class.getSimpleName();
    private static final Uri CONTENT_URI = GeoTagProvider.GeoTagColumns.CONTENT_URI;

    private Context mContext;
    /**
     * Row cap enforced after every insert. With 0, each insert is followed by deleting its own
     * row, since it is then the only row.
     */
    private final int mMaxCount;

    public GeoTagMgr(Context context, int maxCount) {
        mContext = context;
        mMaxCount = maxCount;
    }

    /**
     * Returns null when no row matches or when reading fails; failures are logged, not thrown. The
     * empty provider name is overwritten from the Provider column.
     */
    public Location getLocationWithImageCaptureTime(long imageCaptureTime) {
        Cursor cursor = findCursorByImageCaptureTime(imageCaptureTime);
        Location loc = null;
        try {
            // query can return null, for example when the provider cannot be resolved.
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    loc = new Location("");
                    fillLocationWithCursor(loc, cursor);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception caught in getLocationWithImageCaptureTime: " + e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return loc;
    }

    public Uri insert(long imageCaptureTime, Location loc) {
        Log.v(TAG, "GeoTagMgr.insert(" + imageCaptureTime + ", " + loc + ")");
        Cursor cur = findCursorByImageCaptureTime(imageCaptureTime);
        // A non-null cursor does not mean a row exists: an empty result still leads to the delete,
        // which then removes nothing. This keeps at most one row per capture time.
        if (cur != null) {
            cur.close();
            deleteByImageCaptureTime(imageCaptureTime);
        }

        ContentValues values = new ContentValues();
        Date receivedTime = new Date();
        // The receive time, not the capture time, decides which rows checkMaxNumber removes first.
        values.put("RcvTime", receivedTime.getTime()); //(unit:msec)
        values.put("ImageCaptureTime", imageCaptureTime);
        // loc must be non-null, because every field is read from it.
        putContentValuesWithLocation(values, loc);

        Uri newUri = mContext.getContentResolver().insert(CONTENT_URI, values);
        Log.v(TAG, "inserted " + newUri);

        checkMaxNumber();

        return newUri;
    }

    public void removeAll() {
        int removedCount = mContext.getContentResolver().delete(CONTENT_URI, null, null);
        if (removedCount > 0) {
            Log.v(TAG, "deleted " + removedCount + " rows.");
        }
    }

    private Cursor findCursorByImageCaptureTime(long imageCaptureTime) {
        String selection = "ImageCaptureTime=?";
        // Capture times are compared as bound strings, so 12345 is passed as "12345".
        String[] selectionArgs = new String[]{String.format("%d", imageCaptureTime)};
        return mContext.getContentResolver().query(CONTENT_URI, null, selection, selectionArgs, null);
    }

    private void deleteByImageCaptureTime(long imageCaptureTime) {
        String selection = "ImageCaptureTime=?";
        String[] selectionArgs = new String[]{String.format("%d", imageCaptureTime)};
        int numberOfRowsDeleted = mContext.getContentResolver().delete(CONTENT_URI, selection, selectionArgs);
        if (numberOfRowsDeleted > 0) {
            Log.v(TAG, "deleted " + numberOfRowsDeleted + " rows (Image capture time=" + imageCaptureTime + ").");
        }
    }

    /**
     * 最大件数を超えているので、受信時間が古い順に削除する。
     */
    private void checkMaxNumber() {

        // Example: mMaxCount 3 and 5 rows gives numberOfRowsToRemove 2; the first two ids in
        // ascending RcvTime order are collected and then deleted one at a time by _id.
        final String sortOrder = "RcvTime ASC";

        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, /*selection*/null, /*selectionArgs*/null, sortOrder);
        try {
            if (cursor != null) {

                if (cursor.getCount() > mMaxCount) {

                    int numberOfRowsToRemove = cursor.getCount() - mMaxCount;
                    ArrayList<Integer> rowIds = new ArrayList<Integer>();

                    while (cursor != null && cursor.moveToNext()) {
                        int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                        rowIds.add(rowId);
                        // Stops once enough ids are collected, so newer rows are never read.
                        if (rowIds.size() == numberOfRowsToRemove) {
                            break; //to remove.
                        }
                    }

                    for (int id : rowIds) {
                        int numberOfRowsDeleted = mContext.getContentResolver().delete(CONTENT_URI, "_id=" + id, null);
                        Log.v(TAG, "Did delete id=" + id + ", " + numberOfRowsDeleted + " rows.");
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception caught in checkMaxNumberOfHistorys: " + e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    private void putContentValuesWithLocation(ContentValues values, Location loc) {
        values.put("Provider", loc.getProvider());
        values.put("Time", loc.getTime());
        // ElapsedRealtimeNanos exists from API 17; on older versions the column is neither written
        // nor read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            values.put("ElapsedRealtimeNanos", loc.getElapsedRealtimeNanos());
        }
        values.put("Latitude", loc.getLatitude());
        values.put("Longitude", loc.getLongitude());
        // Each has-flag is stored next to its value, so the reader can tell a real 0 from an
        // absent field.
        values.put("hasAltitude", loc.hasAltitude());
        values.put("Altitude", loc.getAltitude());
        values.put("hasSpeed", loc.hasSpeed());
        values.put("Speed", loc.getSpeed());
        values.put("hasBearing", loc.hasBearing());
        values.put("Bearing", loc.getBearing());
        values.put("hasAccuracy", loc.hasAccuracy());
        values.put("Accuracy", loc.getAccuracy());
    }

    /**
     * Does nothing if either argument is null. getColumnIndexOrThrow throws
     * IllegalArgumentException for a missing column, and the caller catches it.
     */
    private void fillLocationWithCursor(Location loc, Cursor cursor) {
        if (loc != null && cursor != null) {
            loc.setProvider(cursor.getString(cursor.getColumnIndexOrThrow("Provider")));
            loc.setTime(cursor.getLong(cursor.getColumnIndexOrThrow("Time")));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                loc.setElapsedRealtimeNanos(cursor.getLong(cursor.getColumnIndexOrThrow("ElapsedRealtimeNanos")));
            }
            loc.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude")));
            loc.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude")));
            // The stored flag decides between setting the value and clearing it, so a field that
            // was absent before storing is still absent after reading back.
            if (cursor.getInt(cursor.getColumnIndexOrThrow("hasAltitude")) != 0) {
                loc.setAltitude(cursor.getDouble(cursor.getColumnIndexOrThrow("Altitude")));
            } else
                loc.removeAltitude();
            if (cursor.getInt(cursor.getColumnIndexOrThrow("hasSpeed")) != 0) {
                loc.setSpeed(cursor.getFloat(cursor.getColumnIndexOrThrow("Speed")));
            } else
                loc.removeSpeed();
            if (cursor.getInt(cursor.getColumnIndexOrThrow("hasBearing")) != 0) {
                loc.setBearing(cursor.getFloat(cursor.getColumnIndexOrThrow("Bearing")));
            } else
                loc.removeBearing();
            if (cursor.getInt(cursor.getColumnIndexOrThrow("hasAccuracy")) != 0) {
                loc.setAccuracy(cursor.getFloat(cursor.getColumnIndexOrThrow("Accuracy")));
            } else
                loc.removeAccuracy();
        }
    }
}
