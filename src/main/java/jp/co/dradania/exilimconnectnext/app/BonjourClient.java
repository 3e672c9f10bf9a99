/*
 * Links a network service discovery service to the rest of the app. start registers a receiver for
 * the service's broadcast actions and then sends it a start-discovery command carrying the service
 * type; stop sends the stop command, unregisters the receiver and stops the service. The receiver
 * republishes resolved services at once as ACTION_SERVICE_RESOLVED local broadcasts, while a lost
 * service is republished as ACTION_SERVICE_LOST only after a 5-second delay that a found event
 * cancels. mIsStarted keeps registration and unregistration paired.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.dradania.exilimconnectnext.service.BonjourService;
import jp.co.dradania.exilimconnectnext.util.DelayedTask;

/**
 * The client for {@link jp.co.dradania.exilimconnectnext.service.BonjourService}.
 * This class controls {@link jp.co.dradania.exilimconnectnext.service.BonjourService} and received broadcast.
 */
public class BonjourClient {

    private static final String TAG = BonjourClient.class.getSimpleName();

    /**
     * Prefix for the actions and extras this class publishes; SERVICE_PREFIX names those the
     * service sends and accepts.
     */
    private static final String PREFIX = "jp.co.dradania.exilimconnectforgolf.app.BonjourClient.";

    public static final String ACTION_SERVICE_RESOLVED = PREFIX + "ACTION_SERVICE_RESOLVED";
    public static final String ACTION_SERVICE_LOST = PREFIX + "ACTION_SERVICE_LOST";

    public static final String EXTRA_SERVICE_INFO = PREFIX + "EXTRA_SERVICE_INFO";
    public static final String EXTRA_ATTRIBUTE = PREFIX + "EXTRA_ATTRIBUTE";

    private static final String SERVICE_PREFIX = "jp.co.dradania.exilimconnectforgolf.service.BonjourService.";

    private static final String SERVICE_ACTION_START_DISCOVERY_FAILE = SERVICE_PREFIX + "START_DISCOVERY_FAILE";
    private static final String SERVICE_ACTION_STOP_DISCOVERY_FAILED = SERVICE_PREFIX + "STOP_DISCOVERY_FAILED";
    private static final String SERVICE_ACTION_SERVICE_FOUND = SERVICE_PREFIX + "SERVICE_FOUND";
    private static final String SERVICE_ACTION_SERVICE_LOST = SERVICE_PREFIX + "SERVICE_LOST";
    private static final String SERVICE_ACTION_RESOLVE_FAILED = SERVICE_PREFIX + "RESOLVE_FAILED";
    private static final String SERVICE_ACTION_SERVICE_RESOLVED = SERVICE_PREFIX + "SERVICE_RESOLVED";

    /**
     * Extra keys read by the service: the command holds SERVICE_COMMAND_START_DISCOVERY or
     * SERVICE_COMMAND_STOP_DISCOVERY, and the service type is sent only with start.
     */
    private static final String SERVICE_EXTRA_COMMAND = SERVICE_PREFIX + "COMMAND";
    private static final String SERVICE_EXTRA_SERVICE_TYPE = SERVICE_PREFIX + "SERVICE_TYPE";
    private static final String SERVICE_EXTRA_SERVICE_INFO = SERVICE_PREFIX + "SERVICE_INFO";

    private static final int SERVICE_COMMAND_START_DISCOVERY = 1;
    private static final int SERVICE_COMMAND_STOP_DISCOVERY = 2;

    private BroadcastReceiver mBroadcastReceiver;
    private Context mContext;

    private boolean mIsStarted;

    private String mServiceType;

    /**
     * Pending lost broadcast, or null; at most one is pending, because each new lost or found
     * event cancels the previous one.
     */
    private DelayedTask mDelayedServiceLostTask;

    /**
     * The receiver is created once here and reused across start and stop cycles.
     */
    public BonjourClient(Context context, String serviceType) {
        mContext = context;
        mServiceType = serviceType;

        mBroadcastReceiver = new BonjourReceiver();
    }

