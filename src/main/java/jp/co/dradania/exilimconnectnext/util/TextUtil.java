package jp.co.dradania.exilimconnectnext.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Text resource helpers.
 */
public class TextUtil {
    private static final String TAG = TextUtil.class.getSimpleName();

    /**
     * Reads a whole raw resource as text in the given charset (for example "UTF-16").
     *
     * @return the text, or null when the resource can't be read or decoded
     */
    public static String readRawTextResource(int rawResId, String charsetName, Context context) {
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(rawResId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return new String(out.toByteArray(), charsetName);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "readRawTextResource(" + rawResId + ", " + charsetName + ") failed. " + e);
            return null;
        } finally {
            CloseableUtil.close(in);
        }
    }
}
