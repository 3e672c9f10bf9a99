package jp.co.dradania.exilimconnectnext.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import jp.co.dradania.exilimconnectnext.R;

/**
 * A ProgressDialog shown as a DialogFragment under a fixed tag, so that at most one is shown per
 * activity and dismissIfExists can find it.
 *
 * Build it with {@link Builder}. By default it can't be cancelled and has no cancel button.
 */
public class ProgressDialogFragment extends DialogFragment {
    private static final String TAG = ProgressDialogFragment.class.getSimpleName();

    private static final String FRAGMENT_TAG = "ProgressDialogFragment";

    private static final String KEY_MESSAGE = "MESSAGE";
    private static final String KEY_PROGRESS_STYLE = "PROGRESS_STYLE";
    private static final String KEY_CANCEL_BUTTON_DISABLE = "CANCEL_BUTTON_DISABLE";

    private DialogInterface.OnCancelListener mOnCancelListener;

    public ProgressDialogFragment() {
        // Keeps the cancel listener across rotation.
        setRetainInstance(true);
    }

    /**
     * Dismisses the progress dialog shown over this activity, if there is one.
     */
    public static void dismissIfExists(Activity activity) {
        if (activity == null) {
            return;
        }
        FragmentManager manager = activity.getFragmentManager();
        Fragment fragment = manager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment instanceof ProgressDialogFragment) {
            ((ProgressDialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(arguments.getString(KEY_MESSAGE));
        dialog.setProgressStyle(arguments.getInt(KEY_PROGRESS_STYLE, ProgressDialog.STYLE_SPINNER));
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        if (!arguments.getBoolean(KEY_CANCEL_BUTTON_DISABLE, true)) {
            // The button cancels the dialog, which reaches onCancel like back does.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
        }
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onDestroyView() {
        // Rebuilding the dialog on rotation must not dismiss the retained fragment.
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Collects the settings and shows the dialog.
     */
    public static class Builder {
        private String mMessage;
        private int mProgressStyle = ProgressDialog.STYLE_SPINNER;
        private boolean mCancelable = false;
        private boolean mCancelButtonDisable = true;
        private DialogInterface.OnCancelListener mOnCancelListener;

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        /**
         * ProgressDialog.STYLE_SPINNER (the default) or STYLE_HORIZONTAL.
         */
        public Builder setProgressStyle(int progressStyle) {
            mProgressStyle = progressStyle;
            return this;
        }

        /**
         * Whether back cancels the dialog (default false).
         */
        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        /**
         * false adds a Cancel button that cancels the dialog (default true: no button).
         */
        public Builder setCanceButtonDisable(boolean disable) {
            mCancelButtonDisable = disable;
            return this;
        }

        /**
         * Called when the dialog is cancelled by back or by its Cancel button; may be null.
         */
        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            mOnCancelListener = listener;
            return this;
        }

        /**
         * Shows the dialog, replacing a progress dialog already shown over this activity.
         */
        public ProgressDialogFragment show(Activity activity) {
            ProgressDialogFragment fragment = new ProgressDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putString(KEY_MESSAGE, mMessage);
            arguments.putInt(KEY_PROGRESS_STYLE, mProgressStyle);
            arguments.putBoolean(KEY_CANCEL_BUTTON_DISABLE, mCancelButtonDisable);
            fragment.setArguments(arguments);
            fragment.setCancelable(mCancelable);
            fragment.mOnCancelListener = mOnCancelListener;

            if (activity == null || activity.isFinishing()
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
                Log.w(TAG, "show: the activity is not available.");
                return fragment;
            }
            dismissIfExists(activity);
            FragmentManager manager = activity.getFragmentManager();
            manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
            try {
                // Lets dismissIfExists find it right away.
                manager.executePendingTransactions();
            } catch (IllegalStateException e) {
                Log.w(TAG, "show: " + e);
            }
            return fragment;
        }
    }
}
