package jp.co.dradania.exilimconnectnext.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.widget.Toast;

import jp.co.dradania.exilimconnectnext.BuildConfig;

/**
 * Toasts for developers. They are shown only in debuggable builds and may be requested from any
 * thread.
 */
public class ToastUtil {
    private static final String TAG = ToastUtil.class.getSimpleName();

    /**
     * Shows a short debug toast. In release builds the message is only logged.
     */
    public static void debug(Context context, final String message) {
        Log.d(TAG, "debug: " + message);
        if (context == null || !isDebuggable(context)) {
            return;
        }
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        HandlerUtil.postOnMainLooper(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static boolean isDebuggable(Context context) {
        if (BuildConfig.DEBUG) {
            return true;
        }
        ApplicationInfo info = context.getApplicationInfo();
        return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
