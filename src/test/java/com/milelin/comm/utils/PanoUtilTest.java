/*
 * Robolectric tests that write a shot directory the way a stopped, non-round shoot leaves it, run
 * PanoUtil's stitch runnables on it synchronously, and read the saved pano info back to check the
 * result. They cover a 360 stitch and its angles, a rerun from the saved pose data, the 720
 * layout, and a one-shot failure. setUp resets process state before each test.
 */
package com.milelin.comm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.milelin.qjxiuandr.TestSupport;
import com.milelin.qjxiuandr.beans.LocalPanoBean;
import com.milelin.qjxiuandr.beans.LocalPanoInfo;
import com.milelin.qjxiuandr.beans.LocalShootSensorInfo;
import com.milelin.qjxiuandr.frag.Camera2ShootFrag;
import com.milelin.qjxiuandr.shoot.StitchConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stitching through SticherNative (the native stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class PanoUtilTest {

    /**
     * Normal-resolution stitch settings passed to every stitch call.
     */
    private final StitchConfig normal = ConfigUtil.getNormaLResolutionStitchConfig();
    private Context ctx;

    @Before
    public void setUp() {
        TestSupport.resetProcessState();
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * A pano dir as Camera2ShootFrag leaves it when it stops (not round): a small JPEG a shot
     * with the gyroscope turn since the shot before and the gravity, then the stop fields.
     */
    public static LocalPanoBean shootDir(Context ctx, String name, int is720, float[]... turns) throws IOException {
        LocalPanoBean bean = LocalPanoBean.createLocalPanoBean(ctx, name, Camera2ShootFrag.DefaultRotateYPerfect);
        Bitmap shot = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < turns.length; i++) {
            // Each shot gets a different red level (0, 40, 80 for three shots) so the pictures
            // differ; 64 x 32 keeps the JPEGs small.
            shot.eraseColor(Color.rgb(40 * i, 90, 200));
            try (FileOutputStream out = new FileOutputStream(bean.getShootFileWithIdx(i))) {
                shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            LocalShootSensorInfo info = new LocalShootSensorInfo();
            // turns[i] is stored as that shot's captured rotation; the gravity is the same for
            // every shot.
            info.setCapturedRotation(turns[i]);
            info.setCapturedGravity(new float[] {0.1f, 9.8f, 0.3f});
            bean.addShootImageSensorInfo(info);
        }
        bean.setIsRound(0);
        bean.setShootEndTime(System.currentTimeMillis());
        bean.setShootCount(turns.length);
        bean.setIs720Mode(is720);
        // Written to pano-info.json, so saved() and later loads see these fields.
        bean.savePanoInfoToFile();
        return bean;
    }

    /**
     * Reloads the bean from its directory, so the asserts see what the stitch saved rather than
     * the caller's object.
     */
    private LocalPanoBean saved(LocalPanoBean bean) {
        return LocalPanoBean.loadLocalPanoBean(ctx, bean.getPanoDirName(), false);
    }

    @Test
    public void stitches360DirAndReusesItsPoseDump() throws IOException {
        LocalPanoBean bean = shootDir(ctx, "20240501101010", 0,
                new float[] {0, 0, 0}, new float[] {0.5f, -23, 0}, new float[] {-0.5f, -23, 0});
        File pano = bean.getPanoFile(LocalPanoInfo.PANO_RESOLUTION_NORMAL);
        List<Integer> steps = new ArrayList<>();

        // With 1 as the second argument, the saved hfov is 360 whatever the turns; the progress
        // steps of this run go into steps.
        PanoUtil.panoBeanStitchRunnable(bean, 1, -23f, normal, steps::add).run();
        assertEquals(360f, saved(bean).getHfov(), 0f);

        // With 0, the hfov comes from the turns instead: the two -23 turns give 23 + 23 = 46. This
        // run reports no steps, so the 0 to 3 checked below all came from the first run.
        PanoUtil.panoBeanStitchRunnable(bean, 0, -23f, normal, null).run();
        LocalPanoBean s = saved(bean);
        assertTrue(pano.exists());
        assertNotNull(BitmapFactory.decodeFile(s.getPanoThumbFile().getPath()));
        assertEquals(1, (int) s.getStitchSuccess());
        assertEquals(46f, s.getHfov(), 0.01f); // not round: the summed turn of the shots
        assertEquals(Arrays.asList(0, 1, 2, 3), steps);

        // the dump of that run is read back: no pose step, same angles, the pano written again
        assertTrue(pano.delete());
        steps.clear();
        // Rebuilt from the pose data the last run saved: progress starts at 1 because pose step 0
        // is skipped.
        PanoUtil.stitchPanoFromPoseBuildInfo(bean, 0, -23f, normal, steps::add).run();
        assertEquals(Arrays.asList(1, 2, 3), steps);
        assertTrue(pano.exists());
        assertEquals(46f, saved(bean).getHfov(), 0.01f);
    }

    @Test
    public void dir720TakesRowPosesAndOneShotFails() throws IOException {
        // forward, then sky (+35 from it), then ground (-70 from the sky)
        LocalPanoBean bean = shootDir(ctx, "20240501111111", 1,
                new float[] {0, 0, 0}, new float[] {35, 0, 0}, new float[] {-70, 0, 0});
        // With 0 and is720 set, the angle goes to vfov, and hfov stays 0.
        PanoUtil.panoBeanStitchRunnable(bean, 0, -23f, normal, null).run();
        LocalPanoBean s = saved(bean);
        assertEquals(1, (int) s.getStitchSuccess());
        // sky and ground both taken against the row's forward shot: 35 up and 35 down
        assertEquals(70f, s.getVfov(), 0.01f);
        assertEquals(0f, s.getHfov(), 0f);

        // A single shot can't be stitched: the in-memory bean itself is marked 0, and no pano file
        // is written.
        LocalPanoBean one = shootDir(ctx, "20240501121212", 0, new float[] {0, 0, 0});
        PanoUtil.panoBeanStitchRunnable(one, 0, -23f, normal, null).run();
        assertEquals(0, (int) one.getStitchSuccess());
        assertFalse(one.getPanoFile(LocalPanoInfo.PANO_RESOLUTION_NORMAL).exists());
    }
}
