package jp.co.dradania.exilimconnectnext.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A receiver that knows its own IntentFilter.
 *
 * register/unregister use LocalBroadcastManager (the app's in-process broadcasts);
 * registerFormal/unregisterFormal use Context.registerReceiver (broadcasts that go through the
 * system, such as Wi-Fi state or the transcode service). Each pair is idempotent: registering
 * twice registers once, and unregistering when not registered does nothing.
 */
public abstract class BroadcastReceiverWithFilter extends BroadcastReceiver {
    private static final String TAG = BroadcastReceiverWithFilter.class.getSimpleName();

    /** Non-null while registered with LocalBroadcastManager. */
    private LocalBroadcastManager mLocalBroadcastManager;

    /** The context used by registerFormal, non-null while registered. */
    private Context mFormalContext;

    /**
     * The actions this receiver listens to.
     */
    public abstract IntentFilter filter();

    /**
     * Builds a filter with the given actions.
     */
    protected IntentFilter filterWithActions(String... actions) {
        IntentFilter filter = new IntentFilter();
        if (actions != null) {
            for (String action : actions) {
                filter.addAction(action);
            }
        }
        return filter;
    }

    /**
     * Registers with LocalBroadcastManager. Does nothing when already registered.
     */
    public synchronized void register(Context context) {
        if (mLocalBroadcastManager != null) {
            return;
        }
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.registerReceiver(this, filter());
        mLocalBroadcastManager = manager;
    }

    /**
     * Unregisters from LocalBroadcastManager. Does nothing when not registered.
     */
    public synchronized void unregister(Context context) {
        if (mLocalBroadcastManager == null) {
            return;
        }
        mLocalBroadcastManager.unregisterReceiver(this);
        mLocalBroadcastManager = null;
    }

    /**
     * Registers on the application context through Context.registerReceiver, not exported on API
     * 33 and later (the app's own and the system's broadcasts still arrive). Does nothing when
     * already registered.
     */
    public synchronized void registerFormal(Context context) {
        if (mFormalContext != null) {
            return;
        }
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(this, filter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(this, filter());
        }
        mFormalContext = appContext;
    }

    /**
     * Undoes registerFormal. Does nothing when not registered.
     */
    public synchronized void unregisterFormal(Context context) {
        if (mFormalContext == null) {
            return;
        }
        try {
            mFormalContext.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "unregisterFormal: " + e);
        }
        mFormalContext = null;
    }
}
