package jp.co.dradania.exilimconnectnext.ui;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import jp.co.dradania.exilimconnectnext.R;

/**
 * Remote capture with the live image over the whole screen: no title/action bar and no status
 * bar, the controls float over the image. The full-screen button goes back to the normal screen
 * with the same camera state.
 */
public class FullScreenRemoteCaptureActivity extends RemoteCaptureActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before the base class sets the content view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_full_screen_live_view;
    }

    @Override
    protected boolean isFullScreenMode() {
        return true;
    }

    /**
     * Back leaves full screen (back to the normal remote capture screen) rather than ending
     * remote capture; ignored while a movie is recording, as in the base class.
     */
    @Override
    public void onBackPressed() {
        if (mRemoteCaptureManager == null || mCameraManager == null) {
            super.onBackPressed();
            return;
        }
        if (mRemoteCaptureManager.isInRecMovie() || mRemoteCaptureManager.getShutterFlag()) {
            return;
        }
        onClickFullScreenButton(null);
    }
}
