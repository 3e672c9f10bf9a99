/*
 * MovieFile: stand-in for the file reading inside Android's media framework (its MPEG-4 /
 * QuickTime extractor, behind MediaExtractor and MediaMetadataRetriever).
 *
 * Reads the atoms of a MOV or MP4: mvhd (time scale, duration, creation time) and, for each
 * video or sound trak, tkhd (rotation matrix), mdhd (time scale, duration), hdlr (vide/soun),
 * stsd (format, picture size or channels and rate) and the sample table (stsz, stsc, stco/co64,
 * stts, stss), giving every sample's file offset, size, time and sync flag. JDK only.
 */
package stubs.media;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the top-level moov box by walking box headers (32-bit size, 64-bit size after a size of 1,
 * or to the end for 0), loads only its payload into memory, and slices nested boxes out of it with
 * child and children. The movie's time scale, duration and creation time come from mvhd. Each trak
 * whose hdlr is vide or soun becomes a Track; other handlers are skipped. readSamples fills
 * parallel per-sample arrays of offset, size, time in microseconds and sync flag from the sample
 * table, placing samples back to back inside each chunk as stsc assigns them to chunk offsets.
 */
final class MovieFile {

    /** Sample formats (stsd fourcc) and their MIME types, both ways. */
    static final String[][] MIME_TYPES = {
            {"avc1", "video/avc"},
            {"hvc1", "video/hevc"},
            {"mp4v", "video/mp4v-es"},
            {"mp4a", "audio/mp4a-latm"},
    };

    long timeScale;
    long duration;
    /** Seconds since 1904-01-01, 0 when unset. */
    long creationTime;
    final List<Track> tracks = new ArrayList<>();

    static final class Track {
        String handler;
        String format;
        int width;
        int height;
        int channels;
        int sampleRate;
        int rotation;
        long timeScale;
        long duration;
        long[] offsets;
        int[] sizes;
        long[] timesUs;
        boolean[] sync;

        boolean isVideo() {
            return "vide".equals(handler);
        }

        String mime() {
            for (String[] type : MIME_TYPES) {
                if (type[0].equals(format)) {
                    return type[1];
                }
            }
            return (isVideo() ? "video/x-" : "audio/x-") + format.trim();
        }

        long durationUs() {
            return timeScale > 0 ? duration * 1000000L / timeScale : 0;
        }

        int maxSampleSize() {
            int max = 0;
            for (int size : sizes) {
                max = Math.max(max, size);
            }
            return max;
        }
    }

    /** The first video track, or null. */
    Track video() {
        for (Track track : tracks) {
            if (track.isVideo()) {
                return track;
            }
        }
        return null;
    }

    static MovieFile read(String path) throws IOException {
        ByteBuffer moov = null;
        RandomAccessFile file = new RandomAccessFile(path, "r");
        try {
            long pos = 0;
            long length = file.length();
            while (moov == null && pos + 8 <= length) {
                file.seek(pos);
                long size = file.readInt() & 0xFFFFFFFFL;
                String type = fourcc(file.readInt());
                int header = 8;
                if (size == 1) {
                    size = file.readLong();
                    header = 16;
                } else if (size == 0) {
                    size = length - pos;
                }
                if (size < header) {
                    break;
                }
                // Only moov is kept, so samples in movie fragments (moof boxes) are never read,
                // unlike the platform's MP4 extractor, which also handles fragmented files.
                if (type.equals("moov")) {
                    byte[] data = new byte[(int) (size - header)];
                    file.readFully(data);
                    moov = ByteBuffer.wrap(data);
                }
                pos += size;
            }
        } finally {
            file.close();
        }
        if (moov == null) {
            throw new IOException("no moov in " + path);
        }

        MovieFile movie = new MovieFile();
        ByteBuffer mvhd = child(moov, "mvhd");
        boolean v1 = mvhd.get(0) == 1;
        movie.creationTime = v1 ? mvhd.getLong(4) : mvhd.getInt(4) & 0xFFFFFFFFL;
        movie.timeScale = mvhd.getInt(v1 ? 20 : 12) & 0xFFFFFFFFL;
        movie.duration = v1 ? mvhd.getLong(24) : mvhd.getInt(16) & 0xFFFFFFFFL;

        for (ByteBuffer trak : children(moov, "trak")) {
            ByteBuffer mdia = child(trak, "mdia");
            ByteBuffer hdlr = child(mdia, "hdlr");
            Track track = new Track();
            track.handler = fourcc(hdlr.getInt(8));
            if (!track.handler.equals("vide") && !track.handler.equals("soun")) {
                continue;
            }
            ByteBuffer tkhd = child(trak, "tkhd");
            int matrix = tkhd.get(0) == 1 ? 52 : 40;
            track.rotation = rotation(tkhd.getInt(matrix), tkhd.getInt(matrix + 4));
            ByteBuffer mdhd = child(mdia, "mdhd");
            v1 = mdhd.get(0) == 1;
            track.timeScale = mdhd.getInt(v1 ? 20 : 12) & 0xFFFFFFFFL;
            track.duration = v1 ? mdhd.getLong(24) : mdhd.getInt(16) & 0xFFFFFFFFL;
            readSamples(track, child(child(mdia, "minf"), "stbl"));
            movie.tracks.add(track);
        }
        return movie;
    }

