/*
 * Wraps Thread.sleep and Thread.join so callers get a boolean instead of a checked exception; true
 * means the wait finished, false means it was interrupted or failed. startAndjoin runs a thread
 * and blocks the caller until it ends.
 */
package jp.co.dradania.exilimconnectnext.util;

import android.util.Log;

public class ThreadUtil {
    private static final String TAG = ThreadUtil.class.getSimpleName();

    /*** Method *****************************************************************************************************************************************************/
    // Thread.sleep
    public static boolean sleep(long millisec) {
        boolean rtn = true;
        try {
            // An interrupt ends the sleep early and returns false; the thrown InterruptedException
            // clears the thread's interrupt status.
            Thread.sleep(millisec);
        } catch (Exception e) {
            Log.e(TAG, "Thread.sleep() failed. " + e);
            rtn = false;
        }
        return rtn;
    }

    // Thread.join
    public static boolean join(Thread thread) {
        boolean rtn = true;
        try {
            // A null thread throws NullPointerException, which is caught here and reported as
            // false.
            thread.join();
        } catch (Exception e) {
            Log.e(TAG, "Thread.join() failed. " + e);
            rtn = false;
        }
        return rtn;
    }

    // Thread.start and Thread.join
    public static boolean startAndjoin(Thread thread) {
        // Starting an already started thread throws IllegalThreadStateException, which is not
        // caught here.
        thread.start();
        boolean rtn = join(thread);
        return rtn;
    }
}
