/*
 * Builds status bar notifications and hands them to the system NotificationManager. Both post
 * methods share createBuilder, which on API 26 and later first ensures the channel exists, then
 * sets the icons, texts, timestamp and a tap action that starts the app's launcher activity. Each
 * caller then adds auto-cancel or ongoing progress flags, and notify posts the result under the
 * caller's id. That id is the only link between posting, updating and cancel.
 */
package jp.co.dradania.exilimconnectnext.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

/**
 * Posts and cancels the app's status bar notifications.
 *
 * On API 26 and later they go to one channel; on API 33 and later they show only when the user
 * granted POST_NOTIFICATIONS (otherwise the system drops them).
 */
public class NotificationUtil {
    private static final String TAG = NotificationUtil.class.getSimpleName();

    private static final String CHANNEL_ID = "default";

    /**
     * Posts a notification that opens the app when tapped. An existing one with the same id is
     * replaced.
     */
    public static void postNotification(Context context, int smallIconResId, int largeIconResId,
            String title, String message, int id) {
        Notification.Builder builder = createBuilder(context, smallIconResId, largeIconResId, title, message);
        // Removes the notification once the user taps it.
        builder.setAutoCancel(true);
        notify(context, id, builder.build());
    }

    /**
     * Posts an ongoing notification with a progress bar (progress of max). Posting again with the
     * same id updates it.
     */
    public static void postNotificationWithProgress(Context context, int smallIconResId, int largeIconResId,
            String title, String message, int progress, int max, int id) {
        Notification.Builder builder = createBuilder(context, smallIconResId, largeIconResId, title, message);
        builder.setOngoing(true);
        // Keeps repeated progress updates under the same id from sounding or vibrating each time.
        builder.setOnlyAlertOnce(true);
        // The platform takes max first: progress 30 with max 120 shows a quarter-filled bar.
        builder.setProgress(max, progress, false);
        notify(context, id, builder.build());
    }

    /**
     * Removes the notification with this id.
     */
    public static void cancel(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(id);
        }
    }

    private static Notification.Builder createBuilder(Context context, int smallIconResId, int largeIconResId,
            String title, String message) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ensureChannel(context);
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(smallIconResId);
        // A resource id of 0 means no large icon. decodeResource yields null for resources it
        // can't decode as a bitmap, and then the large icon is skipped.
        if (largeIconResId != 0) {
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconResId);
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }
        }
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setWhen(System.currentTimeMillis());

        // Null when the package has no launcher activity; the notification then posts without a
        // tap action.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            // NEW_TASK is needed because the PendingIntent starts the activity from outside any
            // activity.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // Request code 0 and the same intent give every notification one shared PendingIntent;
            // FLAG_UPDATE_CURRENT refreshes it in place.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launchIntent, flags));
        }
        return builder;
    }

    private static void ensureChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only when missing, so a changed name or importance here never
        // reaches a channel that already exists.
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        // The app label becomes the channel name shown in the system's notification settings.
        CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
        manager.createNotificationChannel(channel);
    }

    private static void notify(Context context, int id, Notification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // This only logs; the notification is still handed to the system, which decides whether it
        // appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !manager.areNotificationsEnabled()) {
            Log.w(TAG, "Notifications are disabled; id=" + id + " is not shown.");
        }
        manager.notify(id, notification);
    }
}
