/*
 * Plays the video whose path arrives in the VIDEO_FILE_PATH extra in a VideoView with a
 * MediaController. Playback starts on its own once the player is prepared, and on completion it
 * rewinds to the start without playing again. While resumed, the screen stays on and a camera-lost
 * broadcast returns to MainActivity unless the receiver reports a conflicting operation. The home
 * item closes the screen.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;

/** This is recent video activity. */
public class RecentImagePlayVideoActivity extends Activity
{
    /** Tag for log. */
    private static final String TAG = RecentImagePlayVideoActivity.class
        .getSimpleName();

    /** Recent video file path. */
    public static final String VIDEO_FILE_PATH = "VIDEO_FILE_PATH";

    /** App object. */
    private App mApp;

    /** Camera lost event receiver */
    private BroadcastReceiverWithFilter mCameraLostReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mApp = App.getApp(this);

        // create Broadcast Receiver.
        mCameraLostReceiver = new MyCameraLostReceiver(this);

        setContentView(R.layout.activity_recent_image_play_video);

        Intent intent = getIntent();
        if (intent != null)
        {
            String filePath = intent.getStringExtra(VIDEO_FILE_PATH);
            Log.d(TAG, "VIDEO_FILE_PATH: " + filePath);

            // Declared final so the listener classes below can call it.
            final VideoView preview = (VideoView) findViewById(R.id.videoPreview);
            preview.setVideoPath(filePath);
            MediaController m = new MediaController(this);
            m.setAnchorView(preview);
            preview.setMediaController(m);
            // Calling start only once preparation finishes makes playback begin without a tap.
            preview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    preview.start();
                }
            });
            preview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    // Seeking after completion leaves the first frame showing with playback
                    // stopped.
                    preview.seekTo(0);
                }
            });
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log.i(TAG, "onResume");

        // register receiver
        mCameraLostReceiver.register(this);

        // Screen lock OFF
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The receiver is unregistered and the flag cleared before super.onPause, mirroring the
     * registration in onResume.
     */
    @Override
    public void onPause()
    {
        Log.i(TAG, "onPause");

        mCameraLostReceiver.unregister(this);

        // Screen lock ON
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onPause();
    }

    /** Gets a notification that the option menu is selected. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Up/home item closes the player and reports the item as handled; other items go to
        // the framework.
        boolean returnValue = true;

        switch (item.getItemId())
        {
        case android.R.id.home:
        {
            finish();
            break;
        }
        default:
        {
            returnValue = super.onOptionsItemSelected(item);
        }
        }
        return returnValue;
    }


    /**
     * On a camera-lost event, opens MainActivity and then runs the base finish, unless the event
     * conflicts with an operation, in which case nothing happens.
     */
    private class MyCameraLostReceiver extends CameraLostReceiver
    {
        public MyCameraLostReceiver(Activity activity)
        {
            super(activity);
        }

        @Override
        protected void finishActivity(boolean conflictsOperation)
        {
            // Casts the base class's mActivity back so the private startMainActivity can be
            // called.
            RecentImagePlayVideoActivity activity =
                (RecentImagePlayVideoActivity) mActivity;

            // back to MainActivity
            if (!conflictsOperation)
            {
                activity.startMainActivity();
                super.finishActivity(conflictsOperation);
            }
        }
    }

    private void startMainActivity()
    {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }
}
