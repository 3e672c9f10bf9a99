/*
 * Exercises the SCENE album settings and the camera's one-time share, with PairedCameraApp saving
 * a camera and SceneAlbumProvider installed to hold the albums. Both tests switch the saved camera
 * on and wait through rig.waitLinked until a given characteristic is subscribed. The first drives
 * the settings screens by taps and checks AppPreferences and the album list. The second has the
 * camera send an album name over BLE. It then reads the new album back through a ContentResolver
 * query.
 */
package jp.co.dradania.exilimconnectnext.ble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.UUID;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.ui.AlbumSettingActivity;
import jp.co.dradania.exilimconnectnext.ui.MainActivity;
import jp.co.dradania.exilimconnectnext.ui.SettingActivity;
import stubs.ble.CameraPeer;
import stubs.scene.SceneAlbumProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * SCENE albums: the album that received pictures are sorted into (chosen or created in the
 * settings), and the camera's one-time share (the camera names an album, the app makes it a
 * shared SCENE album and writes its web address back to the camera).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PairedCameraApp.class)
public class SceneAlbumJobTest {

    /**
     * These are the two characteristic UUIDs that waitLinked checks before the tests act, parsed
     * once from their string constants.
     */
    static final UUID CONNECTION_REQUEST_BY_SERVER = UUID.fromString(CameraGattAttributes.CONNECTION_REQUEST_BY_SERVER);
    static final UUID ALBUM_NAME = UUID.fromString(CameraGattAttributes.ONE_TIME_SHARE_ALBUM_NAME);

    private final BleJobRig rig = new BleJobRig();

    @After
    public void tearDown() {
        rig.close();
    }

    /**
     * Clicks a preference the way a user would. It walks the fragment's list rows, matches the
     * adapter item against findPreference(key) by identity, and clicks that position. It throws
     * AssertionError when no row holds that preference.
     */
    static void clickPreference(PreferenceFragment fragment, String key) {
        ListView rows = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItem(i) == fragment.findPreference(key)) {
                rows.performItemClick(null, i, rows.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("preference not listed: " + key);
    }

    @Test
    public void userChoosesAndCreatesTheSortingAlbum() {
        // Golf is created first, then Family, whose id is kept to check the selection later.
        SceneAlbumProvider scene = SceneAlbumProvider.install(rig.app);
        scene.createAlbum("Golf", false);
        long family = scene.createAlbum("Family", false);
        CameraPeer camera = PairedCameraApp.camera(rig);
        assertTrue(rig.waitLinked(camera, CONNECTION_REQUEST_BY_SERVER, 1));

        MainActivity main = rig.openMainScreen();
        rig.tap(main.findViewById(R.id.button_setting));
        SettingActivity settings = rig.host.top(SettingActivity.class);
        clickPreference((PreferenceFragment) settings.getFragmentManager()
                .findFragmentByTag(SettingActivity.SettingFragment.class.getSimpleName()), "share_by_album");
        // The click starts the album screen, and one host step lets it be created before it is
        // looked up.
        rig.host.step();
        final AlbumSettingActivity albums = rig.host.top(AlbumSettingActivity.class);
        assertNotNull(albums);

        // Switching sorting on first asks for an album. After OK, tapping the Family row turns
        // sorting on and stores Family's id.
        rig.tap(albums.findViewById(R.id.sceneAutoSortingSwitch));
        assertEquals(albums.getString(R.string.select_album_for_auto_sorting), BleJobRig.alertMessage());
        rig.tap(BleJobRig.alert().getButton(DialogInterface.BUTTON_POSITIVE));
        rig.tapRow(albums.getListView(), "Family");
        assertTrue(AppPreferences.getAutoSortingToSceneAlbumID(rig.app));
        assertEquals(family, AppPreferences.getSelectedAlbumID(rig.app));

        assertTrue(Shadows.shadowOf(albums).clickMenuItem(R.id.create_new_scene_album));
        // The create dialog is the front alert; its title field is filled in and then confirmed.
        AlertDialog create = BleJobRig.alert();
        ((EditText) create.findViewById(R.id.album_title)).setText("Trip 2026");
        rig.tap(create.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(rig.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // With Golf and Family listed first, the new album is expected at row index 2.
                return BleJobRig.rowOf(albums.getListView(), "Trip 2026") == 2;
            }
        }, 5000));
    }

    @Test
    public void cameraOneTimeShareGetsTheSharedAlbumAddress() {
        SceneAlbumProvider.install(rig.app);
        final CameraPeer camera = PairedCameraApp.camera(rig);
        assertTrue(rig.waitLinked(camera, ALBUM_NAME, 1));

        // The camera sends id "07" and an album name, and the test waits up to 10 s for the app to
        // write an address back.
        assertTrue(camera.requestOneTimeShare("07", "Round at Kasumi"));
        assertTrue(rig.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.getAlbumUrl() != null;
            }
        }, 10000));

        long id = rig.app.getSceneAlbumIdForOneTimeShare();
        Cursor c = rig.app.getContentResolver().query(Uri.withAppendedPath(SceneAlbumProvider.ALBUMS_URI, String.valueOf(id)),
                null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Round at Kasumi", c.getString(c.getColumnIndexOrThrow(SceneAlbumProvider.COLUMN_DISPLAY_NAME)));
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow(SceneAlbumProvider.COLUMN_IS_SHARED)));
        assertEquals(c.getString(c.getColumnIndexOrThrow(SceneAlbumProvider.COLUMN_WEB_ALBUM_URL)), camera.getAlbumUrl());
        // The value written to the camera has the id in front, so its first entry is "07" followed
        // by the album's web address.
        assertEquals("07" + camera.getAlbumUrl(), camera.getAlbumUrls().get(0));
        c.close();
    }
}
