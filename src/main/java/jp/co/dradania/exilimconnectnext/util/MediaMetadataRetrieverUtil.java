/*
 * Reads a media file's duration, creation date, video size and rotation through
 * MediaMetadataRetriever. Each call uses its own retriever and releases it before returning.
 * Duration and rotation turn a missing or unparseable value into -1 and 0; errors from parsing the
 * size reach the caller.
 */
package jp.co.dradania.exilimconnectnext.util;

import java.io.IOException;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.util.Date;

public class MediaMetadataRetrieverUtil {
    private static final String TAG = MediaMetadataRetrieverUtil.class.getSimpleName();

    public static final class VideoSize {
        public final float width;
        public final float height;

        public VideoSize(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    public static long findDurationUs(String pathName){
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(pathName);

        long durationUs;
        try {
            // The metadata duration is in milliseconds and is scaled to microseconds, so "1500"
            // gives 1500000. A missing value reaches parseLong as null and, like non-numeric text,
            // yields -1.
            durationUs = Long.parseLong(retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            durationUs = -1;
        } finally {
            // Released in finally, so the retriever is freed whether or not parsing succeeded.
            releaseRetriever(retriever);
        }
        return durationUs;
    }

    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // The metadata is already read; a failed release loses nothing.
        }
    }

    /**
     * Find movie creation time from file path string.
     * @return DateTime
     */
    public static Date findCreationTime(String pathName){
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(pathName);
        final String mediaCreationTime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        releaseRetriever(retriever);
        // The raw date string goes to DateFormatUtil.dateFromIso8601 unchanged, so that method
        // decides what a missing or oddly formatted date becomes.
        return DateFormatUtil.dateFromIso8601(mediaCreationTime);
    }

    /**
     *  Find video size from file path string.
     * @return VideoSize
     */
    public static VideoSize extractVideoSize(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        String videoSizeWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String videoSizeHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        try {
            // Released before parsing, so the retriever is freed even when a parse below throws.
            retriever.release();
        } catch (IOException e) {
            // The sizes are already read; a failed release loses nothing.
        }
        // A missing dimension makes parseFloat throw NullPointerException, and non-numeric text
        // makes it throw NumberFormatException; neither is caught here.
        float videoWidth = Float.parseFloat(videoSizeWidth);
        float videoHeight = Float.parseFloat(videoSizeHeight);
        return new VideoSize(videoWidth, videoHeight);
    }

    /**
     * Find orientationHint
     * @param pathName : video path
     * @return orientation
     */
    public static int getOrientationHint(final String pathName) {
        String degrees = null;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(pathName);
            degrees = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // Returns the rotation in degrees as stored; the finally block still releases the
            // retriever after this value is computed.
            return Integer.parseInt(degrees);
        } catch (NumberFormatException e) {
            Log.w(TAG, "METADATA_KEY_VIDEO_ROTATION: \"" + degrees + " caught exception: "
                    + e);
        } catch (RuntimeException e) {
            // Other runtime failures, such as setDataSource rejecting the path, are logged and
            // also lead to 0.
            Log.w(TAG, "getOrientationHint(" + pathName + ") caught exception: " + e);
            e.printStackTrace();
        } finally {
            if (retriever != null) {
                releaseRetriever(retriever);
            }
        }
        // 0 is the result for a missing or unreadable rotation.
        return 0;
    }

}
