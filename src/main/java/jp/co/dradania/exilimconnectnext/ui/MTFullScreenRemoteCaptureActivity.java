package jp.co.dradania.exilimconnectnext.ui;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import jp.co.dradania.exilimconnectnext.R;

/**
 * Motion tracker remote capture with the live image over the whole screen (no title/action bar,
 * no status bar). The full-screen button goes back to MTRemoteCaptureActivity and hands over the
 * mode and the swing transfer state, as the normal screen does when it opens this one.
 */
public class MTFullScreenRemoteCaptureActivity extends MTRemoteCaptureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the base class sets the content view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_mt_full_screen_live_view;
    }

    @Override
    protected boolean isFullScreenMode() {
        return true;
    }
}
