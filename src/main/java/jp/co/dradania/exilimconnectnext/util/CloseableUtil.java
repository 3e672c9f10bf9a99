package jp.co.dradania.exilimconnectnext.util;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes streams quietly.
 */
public class CloseableUtil {
    private static final String TAG = CloseableUtil.class.getSimpleName();

    /**
     * Closes closeable if it is not null. An IOException is logged and swallowed.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Log.w(TAG, "close() failed. " + e);
        }
    }
}
