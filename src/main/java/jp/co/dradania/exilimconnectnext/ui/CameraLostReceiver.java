/*
 * Finishes the given activity in three cases: the camera is reported lost, a network state
 * broadcast says the connection is down, or the camera sends a TERMINATE command. filter() lists
 * those three actions for registration through BroadcastReceiverWithFilter. finishActivity
 * receives whether the end came from a TERMINATE command, and it is protected so subclasses can
 * override it. This class's version ignores that flag.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;

public class CameraLostReceiver extends BroadcastReceiverWithFilter {

    protected Activity mActivity;

    public CameraLostReceiver(Activity inActivity) {

        mActivity = inActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        switch (action) {
        case "CAMERA_LOST" :
            finishActivity(false);
            break;
        case "jp.co.dradania.exilimconnectforgolf.servic.NetworkStateCheckerService.action.NETWORK_STATE_CHANGED" :
            boolean isConnected = intent.getBooleanExtra(
                    "jp.co.dradania.exilimconnectforgolf.servic.NetworkStateCheckerService.extra.IS_CONNECTED", false);
            if (!isConnected) {
                finishActivity(false);
            }
            break;
        case "COMMAND_FROM_CAMERA":
            CameraManager.Command command = (CameraManager.Command) intent.getSerializableExtra("COMMAND");
            // Any other command leaves the activity open.
            if (command == CameraManager.Command.TERMINATE) {
                finishActivity(true);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public IntentFilter filter() {

        return filterWithActions(
                "CAMERA_LOST",
                "jp.co.dradania.exilimconnectforgolf.servic.NetworkStateCheckerService.action.NETWORK_STATE_CHANGED",
                "COMMAND_FROM_CAMERA");
    }

    protected void finishActivity(boolean inTerminated) {
        mActivity.finish();
    }
}
