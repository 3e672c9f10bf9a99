/*
 * Runs DNS-SD service discovery through Android's NsdManager and is driven by start intents. In
 * each intent, EXTRA_COMMAND picks start or stop and EXTRA_SERVICE_TYPE names the type to browse.
 * A single shared DiscoveryListener records whether discovery is running in mIsDiscoveryStarted
 * and turns each event into a broadcast. A found service is broadcast and then resolved, and its
 * resolved details go out under a separate action; lost services and start or stop failures are
 * broadcast as well. The NsdManager is fetched in onCreate and dropped in onDestroy after
 * discovery is stopped, and binding is not offered.
 */
package jp.co.dradania.exilimconnectnext.service;

import android.app.Service;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdManager.DiscoveryListener;
import android.net.nsd.NsdServiceInfo;
import android.os.IBinder;
import android.util.Log;

public class BonjourService extends Service {
    //////////////////////////////////////////////////////////////////////////////////////////////
    // Constants.
    //////////////////////////////////////////////////////////////////////////////////////////////
    public final static int CMD_START = 1;
    public final static int CMD_STOP = 2;

	private final static String PKG = "jp.co.dradania.exilimconnectforgolf.service.BonjourService";
	/**
	 * Every extra key and broadcast action is built from this prefix, so receivers must filter on
	 * these exact constants.
	 */
	public static final String EXTRA_COMMAND = PKG + ".COMMAND";
	public static final String EXTRA_SERVICE_TYPE = PKG + ".SERVICE_TYPE";
	public static final String EXTRA_SERVICE_INFO = PKG + ".SERVICE_INFO";
	public static final String EXTRA_ERROR_CODE = PKG + ".ERROR_CODE";
	public static final String ACTION_SERVICE_FOUND = PKG + ".SERVICE_FOUND";
	public static final String ACTION_SERVICE_RESOLVED = PKG + ".SERVICE_RESOLVED";
	public static final String ACTION_SERVICE_LOST = PKG + ".SERVICE_LOST";
	public static final String ACTION_START_DISCOVERY_FAILED = PKG + ".START_DISCOVERY_FAILE";
	public static final String ACTION_STOP_DISCOVERY_FAILED = PKG + ".STOP_DISCOVERY_FAILED";


    //////////////////////////////////////////////////////////////////////////////////////////////
    // Variables.
    //////////////////////////////////////////////////////////////////////////////////////////////
    private final static String TAG = BonjourService.class.getSimpleName();

    private NsdManager mNsdManager = null;
    /**
     * Set true only in onDiscoveryStarted and false only in onDiscoveryStopped. start() and stop()
     * read it to avoid registering or unregistering a discovery twice.
     */
    private Boolean mIsDiscoveryStarted = false;

