package jp.co.dradania.exilimconnectnext.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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

    @Override
    protected void onClickFullScreenButton(View v) {
        Intent intent = new Intent(this, MTRemoteCaptureActivity.class);
        // The normal screen replaces this one; keep the camera and MT session.
        mNeedDisconnect = false;
        intent.putExtra(EXTRA_SWITCH_MODE, mSwitchMode);
        if (mCameraManager != null) {
            intent.putExtra(EXTRA_ADDRESS, mCameraManager.getCameraAddressInfo());
        }
        if (mRemoteCaptureManager != null) {
            intent.putExtra("IS_MOVIE", mRemoteCaptureManager.isMovieSelected());
        }
        if (mPrevShutterState != null) {
            intent.putExtra(EXTRA_SHUTTER, mPrevShutterState);
        }
        if (mPrevRecentState != null) {
            intent.putExtra(EXTRA_RECENT, mPrevRecentState);
        }
        intent.putExtra(EXTRA_RECENT_ENABLED, mIsRecentEnabled);
        intent.putExtra(EXTRA_INSERTED_SWING_DATA, mIsInsertedSwingData);
        intent.putExtra(EXTRA_SWING_DATA_TRANSFER_REQUEST_SUCCEED, mIsSwingDataTransferRequestSucceed);
        intent.putExtra(EXTRA_SWING_DATA_TRANSFER_REQUEST_TIME, mSwingDataTransferReqTime);
        intent.putExtra(EXTRA_SWING_DATA_LENGTH, mSwingDataLength);
        startActivity(intent);
        finish();
    }
}
