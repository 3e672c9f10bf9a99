/*
 * Computes one thumbnail in the background and stores it on the entry itself, so the grid reads it
 * from the object it already shows. loadInBackground returns at once for a null entry or one
 * already tried. Otherwise it picks a decode path by the lower-case extension and decodes at about
 * the width of one grid column. In every case it then marks the entry as tried, with a null bitmap
 * when nothing could be made.
 */
package jp.co.dradania.exilimconnectnext.media;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Loads the thumbnail of one media browser entry and sets it on that entry (the same object the
 * grid shows). Movies: the platform's video thumbnail, or for Photo-JPEG MOVs the first frame;
 * pictures: the image decoded at about the size of a grid cell; anything else: no thumbnail.
 * A null entry gives null.
 */
public class ImageFileWithThumbnailLoader extends AsyncTaskLoader<ImageFileWithThumbnail> {

    private static final String TAG = "ThumbnailLoader";

    /**
     * Must match the media browser's number of columns.
     */
    private static final int NUM_OF_COLUMNS = 3;

    private final ImageFileWithThumbnail mItem;

    public ImageFileWithThumbnailLoader(Context context, ImageFileWithThumbnail item) {
        super(context);
        mItem = item;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public ImageFileWithThumbnail loadInBackground() {
        if (mItem == null) {
            return null;
        }
        if (mItem.hasThumbnail()) {
            return mItem;
        }

        Bitmap bitmap = null;
        File file = mItem.getFile();
        try {
            // Folders and missing files skip all decoding but still get setBitmap(null), so they
            // are not asked for again.
            if (file.isFile()) {
                String ext = extension(file.getName());
                // Target cell width, e.g. a 1080-pixel-wide screen gives 1080 / 3 = 360; max(1,
                // ...) keeps it positive for the sample size loop.
                int cellSize = Math.max(1,
                        getContext().getResources().getDisplayMetrics().widthPixels / NUM_OF_COLUMNS);
                if (isMovie(ext)) {
                    bitmap = ThumbnailUtils.createVideoThumbnail(file.getPath(),
                            MediaStore.Images.Thumbnails.MINI_KIND);
                    // When the platform gives no thumbnail for a MOV, readFirstJpegFrame returns
                    // the first frame only for Photo-JPEG video and null for any other, leaving
                    // the bitmap null.
                    if (bitmap == null && ext.equals("mov")) {
                        byte[] jpeg = MovTranscoder.readFirstJpegFrame(file.getPath());
                        if (jpeg != null) {
                            bitmap = decodeSampled(jpeg, cellSize);
                        }
                    }
                } else if (isPicture(ext)) {
                    bitmap = decodeSampled(file.getPath(), cellSize);
                }
            }
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            // OutOfMemoryError is caught as well, so a huge picture leaves the entry with no
            // thumbnail instead of ending the load.
            Log.w(TAG, "no thumbnail for " + file + ": " + e);
            bitmap = null;
        }

        mItem.setBitmap(bitmap);
        return mItem;
    }

    private static Bitmap decodeSampled(String path, int cellSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, cellSize);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static Bitmap decodeSampled(byte[] data, int cellSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = sampleSize(options, cellSize);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * @return the largest power of two that keeps the shorter side at least cellSize.
     */
    private static int sampleSize(BitmapFactory.Options bounds, int cellSize) {
        int shorter = Math.min(bounds.outWidth, bounds.outHeight);
        int sample = 1;
        // Doubles the sample while the shorter side divided by it still reaches the cell: a
        // 4000x3000 photo with cellSize 360 passes 1500, 750 and 375 (sample 8) and stops at 187,
        // so it decodes to about 500x375.
        while (shorter / (sample * 2) >= cellSize) {
            sample *= 2;
        }
        return sample;
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        // "CIMG0001.JPG" gives "jpg" and "a.b.MOV" gives "mov"; a name with no dot gives "", which
        // matches neither list.
        return dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
    }

    private static boolean isMovie(String ext) {
        return ext.equals("mov") || ext.equals("mp4") || ext.equals("m4v") || ext.equals("3gp");
    }

    private static boolean isPicture(String ext) {
        return ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif")
                || ext.equals("bmp") || ext.equals("webp");
    }
}
