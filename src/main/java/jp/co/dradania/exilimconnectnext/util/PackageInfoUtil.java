package jp.co.dradania.exilimconnectnext.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

/**
 * Questions about installed packages and about this application.
 *
 * From API 30 the other packages and intents must be listed in the manifest's queries element,
 * or they look absent.
 */
public class PackageInfoUtil {
    private static final String TAG = PackageInfoUtil.class.getSimpleName();

    /**
     * True when a package with this name is installed.
     */
    public static boolean isInstalled(Context context, String packageName) {
        if (context == null || packageName == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when some installed app has an activity for the intent; false for a null intent.
     */
    public static boolean isInstalled(Context context, Intent intent) {
        if (intent == null) {
            return false;
        }
        return isFoundActivity(context, intent);
    }

    /**
     * True when at least one activity can handle the intent.
     */
    public static boolean isFoundActivity(Context context, Intent intent) {
        if (context == null || intent == null) {
            return false;
        }
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list != null && !list.isEmpty();
    }

    /**
     * The application's label, as the launcher shows it.
     */
    public static String getApplicationName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = context.getPackageManager().getApplicationLabel(info);
        return (label != null) ? label.toString() : context.getPackageName();
    }

    /**
     * The application's versionName ("" when it can't be read).
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return (info.versionName != null) ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getVersionName failed. " + e);
            return "";
        }
    }
}
