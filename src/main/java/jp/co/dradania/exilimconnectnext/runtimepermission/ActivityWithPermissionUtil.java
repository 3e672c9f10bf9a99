package jp.co.dradania.exilimconnectnext.runtimepermission;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.exilimconnectnext.runtimepermission.PermissionUtil.PermissionRequestListener;
import jp.co.dradania.exilimconnectnext.runtimepermission.PermissionUtil.RequestedPermission;
import jp.co.dradania.exilimconnectnext.runtimepermission.PermissionUtil.Result;

/**
 * An Activity that asks for a runtime permission and reports the outcome to a listener.
 *
 * The OS tells only granted or denied, so the kind of denial is worked out from
 * shouldShowRequestPermissionRationale before and after the request, and from whether this app
 * asked for the permission before (kept in a private preferences file).
 */
public abstract class ActivityWithPermissionUtil extends Activity {
    private static final String TAG = ActivityWithPermissionUtil.class.getSimpleName();

    private static final String PREFERENCES_NAME = "runtime_permission";
    private static final String KEY_PREFIX_REQUESTED = "requested.";

    /** Request codes used here; kept apart from the subclasses' activity request codes. */
    private static final int REQUEST_CODE_BASE = 0x5000;
    private static final int REQUEST_CODE_RANGE = 0x0fff;

    private final SparseArray<PendingRequest> mPendingRequests = new SparseArray<>();
    private int mNextRequestCode = 0;

    private static class PendingRequest {
        final String permission;
        final PermissionRequestListener listener;
        final boolean rationaleBefore;
        final boolean requestedBefore;

        PendingRequest(String permission, PermissionRequestListener listener, boolean rationaleBefore,
                boolean requestedBefore) {
            this.permission = permission;
            this.listener = listener;
            this.rationaleBefore = rationaleBefore;
            this.requestedBefore = requestedBefore;
        }
    }

    /**
     * Asks for the permission unless it is granted, then reports the outcome to listener (a list
     * of one entry). When it is granted already, listener is called at once with ALREADY_GRANTED.
     */
    protected void requestPermissionAndRun(String permission, PermissionRequestListener listener) {
        if (PermissionUtil.checkPermission(this, permission)) {
            report(listener, permission, Result.ALREADY_GRANTED);
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before API 23 a permission that is not granted can't be requested at run time.
            report(listener, permission, Result.NOT_REQUESTABLE);
            return;
        }

        boolean rationaleBefore = shouldShowRequestPermissionRationale(permission);
        boolean requestedBefore = wasRequestedBefore(permission);
        int requestCode = REQUEST_CODE_BASE + mNextRequestCode;
        mNextRequestCode = (mNextRequestCode + 1) & REQUEST_CODE_RANGE;
        mPendingRequests.put(requestCode, new PendingRequest(permission, listener, rationaleBefore, requestedBefore));
        setRequestedBefore(permission);

        Log.d(TAG, "requestPermissions(" + permission + ") rationale=" + rationaleBefore + ", requestedBefore=" + requestedBefore);
        requestPermissions(new String[]{permission}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PendingRequest pending = mPendingRequests.get(requestCode);
        if (pending == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        mPendingRequests.remove(requestCode);

        Result result;
        if (grantResults == null || grantResults.length == 0) {
            // The request was interrupted; it can be asked again.
            result = Result.REQUESTED_AND_DENIED;
        } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            result = Result.REQUESTED_AND_GRANTED;
        } else if (shouldShowRequestPermissionRationale(pending.permission)) {
            result = Result.REQUESTED_AND_DENIED;
        } else if (pending.rationaleBefore) {
            // The rationale flag went from true to false: "don't ask again" was chosen just now.
            result = Result.REQUESTED_AND_NOT_REREQUESTABLE;
        } else if (pending.requestedBefore) {
            // Asked before, no rationale before or after: the OS denied it without a dialog.
            result = Result.NOT_REQUESTABLE;
        } else {
            // First request denied without a rationale (for example the dialog was dismissed);
            // asking again tells the cases apart.
            result = Result.REQUESTED_AND_DENIED;
        }
        Log.d(TAG, "onRequestPermissionsResult(" + pending.permission + ") -> " + result);
        report(pending.listener, pending.permission, result);
    }

    private void report(PermissionRequestListener listener, String permission, Result result) {
        if (listener == null) {
            return;
        }
        List<RequestedPermission> list = new ArrayList<>(1);
        list.add(new RequestedPermission(permission, result));
        listener.onReceiveResult(list);
    }

    private SharedPreferences getPermissionPreferences() {
        return getApplicationContext().getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    }

    private boolean wasRequestedBefore(String permission) {
        return getPermissionPreferences().getBoolean(KEY_PREFIX_REQUESTED + permission, false);
    }

    private void setRequestedBefore(String permission) {
        getPermissionPreferences().edit().putBoolean(KEY_PREFIX_REQUESTED + permission, true).apply();
    }
}
