package jp.co.dradania.exilimconnectnext.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.testing.StandInCameraRig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.ble.StubApp;
import stubs.camera.CameraStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: browse the camera's pictures (grid of thumbnails, then one picture in the single view).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApp.class)
public class BrowseImagesJobTest {
    private StandInCameraRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new StandInCameraRig(CameraStub.APP_MODE_WEBSERVER);
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /**
     * Returns null while the image view has no BitmapDrawable, which the waits treat as "not
     * loaded yet".
     */
    static Bitmap bitmapOf(View cell, int imageViewId) {
        Drawable d = ((ImageView) cell.findViewById(imageViewId)).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /** Waits until every cell of the grid shows a thumbnail picture. */
    static void awaitThumbnails(final GridView grid, final int count) {
        assertTrue("thumbnails not shown", StandInCameraRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both counts must match: the adapter may know all items before the grid has laid
                // out a view for each, and getChildAt needs laid-out cells.
                if (grid.getCount() != count || grid.getChildCount() != count) {
                    return false;
                }
                for (int i = 0; i < count; i++) {
                    View cell = grid.getChildAt(i);
                    // A cell counts as done only when it has a bitmap and its spinner is no longer
                    // visible.
                    if (bitmapOf(cell, R.id.imageView) == null
                            || cell.findViewById(R.id.activityIndicator).getVisibility() == View.VISIBLE) {
                        return false;
                    }
                }
                return true;
            }
        }, 20000));
    }

    @Test
    public void gridShowsTheCardAndTappedPictureOpensInSingleView() throws Exception {
        rig.camera.shootStill();
        rig.camera.shootStill();
        rig.camera.shootStill();
        // protected on the camera (read-only on its card)
        assertTrue(new File(rig.pictures, "CIMG0002.JPG").setWritable(false, false));

        MultiViewActivity multi = rig.connectAndOpen(AppMode.WEBSERVER, MultiViewActivity.class).get();
        GridView grid = (GridView) multi.findViewById(R.id.thumbnailsGridView);
        awaitThumbnails(grid, 3);
        // Thumbnails are expected 160 pixels wide; the single view below waits for a 640-wide
        // bitmap, which tells the full preview apart from a thumbnail.
        assertEquals(160, bitmapOf(grid.getChildAt(0), R.id.imageView).getWidth());
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.protectIcon).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.protectIcon).getVisibility());

        // Taps the third cell; the request for CIMG0003.JPG checked at the end ties this tap to
        // the picture that opens.
        grid.performItemClick(grid.getChildAt(2), 2, grid.getItemIdAtPosition(2));
        Intent single = shadowOf(multi).getNextStartedActivity();
        assertEquals(SingleViewActivity.class.getName(), single.getComponent().getClassName());

        SingleViewActivity singleView = Robolectric.buildActivity(SingleViewActivity.class, single).setup().get();
        final ViewGroup pager = (ViewGroup) singleView.findViewById(R.id.viewpager);
        assertTrue("preview not shown", StandInCameraRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < pager.getChildCount(); i++) {
                    Bitmap b = bitmapOf(pager.getChildAt(i), R.id.singleImageView);
                    // The pager may hold neighbouring pages as children, so any child with a
                    // 640-wide bitmap counts.
                    if (b != null && b.getWidth() == 640) {
                        return true;
                    }
                }
                return false;
            }
        }, 20000));
        // Confirms the preview came from a getPreview call for the tapped file, not from a
        // thumbnail already loaded.
        assertTrue(rig.camera.getRequestLog().contains("GET getPreview?file=CIMG0003.JPG"));
    }
}
