/*
 * Checks that motion tracker status notifications and golf events reach the UI, with PairedMtApp
 * starting the app with one tracker saved. Each test first waits through linkedMt until the app
 * reports the tracker connected and both the status and golf-event notifications are enabled. A
 * status sent before that point could not arrive. The test then opens a screen, has the tracker
 * send a status or queue a result, and polls for the alert through waitAlert.
 */
package jp.co.dradania.exilimconnectnext.ble;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.UUID;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.ble.mt.MTGattAttributes;
import jp.co.dradania.exilimconnectnext.golf.view.activity.MTMeasureActivity;
import jp.co.dradania.exilimconnectnext.ui.ChooseMtModeActivity;
import jp.co.dradania.exilimconnectnext.ui.MainActivity;
import stubs.ble.MtPeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Motion tracker alerts: the MT's status notifications (low battery, overheat) are shown on the
 * screen in front, and an error event during a measurement ends it with an error alert.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PairedMtApp.class)
public class MTAlertJobTest {

    private final BleJobRig rig = new BleJobRig();

    @After
    public void tearDown() {
        rig.close();
    }

    /**
     * Switches the saved tracker on and waits up to 30 s for the connected state and both
     * subscriptions. The test fails here if the link never completes.
     */
    private MtPeer linkedMt() {
        final MtPeer mt = PairedMtApp.mt(rig);
        assertTrue(rig.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rig.app.getConnectionStateForMT(PairedMtApp.ADDRESS) == BluetoothLeClient.ConnectionState.CONNECTED
                        && mt.isNotificationEnabled(UUID.fromString(MTGattAttributes.MT_STATUS))
                        && mt.isNotificationEnabled(UUID.fromString(MTGattAttributes.MT_GOLF_EVENT));
            }
        }, 30000));
        return mt;
    }

    /**
     * Polls for up to 5 s until the front alert's message equals the given text. It returns false
     * on timeout and leaves the assertion to the caller.
     */
    private boolean waitAlert(final String message) {
        return rig.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return message.equals(BleJobRig.alertMessage());
            }
        }, 5000);
    }

    @Test
    public void lowBatteryOfTheTrackerIsShownOnTheMainScreen() {
        rig.pointAppAt(1);
        MtPeer mt = linkedMt();
        MainActivity main = rig.openMainScreen();

        mt.sendStatus(MtPeer.MT_STATUS_LOW_BATTERY);
        assertTrue(waitAlert(main.getString(R.string.mt_low_bnattery_message)));
        // Low battery is shown under the generic error title.
        assertEquals(main.getString(R.string.error), BleJobRig.alertTitle());
    }

    @Test
    public void overheatOfTheTrackerIsShownOnTheModeChoice() {
        rig.pointAppAt(1);
        MtPeer mt = linkedMt();
        MainActivity main = rig.openMainScreen();
        // no camera: the remote button leads through the MT connect screen to the mode choice
        rig.tap(main.findViewById(R.id.button_remote));
        assertTrue(rig.waitForTop(ChooseMtModeActivity.class, 5000));

        mt.sendStatus(MtPeer.MT_STATUS_OVERHEAT);
        assertTrue(waitAlert(main.getString(R.string.mt_over_heat_message)));
        // The alert must appear over the mode choice without closing it.
        assertNotNull(rig.host.top(ChooseMtModeActivity.class));
    }

    @Test
    public void errorEventDuringMeasurementReturnsToTheMainScreen() {
        rig.pointAppAt(1);
        final MtPeer mt = linkedMt();
        MainActivity main = rig.openMainScreen();
        // Opens the measurement screen directly with switch mode 7. One host step then lets the
        // activity be created before it is looked up.
        main.startActivity(new Intent(main, MTMeasureActivity.class).putExtra(MTMeasureActivity.EXTRA_SWITCH_MODE, (byte) 7));
        rig.host.step();
        assertNotNull(rig.host.top(MTMeasureActivity.class));
        assertTrue(rig.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The tracker must be detecting before a result is queued, so that the result
                // arrives inside a measurement.
                return mt.isDetecting();
            }
        }, 10000));

        // The test expects the app to answer queued result 9 with the error-occurred alert.
        // Confirming that alert must end the measurement and return to the main screen.
        mt.queueSwingResult(9);
        assertTrue(waitAlert(main.getString(R.string.error_occurred)));
        rig.tap(BleJobRig.alert().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(rig.waitForTop(MainActivity.class, 5000));
    }
}
