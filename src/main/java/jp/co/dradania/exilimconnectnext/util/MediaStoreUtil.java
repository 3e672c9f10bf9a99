/*
 * Wraps Android MediaStore access for media files the app saves. insert creates a row in the video
 * or image table chosen by MIME type; update later refreshes that row from the file's EXIF date
 * and orientation; registThumbnail asks MediaStore for a thumbnail and, for images, stores a
 * 50-pixel micro thumbnail. getMediaContentPath reads one column of the row a content URI points
 * to, and update uses it to find the file for EXIF reading. The expected order is insert first,
 * then update and registThumbnail with the returned URI, both of which do nothing on a null URI;
 * most failures are logged rather than thrown.
 */
package jp.co.dradania.exilimconnectnext.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaStoreUtil {
    private static final String TAG = MediaStoreUtil.class.getSimpleName();

    /*** Method *****************************************************************************************************************************************************/
    // Register content data to MediaStore.
    public static Uri insert(Context context, String fileType, File file, String caption, Location location, Date dateTaken) {
        // Returns the new row's content URI, or null when fileType is neither a video nor an image
        // MIME type or when the provider's insert itself returns null.
        Uri uri = null;

        // Video is checked before image, and the table URI chosen here is later replaced by the
        // inserted row's URI.
        if (isVideoType(fileType)) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if (isImageType(fileType)) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        if (uri != null) {
            ContentValues values = new ContentValues();

            // Set contentValues.
            if (dateTaken == null) {
                // A missing capture time falls back to the current time, so all three date columns
                // are always filled.
                dateTaken = new Date();
            }
            // DATE_TAKEN is stored in milliseconds but DATE_ADDED and DATE_MODIFIED in seconds, so
            // 1234567 ms gives 1234 s for the latter two.
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken.getTime());
            values.put(MediaStore.MediaColumns.DATE_ADDED, dateTaken.getTime() / 1000);
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateTaken.getTime() / 1000);
            values.put(MediaStore.Images.ImageColumns.DESCRIPTION, caption);
            // Latitude and longitude are written only when a location is given; otherwise the
            // columns are left unset.
            if (location != null) {
                values.put(MediaStore.Images.ImageColumns.LATITUDE, location.getLatitude());
                values.put(MediaStore.Images.ImageColumns.LONGITUDE, location.getLongitude());
            }
            if (file != null) {
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            values.put(MediaStore.MediaColumns.MIME_TYPE, fileType);
            values.put(MediaStore.MediaColumns.TITLE, FileUtil.stringByDeletingPathExtension(file));

            Log.d(TAG, "Will insert: " + values);
            uri = context.getContentResolver().insert(uri, values);
        } else {
            uri = null;
        }

        return uri;
    }

    // Update content data to MediaStore.
    public static void update(Context context, Uri uri, File file, boolean includeGps) {
        // A null URI, such as a failed insert, makes the whole update a no-op.
        if (uri != null) {
            long fileSize = 0;
            boolean updateFileSize = false;
            String dateTimeString = null;
            int orientation = 0;
            try {
                // The EXIF source is the path stored in the MediaStore row, while the file
                // argument only supplies the size.
                String filePath = getMediaContentPath(uri, MediaStore.MediaColumns.DATA, context);
                if (filePath != null) {
                    fileSize = file.length();
                    ExifInterface exif = new ExifInterface(filePath);
                    dateTimeString = exif.getAttribute(ExifInterface.TAG_DATETIME);
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                } else {
                    Log.w(TAG, "getLocalPath() returns null in update().");
                }
            } catch (Exception e) {
                // Any failure here leaves the defaults: size 0, no date string and orientation 0,
                // which skips the matching updates below.
                Log.e(TAG, "exifInterface.getAttributeInt failed. " + e);
            }

            ContentValues values = new ContentValues();

            if (dateTimeString != null) {
                // EXIF DateTime uses colons in the date part and is parsed in the device's default
                // time zone; an unparsable string just leaves the date columns alone.
                DateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                Date date = null;
                try {
                    date = dateFormat.parse(dateTimeString);
                } catch (Exception e) {
                    Log.e(TAG, "dateFormat.parse failed. " + e);
                }
                if (date != null) {
                    values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, date.getTime());
                    values.put(MediaStore.MediaColumns.DATE_ADDED, date.getTime() / 1000);
                    values.put(MediaStore.MediaColumns.DATE_MODIFIED, date.getTime() / 1000);
                    // Despite its name, this flag gates the whole provider update, not only the
                    // size.
                    updateFileSize = true;
                }
            }

            // ORIENTATION_UNDEFINED is 0, the same as the default when the tag is missing, so a
            // missing tag skips this. Any other value, including ORIENTATION_NORMAL, writes a
            // degree, with normal and mirrored values mapping to 0.
            if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                int degree = 0;
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                    default:
                        degree = 0;
                        break;
                }
                values.put(MediaStore.Images.ImageColumns.ORIENTATION, degree);
                updateFileSize = true;
            }

            // The size is sent only together with a date or orientation change; a size alone never
            // triggers the update.
            if (fileSize > 0) {
                values.put(MediaStore.MediaColumns.SIZE, fileSize);
            }

            if (updateFileSize) {
                try {
                    Log.d(TAG, "Will update: " + values);
                    int rows = context.getContentResolver().update(uri, values, null, null);
                    Log.d(TAG, rows + " rows updated (" + uri + "): " + values);
                } catch (Exception e) {
                    Log.e(TAG, "mContentResolver.update failed. " + e);
                }
            }
        }
    }

    // Register thumbnail image to MediaStore.
    public static void registThumbnail(Context context, Uri uri, boolean video) {
        if (uri != null) {
            // The row id is the URI's last path segment; parseId throws for a URI that does not
            // end in a number.
            long id = ContentUris.parseId(uri);
            ContentResolver cr = context.getContentResolver();

            // Create manual MicroThumb.
            Bitmap origThumb = null;
            if (video) {
                // Asking for MINI_KIND makes MediaStore return, and if needed generate, the
                // standard mini thumbnail for this id.
                origThumb = MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
            } else {
                origThumb = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            }
            // Only images get a hand-made micro thumbnail; for video the fetched bitmap is not
            // stored.
            if (!video && origThumb != null) {
                Matrix matrix = new Matrix();
                // Each axis is scaled separately to 50 pixels, so a 512x384 thumbnail becomes
                // 50x50 and the aspect ratio is not kept.
                matrix.setScale(50f / origThumb.getWidth(), 50f / origThumb.getHeight());
                Bitmap microThumb = Bitmap.createBitmap(origThumb, 0, 0, origThumb.getWidth(), origThumb.getHeight(), matrix, true);

                ContentValues values = new ContentValues(4);
                values.put(MediaStore.Images.Thumbnails.KIND, MediaStore.Images.Thumbnails.MICRO_KIND);
                values.put(MediaStore.Images.Thumbnails.IMAGE_ID, (int) id);
                values.put(MediaStore.Images.Thumbnails.WIDTH, microThumb.getHeight());
                values.put(MediaStore.Images.Thumbnails.HEIGHT, microThumb.getWidth());

                Log.d(TAG, "registThumbnail: will insert " + values);

                // The thumbnail row is inserted first so that its URI can be opened for writing
                // the JPEG data, at quality 100.
                Uri microThumbUri = cr.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, values);
                OutputStream thumbOut = null;
                try {
                    thumbOut = cr.openOutputStream(microThumbUri);
                    microThumb.compress(Bitmap.CompressFormat.JPEG, 100, thumbOut);
                } catch (Exception e) {
                    Log.e(TAG, "microThumb.compress failed. " + e);
                } finally {
                    // The stream is closed whether compress succeeded or threw.
                    CloseableUtil.close(thumbOut);
                }
            }
        }
    }

    // Get content path from MediaStore.
    public static String getMediaContentPath(Uri uri, String columnName, Context context) {
        String[] projection = { columnName };
        // Returns null when the query fails, the column is absent or there is no row; only the
        // first row's value is read.
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            Log.e(TAG, "contentResolver.query failed. returns null.");
            return null;
        }

        try {
            int columnIndex = cursor.getColumnIndex(columnName);
            if (columnIndex < 0) {
                Log.e(TAG, "cursor.getColumnIndex failed.");
                return null;
            }
            if (!cursor.moveToFirst()) {
                Log.e(TAG, "cursor.moveToFirst failed.");
                return null;
            }

            String path = cursor.getString(columnIndex);
            return path;
        } finally {
            // The cursor is closed on every return path, including the early null returns.
            cursor.close();
        }
    }

    // Judge media type.
    public static boolean isVideoType(String mimeType) {
        // The check is a case-sensitive prefix match, so "video/mp4" is true but "Video/mp4" is
        // false.
        if (mimeType == null) return false;
        return mimeType.startsWith("video/");
    }
    public static boolean isImageType(String mimeType) {
        if (mimeType == null) return false;
        return mimeType.startsWith("image/");
    }

}
