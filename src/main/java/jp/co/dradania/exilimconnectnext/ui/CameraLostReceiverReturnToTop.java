package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.content.Intent;

/**
 * CameraLostReceiver for screens below the top: when the camera is lost, the network drops or
 * the camera terminates, it goes back to MainActivity (clearing the screens above it) instead of
 * only finishing the current screen.
 */
public class CameraLostReceiverReturnToTop extends CameraLostReceiver {

    public CameraLostReceiverReturnToTop(Activity inActivity) {
        super(inActivity);
    }

    @Override
    protected void finishActivity(boolean inTerminated) {
        Intent intent = new Intent(mActivity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mActivity.startActivity(intent);
        mActivity.finish();
    }
}
