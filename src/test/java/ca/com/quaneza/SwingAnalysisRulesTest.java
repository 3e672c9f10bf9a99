package ca.com.quaneza;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import stubs.ble.SwingMotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The swing analysis behind the result tabs: the MT's swing data written as BVH and read back into
 * the values the tabs show, for a known swing (SwingMotion.standard(): address 0.6 s, top 1.6 s,
 * down 1.76 s, impact 1.85 s, finish 2.6 s, sampled at 200 Hz).
 */
@RunWith(RobolectricTestRunner.class)
public class SwingAnalysisRulesTest {

    private static final double DT = 1.0 / SwingMotion.DEFAULT_SAMPLE_RATE;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void swingDataGivesPhasesAnglesAndSpeedsForEitherHand() throws Exception {
        SwingMotion swing = SwingMotion.standard();
        // A left-handed golfer's swing is the mirror image and must give the same values.
        Object[][] cases = {{swing, false}, {swing.mirrored(), true}};
        for (Object[] c : cases) {
            SwingMotion motion = (SwingMotion) c[0];
            boolean lefty = (Boolean) c[1];
            BVHManager manager = new BVHManager(RuntimeEnvironment.getApplication());
            File bvh = new File(mFolder.getRoot(), "mtn" + lefty + ".bvh");

            BvhResult result = manager.createBvhFileWithByte(motion.toSwingData(lefty), bvh.getPath());
            assertEquals(120, result.getStartPos());
            assertEquals(600000, result.getAddressTimeUs());
            assertEquals(1600000, result.getTopTimeUs());
            assertEquals(1760000, result.getDownTimeUs());
            assertEquals(1850000, result.getImpactTimeUs());
            assertEquals(2600000, result.getFollowTimeUs());
            List<String> lines = Files.readAllLines(bvh.toPath(), Charset.forName("US-ASCII"));
            assertEquals("HIERARCHY", lines.get(0));
            assertTrue(lines.contains("Frames: " + swing.getSampleCount()));
            assertTrue(lines.contains("Frame Time: 0.005000"));

            GolfSwingParam param = manager.getGolfSwingParamFromBvhFile(bvh.getPath(), result,
                    GolfSwingParam.CLUB_TYPE_1W, GolfSwingParam.GENDER_TYPE_MALE);
            assertNotNull(param);
            // Rhythm tab (ms)
            assertEquals(1000, param.rhythm.timeAddressTop, 1e-6);
            assertEquals(250, param.rhythm.timeTopFront, 1e-6);
            assertEquals(750, param.rhythm.timeFrontFinish, 1e-6);
            assertEquals(2000, param.rhythm.swingTotal, 1e-6);
            // Angle tab: the poses at the points, as for a right-hander (0.1 degree steps)
            assertEquals(30.0, param.angle.addressForward, 0.05);
            assertEquals(-2.0, param.angle.addressRotation, 0.05);
            assertEquals(0.0, param.angle.addressHorizon, 0.05);
            assertEquals(28.0, param.angle.topForward, 0.05);
            assertEquals(-50.0, param.angle.topRotation, 0.05);
            assertEquals(6.0, param.angle.topHorizon, 0.05);
            assertEquals(25.0, param.angle.frontForward, 0.05);
            assertEquals(12.0, param.angle.frontHorizon, 0.05);
            assertEquals(95.0, param.angle.finishRotation, 0.05);
            assertEquals(-50.0, param.angle.mintRotation, 0.05);
            assertEquals(95.0, param.angle.maxtRotation, 0.05);
            assertEquals(145.0, param.angle.widthRotation, 0.1);
            // Speed tab: the fastest forward turn of the hips and one graph value per frame
            double peak = 0;
            for (int i = swing.getPointIndex(SwingMotion.TOP); i <= swing.getPointIndex(SwingMotion.FINISH); i++) {
                peak = Math.max(peak, (swing.getAngles(i + 2)[1] - swing.getAngles(i - 2)[1]) / (4 * DT));
            }
            assertEquals(peak, param.rotationSpeed.speed, 5.0);
            assertEquals(401, param.rotationSpeed.graphData.length);
            // Movement tab (cm): toward the target in the backswing, up and down
            assertEquals(6.0, param.movement.lrAddressTop, 0.5);
            assertEquals(-1.6, param.movement.udAddressTop, 0.5);
            assertEquals(4.0, param.movement.fbAddressTop, 0.5);
        }
    }

    @Test
    public void pointsTheMtMissedAreFoundInTheTurn() throws Exception {
        SwingMotion swing = SwingMotion.standard();
        byte[] data = swing.toSwingData(false);
        for (int k = 0; k < SwingMotion.POINT_COUNT; k++) {
            data[6 + 2 * k] = (byte) 0xFF;
            data[7 + 2 * k] = (byte) 0xFF;
        }
        BVHManager manager = new BVHManager(RuntimeEnvironment.getApplication());
        File bvh = mFolder.newFile("mtn.bvh");
        BvhResult result = manager.createBvhFileWithByte(data, bvh.getPath());

        // Top = largest backswing turn (flat there to 0.1 degree); address where the hips start
        // turning; impact = fastest forward turn, in the down swing.
        assertEquals(1600000, result.getTopTimeUs(), 25000);
        assertTrue(result.toString(), result.getAddressTimeUs() >= 600000 && result.getAddressTimeUs() < 800000);
        assertTrue(result.toString(), result.getImpactTimeUs() >= 1700000 && result.getImpactTimeUs() <= 1850000);
        assertTrue(result.toString(), result.getFollowTimeUs() > result.getImpactTimeUs());
        assertNotNull(manager.getGolfSwingParamFromBvhFile(bvh.getPath(), result, GolfSwingParam.CLUB_TYPE_1W, GolfSwingParam.GENDER_TYPE_MALE));
    }

    @Test
    public void unreadableDataGivesNoResult() throws Exception {
        BVHManager manager = new BVHManager(RuntimeEnvironment.getApplication());
        // Swing data too short for its header: no file, no swing points.
        File none = new File(mFolder.getRoot(), "none.bvh");
        BvhResult empty = manager.createBvhFileWithByte(new byte[]{1, 0, (byte) 200, 0, 10, 0}, none.getPath());
        assertFalse(none.exists());
        assertEquals(-1, empty.getTopTimeUs());
        assertNull(manager.getGolfSwingParamFromBvhFile(none.getPath(), empty, GolfSwingParam.CLUB_TYPE_1W, GolfSwingParam.GENDER_TYPE_MALE));
        // A file that is no BVH.
        File text = mFolder.newFile("text.bvh");
        FileOutputStream out = new FileOutputStream(text);
        out.write("HIERARCHY\nROOT Waist\n{\nMOTION\nFrames: x\n".getBytes("US-ASCII"));
        out.close();
        assertNull(manager.getGolfSwingParamFromBvhFile(text.getPath(), null, GolfSwingParam.CLUB_TYPE_1W, GolfSwingParam.GENDER_TYPE_MALE));
    }
}