    /**
     * The same listener instance is passed to both discoverServices and stopServiceDiscovery,
     * because NsdManager identifies a running discovery by its listener.
     */
    private DiscoveryListener mDiscoveryListener = new DiscoveryListener() {
        @Override
        public void onStartDiscoveryFailed(String inServiceType, int inErrorCode) {
			Log.w(TAG, "startDiscoveryFailed(\"" + inServiceType + "\", " + inErrorCode + ")");
			if (mNsdManager != null) {
				BonjourService.this.broadcastFail(ACTION_START_DISCOVERY_FAILED, inServiceType, inErrorCode);
				// After a failure, the listener is unregistered so it can be handed to
				// discoverServices again. The IllegalArgumentException that NsdManager throws for
				// a listener it does not hold is only logged.
				try {
					mNsdManager.stopServiceDiscovery(this);
				} catch (IllegalArgumentException e) {
					Log.w(TAG, "Listener not registered", e);
				}
			} else {
				Log.e(TAG, "mNsdManager is null");
			}
        }

        @Override
        public void onStopDiscoveryFailed(String inServiceType, int inErrorCode) {
			Log.w(TAG, "stopDiscoveryFailed(\"" + inServiceType + "\", " + inErrorCode + ")");
			if (mNsdManager != null) {
				BonjourService.this.broadcastFail(ACTION_STOP_DISCOVERY_FAILED, inServiceType, inErrorCode);
				try {
					mNsdManager.stopServiceDiscovery(this);
				} catch (IllegalArgumentException e) {
					Log.w(TAG, "Listener not registered", e);
				}
			} else {
				Log.e(TAG, "mNsdManager is null");
			}
        }

        @Override
        public void onDiscoveryStarted(String inServiceType) {
			Log.v(TAG, "discoveryStarted(" + inServiceType + ")");
			BonjourService.this.mIsDiscoveryStarted = true;
        }

        @Override
        public void onDiscoveryStopped(String inServiceType) {
			Log.v(TAG, "discoveryStopped(" + inServiceType + ")");
			BonjourService.this.mIsDiscoveryStarted = false;
        }

        @Override
        public void onServiceFound(final NsdServiceInfo inServiceInfo) {
			Log.v(TAG, "found(" + inServiceInfo + ")");
			if (mNsdManager != null) {
				BonjourService.this.broadcastServiceInfo(ACTION_SERVICE_FOUND, inServiceInfo);
				// Each found service gets its own ResolveListener. A failed resolve is only
				// logged, so receivers can see SERVICE_FOUND with no matching SERVICE_RESOLVED.
				mNsdManager.resolveService(inServiceInfo, new NsdManager.ResolveListener() {
					@Override
					public void onResolveFailed(NsdServiceInfo inServiceInfo, int inErrorCode) {
						Log.w(TAG, "resolveFailed(\"" + inServiceInfo + "\", " + inErrorCode + ")");
					}
					@Override
					public void onServiceResolved(NsdServiceInfo inServiceInfo) {
						Log.v(TAG, "resolved(\"" + inServiceInfo + ")");
						BonjourService.this.broadcastServiceInfo(ACTION_SERVICE_RESOLVED, inServiceInfo);
					}
				});
			} else {
				Log.e(TAG, "mNsdManager is null");
			}
        }

        @Override
        public void onServiceLost(NsdServiceInfo inServiceInfo) {
			Log.v(TAG, "lost(" + inServiceInfo + ")");
			BonjourService.this.broadcastServiceInfo(ACTION_SERVICE_LOST, inServiceInfo);
        }
    };

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Service.
    //////////////////////////////////////////////////////////////////////////////////////////////
    public BonjourService() {
        super();
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");

        mNsdManager = (NsdManager) getSystemService(NSD_SERVICE);
        if (mNsdManager == null) {
			Log.w(TAG, "Fail to get NsdManager");
		}
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");

        // Discovery is stopped while the manager is still available, before the reference is
        // dropped.
        stop();
        this.mNsdManager = null;
    }

    @Override
    public int onStartCommand(Intent inIntent, int inFlags, int inStartId) {
        Log.v(TAG, "onStartCommand(" + inIntent + ", flags=" + inFlags + ", startId=" + inStartId + ")");
        // A missing command extra yields 0 and falls into the default branch. The service type may
        // be null when the extra is absent.
        int theCommand = inIntent.getIntExtra(EXTRA_COMMAND, 0);
        String theServiceType = inIntent.getStringExtra(EXTRA_SERVICE_TYPE);

        switch (theCommand) {
            case CMD_START:
                start(theServiceType);
                break;
            case CMD_STOP:
                stop();
                break;
            default:
                Log.w(TAG, "Unknown command=" + theCommand);
                break;
        }

        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed, so callers must send CMD_START again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent inIntent) {
        // Clients reach this service only through start intents and the broadcasts it sends.
        return null;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Inner methods.
    //////////////////////////////////////////////////////////////////////////////////////////////
    private void start(String inServiceType) {
        // When no NsdManager was obtained, both start and stop do nothing.
        if (mNsdManager != null) {
            if (!mIsDiscoveryStarted) {
				mNsdManager.discoverServices(inServiceType, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
			} else {
				Log.w(TAG, "Discover already started");
			}
		}
    }

    private void stop() {
        if (mNsdManager != null) {
            if (mIsDiscoveryStarted) {
				mNsdManager.stopServiceDiscovery(mDiscoveryListener);
			} else {
				Log.w(TAG, "Discover already stopped");
			}
		}
    }

    /**
     * NsdServiceInfo is Parcelable, so receivers read it back with
     * getParcelableExtra(EXTRA_SERVICE_INFO).
     */
    private void broadcastServiceInfo(String inAction, NsdServiceInfo inServiceInfo) {
		Intent theIntent = new Intent(inAction);
		theIntent.putExtra(EXTRA_SERVICE_INFO, inServiceInfo);
		sendBroadcast(theIntent);
	}

    /**
     * Failure broadcasts carry the service type and NsdManager's error code in place of a service
     * info.
     */
    private void broadcastFail(String inSender, String inServiceType, int inErrorCode) {
		Intent theIntent = new Intent(inSender);
		theIntent.putExtra(EXTRA_SERVICE_TYPE, inServiceType);
		theIntent.putExtra(EXTRA_ERROR_CODE, inErrorCode);
		sendBroadcast(theIntent);
	}

}
