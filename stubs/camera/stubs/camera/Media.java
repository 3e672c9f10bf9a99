// Stand-in for the camera's image pipeline (sensor, JPEG encoder, EXIF writer, movie muxer): the
// camera stand-in makes its stills, live-view frames, thumbnails, previews and movies with these
// JDK-only helpers (java.awt + javax.imageio). Stills carry a real EXIF block (Make, Model,
// Orientation, DateTime); movies are minimal QuickTime files with Photo-JPEG frames.
package stubs.camera;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public final class Media {

    private Media() {
    }

    // =====================================================================================
    // Rendering
    // =====================================================================================

    /**
     * Draws a solid-colour picture with centred text lines (first line large). The hue is taken
     * from {@code hueSeed} so consecutive shots differ.
     */
    public static BufferedImage render(int width, int height, int hueSeed, List<String> lines,
                                       int[] focusPoint) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            float hue = ((hueSeed * 37) % 360) / 360f;
            g.setColor(Color.getHSBColor(hue, 0.55f, 0.85f));
            g.fillRect(0, 0, width, height);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            int big = Math.max(12, height / 8);
            int small = Math.max(10, height / 20);
            int y = height / 2 - (lines.size() * small) / 2;
            for (int i = 0; i < lines.size(); i++) {
                int size = (i == 0) ? big : small;
                g.setFont(new Font(Font.SANS_SERIF, i == 0 ? Font.BOLD : Font.PLAIN, size));
                String s = lines.get(i);
                int w = g.getFontMetrics().stringWidth(s);
                g.drawString(s, Math.max(2, (width - w) / 2), y);
                y += size + size / 3;
            }
            if (focusPoint != null) {
                // focus frame: positions are 0..width/height of the frame in camera coordinates
                int fw = width / 8;
                int fh = height / 8;
                g.setStroke(new BasicStroke(Math.max(2, width / 320)));
                g.setColor(Color.GREEN);
                g.drawRect(focusPoint[0] - fw / 2, focusPoint[1] - fh / 2, fw, fh);
            }
        } finally {
            g.dispose();
        }
        return img;
    }

    /** Scales to fit inside maxW x maxH keeping the aspect ratio (never enlarges). */
    public static BufferedImage fit(BufferedImage src, int maxW, int maxH) {
        double s = Math.min(1.0, Math.min(maxW / (double) src.getWidth(), maxH / (double) src.getHeight()));
        int w = Math.max(1, (int) Math.round(src.getWidth() * s));
        int h = Math.max(1, (int) Math.round(src.getHeight() * s));
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, w, h, null);
        } finally {
            g.dispose();
        }
        return dst;
    }

    // =====================================================================================
    // JPEG
    // =====================================================================================

    /** Baseline JPEG of the image (JFIF as written by javax.imageio). */
    public static byte[] encodeJpeg(BufferedImage img, float quality) throws IOException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        if (!writers.hasNext()) {
            throw new IOException("no JPEG writer");
        }
        ImageWriter writer = writers.next();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageOutputStream ios = ImageIO.createImageOutputStream(bos);
        try {
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
            writer.write(null, new IIOImage(img, null, null), param);
        } finally {
            ios.close();
            writer.dispose();
        }
        return bos.toByteArray();
    }

    /** A JPEG with an EXIF APP1 block in place of the JFIF APP0 one, as cameras write them. */
    public static byte[] encodeJpegWithExif(BufferedImage img, float quality, String make, String model,
                                            int orientation, String dateTime) throws IOException {
        byte[] jpeg = encodeJpeg(img, quality);
        byte[] app1 = buildExifApp1(make, model, orientation, dateTime, img.getWidth(), img.getHeight());
        // skip SOI and a leading APP0 (JFIF) segment
        int pos = 2;
        if ((jpeg[2] & 0xFF) == 0xFF && (jpeg[3] & 0xFF) == 0xE0) {
            int len = ((jpeg[4] & 0xFF) << 8) | (jpeg[5] & 0xFF);
            pos = 4 + len;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length + app1.length);
        out.write(0xFF);
        out.write(0xD8);
        out.write(app1, 0, app1.length);
        out.write(jpeg, pos, jpeg.length - pos);
        return out.toByteArray();
    }

    private static final int TIFF_SHORT = 3;
    private static final int TIFF_LONG = 4;
    private static final int TIFF_ASCII = 2;

    private static final class Entry {
        final int tag;
        final int type;
        final int count;
        final byte[] data; // big endian value bytes

        Entry(int tag, int type, int count, byte[] data) {
            this.tag = tag;
            this.type = type;
            this.count = count;
            this.data = data;
        }
    }

    private static Entry ascii(int tag, String s) {
        byte[] b = (s + "\0").getBytes(StandardCharsets.US_ASCII);
        return new Entry(tag, TIFF_ASCII, b.length, b);
    }

    private static Entry shortValue(int tag, int v) {
        return new Entry(tag, TIFF_SHORT, 1, new byte[] {(byte) (v >> 8), (byte) v});
    }

    private static Entry longValue(int tag, long v) {
        return new Entry(tag, TIFF_LONG, 1, new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
    }

    /** Size of an IFD with its out-of-line data. */
    private static int ifdSize(List<Entry> entries) {
        int size = 2 + entries.size() * 12 + 4;
        for (Entry e : entries) {
            if (e.data.length > 4) {
                size += (e.data.length + 1) & ~1;
            }
        }
        return size;
    }

    /** Writes an IFD that starts at TIFF offset {@code start}. */
    private static void writeIfd(DataOutputStream out, List<Entry> entries, int start) throws IOException {
        int dataOffset = start + 2 + entries.size() * 12 + 4;
        out.writeShort(entries.size());
        List<byte[]> outOfLine = new ArrayList<byte[]>();
        for (Entry e : entries) {
            out.writeShort(e.tag);
            out.writeShort(e.type);
            out.writeInt(e.count);
            if (e.data.length <= 4) {
                byte[] v = new byte[4];
                System.arraycopy(e.data, 0, v, 0, e.data.length);
                out.write(v);
            } else {
                out.writeInt(dataOffset);
                outOfLine.add(e.data);
                dataOffset += (e.data.length + 1) & ~1;
            }
        }
        out.writeInt(0); // no next IFD
        for (byte[] d : outOfLine) {
            out.write(d);
            if ((d.length & 1) != 0) {
                out.write(0);
            }
        }
    }

    private static byte[] buildExifApp1(String make, String model, int orientation, String dateTime,
                                        int width, int height) throws IOException {
        List<Entry> ifd0 = new ArrayList<Entry>();
        ifd0.add(ascii(0x010F, make));
        ifd0.add(ascii(0x0110, model));
        ifd0.add(shortValue(0x0112, orientation));
        ifd0.add(ascii(0x0132, dateTime));
        ifd0.add(longValue(0x8769, 0)); // placeholder, fixed below
        List<Entry> exif = new ArrayList<Entry>();
        exif.add(ascii(0x9003, dateTime));
        exif.add(ascii(0x9004, dateTime));
        exif.add(longValue(0xA002, width));
        exif.add(longValue(0xA003, height));

        int ifd0Start = 8;
        int exifStart = ifd0Start + ifdSize(ifd0);
        ifd0.set(ifd0.size() - 1, longValue(0x8769, exifStart));

        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(tiff);
        out.writeBytes("MM");
        out.writeShort(42);
        out.writeInt(ifd0Start);
        writeIfd(out, ifd0, ifd0Start);
        writeIfd(out, exif, exifStart);
        out.flush();
        byte[] t = tiff.toByteArray();

        ByteArrayOutputStream seg = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(seg);
        s.writeShort(0xFFE1);
        s.writeShort(2 + 6 + t.length);
        s.writeBytes("Exif");
        s.writeShort(0);
        s.write(t);
        s.flush();
        return seg.toByteArray();
    }

    /**
     * EXIF orientation (tag 0x0112 of IFD0) of a JPEG file, or 0 when it has none or is not a
     * JPEG. Only the header segments are read.
     */
    public static int readExifOrientation(File file) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            if (raf.readUnsignedShort() != 0xFFD8) {
                return 0;
            }
            while (raf.getFilePointer() + 4 <= raf.length()) {
                int marker = raf.readUnsignedShort();
                if ((marker & 0xFF00) != 0xFF00 || marker == 0xFFDA || marker == 0xFFD9) {
                    return 0;
                }
                int len = raf.readUnsignedShort();
                if (len < 2) {
                    return 0;
                }
                if (marker == 0xFFE1 && len > 16) {
                    byte[] seg = new byte[len - 2];
                    raf.readFully(seg);
                    if (seg[0] == 'E' && seg[1] == 'x' && seg[2] == 'i' && seg[3] == 'f') {
                        return orientationFromTiff(seg, 6);
                    }
                } else {
                    raf.seek(raf.getFilePointer() + len - 2);
                }
            }
        } catch (IOException e) {
            return 0;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return 0;
    }

    private static int orientationFromTiff(byte[] b, int base) {
        boolean le = b[base] == 'I';
        int ifd = read32(b, base + 4, le);
        int p = base + ifd;
        if (p + 2 > b.length) {
            return 0;
        }
        int n = read16(b, p, le);
        for (int i = 0; i < n; i++) {
            int e = p + 2 + i * 12;
            if (e + 12 > b.length) {
                return 0;
            }
            if (read16(b, e, le) == 0x0112) {
                return read16(b, e + 8, le);
            }
        }
        return 0;
    }

    private static int read16(byte[] b, int p, boolean le) {
        int a = b[p] & 0xFF;
        int c = b[p + 1] & 0xFF;
        return le ? (c << 8) | a : (a << 8) | c;
    }

    private static int read32(byte[] b, int p, boolean le) {
        if (le) {
            return (b[p] & 0xFF) | ((b[p + 1] & 0xFF) << 8) | ((b[p + 2] & 0xFF) << 16) | ((b[p + 3] & 0xFF) << 24);
        }
        return ((b[p] & 0xFF) << 24) | ((b[p + 1] & 0xFF) << 16) | ((b[p + 2] & 0xFF) << 8) | (b[p + 3] & 0xFF);
    }

    /**
     * Decodes the picture of a file: a JPEG directly, a movie by its first JPEG frame (Photo-JPEG
     * QuickTime as written by writeQuickTime). Null when nothing decodable is found.
     */
    public static BufferedImage decodePicture(File file, boolean isMovie) {
        try {
            if (!isMovie) {
                return ImageIO.read(file);
            }
            byte[] data = Files.readAllBytes(file.toPath());
            for (int i = 0; i + 3 < data.length; i++) {
                if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0xD8 && (data[i + 2] & 0xFF) == 0xFF) {
                    BufferedImage img = ImageIO.read(new ByteArrayInputStream(data, i, data.length - i));
                    if (img != null) {
                        return img;
                    }
                }
            }
        } catch (Exception e) {
            // fall through
        }
        return null;
    }

    // =====================================================================================
    // QuickTime movie (one video track, Photo-JPEG samples)
    // =====================================================================================

    /**
     * Writes the camera's movie: with the media stand-in's MovMaker (stubs.media, when it is on the
     * class path) a Photo-JPEG video track plus an IMA-ADPCM sound track as the camera records
     * them; otherwise writeQuickTime's video-only file.
     */
    public static void writeMovie(File file, List<byte[]> frames, int width, int height, int fps,
                                  long creationMillis) throws IOException {
        if (frames.isEmpty()) {
            throw new IOException("no frames");
        }
        Class<?> maker;
        try {
            maker = Class.forName("stubs.media.MovMaker");
        } catch (ClassNotFoundException e) {
            maker = null;
        }
        if (maker != null) {
            try {
                final int timescale = 600;
                final int sampleRate = 22050;
                Object m = maker.getConstructor().newInstance();
                maker.getMethod("setVideo", int.class, int.class, int.class, int.class, int.class)
                        .invoke(m, width, height, timescale, timescale / Math.max(1, fps), frames.size());
                maker.getMethod("setJpegFrames", List.class).invoke(m, frames);
                maker.getMethod("setAudio", String.class, int.class, int.class, int.class)
                        .invoke(m, "ima4", sampleRate, 1, (int) ((long) sampleRate * frames.size() / Math.max(1, fps)));
                maker.getMethod("setCreationTime", java.util.Date.class).invoke(m, new java.util.Date(creationMillis));
                maker.getMethod("write", File.class).invoke(m, file);
                return;
            } catch (ReflectiveOperationException | RuntimeException e) {
                // an incompatible MovMaker: write the plain movie below
            }
        }
        writeQuickTime(file, frames, width, height, fps, creationMillis);
    }

    /**
     * Writes a minimal QuickTime movie: ftyp, mdat with the JPEG frames, moov with one 'jpeg'
     * video track at {@code fps} frames per second.
     */
    public static void writeQuickTime(File file, List<byte[]> frames, int width, int height, int fps,
                                      long creationMillis) throws IOException {
        if (frames.isEmpty()) {
            throw new IOException("no frames");
        }
        final int timescale = 600;
        final int sampleDuration = Math.max(1, timescale / Math.max(1, fps));
        final int duration = sampleDuration * frames.size();
        final long macTime = creationMillis / 1000L + 2082844800L; // seconds since 1904

        long mdatPayload = 0;
        for (byte[] f : frames) {
            mdatPayload += f.length;
        }
        byte[] ftyp = box("ftyp", concat(fourcc("qt  "), int32(0x200), fourcc("qt  ")));
        long firstFrameOffset = ftyp.length + 8;

        // --- moov ---
        byte[] matrix = concat(int32(0x00010000), int32(0), int32(0), int32(0), int32(0x00010000), int32(0),
                int32(0), int32(0), int32(0x40000000));
        byte[] mvhd = box("mvhd", concat(int32(0), int32((int) macTime), int32((int) macTime), int32(timescale),
                int32(duration), int32(0x00010000), int16(0x0100), new byte[10], matrix,
                int32(0), int32(0), int32(0), int32(0), int32(0), int32(0), int32(2)));
        byte[] tkhd = box("tkhd", concat(int32(0x0000000F), int32((int) macTime), int32((int) macTime), int32(1),
                int32(0), int32(duration), new byte[8], int16(0), int16(0), int16(0), int16(0), matrix,
                int32(width << 16), int32(height << 16)));
        byte[] mdhd = box("mdhd", concat(int32(0), int32((int) macTime), int32((int) macTime), int32(timescale),
                int32(duration), int16(0), int16(0)));
        byte[] hdlrM = box("hdlr", concat(int32(0), fourcc("mhlr"), fourcc("vide"), int32(0), int32(0), int32(0),
                pascal("VideoHandler")));
        byte[] vmhd = box("vmhd", concat(int32(1), int16(0x40), int16(0x8000), int16(0x8000), int16(0x8000)));
        byte[] hdlrD = box("hdlr", concat(int32(0), fourcc("dhlr"), fourcc("alis"), int32(0), int32(0), int32(0),
                pascal("DataHandler")));
        byte[] dref = box("dref", concat(int32(0), int32(1), box("alis", int32(1))));
        byte[] dinf = box("dinf", dref);

        byte[] compressor = new byte[32];
        byte[] name = "Photo - JPEG".getBytes(StandardCharsets.US_ASCII);
        compressor[0] = (byte) name.length;
        System.arraycopy(name, 0, compressor, 1, name.length);
        byte[] jpegDesc = box("jpeg", concat(new byte[6], int16(1), int16(0), int16(0), int32(0),
                int32(0), int32(0x200), int16(width), int16(height), int32(72 << 16), int32(72 << 16),
                int32(0), int16(1), compressor, int16(24), int16(0xFFFF)));
        byte[] stsd = box("stsd", concat(int32(0), int32(1), jpegDesc));
        byte[] stts = box("stts", concat(int32(0), int32(1), int32(frames.size()), int32(sampleDuration)));
        byte[] stsc = box("stsc", concat(int32(0), int32(1), int32(1), int32(frames.size()), int32(1)));
        ByteArrayOutputStream sizes = new ByteArrayOutputStream();
        for (byte[] f : frames) {
            sizes.write(int32(f.length));
        }
        byte[] stsz = box("stsz", concat(int32(0), int32(0), int32(frames.size()), sizes.toByteArray()));
        byte[] stco = box("stco", concat(int32(0), int32(1), int32((int) firstFrameOffset)));
        byte[] stbl = box("stbl", concat(stsd, stts, stsc, stsz, stco));
        byte[] minf = box("minf", concat(vmhd, hdlrD, dinf, stbl));
        byte[] mdia = box("mdia", concat(mdhd, hdlrM, minf));
        byte[] trak = box("trak", concat(tkhd, mdia));
        byte[] moov = box("moov", concat(mvhd, trak));

        OutputStream out = new FileOutputStream(file);
        try {
            out.write(ftyp);
            out.write(int32((int) (mdatPayload + 8)));
            out.write(fourcc("mdat"));
            for (byte[] f : frames) {
                out.write(f);
            }
            out.write(moov);
        } finally {
            out.close();
        }
    }

    private static byte[] box(String type, byte[] payload) {
        return concat(int32(payload.length + 8), fourcc(type), payload);
    }

    private static byte[] fourcc(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] pascal(String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        byte[] r = new byte[b.length + 1];
        r[0] = (byte) b.length;
        System.arraycopy(b, 0, r, 1, b.length);
        return r;
    }

    private static byte[] int32(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static byte[] int16(int v) {
        return new byte[] {(byte) (v >> 8), (byte) v};
    }

    private static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] r = new byte[n];
        int o = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, r, o, p.length);
            o += p.length;
        }
        return r;
    }
}
