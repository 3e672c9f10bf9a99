package jp.co.dradania.exilimconnectnext.scene;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.NetworkUtil;
import jp.co.dradania.exilimconnectnext.util.PackageInfoUtil;

/**
 * Launches the SCENE album app, or offers to install it from the store.
 *
 * The referer ("casio_exc_top" from the top screens, "casio_exc_st" after a transfer) tells the
 * SCENE app, or the store's install referrer, where the user came from.
 */
public class SceneLauncher {
    private static final String TAG = SceneLauncher.class.getSimpleName();

    /** Extra of the launch intent that carries the referer. */
    public static final String EXTRA_REFERER = "referer";

    private static final String TITLE_APP_NEEDED = "SCENE app needed";
    private static final String MESSAGE_APP_NEEDED_FOR_FUNCTION = "Install the SCENE app to use this function.";
    private static final String MESSAGE_APP_NOT_INSTALLED = "The SCENE app is not installed. Install it now?";

    /**
     * Shared by every alert this class shows. When true, the confirm dialog's dismiss does not
     * call the caller's listener, because the network error alert's button calls it instead. That
     * keeps the listener to one call per flow.
     */
    private static boolean sIsCalledDismissListener = false;

    /**
     * Launches the SCENE app, or shows the install prompt when it is missing.
     *
     * @param listener called when the install prompt (or the network error alert after it)
     *                 closes; not called when the app is launched. May be null.
     */
    public static void launchWithReferer(final Activity activity, final String referer,
            final OnDismissListener listener) {
        if (isInstalled(activity)) {
            Intent intent = getLaunchIntent(activity, referer);
            if (intent != null) {
                try {
                    activity.startActivity(intent);
                    return;
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "launchWithReferer: " + e);
                }
            }
        }
        showConfirmInstallAlert(false, activity, referer, listener);
    }

    /**
     * Shows the alert that offers to open the SCENE app's store page.
     *
     * @param isNeededForFunction true when a function of this app needs SCENE (the message says
     *                            so), false when the user only asked to open SCENE
     * @param inOnDismissListener called once when the flow ends; may be null
     */
    public static void showConfirmInstallAlert(boolean isNeededForFunction, final Activity inActivity,
            final String referer, final OnDismissListener inOnDismissListener) {

        // A fresh confirm dialog reports its own dismiss, such as Cancel or back.
        sIsCalledDismissListener = false;

        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance();
        alertDialogFragment.setTitle(TITLE_APP_NEEDED);
        alertDialogFragment.setMessageString(isNeededForFunction ? MESSAGE_APP_NEEDED_FOR_FUNCTION : MESSAGE_APP_NOT_INSTALLED);
        alertDialogFragment.setPositiveButton(R.string.install);
        alertDialogFragment.setNegativeButton(R.string.cancel);
        alertDialogFragment.setPositiveButtonListener(new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Camera Wi-Fi counts as no network here, so the store page is never opened over
                // it.
                if (isNetworkAvailable(inActivity)) {
                    showInstallSite(inActivity, referer, inOnDismissListener);
                } else {
                    showNetworkErrorAlert(inActivity, inOnDismissListener);
                }
            }
        });
        alertDialogFragment.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Skipped once showNetworkErrorAlert has run: the caller then hears from that
                // alert's button.
                if (!sIsCalledDismissListener && inOnDismissListener != null) {
                    inOnDismissListener.onDismiss(dialog);
                }
            }
        });
        alertDialogFragment.showAlert(inActivity);
    }

    /**
     * True when the SCENE app is installed.
     */
    public static boolean isInstalled(Context context) {
        return PackageInfoUtil.isInstalled(context, SceneAlbumApi.PACKAGE_NAME);
    }

    /* Opens the SCENE app's store page, with the referer as install referrer. */
    private static void showInstallSite(Activity activity, String referer, OnDismissListener inOnDismissListener) {
        if (!isNetworkAvailable(activity)) {
            showNetworkErrorAlert(activity, inOnDismissListener);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, getStoreUri("market", "details", referer));
        if (!PackageInfoUtil.isFoundActivity(activity, intent)) {
            // No store app: the web page of the store.
            intent = new Intent(Intent.ACTION_VIEW, getStoreUri("https", "play.google.com", referer));
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "showInstallSite: " + e);
        }
    }

    /*
     * market://details?id=PACKAGE&referrer=REFERER or
     * https://play.google.com/store/apps/details?id=PACKAGE&referrer=REFERER
     */
    private static Uri getStoreUri(String scheme, String authority, String referer) {
        Uri.Builder builder = new Uri.Builder().scheme(scheme).encodedAuthority(authority);
        if (!"market".equals(scheme)) {
            builder.appendPath("store").appendPath("apps").appendPath("details");
        }
        builder.appendQueryParameter("id", SceneAlbumApi.PACKAGE_NAME);
        if (referer != null && !referer.isEmpty()) {
            builder.appendQueryParameter("referrer", referer);
        }
        return builder.build();
    }

    private static boolean isNetworkAvailable(ContextWrapper contextWrapper) {
        App app = (App) contextWrapper.getApplicationContext();
        return (NetworkUtil.isNetworkAvailable(contextWrapper) && !app.isUnderCameraWiFi());
    }

    /* Shows the no network alert; its button calls the caller's listener. */
    private static void showNetworkErrorAlert(Activity activity, final OnDismissListener inOnDismissListener) {
        // Set before the alert is shown, so the confirm dialog dismissing underneath it does not
        // also notify the caller.
        sIsCalledDismissListener = true;
        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (inOnDismissListener != null) {
                    inOnDismissListener.onDismiss(dialog);
                }
            }
        };
        AlertUtil.showAlert(
                activity,
                0,
                R.string.network_error,
                R.string.connect_to_network,
                R.string.try_later,
                0,
                onClickListener);
    }

    /* The SCENE app's launcher intent with the referer, or null when it has none. */
    private static Intent getLaunchIntent(Context context, String referer) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(SceneAlbumApi.PACKAGE_NAME);
        if (intent == null) {
            return null;
        }
        if (referer != null) {
            intent.putExtra(EXTRA_REFERER, referer);
        }
        // NEW_TASK starts the other app in its own task; SINGLE_TOP reuses its activity if that
        // activity is already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }
}
