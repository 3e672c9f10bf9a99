package jp.co.dradania.exilimconnectnext.util;

import java.io.File;

/**
 * File name helpers.
 */
public class FileUtil {

    /**
     * Returns the extension of the file's name, without the dot; null when the name has no
     * extension. A leading dot (a hidden file such as ".nomedia") does not start an extension.
     */
    public static String pathExtension(File file) {
        if (file == null) {
            return null;
        }
        return pathExtension(file.getName());
    }

    /**
     * Returns the extension of the last path component, without the dot; null when it has none.
     */
    public static String pathExtension(String path) {
        if (path == null) {
            return null;
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        if (dot <= 0) {
            return null;
        }
        return name.substring(dot + 1);
    }

    /**
     * Returns the file's name without its extension ("CIMG0001.JPG" gives "CIMG0001"); null when
     * file is null.
     */
    public static String stringByDeletingPathExtension(File file) {
        if (file == null) {
            return null;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot <= 0) {
            return name;
        }
        return name.substring(0, dot);
    }
}
