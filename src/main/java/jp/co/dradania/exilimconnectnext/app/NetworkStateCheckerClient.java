/*
 * Lets a caller receive network-state broadcasts by registering its receiver and starting
 * NetworkStateCheckerService together, and undoing both together. mIsStarted guards the pair so
 * start() and stop() take effect only in turn, keeping the receiver registration balanced.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import jp.co.dradania.exilimconnectnext.service.NetworkStateCheckerService;

/**
 * Activity側からネットワークの状態を通知を受けるためのクライアント.
 */
public class NetworkStateCheckerClient {

    /**
     * ログ用const
     */
    private static final String TAG = NetworkStateCheckerClient.class.getSimpleName();

    private Context mContext;
    private BroadcastReceiver mBroadcastReceiver;

    /** 開始済みFlag */
    private boolean mIsStarted;

    /**
     * コンストラクタ.
     *
     * @param context            {@link Context}
     * @param broadcastReceiver {@link BroadcastReceiver}
     */
    public NetworkStateCheckerClient(Context context, BroadcastReceiver broadcastReceiver) {
        mContext = context;
        mBroadcastReceiver = broadcastReceiver;

    }

    public boolean isStarted() {
        return mIsStarted;
    }

    /**
     * {@link NetworkStateCheckerService}を起動する.
     */
    public boolean start() {
        // A second start without a stop returns false instead of registering the same receiver
        // again.
        if (!isStarted()) {
            // Action_Stringを登録
            IntentFilter intentFilter = new IntentFilter("jp.co.dradania.exilimconnectforgolf.servic.NetworkStateCheckerService.action.NETWORK_STATE_CHANGED");
            // Only broadcasts with this exact action string reach the receiver, so their sender
            // must use the same literal.
            getContext().registerReceiver(mBroadcastReceiver, intentFilter);
            getContext().startService(new Intent(getContext().getApplicationContext(), NetworkStateCheckerService.class));
            mIsStarted = true;
            return true;
        } else {
            Log.w(TAG, "Already started.");
            return false;
        }
    }

    /**
     * {@link NetworkStateCheckerService}を停止する.
     */
    public void stop() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // flag check makes an extra stop() harmless.
        if (isStarted()) {
            getContext().unregisterReceiver(mBroadcastReceiver);
            getContext().stopService(new Intent(getContext().getApplicationContext(), NetworkStateCheckerService.class));
            mIsStarted = false;
        } else {
            Log.w(TAG, "Already stopped.");
        }
    }

    private Context getContext() {
        return mContext;
    }

}
