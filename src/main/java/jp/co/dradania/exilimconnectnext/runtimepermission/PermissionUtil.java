package jp.co.dradania.exilimconnectnext.runtimepermission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.List;

/**
 * Runtime permission helpers and the types used to report a request's outcome.
 */
public class PermissionUtil {
    private static final String TAG = PermissionUtil.class.getSimpleName();

    /**
     * Outcome of a permission request, per permission.
     */
    public enum Result {
        /** Granted before the request; no dialog was shown. */
        ALREADY_GRANTED,
        /** The user granted it in the dialog. */
        REQUESTED_AND_GRANTED,
        /** The user denied it; asking again shows the dialog again. */
        REQUESTED_AND_DENIED,
        /** The user denied it and chose not to be asked again; only the OS settings can grant it now. */
        REQUESTED_AND_NOT_REREQUESTABLE,
        /** No dialog can be shown (denied for good earlier, or not requestable); use the OS settings. */
        NOT_REQUESTABLE,
    }

    /**
     * One permission and what happened to it.
     */
    public static class RequestedPermission {
        public final String permission;
        public final Result result;

        public RequestedPermission(String permission, Result result) {
            this.permission = permission;
            this.result = result;
        }

        @Override
        public String toString() {
            return permission + "=" + result;
        }
    }

    /**
     * Receives the outcome of {@link ActivityWithPermissionUtil#requestPermissionAndRun}, on the
     * main thread.
     */
    public interface PermissionRequestListener {
        void onReceiveResult(List<RequestedPermission> requestedPermissions);
    }

    /**
     * True when the permission is granted.
     *
     * Permissions that the running OS does not have are judged as the OS does without them:
     * background location before API 29 comes with foreground location, and
     * WRITE_EXTERNAL_STORAGE from API 30 grants nothing the app needs (scoped storage), so it
     * counts as granted.
     */
    public static boolean checkPermission(Context context, String permission) {
        if (Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permission)
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    || checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Install-time permissions: granted when the manifest asks for them.
            return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
                    == PackageManager.PERMISSION_GRANTED;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the OS settings page of this app, where the user can grant permissions.
     */
    public static void startOsSettingsActivity(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (RuntimeException e) {
            Log.e(TAG, "startOsSettingsActivity failed. " + e);
        }
    }
}
