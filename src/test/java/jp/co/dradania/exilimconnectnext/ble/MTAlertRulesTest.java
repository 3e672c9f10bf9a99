/*
 * Checks, with one tracker saved by PairedMtApp, that the overheat status raises its own alert and
 * that raw status 2 raises none. It waits only for the status subscription, because no golf events
 * are sent. It then polls the front alert after each status.
 */
package jp.co.dradania.exilimconnectnext.ble;

import android.content.DialogInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.UUID;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.ble.mt.MTGattAttributes;
import jp.co.dradania.exilimconnectnext.ui.MainActivity;
import stubs.ble.MtPeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules of the MT status alerts: each known status has its own message, others show none. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PairedMtApp.class)
public class MTAlertRulesTest {

    private final BleJobRig rig = new BleJobRig();

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void overheatHasItsOwnMessageAndUnknownStatusesNone() {
        rig.pointAppAt(1);
        final MtPeer mt = PairedMtApp.mt(rig);
        assertTrue(rig.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mt.isNotificationEnabled(UUID.fromString(MTGattAttributes.MT_STATUS));
            }
        }, 30000));
        final MainActivity main = rig.openMainScreen();

        mt.sendStatus(MtPeer.MT_STATUS_OVERHEAT);
        assertTrue(rig.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getString(R.string.mt_over_heat_message).equals(BleJobRig.alertMessage());
            }
        }, 5000));
        // The first alert is dismissed and checked gone first, so the later null check can only
        // fail if status 2 raised a new alert.
        rig.tap(BleJobRig.alert().getButton(DialogInterface.BUTTON_POSITIVE));
        assertNull(BleJobRig.alert());

        mt.sendStatus(2);
        // One second of run time gives any alert for status 2 the chance to appear before the test
        // asserts there is none.
        rig.host.runFor(1000);
        assertNull(BleJobRig.alert());
    }
}
