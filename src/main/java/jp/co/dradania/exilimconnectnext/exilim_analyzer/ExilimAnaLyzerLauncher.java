/*
 * Starts the golf analyzer app through its custom scheme, optionally passing a version and id, and
 * otherwise offers to open its Play Store page. launch checks installation and chooses between the
 * plain launch URI and one built by getUriWithVersionAndId. When the app is missing,
 * showConfirmInstallAlert's install button checks connectivity and either opens the store page or
 * shows a network error alert. The static sIsCalledDismissListener decides whether the caller's
 * OnDismissListener is fired by the confirm dialog's dismissal or by the error alert's button.
 * Each method is static and expects an Activity whose application context is App.
 */
package jp.co.dradania.exilimconnectnext.exilim_analyzer;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.net.Uri;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.NetworkUtil;
import jp.co.dradania.exilimconnectnext.util.PackageInfoUtil;

public class ExilimAnaLyzerLauncher {
    private static final String TAG = ExilimAnaLyzerLauncher.class.getSimpleName();

    private static final String APP_SCHEME = "casiogolfviewer";

    /**
     * Scheme-only URI with an empty authority; used both for the install check and for launching
     * without extra info.
     */
    private static final Uri LAUNCH_URI = new Uri.Builder()
            .scheme(APP_SCHEME).authority("").build();
    /**
     * Store details page addressed by the package id as its query parameter; opened with a plain
     * ACTION_VIEW intent, without the launch flags.
     */
    private static final Uri INSTALL_SITE_URI = new Uri.Builder()
            .scheme("https")
            .encodedAuthority("play.google.com")
            .appendPath("store")
            .appendPath("apps")
            .appendPath("details")
            .appendQueryParameter("id", "jp.co.dradania.exilimanalyzerforgolf")
            .build();

    /**
     * Shared static flag: false while only the confirm dialog is involved, true once the error
     * alert owns the caller's dismiss callback; concurrent flows overwrite each other.
     */
    private static boolean sIsCalledDismissListener = false;

    /**
     * Launches native EXILIM AnaLyzer app or show site to install the app
     *
     * @param activity Activity to launch EXILIM AnaLyzer
     */
    public static void launch(Activity activity, final OnDismissListener listener) {
        // Passes null info, so the plain launch URI is used.
        launch(null, null, activity, listener);
    }

    public static void launch(String anaLyzerInfoVer, String anaLyzerInfoId, final Activity activity, final OnDismissListener listener) {
        if (isInstalled(activity)) {
            // Both values are required; if either is null the extra info is dropped entirely and
            // the plain URI is launched.
            if ((anaLyzerInfoVer != null) && (anaLyzerInfoId != null)) {
                // Only the plain URI was checked by isInstalled; this info URI itself is started
                // without its own check.
                Uri launchUri = getUriWithVersionAndId(anaLyzerInfoVer, anaLyzerInfoId);
                activity.startActivity(getLaunchIntent(launchUri));
            } else {
                activity.startActivity(getLaunchIntent());
            }
        } else {
            showConfirmInstallAlert(activity, listener);
        }
    }

    /**
     * Show alert whether to open EXILIM AnaLyzer's installation site
     *
     * @param inActivity Activity to launch EXILIM AnaLyzer installing site
     */
    public static void showConfirmInstallAlert(final Activity inActivity,
                                               final OnDismissListener inOnDismissListener) {

        // Cleared for each new dialog so a previous error alert's state does not block this
        // dialog's dismiss forwarding.
        sIsCalledDismissListener = false;

        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance();
        alertDialogFragment.setTitle(R.string.exilim_analyzer_app_needed);
        alertDialogFragment.setMessage(R.string.exilim_analyzer_app_needed_message);
        alertDialogFragment.setPositiveButton(R.string.install);
        alertDialogFragment.setNegativeButton(R.string.cancel);
        alertDialogFragment.setPositiveButtonListener(new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A connection on the camera's Wi-Fi counts as no network, leading to the error
                // alert instead of the store page.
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
                // Forwards only when no error alert has taken over; a null caller listener is
                // tolerated.
                if (!sIsCalledDismissListener && inOnDismissListener != null) {
                    inOnDismissListener.onDismiss(dialog);
                }
            }
        };
        alertDialogFragment.setOnDismissListener(listener);
        alertDialogFragment.showAlert(inActivity);
    }

    /**
     * Returns if native EXILIM AnaLyzer app is installed
     *
     * @param contextWrapper
     * @return {@code true} if the app is installed, {@code false} otherwise
     */
    public static boolean isInstalled(ContextWrapper contextWrapper) {
        return PackageInfoUtil.isInstalled(contextWrapper, getLaunchIntent());
    }

    /* Opens EXILIM AnaLyzer's installation site. */
    private static void showInstallSite(Activity activity, OnDismissListener inOnDismissListener) {
        // Repeats the connectivity check so a direct call still falls back to the error alert.
        if (isNetworkAvailable(activity)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, INSTALL_SITE_URI);
            activity.startActivity(intent);
        } else {
            showNetworkErrorAlert(activity, inOnDismissListener);
        }
    }

    private static boolean isNetworkAvailable(ContextWrapper contextWrapper) {
        // The cast requires App as the application class; otherwise ClassCastException is thrown.
        App app = (App) contextWrapper.getApplicationContext();
        // A connected device with isUnderCameraWiFi() true still counts as unavailable.
        return NetworkUtil.isNetworkAvailable(contextWrapper) && !app.isUnderCameraWiFi();
    }

    /* Shows no network connection alert. */
    private static void showNetworkErrorAlert(Activity activity, final OnDismissListener inOnDismissListener) {

        // Raised before the alert appears so the confirm dialog's dismiss listener, running
        // afterwards, leaves the caller's listener to this alert's button.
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

    /* Returns launching intent. */
    private static Intent getLaunchIntent() {
        return getLaunchIntent(LAUNCH_URI);
    }

    /* Returns launching intent with specified URI. */
    private static Intent getLaunchIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // NEW_TASK starts the target in its own task; SINGLE_TOP avoids a second instance when one
        // is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }


    /* Returns launching Uri with supplied AnaLyzer info. */
    private static Uri getUriWithVersionAndId(String anaLyzerInfoVer, String anaLyzerInfoId) {
        // Builds scheme, authority info and query parameters v and id; appendQueryParameter
        // percent-encodes values, so version 1.0 and id "a b" become v=1.0 and id=a%20b.
        return new Uri.Builder()
                .scheme(APP_SCHEME)
                .encodedAuthority("info")
                .appendQueryParameter("v", anaLyzerInfoVer)
                .appendQueryParameter("id", anaLyzerInfoId)
                .build();
    }
}
