package jp.co.dradania.exilimconnectnext.app;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.camera.params.AnalyticsItem;
import jp.co.dradania.exilimconnectnext.util.PackageInfoUtil;

/**
 * Static entry points for analytics events, screen views and timings. In the shown code every
 * public method has an empty body except logParingCount, which hands its argument straight back.
 * The private helpers build an app-install event whose category and label come from string
 * resources and whose label says whether a given package is installed.
 */
public class GoogleAnalyticsSender {

    private static final String TAG = GoogleAnalyticsSender.class.getSimpleName();

    /**
     * Google Analytics送信を行うかどうか
     */
    private static final boolean ENABLE = false;

    private static final String EXCEPTION_MESSAGE = "initialize() must be called before other static methods of GoogleAnalyticsSender.";

    private static Application sApplicationContext;
    private static Tracker sTracker;

    public static void initialize(Application applicationContext) {
    }

    private static void sendGAAppInstalledEvent(String appName, String packageName) {
        // Resolves the package's install state through PackageInfoUtil with the stored application
        // context. It then sends the result with the app's name as the event action.
        sendGAAppInstalledEvent(appName, PackageInfoUtil.isInstalled(sApplicationContext, packageName));
    }

    private static void sendGAAppInstalledEvent(String appName, boolean isInstalled) {
        // The label is one of two string resources, chosen by isInstalled, filed under the app
        // category.
        sendGAEvent(getString(R.string.ga_event_category_app), appName,
                getString(isInstalled ? R.string.ga_event_lebel_installed : R.string.ga_event_lebel_not_installed));
    }

    /**
     * Reads a string resource through the static application context, so that static must be set
     * before any helper runs.
     */
    private static String getString(int resId) {
        return sApplicationContext.getString(resId);
    }

    public static void sendGAScreen(String screenName) {
    }

    public static void sendGAScreen(int screenName) {
    }

    public static void sendGAEvent(String category, String action, String label) {
    }

    public static void sendGAEvent(String category, String action, String label, long value) {
    }

    public static void sendGACameraAnalyticsItems(String category, List<AnalyticsItem> list) {
    }

    public static void sendGATiming(String category, long intervalInMilliseconds, String name, String label) {
    }

    public static void logImageCountPerRcv(int imageCount) {
    }

    public static int logParingCount(int count) {
        return count;
    }

    public static void logNotificationStatus(Boolean enabled) {
    }

    public static void logImagePush(String wlanStatus, String pushStatus) {
    }

    public static void logOtherAppInstallStatus() {
    }

}
