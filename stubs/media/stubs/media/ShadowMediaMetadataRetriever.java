/*
 * ShadowMediaMetadataRetriever: stand-in for Android's android.media.MediaMetadataRetriever (the
 * platform's metadata reader), installed for every Robolectric run by
 * src/test/resources/robolectric.properties in place of Robolectric's own shadow.
 *
 * Reads the file it is given (MovieFile): video width, height and rotation from the first video
 * track, duration from mvhd, creation date from mvhd in the platform's "yyyyMMddTHHmmss.SSSZ" form.
 * Other keys give null, as for a file without them.
 */
package stubs.media;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetriever {

    private MovieFile mMovie;

    @Implementation
    protected void setDataSource(String path) {
        try {
            mMovie = MovieFile.read(path);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + path + ": " + e, e);
        }
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        MovieFile.Track video = mMovie != null ? mMovie.video() : null;
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return mMovie != null && mMovie.timeScale > 0
                        ? String.valueOf(mMovie.duration * 1000 / mMovie.timeScale) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return video != null ? String.valueOf(video.width) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return video != null ? String.valueOf(video.height) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                return video != null ? String.valueOf(video.rotation) : null;
            case MediaMetadataRetriever.METADATA_KEY_DATE:
                if (mMovie == null || mMovie.creationTime == 0) {
                    return null;
                }
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.format(new Date((mMovie.creationTime - MovMaker.SECONDS_1904_TO_1970) * 1000));
            default:
                return null;
        }
    }

    @Implementation
    protected void release() {
        mMovie = null;
    }
}
