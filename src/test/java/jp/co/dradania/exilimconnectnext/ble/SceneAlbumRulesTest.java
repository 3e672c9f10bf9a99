/*
 * Checks two refusals of the SCENE album jobs, each starting from PairedCameraApp with a
 * SceneAlbumProvider installed. The first never switches the saved camera on, so no camera is
 * linked on the album screen. The second links the camera but sets the provider's API version to 1
 * before the camera asks for a share.
 */
package jp.co.dradania.exilimconnectnext.ble;

import android.content.Intent;
import android.widget.Switch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.UUID;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.ui.AlbumSettingActivity;
import jp.co.dradania.exilimconnectnext.ui.MainActivity;
import stubs.ble.CameraPeer;
import stubs.scene.SceneAlbumProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Rules of the SCENE album jobs: sorting needs a linked camera, and a one-time share needs a
 * SCENE app with shared albums.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PairedCameraApp.class)
public class SceneAlbumRulesTest {

    private final BleJobRig rig = new BleJobRig();

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void sortingCannotBeSwitchedOnWithoutALinkedCamera() {
        SceneAlbumProvider.install(rig.app).createAlbum("Golf", false);
        MainActivity main = rig.openMainScreen();
        main.startActivity(new Intent(main, AlbumSettingActivity.class));
        rig.host.step();
        AlbumSettingActivity albums = rig.host.top(AlbumSettingActivity.class);
        assertNotNull(albums);

        Switch sorting = (Switch) albums.findViewById(R.id.sceneAutoSortingSwitch);
        // The tap must be refused on every count: the pairing prompt shows, the switch stays off,
        // the preference stays false and the album list stays disabled.
        rig.tap(sorting);
        assertEquals(albums.getString(R.string.make_paring_with_camera), BleJobRig.alertMessage());
        assertFalse(sorting.isChecked());
        assertFalse(AppPreferences.getAutoSortingToSceneAlbumID(rig.app));
        assertFalse(albums.getListView().isEnabled());
    }

    @Test
    public void oneTimeShareNeedsSharedAlbums() {
        SceneAlbumProvider scene = SceneAlbumProvider.install(rig.app);
        scene.setApiVersion(1);
        CameraPeer camera = PairedCameraApp.camera(rig);
        assertTrue(rig.waitLinked(camera, UUID.fromString(CameraGattAttributes.ONE_TIME_SHARE_ALBUM_NAME), 1));

        assertTrue(camera.requestOneTimeShare("07", "Round at Kasumi"));
        // A second and a half gives the app time to answer. The test then expects -1 from
        // getAlbumUrlSize and an empty album table, so nothing was created for the share.
        rig.host.runFor(1500);
        assertEquals(-1, camera.getAlbumUrlSize());
        assertEquals(0, rig.app.getContentResolver().query(SceneAlbumProvider.ALBUMS_URI, null, null, null, null).getCount());
    }
}