    public void start() {
        if (!mIsStarted) {
            Log.d(TAG, "start");

            IntentFilter intentFilter = new IntentFilter(SERVICE_ACTION_START_DISCOVERY_FAILE);
            intentFilter.addAction(SERVICE_ACTION_STOP_DISCOVERY_FAILED);
            intentFilter.addAction(SERVICE_ACTION_SERVICE_FOUND);
            intentFilter.addAction(SERVICE_ACTION_SERVICE_LOST);
            intentFilter.addAction(SERVICE_ACTION_RESOLVE_FAILED);
            intentFilter.addAction(SERVICE_ACTION_SERVICE_RESOLVED);
            // RECEIVER_NOT_EXPORTED, which exists from API 33, limits the receiver to broadcasts
            // from this app; earlier versions have no such flag and use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(mBroadcastReceiver, intentFilter);
            }

            // The receiver is registered before the command is sent, so events the service
            // broadcasts in response to it reach this client.
            Intent serviceIntent = new Intent(getContext().getApplicationContext(), BonjourService.class);
            serviceIntent.putExtra(SERVICE_EXTRA_COMMAND, SERVICE_COMMAND_START_DISCOVERY);
            serviceIntent.putExtra(SERVICE_EXTRA_SERVICE_TYPE, mServiceType);
            getContext().startService(serviceIntent);

            mIsStarted = true;
        } else {
            Log.w(TAG, "Already started.");
        }
    }

    public void stop() {
        if (mIsStarted) {
            Log.d(TAG, "stop");

            // Request to stop discovery.
            Intent serviceIntent = new Intent(getContext().getApplicationContext(), BonjourService.class);
            serviceIntent.putExtra(SERVICE_EXTRA_COMMAND, SERVICE_COMMAND_STOP_DISCOVERY);
            getContext().startService(serviceIntent);

            // Unregistering only while mIsStarted is true matters, because unregisterReceiver
            // throws IllegalArgumentException for a receiver that is not registered. Events the
            // service sends after this point, including a stop failure, are not received.
            getContext().unregisterReceiver(mBroadcastReceiver);

            // Stop the service.
            serviceIntent = new Intent(getContext().getApplicationContext(), BonjourService.class);
            // Ends the service itself after discovery has been asked to stop.
            getContext().stopService(serviceIntent);

            mIsStarted = false;
        } else {
            Log.w(TAG, "Already stopped.");
        }
    }

    private Context getContext() {
        return mContext;
    }

    private void broadcastWithServiceInfo(String action, NsdServiceInfo serviceInfo) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_SERVICE_INFO, serviceInfo);
        sendLocalBroadcast(intent);
    }

    /**
     * LocalBroadcastManager delivers only within this process, so the republished events do not
     * leave the app.
     */
    private void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        localBroadcastManager.sendBroadcast(intent);
    }

    private class BonjourReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            NsdServiceInfo serviceInfo;

            // Discovery failures and resolve failures are received but ignored.
            switch (action) {
                case SERVICE_ACTION_START_DISCOVERY_FAILE:
                    break;
                case SERVICE_ACTION_STOP_DISCOVERY_FAILED:
                    break;
                case SERVICE_ACTION_SERVICE_FOUND:
                    // If you receive a lost packet at the same time as you receive a found packet, ignore the lost event.
                    if (mDelayedServiceLostTask != null) {
                        mDelayedServiceLostTask.cancelStart();
                        mDelayedServiceLostTask = null;
                    }
                    break;
                case SERVICE_ACTION_SERVICE_LOST:
                    // Captured as final so the delayed runnable broadcasts the info of this
                    // particular lost event.
                    final NsdServiceInfo theServiceInfo = intent.getParcelableExtra(SERVICE_EXTRA_SERVICE_INFO);

                    // A moment to give you a period of time to fully resolve a lost event. Execute after 5 seconds.
                    if (mDelayedServiceLostTask != null) {
                        mDelayedServiceLostTask.cancelStart();
                    }
                    mDelayedServiceLostTask = new DelayedTask();
                    mDelayedServiceLostTask.start(new Runnable() {
                        @Override
                        public void run() {
                            broadcastWithServiceInfo(ACTION_SERVICE_LOST, theServiceInfo);
                        }
                    }, 5000);
                    break;
                case SERVICE_ACTION_RESOLVE_FAILED:
                    break;
                case SERVICE_ACTION_SERVICE_RESOLVED:
                    // Resolved events are forwarded immediately, with the info copied from the
                    // service's extra into EXTRA_SERVICE_INFO.
                    serviceInfo = intent.getParcelableExtra(SERVICE_EXTRA_SERVICE_INFO);
                    broadcastWithServiceInfo(ACTION_SERVICE_RESOLVED, serviceInfo);
                    break;
                default:
                    Log.w(TAG, "Unknown action=" + action);
                    break;
            }
        }
    }
}
