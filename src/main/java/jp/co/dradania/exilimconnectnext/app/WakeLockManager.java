/*
 * Wraps a single partial wake lock created in the constructor. acquire and release check isHeld
 * first, so repeated calls only log a warning instead of acquiring or releasing again.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.PowerManager;
import android.util.Log;

public class WakeLockManager {
    private static final String TAG = WakeLockManager.class.getSimpleName();

    private PowerManager.WakeLock mWakeLock = null;

    public WakeLockManager(ContextWrapper contextWrapper) {
        PowerManager pm = (PowerManager)contextWrapper.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may turn off, and it is
        // tagged with this class's canonical name.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
    }

    public boolean isHeld() {
        // False when no lock exists, which makes acquire and release no-ops in that case.
        return (mWakeLock != null) && mWakeLock.isHeld();
    }

    public void acquire() {
        if(!isHeld()) {
            if (mWakeLock != null) {
                mWakeLock.acquire();
                Log.i(TAG, "Wakelock did acquire.");
            }
        } else {
            Log.w(TAG, "Wakelock already held.");
        }
    }

    public void release() {
        if(isHeld()) {
            if (mWakeLock != null) {
                mWakeLock.release();
                Log.i(TAG, "Wakelock did release.");
            }
        } else {
            Log.w(TAG, "Wakelock already released.");
        }
    }
}
