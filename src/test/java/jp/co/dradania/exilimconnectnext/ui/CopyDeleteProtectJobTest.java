package jp.co.dradania.exilimconnectnext.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.testing.StandInCameraRig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ble.StubApp;
import stubs.camera.CameraStub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: copy, delete and protect camera pictures from the grid (select mode, then the tool bar).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApp.class)
public class CopyDeleteProtectJobTest {
    private StandInCameraRig rig;
    private MultiViewActivity multi;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        // The camera starts in web-server mode, and both stills are shot before connecting so the
        // grid lists both.
        rig = new StandInCameraRig(CameraStub.APP_MODE_WEBSERVER);
        rig.camera.shootStill();
        rig.camera.shootStill();
        multi = rig.connectAndOpen(AppMode.WEBSERVER, MultiViewActivity.class).get();
        grid = (GridView) multi.findViewById(R.id.thumbnailsGridView);
        // Waits for both thumbnails, since select() clicks cells through their child views by
        // position.
        BrowseImagesJobTest.awaitThumbnails(grid, 2);
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /** Select mode from the menu, then a tap on each cell. */
    private void select(int... positions) {
        // clickMenuItem returns false when the menu has no such item; the grid would then stay out
        // of select mode, so the test fails here instead.
        if (!shadowOf(multi).clickMenuItem(R.id.select)) {
            throw new AssertionError("no select menu");
        }
        for (int position : positions) {
            // Passes the cell's view, position and id, as a user's tap delivers them.
            grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        }
        // The checked count must match the positions given: select(0, 1) expects 2.
        assertEquals(positions.length, grid.getCheckedItemCount());
    }

    @Test
    public void copyLandsInTheAppFolder() throws Exception {
        select(0, 1);
        multi.findViewById(R.id.copyImageFromPhone).performClick();

        // Copies are expected in the golf album folder under external storage.
        File album = new File(Environment.getExternalStorageDirectory(), App.ALBUM_NAME_FOR_GOLF);
        assertTrue("no completion alert", StandInCameraRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing();
            }
        }, 20000));
        // The message carries the count: two cells selected gives "2 image(s) copied.".
        assertEquals("2 image(s) copied.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        for (String name : new String[] {"CIMG0001.JPG", "CIMG0002.JPG"}) {
            // Each copy must match the card file byte for byte, and the camera's request log must
            // show that file was fetched through getImage.
            assertArrayEquals(name, Files.readAllBytes(new File(rig.pictures, name).toPath()),
                    Files.readAllBytes(new File(album, name).toPath()));
            assertTrue(rig.camera.getRequestLog().contains("GET getImage?file=" + name));
        }
    }

    @Test
    public void deleteRemovesFromCardAndGrid() throws Exception {
        // Position 1 holds CIMG0002.JPG, so after the delete only CIMG0001.JPG remains on the
        // card.
        select(1);
        multi.findViewById(R.id.deleteImageOnPhone).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The delete waits for confirmation; the positive button starts it.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue("grid not reloaded", StandInCameraRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getCount() == 1;
            }
        }, 20000));
        assertEquals(Arrays.asList("CIMG0001.JPG"), rig.camera.getImageNames());
    }

    @Test
    public void protectMarksOnCardAndInGrid() throws Exception {
        select(0);
        multi.findViewById(R.id.protectImageOnPhone).performClick();

        assertTrue("protect icon not shown", StandInCameraRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A child count of 2 means the grid has rebuilt its cells before the icon on cell
                // 0 is checked.
                return grid.getChildCount() == 2
                        && grid.getChildAt(0).findViewById(R.id.protectIcon).getVisibility() == View.VISIBLE;
            }
        }, 20000));
        assertTrue(rig.camera.isProtected("CIMG0001.JPG"));
        // Only the selected picture is protected; the other stays unprotected.
        assertFalse(rig.camera.isProtected("CIMG0002.JPG"));
    }
}
