/*
 * Starts MovTranscodeService for a movie path and turns the service's broadcasts into
 * notifications. transcode records a Params entry keyed by the input path before starting the
 * service. TranscodeWatchReceiver is registered in the constructor and unregistered by
 * onTerminate, and it dispatches each broadcast's MESSAGE extra to the progress, complete or error
 * handler. Progress and completion are notified only for paths with an entry, and only when the
 * App is not showing progress explicitly; errors are notified regardless. Completion and error
 * remove the path's entry.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.service.MovTranscodeService;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;

public class TranscodeManager {
    private static final String TAG = TranscodeManager.class.getSimpleName();

    /**
     * Cast from the application context, so construction throws ClassCastException if the
     * application is not an App.
     */
    private App mApplicationContext = null;
    private BroadcastReceiverWithFilter mReceiver = null;
    /**
     * Keyed by the input path that the service echoes back in PATH. Transcoding the same path
     * again replaces the old Params and restarts its timer.
     */
    private final HashMap<String, Params> mTranscodeParams = new HashMap<>();

    public TranscodeManager(Context context) {
        mApplicationContext = (App)context.getApplicationContext();

        // The receiver lives on the application context, which lasts as long as the process, so
        // onTerminate is needed to unregister it.
        mReceiver = new TranscodeWatchReceiver();
        mReceiver.registerFormal(mApplicationContext);
    }

    /**
     * mReceiver is nulled after unregistering, so later calls do nothing.
     */
    public void onTerminate() {
        if(mReceiver != null) {
            mReceiver.unregisterFormal(mApplicationContext);
            mReceiver = null;
        }
    }

    public void transcode(String inPath) {
        try {
            if(inPath != null) {
                Log.d(TAG, "transcode(" + inPath + ")");

                // Stored before the service starts so that its first broadcast finds an entry;
                // mTranscodeStartAt is stamped at construction here.
                Params params = new Params();
                mTranscodeParams.put(inPath, params);

                // Start transcode service
                Intent intent = new Intent(mApplicationContext, MovTranscodeService.class);
                intent.putExtra("PATH",                     inPath);
                intent.putExtra("DELETE_ORIGINAL_MOV",      true);
                intent.putExtra("REGISTER_IMAGE_TO_GALLERY",true);
                // startService returns null when the service cannot be found; the Params entry
                // stays in the map in that case.
                if(mApplicationContext.startService(intent) == null) {
                    Log.e(TAG, "Fail to start service: " + intent);
                }
            } else {
                Log.w(TAG, "transcode() inPath is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * progress is a fraction scaled to a maximum of 100; for example 0.5 becomes (int)(0.5 * 100)
     * = 50. Broadcasts for paths without a Params entry update nothing.
     */
    private void onTranscodeProgress(String inPath, double progress) {
        Log.v(TAG, "onTranscodeProgress(" + inPath + ", " + progress + ")");

        if(inPath != null) {
            Params params = mTranscodeParams.get(inPath);

            if (params != null) {
                params.mProgress = progress;

                // Post a progress notification only when progress is not shown explicitly
                if(!mApplicationContext.isShowTranscodeProgressExplicitly()) {
                    String title = mApplicationContext.getString(R.string.transcode_progress_title);
                    // Only the file name, not the full path, appears in the notification.
                    String text = new File(inPath).getName();
                    mApplicationContext.postNotificationWithProgress(title, text, 100, (int) (progress * 100));
                }
            }
        }
    }

    private void onTranscodeComplete(String inPath, String outPath, long duration) {
        Log.v(TAG, "onTranscodeComplete(" + inPath + ", " + outPath + ")");

        if(inPath != null && outPath != null) {
            Params params = mTranscodeParams.get(inPath);
            if (params != null) {
                // The elapsed time is measured on the wall clock from when transcode() created the
                // Params, and it is logged next to the movie duration the service reports.
                Log.v(TAG, "Duration: " + duration + "[msec]" + ", elapsed=" + (System.currentTimeMillis() - params.mTranscodeStartAt) + "[msec]");

                if(!mApplicationContext.isShowTranscodeProgressExplicitly()) {
                    String format = mApplicationContext.getString(R.string.change_to_xx_complete);
                    String info = String.format(format, new File(outPath).getName());
                    mApplicationContext.postNotification(info, null);
                    // The completion notice is posted first, then the progress notification is
                    // cancelled.
                    mApplicationContext.cancelNotificationWithProgress();
                }

                mTranscodeParams.remove(inPath);
            }
        }
    }

    private void onTranscodeError(String inPath, String errorString) {
        Log.w(TAG, "onTranscodeError(" + inPath + ", " + errorString + ")");

        // Unlike progress and completion, this path does not check for a Params entry or the
        // explicit-progress setting before notifying.
        String title = String.format("%s (%s)", mApplicationContext.getString(R.string.transcode_error_title), new File(inPath).getName());
        mApplicationContext.postNotification(title, errorString);
        mApplicationContext.cancelNotificationWithProgress();

        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_b02_15);

        // Drops the entry so the path no longer counts as running.
        Params params = mTranscodeParams.get(inPath);
        if (params != null) {
            mTranscodeParams.remove(inPath);
        }
    }

    private static class Params {
        public double mProgress = 0;
        /**
         * Stamped when transcode() creates the entry, used only for the elapsed-time log on
         * completion.
         */
        public long mTranscodeStartAt = System.currentTimeMillis();
    }

    private class TranscodeWatchReceiver extends BroadcastReceiverWithFilter {
        @Override
        public IntentFilter filter() {
            // The action string must match the case label in onReceive, or broadcasts would be
            // received but ignored.
            return filterWithActions("jp.co.dradania.exilimconnectforgolf.MovTranscodeService.TRANSCODE");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "jp.co.dradania.exilimconnectforgolf.MovTranscodeService.TRANSCODE":
                    String inPath = intent.getStringExtra("PATH");
                    String message = intent.getStringExtra("MESSAGE");
                    // Any MESSAGE other than PROGRESS, COMPLETE or ERROR is ignored by the default
                    // branch.
                    switch (message) {
                        default: break;
                        case "PROGRESS":     onTranscodeProgress(inPath, intent.getDoubleExtra("PROGRESS", 0)); break;
                        // A missing DST_PATH makes onTranscodeComplete skip the job, and a missing
                        // DURATION logs as 0.
                        case "COMPLETE":     onTranscodeComplete(inPath, intent.getStringExtra("DST_PATH"), intent.getLongExtra("DURATION", 0)); break;
                        case "ERROR":
                            String error = intent.getStringExtra("ERROR");
                            onTranscodeError(inPath, error);
                            break;
                    }
                    break;

                default:
                    Log.w(TAG, "Unknown action: \"" + action + "\"");
                    break;
            }
        }
    }

}
