package jp.co.dradania.exilimconnectnext.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import jp.co.dradania.exilimconnectnext.R;

/**
 * An AlertDialog shown as a DialogFragment, so it survives rotation and is dismissed with its
 * activity.
 *
 * Create it with newInstance(), call the setters, then showAlert(). Texts and labels go into the
 * arguments Bundle; listeners are kept in fields (the instance is retained across configuration
 * changes). Button clicks and item clicks close the dialog; the dismiss listener runs whenever it
 * closes, also after a button click or back. With items set, the message is not shown.
 */
public class AlertDialogFragment extends DialogFragment {
    private static final String TAG = AlertDialogFragment.class.getSimpleName();

    private static final String KEY_TITLE_ID = "TITLE_ID";
    private static final String KEY_TITLE_STRING = "TITLE_STRING";
    private static final String KEY_MESSAGE_ID = "MESSAGE_ID";
    private static final String KEY_MESSAGE_STRING = "MESSAGE_STRING";
    private static final String KEY_ICON_ID = "ICON_ID";
    private static final String KEY_POSITIVE_LABEL_ID = "POSITIVE_LABEL_ID";
    private static final String KEY_NEGATIVE_LABEL_ID = "NEGATIVE_LABEL_ID";
    private static final String KEY_ITEMS = "ITEMS";

    private DialogInterface.OnClickListener mPositiveButtonListener;
    private DialogInterface.OnClickListener mNegativeButtonListener;
    private DialogInterface.OnClickListener mItemsListener;
    private DialogInterface.OnDismissListener mOnDismissListener;

    /** dismiss() was called before the fragment was attached. */
    private boolean mDismissRequested = false;

    public static AlertDialogFragment newInstance() {
        AlertDialogFragment f = new AlertDialogFragment();
        f.setArguments(new Bundle());
        return f;
    }

    public AlertDialogFragment() {
        // Keeps the listeners across rotation.
        setRetainInstance(true);
    }

    private Bundle args() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            setArguments(arguments);
        }
        return arguments;
    }

    public void setTitle(int titleResId) {
        args().remove(KEY_TITLE_STRING);
        args().putInt(KEY_TITLE_ID, titleResId);
    }

    public void setTitle(String title) {
        args().remove(KEY_TITLE_ID);
        args().putString(KEY_TITLE_STRING, title);
    }

    public void setMessage(int messageResId) {
        args().remove(KEY_MESSAGE_STRING);
        args().putInt(KEY_MESSAGE_ID, messageResId);
    }

    public void setMessageString(String message) {
        args().remove(KEY_MESSAGE_ID);
        args().putString(KEY_MESSAGE_STRING, message);
    }

    /**
     * Icon shown beside the title; 0 for none.
     */
    public void setIcon(int iconResId) {
        args().putInt(KEY_ICON_ID, iconResId);
    }

    /**
     * Shows a positive button with this label.
     */
    public void setPositiveButton(int labelResId) {
        args().putInt(KEY_POSITIVE_LABEL_ID, labelResId);
    }

    /**
     * Shows a negative button with this label.
     */
    public void setNegativeButton(int labelResId) {
        args().putInt(KEY_NEGATIVE_LABEL_ID, labelResId);
    }

    /**
     * Shows a negative button labelled "Cancel".
     */
    public void setNegativeButton() {
        setNegativeButton(R.string.cancel);
    }

    public void setPositiveButtonListener(DialogInterface.OnClickListener listener) {
        mPositiveButtonListener = listener;
    }

    public void setNegativeButtonListener(DialogInterface.OnClickListener listener) {
        mNegativeButtonListener = listener;
    }

    /**
     * Called once when the dialog closes for good (not on rotation).
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    /**
     * Shows a list instead of the message. The listener gets the index of the tapped item.
     */
    public void setItems(String[] items, DialogInterface.OnClickListener listener) {
        args().putStringArray(KEY_ITEMS, items);
        mItemsListener = listener;
    }

    /**
     * Shows the dialog over the activity. Does nothing when the activity is finishing or gone.
     * May be called from any thread.
     */
    public void showAlert(final Activity activity) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            HandlerUtil.postOnMainLooper(new Runnable() {
                @Override
                public void run() {
                    showAlert(activity);
                }
            });
            return;
        }
        if (activity == null || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
            Log.w(TAG, "showAlert: the activity is not available.");
            return;
        }
        FragmentManager manager = activity.getFragmentManager();
        try {
            show(manager, TAG);
        } catch (IllegalStateException e) {
            // After onSaveInstanceState the dialog is still shown, at the cost of not being
            // restored if the activity state is.
            manager.beginTransaction().add(this, TAG).commitAllowingStateLoss();
        }
        try {
            // Makes the fragment attached now, so that an immediate dismiss() finds it.
            manager.executePendingTransactions();
        } catch (IllegalStateException e) {
            Log.w(TAG, "showAlert: " + e);
        }
    }

    /**
     * Closes the dialog. Safe to call before it is shown, after it was closed, and after the
     * activity state was saved.
     */
    @Override
    public void dismiss() {
        if (getFragmentManager() == null) {
            mDismissRequested = true;
            return;
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mDismissRequested) {
            mDismissRequested = false;
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = args();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        int iconId = arguments.getInt(KEY_ICON_ID, 0);
        if (iconId != 0) {
            builder.setIcon(iconId);
        }

        if (arguments.containsKey(KEY_TITLE_ID)) {
            builder.setTitle(arguments.getInt(KEY_TITLE_ID));
        } else if (arguments.containsKey(KEY_TITLE_STRING)) {
            builder.setTitle(arguments.getString(KEY_TITLE_STRING));
        }

        String[] items = arguments.getStringArray(KEY_ITEMS);
        if (items != null) {
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mItemsListener != null) {
                        mItemsListener.onClick(dialog, which);
                    }
                }
            });
        } else if (arguments.containsKey(KEY_MESSAGE_ID)) {
            builder.setMessage(arguments.getInt(KEY_MESSAGE_ID));
        } else if (arguments.containsKey(KEY_MESSAGE_STRING)) {
            builder.setMessage(arguments.getString(KEY_MESSAGE_STRING));
        }

        if (arguments.containsKey(KEY_POSITIVE_LABEL_ID)) {
            builder.setPositiveButton(arguments.getInt(KEY_POSITIVE_LABEL_ID), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mPositiveButtonListener != null) {
                        mPositiveButtonListener.onClick(dialog, which);
                    }
                }
            });
        }
        if (arguments.containsKey(KEY_NEGATIVE_LABEL_ID)) {
            builder.setNegativeButton(arguments.getInt(KEY_NEGATIVE_LABEL_ID), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mNegativeButtonListener != null) {
                        mNegativeButtonListener.onClick(dialog, which);
                    }
                }
            });
        }

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // A retained dialog fragment must not report a dismiss when its dialog is only being
        // rebuilt for a configuration change.
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            DialogInterface.OnDismissListener listener = mOnDismissListener;
            // Reported once.
            mOnDismissListener = null;
            listener.onDismiss(dialog);
        }
    }
}
