// Stand-in for the camera's memory card: the camera stand-in keeps its pictures as plain files
// (JPEG stills, MOV movies) in one folder given at start. The FAT read-only attribute that marks a
// protected picture is kept as the file's owner-write permission bit.
package stubs.camera;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageStore {

    public static final String LATEST_JPG = "latest.jpg";
    public static final String LATEST_MOV = "latest.mov";
    /** getList "type": a still picture. */
    public static final int TYPE_STILL = 0;
    /** getList "type": a movie. */
    public static final int TYPE_MOVIE = 1;
    /** getList "attr" bit of a protected (read-only) file. */
    public static final int ATTR_READ_ONLY = 0x01;

    private static final Pattern NUMBERED = Pattern.compile("^CIMG(\\d{4})\\.[A-Za-z0-9]+$");

    private final File mDir;
    /** Protection of files whose file system has no POSIX permissions. */
    private final Set<String> mReadOnlyFallback = new HashSet<String>();
    private File mLatestStill;
    private File mLatestMovie;

    public ImageStore(File dir) throws IOException {
        mDir = dir;
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create image folder " + dir);
        }
    }

    public File getDir() {
        return mDir;
    }

    public static boolean isStill(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".jpg") || n.endsWith(".jpeg");
    }

    public static boolean isMovie(String name) {
        return name.toLowerCase(Locale.ROOT).endsWith(".mov");
    }

    public static int typeOf(File f) {
        return isMovie(f.getName()) ? TYPE_MOVIE : TYPE_STILL;
    }

    /** The camera's pictures, oldest first (by modification time, then name). */
    public synchronized List<File> list() {
        File[] files = mDir.listFiles();
        List<File> result = new ArrayList<File>();
        if (files == null) {
            return result;
        }
        for (File f : files) {
            if (f.isFile() && !f.isHidden() && (isStill(f.getName()) || isMovie(f.getName()))) {
                result.add(f);
            }
        }
        Collections.sort(result, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int c = Long.compare(a.lastModified(), b.lastModified());
                return c != 0 ? c : a.getName().compareTo(b.getName());
            }
        });
        return result;
    }

    public synchronized long usedBytes() {
        long n = 0;
        for (File f : list()) {
            n += f.length();
        }
        return n;
    }

    /**
     * The file a request names: "latest.jpg"/"latest.mov" give the last still/movie shot (or the
     * newest one on the card), other names a file directly in the folder. Null when absent.
     */
    public synchronized File resolve(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        if (name.equalsIgnoreCase(LATEST_JPG)) {
            return latest(false);
        }
        if (name.equalsIgnoreCase(LATEST_MOV)) {
            return latest(true);
        }
        String base = name;
        int slash = Math.max(base.lastIndexOf('/'), base.lastIndexOf('\\'));
        if (slash >= 0) {
            base = base.substring(slash + 1);
        }
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            return null;
        }
        File f = new File(mDir, base);
        if (f.isFile() && (isStill(base) || isMovie(base))) {
            return f;
        }
        return null;
    }

    private File latest(boolean movie) {
        File last = movie ? mLatestMovie : mLatestStill;
        if (last != null && last.isFile()) {
            return last;
        }
        File newest = null;
        for (File f : list()) {
            if (movie ? isMovie(f.getName()) : isStill(f.getName())) {
                newest = f;
            }
        }
        return newest;
    }

    /** Records a file the camera just made as latest.jpg or latest.mov. */
    public synchronized void setLatest(File f) {
        if (isMovie(f.getName())) {
            mLatestMovie = f;
        } else {
            mLatestStill = f;
        }
    }

    /** Next free DCF-style name, e.g. CIMG0007.JPG. */
    public synchronized File nextFile(String extension) {
        int max = 0;
        String[] names = mDir.list();
        if (names != null) {
            for (String n : names) {
                Matcher m = NUMBERED.matcher(n);
                if (m.matches()) {
                    max = Math.max(max, Integer.parseInt(m.group(1)));
                }
            }
        }
        int next = max + 1;
        File f;
        do {
            f = new File(mDir, String.format(Locale.ROOT, "CIMG%04d.%s", next++, extension));
        } while (f.exists());
        return f;
    }

    public synchronized boolean isProtected(File f) {
        try {
            Set<PosixFilePermission> p = Files.getPosixFilePermissions(f.toPath());
            return !p.contains(PosixFilePermission.OWNER_WRITE);
        } catch (UnsupportedOperationException e) {
            return mReadOnlyFallback.contains(f.getName());
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized void setProtected(File f, boolean protect) throws IOException {
        try {
            Set<PosixFilePermission> p = Files.getPosixFilePermissions(f.toPath());
            if (protect) {
                p.remove(PosixFilePermission.OWNER_WRITE);
                p.remove(PosixFilePermission.GROUP_WRITE);
                p.remove(PosixFilePermission.OTHERS_WRITE);
            } else {
                p.add(PosixFilePermission.OWNER_WRITE);
            }
            Files.setPosixFilePermissions(f.toPath(), p);
        } catch (UnsupportedOperationException e) {
            if (protect) {
                mReadOnlyFallback.add(f.getName());
            } else {
                mReadOnlyFallback.remove(f.getName());
            }
        }
    }

    public int attrOf(File f) {
        return isProtected(f) ? ATTR_READ_ONLY : 0;
    }

    /** Deletes a picture; false when it is protected or cannot be removed. */
    public synchronized boolean delete(File f) {
        if (isProtected(f)) {
            return false;
        }
        boolean ok = f.delete();
        if (ok) {
            mReadOnlyFallback.remove(f.getName());
            if (f.equals(mLatestStill)) {
                mLatestStill = null;
            }
            if (f.equals(mLatestMovie)) {
                mLatestMovie = null;
            }
        }
        return ok;
    }

    /** Format: removes every picture, protected ones included. Returns the number removed. */
    public synchronized int format() {
        int n = 0;
        for (File f : list()) {
            try {
                setProtected(f, false);
            } catch (IOException e) {
                // try the delete anyway
            }
            if (f.delete()) {
                n++;
            }
        }
        mReadOnlyFallback.clear();
        mLatestStill = null;
        mLatestMovie = null;
        return n;
    }

    /** Creation time of a file (the modification time where the file system keeps none). */
    public static long creationTime(File f) {
        try {
            BasicFileAttributes a = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
            long c = a.creationTime().toMillis();
            return c > 0 ? c : f.lastModified();
        } catch (IOException e) {
            return f.lastModified();
        }
    }

    public synchronized List<String> names() {
        List<String> names = new ArrayList<String>();
        for (File f : list()) {
            names.add(f.getName());
        }
        return names;
    }

    @Override
    public String toString() {
        return "ImageStore" + Arrays.asList(mDir);
    }
}
