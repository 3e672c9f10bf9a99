/*
 * Stand-in for the phone's media framework reading a sound before it plays: Robolectric's
 * MediaPlayer needs each data source's media info (its length), else MediaPlayer.create returns
 * null. This reads it from the sound itself: for the app's res/raw sounds
 * ("android.resource://package/id", what MediaPlayer.create(context, resid) plays) it opens the
 * raw resource and takes the length from its WAV header (data size / bytes per second). A source
 * it cannot read gets no info, so the player fails on it as on a phone. AndroidHost.preparePhone
 * sets it when the app starts.
 */
package stubs.start;

import android.content.Context;
import android.content.res.Resources;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SoundInfo implements ShadowMediaPlayer.MediaInfoProvider {

    private static final String RESOURCE = "android.resource://";

    private final Context mContext;

    public SoundInfo(Context context) {
        mContext = context;
    }

    @Override
    public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
        String source = ReflectionHelpers.getField(dataSource, "dataSource");
        if (source == null || !source.startsWith(RESOURCE + mContext.getPackageName() + "/")) {
            return null;
        }
        try {
            int id = Integer.parseInt(source.substring(source.lastIndexOf('/') + 1));
            InputStream in = mContext.getResources().openRawResource(id);
            try {
                int ms = wavDurationMs(new DataInputStream(in));
                return ms < 0 ? null : new ShadowMediaPlayer.MediaInfo(ms, 0);
            } finally {
                in.close();
            }
        } catch (NumberFormatException | Resources.NotFoundException | IOException e) {
            return null;
        }
    }

    /** The length of a RIFF/WAVE sound in ms, or -1 when it is not one. */
    static int wavDurationMs(DataInputStream in) throws IOException {
        byte[] id = new byte[4];
        in.readFully(id);
        if (!"RIFF".equals(new String(id, "US-ASCII"))) {
            return -1;
        }
        readLE(in);
        in.readFully(id);
        if (!"WAVE".equals(new String(id, "US-ASCII"))) {
            return -1;
        }
        long byteRate = -1;
        while (true) {
            in.readFully(id);
            String chunk = new String(id, "US-ASCII");
            long size = readLE(in) & 0xFFFFFFFFL;
            if ("fmt ".equals(chunk)) {
                in.skipBytes(8);          // format, channels, sample rate
                byteRate = readLE(in) & 0xFFFFFFFFL;
                in.skipBytes((int) size - 12);
            } else if ("data".equals(chunk)) {
                return byteRate <= 0 ? -1 : (int) (size * 1000 / byteRate);
            } else {
                in.skipBytes((int) (size + (size & 1)));
            }
        }
    }

    private static int readLE(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }
}
