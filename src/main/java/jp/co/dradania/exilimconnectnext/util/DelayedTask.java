package jp.co.dradania.exilimconnectnext.util;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs one task once after a delay, on a timer thread (not the main thread).
 *
 * Starting again replaces the pending run; cancelStart drops it. wasStarted is true from start
 * until the task has run or been cancelled.
 */
public class DelayedTask {
    private static final String TAG = DelayedTask.class.getSimpleName();

    private Timer mTimer;
    private TimerTask mTimerTask;

    /**
     * Schedules runnable to run once after delayMillis, cancelling any run still pending.
     */
    public synchronized void start(final Runnable runnable, long delayMillis) {
        cancelStart();
        if (runnable == null) {
            return;
        }
        final Timer timer = new Timer(TAG, true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                synchronized (DelayedTask.this) {
                    // A start or cancel since scheduling makes this run stale.
                    if (mTimerTask != this) {
                        return;
                    }
                    mTimerTask = null;
                    mTimer = null;
                }
                timer.cancel();
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    Log.e(TAG, "Delayed task failed.", e);
                }
            }
        };
        mTimer = timer;
        mTimerTask = task;
        timer.schedule(task, Math.max(0, delayMillis));
    }

    /**
     * Cancels the pending run, if any. Does nothing when idle.
     */
    public synchronized void cancelStart() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * True while a run is pending.
     */
    public synchronized boolean wasStarted() {
        return mTimerTask != null;
    }
}
