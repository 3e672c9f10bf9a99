package jp.co.dradania.exilimconnectnext.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the main (UI) thread from any thread.
 */
public class HandlerUtil {

    private static Handler sMainHandler;

    private static synchronized Handler getMainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    /**
     * Posts the runnable to the main looper. It always runs later, even when called on the main
     * thread.
     */
    public static boolean postOnMainLooper(Runnable runnable) {
        return getMainHandler().post(runnable);
    }

    /**
     * Posts the runnable to the main looper, to run after delayMillis.
     */
    public static boolean postOnMainLooper(Runnable runnable, long delayMillis) {
        return getMainHandler().postDelayed(runnable, delayMillis);
    }
}