    private static void readSamples(Track track, ByteBuffer stbl) {
        // first sample entry: fourcc at 12; its fields from 16
        ByteBuffer stsd = child(stbl, "stsd");
        track.format = fourcc(stsd.getInt(12));
        if (track.isVideo()) {
            track.width = stsd.getShort(40) & 0xFFFF;
            track.height = stsd.getShort(42) & 0xFFFF;
        } else {
            track.channels = stsd.getShort(32) & 0xFFFF;
            track.sampleRate = stsd.getShort(40) & 0xFFFF;
        }

        ByteBuffer stsz = child(stbl, "stsz");
        int constant = stsz.getInt(4);
        int count = stsz.getInt(8);
        track.sizes = new int[count];
        for (int i = 0; i < count; i++) {
            track.sizes[i] = constant != 0 ? constant : stsz.getInt(12 + 4 * i);
        }

        ByteBuffer stco = child(stbl, "stco");
        ByteBuffer co64 = stco == null ? child(stbl, "co64") : null;
        long[] chunks = new long[(stco != null ? stco : co64).getInt(4)];
        for (int i = 0; i < chunks.length; i++) {
            chunks[i] = stco != null ? stco.getInt(8 + 4 * i) & 0xFFFFFFFFL : co64.getLong(8 + 8 * i);
        }

        ByteBuffer stsc = child(stbl, "stsc");
        int entries = stsc.getInt(4);
        track.offsets = new long[count];
        int sample = 0;
        for (int e = 0; e < entries; e++) {
            int first = stsc.getInt(8 + 12 * e) - 1;
            int perChunk = stsc.getInt(12 + 12 * e);
            int end = e + 1 < entries ? stsc.getInt(20 + 12 * e) - 1 : chunks.length;
            for (int chunk = first; chunk < end; chunk++) {
                long offset = chunks[chunk];
                for (int k = 0; k < perChunk && sample < count; k++) {
                    track.offsets[sample] = offset;
                    offset += track.sizes[sample++];
                }
            }
        }

        ByteBuffer stts = child(stbl, "stts");
        track.timesUs = new long[count];
        long t = 0;
        sample = 0;
        for (int e = 0; e < stts.getInt(4); e++) {
            long n = stts.getInt(8 + 8 * e) & 0xFFFFFFFFL;
            long delta = stts.getInt(12 + 8 * e) & 0xFFFFFFFFL;
            for (long k = 0; k < n && sample < count; k++) {
                track.timesUs[sample++] = t * 1000000L / track.timeScale;
                t += delta;
            }
        }

        // no stss: every sample is a sync sample
        ByteBuffer stss = child(stbl, "stss");
        track.sync = new boolean[count];
        for (int i = 0; i < count; i++) {
            track.sync[i] = stss == null;
        }
        for (int e = 0; stss != null && e < stss.getInt(4); e++) {
            track.sync[stss.getInt(8 + 4 * e) - 1] = true;
        }
    }

    /** Degrees from the first two matrix values (16.16). */
    private static int rotation(int a, int b) {
        if (a == 0 && b == 0x10000) {
            return 90;
        } else if (a == -0x10000 && b == 0) {
            return 180;
        } else if (a == 0 && b == -0x10000) {
            return 270;
        }
        return 0;
    }

    /** Payload of the first child box of that type, or null. */
    static ByteBuffer child(ByteBuffer parent, String type) {
        List<ByteBuffer> found = children(parent, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Payloads of the child boxes of that type (parent: a container's payload). */
    static List<ByteBuffer> children(ByteBuffer parent, String type) {
        List<ByteBuffer> found = new ArrayList<>();
        int pos = 0;
        while (pos + 8 <= parent.limit()) {
            long size = parent.getInt(pos) & 0xFFFFFFFFL;
            int header = 8;
            if (size == 1) {
                size = parent.getLong(pos + 8);
                header = 16;
            } else if (size == 0) {
                size = parent.limit() - pos;
            }
            if (size < header || pos + size > parent.limit()) {
                break;
            }
            if (fourcc(parent.getInt(pos + 4)).equals(type)) {
                ByteBuffer payload = parent.duplicate();
                payload.limit((int) (pos + size));
                payload.position(pos + header);
                found.add(payload.slice());
            }
            pos += size;
        }
        return found;
    }

    static String fourcc(int value) {
        return new String(new char[]{(char) ((value >>> 24) & 0xFF), (char) ((value >>> 16) & 0xFF),
                (char) ((value >>> 8) & 0xFF), (char) (value & 0xFF)});
    }
}
