/*
 * Drives the status screen under Robolectric through the shared AppRig, which provides the stub
 * camera, the host's Wi-Fi and screens, and the app's operation history. Each test either fills
 * the history directly through OperationHistoryMgr or reaches it by using the app, then opens
 * StatusActivity and reads its two lists as text rows in the form "label | value". The history
 * list fills asynchronously, so tests wait for it through historyRows before asserting.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.OperationHistoryMgr;
import stubs.ble.StubApp;
import stubs.camera.CameraStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Status and operation history: StatusActivity shows the connection status (ConnectionStatusProvider)
 * and the operation history (OperationHistoryProvider), and deletes the history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApp.class)
public class StatusJobTest {

    /**
     * A new rig for each test; tearDown closes it, so no camera or screen carries over into the
     * next test.
     */
    private final AppRig rig = new AppRig();

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void statusShowsTheCameraWiFiAndTheLiveViewInTheHistory() throws Exception {
        // Reaches remote shooting and returns from it so that a live view entry is written to the
        // history.
        CameraStub camera = rig.startCamera(CameraStub.APP_MODE_REQUEST);
        rig.host.joinWiFi(AppRig.CAMERA_NAME);
        MainActivity main = rig.openMainScreen();
        rig.tap(main.findViewById(R.id.button_remote));
        assertTrue(rig.waitForTop(RemoteCaptureActivity.class, 20000));
        // the camera's user leaves remote shooting on the camera too, then the phone's user
        camera.setCameraAppMode(CameraStub.APP_MODE_REQUEST);
        rig.pressBack();
        assertTrue(rig.waitForTop(MainActivity.class, 5000));
        rig.host.runFor(1700);

        rig.tap(main.findViewById(R.id.button_setting));
        rig.tapPreference("category_camera");
        rig.tapPreference("status_confirmation");
        StatusActivity status = rig.host.top(StatusActivity.class);
        // Waiting here for one history row also makes sure the screen has finished loading before
        // its status list is read.
        List<String> history = historyRows(status, 1);
        // The first status row is Bluetooth LE, which is not connected in this test. The second is
        // Wi-Fi, which shows the camera's network name.
        assertEquals(Arrays.asList(
                        status.getString(R.string.bluetooth_le) + " | " + status.getString(R.string.not_connectted),
                        status.getString(R.string.wi_fi) + " | " + AppRig.CAMERA_NAME),
                AppRig.rows((ListView) status.findViewById(R.id.status_list)));
        assertEquals(1, history.size());
        // The row itself is the failure message. Only the part after the separator is checked,
        // since the part before it is not asserted in any test.
        assertTrue(history.get(0), history.get(0).endsWith(" | " + status.getString(R.string.operation_history_live_view)));
    }

    @Test
    public void wiFiWithoutAnAccessPointShowsNotConnected() {
        rig.pointAppAt(1);
        rig.host.wifiDisconnected();
        StatusActivity status = rig.host.launch(StatusActivity.class);
        rig.host.runFor(300);

        // Row 1 is the Wi-Fi row; with no access point its value falls back to the same text as an
        // unconnected Bluetooth LE.
        assertEquals(status.getString(R.string.wi_fi) + " | " + status.getString(R.string.not_connectted),
                AppRig.rows((ListView) status.findViewById(R.id.status_list)).get(1));
    }

    @Test
    public void historyNamesEachOperationAndItsImageCount() {
        OperationHistoryMgr history = rig.app.getOperationHistoryMgr();
        history.addOperationHistory(OperationHistoryMgr.Paring);
        history.addReceiveImageOperationHistory(OperationHistoryMgr.ReceiveImage, 3);
        history.addReceiveImageOperationHistory(OperationHistoryMgr.AutoReceive, 2);
        history.addReceiveImageOperationHistory(OperationHistoryMgr.ReceiveInBrowser, 5);
        StatusActivity status = rig.host.launch(StatusActivity.class);

        Set<String> shown = new HashSet<String>();
        for (String row : historyRows(status, 4)) {
            // Strips everything up to and including the first " | " (3 characters), e.g. "x | y"
            // becomes "y". The rows are compared as a set, so their order does not matter.
            shown.add(row.substring(row.indexOf(" | ") + 3));
        }
        assertEquals(new HashSet<String>(Arrays.asList(
                status.getString(R.string.operation_history_paring),
                String.format(status.getString(R.string.operation_history_receive_image), 3),
                String.format(status.getString(R.string.operation_history_auto_receive), 2),
                String.format(status.getString(R.string.operation_history_receive_in_browser), 5))), shown);
    }

    @Test
    public void historyKeepsTheTenNewest() throws Exception {
        OperationHistoryMgr history = rig.app.getOperationHistoryMgr();
        history.addOperationHistory(OperationHistoryMgr.Paring);
        for (int i = 0; i < 10; i++) {
            // Makes each entry at least 2 ms later than the one before it.
            Thread.sleep(2);
            history.addOperationHistory(OperationHistoryMgr.LiveView);
        }
        StatusActivity status = rig.host.launch(StatusActivity.class);

        List<String> rows = historyRows(status, 10);
        // Eleven entries were added and ten rows are expected, all live view, so the first pairing
        // entry must be the one that was dropped.
        assertEquals(10, rows.size());
        for (String row : rows) {
            assertTrue(row, row.endsWith(status.getString(R.string.operation_history_live_view)));
        }
    }

    @Test
    public void historyIsDeletedOnlyAfterConfirmation() {
        rig.app.getOperationHistoryMgr().addOperationHistory(OperationHistoryMgr.LiveView);
        StatusActivity status = rig.host.launch(StatusActivity.class);
        historyRows(status, 1);

        rig.tap(status.findViewById(R.id.deleteHistoryButton));
        rig.tapAlertButton(AlertDialog.BUTTON_NEGATIVE);
        rig.host.runFor(300);
        // Cancelling the dialog leaves the single row in place.
        assertEquals(1, AppRig.rows(status.getListView()).size());

        rig.tap(status.findViewById(R.id.deleteHistoryButton));
        rig.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, historyRows(status, 0).size());
        // With the history empty, the delete button is disabled.
        assertFalse(status.findViewById(R.id.deleteHistoryButton).isEnabled());
    }

    /** The history rows once the screen's loader has delivered (waits up to 3 s for count rows). */
    private List<String> historyRows(final StatusActivity status, final int count) {
        // The result of the wait is not checked here; callers assert the row count themselves.
        rig.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exact equality: with count 0 this waits until the list has emptied.
                return status.getListView().getAdapter().getCount() == count;
            }
        }, 3000);
        return AppRig.rows(status.getListView());
    }
}
