package jp.co.dradania.exilimconnectnext.util;

import android.app.Activity;
import android.content.DialogInterface;

import jp.co.dradania.exilimconnectnext.R;

/**
 * Shortcuts for the app's standard alerts, all shown through {@link AlertDialogFragment}.
 *
 * An alert whose only button has a listener can't be closed with back, so the listener always
 * runs. Label or icon ids of 0 mean "none".
 */
public class AlertUtil {

    /**
     * Error alert titled "Error" with an OK button.
     */
    public static void errorAlert(Activity activity, int messageResId) {
        errorAlert(activity, R.string.error, messageResId);
    }

    /**
     * Error alert titled "Error" with an OK button.
     */
    public static void errorAlert(Activity activity, String message) {
        errorAlert(activity, activity.getString(R.string.error), message);
    }

    public static void errorAlert(Activity activity, int titleResId, int messageResId) {
        showAlert(activity, 0, titleResId, messageResId, R.string.ok, 0, null);
    }

    public static void errorAlert(Activity activity, String title, String message) {
        showAlert(activity, 0, title, message, R.string.ok, 0, null);
    }

    /**
     * Information alert without a title, with an OK button.
     */
    public static void infoAlert(Activity activity, String message) {
        showAlert(activity, 0, null, message, R.string.ok, 0, null);
    }

    public static void infoAlert(Activity activity, int titleResId, int messageResId) {
        showAlert(activity, 0, titleResId, messageResId, R.string.ok, 0, null);
    }

    public static void warningAlert(Activity activity, int titleResId, int messageResId) {
        warningAlert(activity, titleResId, messageResId, null);
    }

    /**
     * Warning alert with an OK button; listener (may be null) runs when OK is tapped.
     */
    public static void warningAlert(Activity activity, int titleResId, int messageResId,
            DialogInterface.OnClickListener listener) {
        showAlert(activity, 0, titleResId, messageResId, R.string.ok, 0, listener);
    }

    public static void warningAlert(Activity activity, String title, String message,
            DialogInterface.OnClickListener listener) {
        showAlert(activity, 0, title, message, R.string.ok, 0, listener);
    }

    /**
     * Alert with a confirm button labelled okLabelResId and a Cancel button; listener runs on
     * confirm only.
     */
    public static void okCancelAlert(Activity activity, int titleResId, int messageResId, int okLabelResId,
            DialogInterface.OnClickListener listener) {
        showAlert(activity, 0, titleResId, messageResId, okLabelResId, R.string.cancel, listener);
    }

    /**
     * General alert. onPositive (may be null) runs when the positive button is tapped; the
     * negative button only closes the alert.
     *
     * @param iconResId icon beside the title, 0 for none
     * @param negativeLabelResId 0 for no negative button
     */
    public static void showAlert(Activity activity, int iconResId, int titleResId, int messageResId,
            int positiveLabelResId, int negativeLabelResId, DialogInterface.OnClickListener onPositive) {
        AlertDialogFragment alert = AlertDialogFragment.newInstance();
        if (titleResId != 0) {
            alert.setTitle(titleResId);
        }
        if (messageResId != 0) {
            alert.setMessage(messageResId);
        }
        setup(alert, iconResId, positiveLabelResId, negativeLabelResId, onPositive);
        alert.showAlert(activity);
    }

    /**
     * Same as {@link #showAlert(Activity, int, int, int, int, int, DialogInterface.OnClickListener)}
     * with texts; a null title shows no title.
     */
    public static void showAlert(Activity activity, int iconResId, String title, String message,
            int positiveLabelResId, int negativeLabelResId, DialogInterface.OnClickListener onPositive) {
        AlertDialogFragment alert = AlertDialogFragment.newInstance();
        if (title != null) {
            alert.setTitle(title);
        }
        if (message != null) {
            alert.setMessageString(message);
        }
        setup(alert, iconResId, positiveLabelResId, negativeLabelResId, onPositive);
        alert.showAlert(activity);
    }

    /**
     * Shows the message without buttons and closes it after durationMillis.
     */
    public static void automaticDismissAlert(Activity activity, int messageResId, long durationMillis) {
        final AlertDialogFragment alert = AlertDialogFragment.newInstance();
        alert.setMessage(messageResId);
        alert.showAlert(activity);
        HandlerUtil.postOnMainLooper(new Runnable() {
            @Override
            public void run() {
                alert.dismiss();
            }
        }, durationMillis);
    }

    private static void setup(AlertDialogFragment alert, int iconResId, int positiveLabelResId,
            int negativeLabelResId, DialogInterface.OnClickListener onPositive) {
        if (iconResId != 0) {
            alert.setIcon(iconResId);
        }
        if (positiveLabelResId != 0) {
            alert.setPositiveButton(positiveLabelResId);
            alert.setPositiveButtonListener(onPositive);
        }
        if (negativeLabelResId != 0) {
            alert.setNegativeButton(negativeLabelResId);
        }
        if (onPositive != null && negativeLabelResId == 0) {
            // Back would skip the listener the caller relies on.
            alert.setCancelable(false);
        }
    }
}
