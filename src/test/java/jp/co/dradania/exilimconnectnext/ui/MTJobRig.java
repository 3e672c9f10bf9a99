package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.app.PeripheralInfoForMT;
import jp.co.dradania.exilimconnectnext.ble.mt.MTGattAttributes;
import stubs.ble.BleStubs;
import stubs.ble.MtPeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper (MT jobs): an app paired earlier with the motion tracker stand-in (saved as the
 * pairing saves it), the tracker switched on and connected by the app, and the screens a test
 * opens, closed at the end.
 */
public class MTJobRig {

    public static final String MT_ADDRESS = "00:11:22:33:44:02";
    public static final String MT_NAME = "CMT01";

    /** The app with the MT paired before it starts. */
    public static class PairedMtApp extends stubs.ble.StubApp {
        @Override
        public void onCreate() {
            List<PeripheralInfoForMT> mts = new ArrayList<>();
            mts.add(new PeripheralInfoForMT(MT_ADDRESS, MT_NAME));
            AppPreferences.setMTBleDeviceInfos(mts, this);
            super.onCreate();
        }
    }

    public final App app;
    public final MtPeer mt;
    private final List<ActivityController<?>> mScreens = new ArrayList<>();
    private final List<ActivityController<?>> mPaused = new ArrayList<>();

    public MTJobRig() {
        if (System.getProperty("mt.log") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        app = (App) RuntimeEnvironment.getApplication();
        mt = new MtPeer(MT_ADDRESS, MT_NAME);
        mt.setPaired(true);
    }

    /** Switches the MT on and waits until the app has connected it and enabled its notifications. */
    public MTJobRig connect() {
        mt.powerOn();
        assertTrue("MT not connected", BleStubs.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getConnectionStateForMT(MT_ADDRESS) == BluetoothLeClient.ConnectionState.CONNECTED
                        && mt.isNotificationEnabled(UUID.fromString(MTGattAttributes.SWING_DATA))
                        && mt.isNotificationEnabled(UUID.fromString(MTGattAttributes.MT_STATUS));
            }
        }, 30000));
        return this;
    }

    /** Opens a screen (created, started, resumed); close() ends it. */
    public <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        mScreens.add(controller);
        return controller.get();
    }

    /**
     * The user's move to the screen that from started, as the system makes it: from pauses, the
     * new screen opens, from stops (and is destroyed when it finished itself).
     */
    public <T extends Activity> T next(Activity from, Class<T> expected, long timeoutMs) {
        Intent intent = awaitStarted(from, timeoutMs);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<?> previous = null;
        for (ActivityController<?> c : mScreens) {
            if (c.get() == from) {
                previous = c;
            }
        }
        if (previous != null && !mPaused.contains(previous)) {
            previous.pause();
            mPaused.add(previous);
        }
        T to = open(expected, intent);
        if (previous != null) {
            previous.stop();
            if (from.isFinishing()) {
                previous.destroy();
                mScreens.remove(previous);
                mPaused.remove(previous);
            }
        }
        return to;
    }

    /** Ends a screen opened with open() (pause, stop, destroy). */
    public void end(Activity activity) {
        for (int i = 0; i < mScreens.size(); i++) {
            if (mScreens.get(i).get() == activity) {
                ActivityController<?> c = mScreens.remove(i);
                if (!activity.isDestroyed()) {
                    if (!mPaused.remove(c)) {
                        c.pause().stop();
                    }
                    c.destroy();
                }
                return;
            }
        }
    }

    /** The screen this one started (waits for it). */
    public static Intent awaitStarted(final Activity from, long timeoutMs) {
        final Intent[] next = new Intent[1];
        BleStubs.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(from).getNextStartedActivity();
                return next[0] != null;
            }
        }, timeoutMs);
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), next[0]);
        return next[0];
    }

    /** The control point commands the MT received, as "1,5" strings. */
    public List<String> commands() {
        List<String> out = new ArrayList<>();
        for (byte[] c : mt.getCommands()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < c.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(c[i] & 0xFF);
            }
            out.add(sb.toString());
        }
        return out;
    }

    public void close() {
        for (int i = mScreens.size() - 1; i >= 0; i--) {
            ActivityController<?> c = mScreens.get(i);
            if (!c.get().isDestroyed()) {
                try {
                    if (!mPaused.contains(c)) {
                        c.pause().stop();
                    }
                    c.destroy();
                } catch (RuntimeException e) {
                    // a screen that finished itself may refuse a second teardown
                }
            }
        }
        mScreens.clear();
        mPaused.clear();
        mt.shutdown();
    }
}
