package jp.co.dradania.exilimconnectnext.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.camera.LookInProvider;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.testing.StandInCameraRig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
 * Rules the browse / copy / delete / protect jobs rest on: an empty card, the camera refusing a
 * deletion, protection toggling, a second copy of the same picture, a deletion from the single view, the full-screen picture, scrolling.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApp.class)
public class CameraImagesRulesTest {
    /**
     * A new rig for each test, built in setUp and closed in tearDown.
     */
    private StandInCameraRig rig;
    /**
     * multi and grid are set by openGrid, or directly by the scrolling test, and are read by the
     * helpers below.
     */
    private MultiViewActivity multi;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        rig = new StandInCameraRig(CameraStub.APP_MODE_WEBSERVER);
    }

    @After
    public void tearDown() {
        rig.close();
    }

    private void openGrid(int pictures) {
        multi = rig.connectAndOpen(AppMode.WEBSERVER, MultiViewActivity.class).get();
        grid = (GridView) multi.findViewById(R.id.thumbnailsGridView);
        // With zero pictures there is no thumbnail to wait for, so the empty-card test waits on
        // its own condition instead.
        if (pictures > 0) {
            BrowseImagesJobTest.awaitThumbnails(grid, pictures);
        }
    }

    /**
     * Each item click toggles a check, so a position given twice unchecks itself. For example, (0,
     * 0) leaves 0 checked against a length of 2, and the assertion fails. Positions must be cells
     * currently on screen, because getChildAt is used.
     */
    private void selectInSelectMode(int... positions) {
        assertTrue(shadowOf(multi).clickMenuItem(R.id.select));
        for (int p : positions) {
            grid.performItemClick(grid.getChildAt(p), p, grid.getItemIdAtPosition(p));
        }
        assertEquals(positions.length, grid.getCheckedItemCount());
    }

    private boolean await(Callable<Boolean> condition) {
        return StandInCameraRig.await(condition, 20000);
    }

    @Test
    public void emptyCardShowsTheEmptyStateAndAsksForNoList() {
        openGrid(0);
        final View empty = multi.findViewById(android.R.id.empty);
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly one getTotal and a hidden progress bar mean loading has finished. The
                // 500 ms settle gives any late request time to show up before the counts are
                // checked.
                return rig.camera.countRequests("getTotal") == 1
                        && empty.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE;
            }
        }));
        StandInCameraRig.settle(500);
        assertEquals(0, grid.getCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("", ((TextView) empty.findViewById(R.id.emptyMessage)).getText().toString());
        // A total of zero means no list is requested from the camera.
        assertEquals(0, rig.camera.countRequests("getList"));
    }

    @Test
    public void pictureTheCameraRefusesToDeleteStaysOnCardAndInGrid() throws Exception {
        rig.camera.shootStill();
        rig.camera.shootStill();
        // The first shot is CIMG0001.JPG. Making it read-only turns it into the protected picture
        // that the camera refuses to delete.
        assertTrue(new File(rig.pictures, "CIMG0001.JPG").setWritable(false, false));
        openGrid(2);

        selectInSelectMode(0, 1);
        multi.findViewById(R.id.deleteImageOnPhone).performClick();
        // Confirms deletion of both cells. Only the unprotected CIMG0002 goes, so one cell remains
        // and it shows the protect icon.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getCount() == 1 && grid.getChildCount() == 1
                        && grid.getChildAt(0).findViewById(R.id.protectIcon).getVisibility() == View.VISIBLE;
            }
        }));
        assertEquals(Arrays.asList("CIMG0001.JPG"), rig.camera.getImageNames());
    }

    @Test
    public void protectingAProtectedPictureUnprotectsIt() throws Exception {
        rig.camera.shootStill();
        assertTrue(new File(rig.pictures, "CIMG0001.JPG").setWritable(false, false));
        openGrid(1);
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.protectIcon).getVisibility());

        selectInSelectMode(0);
        // The protect button on a picture that is already protected clears the protection, and the
        // cell's icon becomes GONE.
        multi.findViewById(R.id.protectImageOnPhone).performClick();

        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !rig.camera.isProtected("CIMG0001.JPG") && grid.getChildCount() == 1
                        && grid.getChildAt(0).findViewById(R.id.protectIcon).getVisibility() == View.GONE;
            }
        }));
    }

    @Test
    public void secondCopyOfAPictureIsKeptBesideTheFirst() throws Exception {
        rig.camera.shootStill();
        openGrid(1);
        // The album under external storage receives the copies. The number of files in it shows
        // how many copies have finished.
        final File album = new File(Environment.getExternalStorageDirectory(), App.ALBUM_NAME_FOR_GOLF);
        for (int i = 0; i < 2; i++) {
            selectInSelectMode(0);
            multi.findViewById(R.id.copyImageFromPhone).performClick();
            // After copy i the album must hold i + 1 files and a dialog must be showing, which is
            // confirmed before the next round.
            final int copies = i + 1;
            assertTrue(await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                    String[] names = album.list();
                    return d != null && d.isShowing() && names != null && names.length == copies;
                }
            }));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        byte[] original = Files.readAllBytes(new File(rig.pictures, "CIMG0001.JPG").toPath());
        assertArrayEquals(original, Files.readAllBytes(new File(album, "CIMG0001.JPG").toPath()));
        // The second copy of the same name is stored as "CIMG0001 1.JPG". Both copies must be
        // byte-for-byte equal to the card's file.
        assertArrayEquals(original, Files.readAllBytes(new File(album, "CIMG0001 1.JPG").toPath()));
        // The selection is cleared after a copy.
        assertFalse(grid.getCheckedItemCount() > 0);
    }

    /**
     * The system keeps a stopped screen's state through one binder transaction of at most 1 MB, so
     * the full-screen picture must not be part of it.
     */
    @Test
    public void fullScreenPictureStaysOutOfTheStateOfAStoppedScreen() throws Exception {
        rig.camera.shootStill();
        openGrid(1);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        // Robolectric records the single view's intent but does not start it, so the activity is
        // built here from that intent.
        Intent toSingle = shadowOf(multi).getNextStartedActivityForResult().intent;
        ActivityController<SingleViewActivity> controller = Robolectric.buildActivity(SingleViewActivity.class, toSingle).setup();
        final ViewGroup pager = (ViewGroup) controller.get().findViewById(R.id.viewpager);
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Bitmap b = pager.getChildCount() > 0 ? BrowseImagesJobTest.bitmapOf(pager.getChildAt(0), R.id.singleImageView) : null;
                // A bitmap 640 pixels wide in the first page means the picture has loaded.
                return b != null && b.getWidth() == 640;
            }
        }));
        controller.get().findViewById(R.id.fullScreenButton).performClick();
        StandInCameraRig.settle(200);
        // The full-screen view is a dialog fragment found by its class's simple name as its tag.
        assertTrue(((SingleViewActivity.FullScreenImageViewFragment) controller.get().getFragmentManager().findFragmentByTag(
                SingleViewActivity.FullScreenImageViewFragment.class.getSimpleName())).getDialog().isShowing());

        Bundle state = new Bundle();
        // Pause, save and stop follow the order the system uses when a screen is stopped, and the
        // bundle is measured only after that.
        controller.pause().saveInstanceState(state).stop();
        Parcel parcel = Parcel.obtain();
        // Writing the bundle to a parcel gives its size as it would be sent, and dataSize is
        // compared with 1 MB.
        state.writeToParcel(parcel, 0);
        assertTrue("state of " + parcel.dataSize() + " bytes", parcel.dataSize() < 1024 * 1024);
        parcel.recycle();
        controller.destroy();
    }

    @Test
    public void deletionInTheSingleViewClosesItAndTheGridReloads() throws Exception {
        rig.camera.shootStill();
        rig.camera.shootStill();
        openGrid(2);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        Intent toSingle = shadowOf(multi).getNextStartedActivityForResult().intent;
        final SingleViewActivity single = Robolectric.buildActivity(SingleViewActivity.class, toSingle).setup().get();
        StandInCameraRig.settle(500);

        // Deleting from the single view removes position 0, CIMG0001, so the card keeps only
        // CIMG0002.
        single.findViewById(R.id.deleteImageOnPhone).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return single.isFinishing();
            }
        }));
        assertEquals(Arrays.asList("CIMG0002.JPG"), rig.camera.getImageNames());

        // The activities are not linked in Robolectric, so the single view's result is handed to
        // the grid by hand, and that triggers the reload.
        shadowOf(multi).receiveResult(toSingle, shadowOf(single).getResultCode(), shadowOf(single).getResultIntent());
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getCount() == 1 && grid.getChildCount() == 1;
            }
        }));
    }

    @Test
    public void scrollingDownFetchesTheFurtherPicturesInCardOrder() throws Exception {
        for (int i = 0; i < 40; i++) {
            rig.camera.shootStill();
        }
        multi = rig.connectAndOpen(AppMode.WEBSERVER, MultiViewActivity.class).get();
        grid = (GridView) multi.findViewById(R.id.thumbnailsGridView);
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getCount() == 40 && grid.getChildCount() > 0 && thumbnailsShown();
            }
        }));
        // If the first screen already showed every cell, scrolling would fetch nothing and the
        // test would prove nothing.
        assertTrue("the first screen already holds every picture", grid.getLastVisiblePosition() < 39);

        grid.smoothScrollToPosition(39);
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getLastVisiblePosition() == 39 && thumbnailsShown();
            }
        }));
        // Lists the provider rows that have a thumbnail, in ui_index order.
        Cursor rows = multi.getContentResolver().query(LookInProvider.LookInProviderColumns.CONTENT_URI,
                new String[] {"ui_index", "name"}, "HasThumbnail=1", null, "ui_index ASC");
        int shown = 0;
        while (rows.moveToNext()) {
            // ui_index counts from 0 in card order, so index 0 must be CIMG0001.JPG and index 39
            // must be CIMG0040.JPG.
            assertEquals(String.format(Locale.ROOT, "CIMG%04d.JPG", rows.getInt(0) + 1), rows.getString(1));
            shown++;
        }
        rows.close();
        // More thumbnailed rows than cells on screen shows that pictures outside the current view
        // were fetched too.
        assertTrue(shown > grid.getChildCount());
    }

    /** Every cell on screen shows its thumbnail. */
    private boolean thumbnailsShown() {
        // Only cells currently on screen are checked, and a cell without a bitmap yet fails the
        // check.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (BrowseImagesJobTest.bitmapOf(grid.getChildAt(i), R.id.imageView) == null) {
                return false;
            }
        }
        return true;
    }
}
