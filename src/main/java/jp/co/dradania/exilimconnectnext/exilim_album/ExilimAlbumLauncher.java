/*
 * Sends the user into the EXILIM Album app when its launch intent is found, and otherwise offers
 * to open its install site. launch picks between starting the app and showConfirmInstallAlert.
 * That dialog's install button checks connectivity, then either opens the site URL from resources
 * or shows a network error alert. The static sIsCalledDismissListener decides who fires the
 * caller's OnDismissListener: the confirm dialog's dismissal when no error alert took over, or
 * that alert's button otherwise. Every method is static and expects an Activity whose application
 * context is App.
 */
package jp.co.dradania.exilimconnectnext.exilim_album;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.net.Uri;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.NetworkUtil;
import jp.co.dradania.exilimconnectnext.util.PackageInfoUtil;

public class ExilimAlbumLauncher {
    private static final String TAG = ExilimAlbumLauncher.class.getSimpleName();

    private static final String APP_SCHEME = "exilimalbum";
    /**
     * Built from the custom scheme with an empty authority; the same URI backs both the installed
     * check and the launch, so the two test and start one intent.
     */
    private static final Uri LAUNCH_URI = new Uri.Builder()
            .scheme(APP_SCHEME).authority("").build();

    /**
     * Static, so every dialog this class shows shares it. It is reset to false each time the
     * confirm dialog opens and set to true once the network error alert takes over forwarding the
     * caller's dismiss event. Overlapping flows overwrite each other's value.
     */
    private static boolean sIsCalledDismissListener = false;

    /**
     * Launches native EXILIM Album app or show site to install the app
     *
     * @param activity Activity to launch EXILIM Album
     */
    public static void launch(final Activity activity,
            final OnDismissListener listener) {
        // A true result means the very intent from getLaunchIntent was checked and is the one
        // started; listener is only used on the install path and is never called when the app is
        // launched.
        if (isInstalled(activity)) {
            activity.startActivity(getLaunchIntent());
        } else {
            showConfirmInstallAlert(activity, listener);
        }
    }

    /**
     * Show alert whether to open EXILIM Album's installation site
     *
     * @param inActivity Activity to launch EXILIM Album installing site
     */
    public static void showConfirmInstallAlert(final Activity inActivity,
            final OnDismissListener inOnDismissListener) {

        // Reset before showing so a true left by an earlier error alert does not suppress this
        // dialog's dismiss forwarding.
        sIsCalledDismissListener = false;

        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance();
        alertDialogFragment.setTitle(R.string.exilim_album_app_needed);
        alertDialogFragment.setMessage(R.string.exilim_album_app_needed_message);
        alertDialogFragment.setPositiveButton(R.string.install);
        alertDialogFragment.setNegativeButton(R.string.cancel);
        alertDialogFragment.setPositiveButtonListener(new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Connectivity here also requires not being on the camera's Wi-Fi; without both,
                // the user gets the error alert instead of the site.
                if (isNetworkAvailable(inActivity)) {
                    showInstallSite(inActivity, inOnDismissListener);
                } else {
                    showNetworkErrorAlert(inActivity, inOnDismissListener);
                }
            }
        });

        OnDismissListener listener = new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Skipped once showNetworkErrorAlert has run, because that alert's button forwards
                // the event itself; a null caller listener is allowed.
                if (!sIsCalledDismissListener && inOnDismissListener != null) {
                    inOnDismissListener.onDismiss(dialog);
                }
            }
        };
        alertDialogFragment.setOnDismissListener(listener);
        // The listeners set above run later, after this method has returned, and read the static
        // flag at that time rather than its value now.
        alertDialogFragment.showAlert(inActivity);

        // Track ga.
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_b02_13);
    }

    /**
     * Returns if native EXILIM Album app is installed
     *
     * @param contextWrapper
     * @return {@code true} if the app is installed, {@code false} otherwise
     */
    public static boolean isInstalled(ContextWrapper contextWrapper) {
        // Delegates to PackageInfoUtil with the same launch intent that launch starts.
        return PackageInfoUtil.isInstalled(contextWrapper, getLaunchIntent());
    }

    /* Opens EXILIM Album's installation site. */
    private static void showInstallSite(Activity activity,
            OnDismissListener inOnDismissListener) {
        // Checks again even though the positive button already did, so this method falls back to
        // the error alert on its own.
        if (isNetworkAvailable(activity)) {
            // The site address comes from a string resource, so the target can change without a
            // code change.
            Uri uri = Uri.parse(
                    activity.getString(R.string.exilim_album_instal_site_urlandroid));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        } else {
            showNetworkErrorAlert(activity, inOnDismissListener);
        }
    }

    private static boolean isNetworkAvailable(ContextWrapper contextWrapper) {
        // The cast requires the application context to be App; any other Application class throws
        // ClassCastException here.
        App app = (App) contextWrapper.getApplicationContext();
        // Both conditions must hold: an active connection while app.isUnderCameraWiFi() returns
        // true still yields false.
        return (NetworkUtil.isNetworkAvailable(contextWrapper) && !app.isUnderCameraWiFi());
    }

    /* Shows no network connection alert. */
    private static void showNetworkErrorAlert(Activity activity,
            final OnDismissListener inOnDismissListener) {

        // Set before the alert is shown so that the confirm dialog's dismiss listener, whenever it
        // runs afterwards, skips the caller's listener.
        sIsCalledDismissListener = true;
        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Forwards the caller's listener with the error alert's own DialogInterface, not
                // the confirm dialog's.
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

    /* Returns launching intent. */
    private static Intent getLaunchIntent() {
        return getLaunchIntent(LAUNCH_URI);
    }

    /* Returns launching intent with specified URI. */
    private static Intent getLaunchIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // NEW_TASK lets the target start in its own task; SINGLE_TOP reuses an instance already at
        // the top instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }
}
