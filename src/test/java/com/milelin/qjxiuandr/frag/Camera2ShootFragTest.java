/*
 * Exercises the camera tab's panorama shooting under Robolectric: choosing a mode, the camera
 * permission flows, and pose feedback from gravity and gyroscope readings. It also covers shots
 * taken by themselves when the device is held steady at each target angle, and stopping a
 * sequence, which stitches the shots and opens the preview. setUp registers one back camera and
 * both sensors, and openCameraTab starts MainActivity and waits until CameraX reports the camera.
 * The sensor helpers feed readings to the fragment's listeners and then drain the main looper.
 * deliverPicture finishes each capture the fragment's ImageCapture leaves pending, and the tests
 * check what each step recorded in the pano dir's pano-info.json and in the views' text.
 */
package com.milelin.qjxiuandr.frag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Size;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.imagecapture.RequestWithCallback;
import androidx.camera.core.imagecapture.TakePictureManagerImpl;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.test.core.app.ApplicationProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.common.util.concurrent.ListenableFuture;
import com.milelin.comm.dialog.ShootModeDialog;
import com.milelin.comm.dialog.StitchWaitDialog;
import com.milelin.comm.dialog.TopTipDialog;
import com.milelin.comm.utils.FileUtil;
import com.milelin.comm.utils.JsonUtil;
import com.milelin.comm.utils.PanoUtil;
import com.milelin.qjxiuandr.MainActivity;
import com.milelin.qjxiuandr.R;
import com.milelin.qjxiuandr.StubBackendSupport;
import com.milelin.qjxiuandr.TestSupport;
import com.milelin.qjxiuandr.WebActivity;
import com.milelin.qjxiuandr.beans.AppData;
import com.milelin.qjxiuandr.beans.LocalPanoInfo;
import com.milelin.qjxiuandr.beans.UserBean;
import com.milelin.qjxiuandr.net.NetInterface;
import com.milelin.qjxiuandr.preview.PreviewActivity;
import com.milelin.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Camera tab. The camera is Robolectric's ShadowCameraManager with one back camera, the sensors
 * ShadowSensorManager. The shadow capture session never produces a frame, so a requested picture
 * is completed here as the camera would complete it: a JPEG at the request's file, then CameraX's
 * own request callback (see deliverPicture).
 */
@RunWith(RobolectricTestRunner.class)
public class Camera2ShootFragTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Both sensors are registered with the shadow sensor manager in setUp, and the helpers send
     * readings for them.
     */
    private final Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
    private final Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
    private ShadowSensorManager sensors;
    /**
     * Gyroscope timestamps in nanoseconds, kept across calls so each reading comes 100 ms after
     * the one before it.
     */
    private long gyroTime = 1;
    private MainActivity activity;
    /**
     * Set by openCameraTab; every helper that reads a view goes through this fragment.
     */
    private Camera2ShootFrag frag;

    @Before
    public void setUp() {
        TestSupport.resetProcessState();
        AppData.getAppdata(app).getUserSetting().setShowedPrivacyDialog(true);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(gravity);
        sensors.addSensor(gyroscope);
        // One back-facing camera with sensor orientation 90 and LIMITED hardware level, described
        // only as far as CameraX needs to bind preview and capture.
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics sc = shadowOf(c);
        sc.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        sc.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        sc.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        sc.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        // HAL formats BLOB, YUV_420_888 and PRIVATE; preview sizes must fit the 320x470 screen
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (int format : new int[]{0x21, 0x23, 0x22}) {
            map.addOutputSize(format, new Size(1920, 1080)).addOutputSize(format, new Size(320, 240));
        }
        sc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        // Registered as camera "0", the only camera, which is why the permission test expects
        // exactly one available camera.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", c);
    }

    @After
    public void tearDown() throws Exception {
        // Both getInstance and shutdownAsync finish through the main looper, so each is idled
        // until done. Shutting the provider down lets the next test's activity bind the camera
        // anew.
        ListenableFuture<ProcessCameraProvider> f = ProcessCameraProvider.getInstance(app);
        TestSupport.idleUntil(f::isDone, 5000);
        ListenableFuture<Void> down = f.get().shutdownAsync();
        TestSupport.idleUntil(down::isDone, 5000);
    }

    /** Starts MainActivity and taps the camera tab; with the permission granted, waits for the bound camera. */
    private void openCameraTab(boolean granted) {
        // Granting before the activity starts lets the fragment bind the camera at once; without
        // it, the fragment shows its tip and asks for the permission.
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        TabbarFrag tabbar = (TabbarFrag) activity.getSupportFragmentManager().findFragmentById(R.id.tabbar_frag);
        // The third tab cell opens the camera tab; the shoot fragment is then found by its tag.
        tabbar.cellViews[2].performClick();
        idle();
        frag = (Camera2ShootFrag) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.SHOOT_FRAG_NAME);
        if (granted) {
            // availableCameraInfos stays null until the camera is bound, which completes through
            // the looper, so it is polled.
            TestSupport.idleUntil(() -> frag.availableCameraInfos != null, 5000);
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the mode dialog from the mode label and taps the given mode's button.
     */
    private void chooseMode(int buttonId) {
        view(R.id.select_mode_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
    }

    private void gravity(float x, float y, float z) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity)
                .setValues(new float[]{x, y, z}).setTimestamp(1).build());
        idle();
    }

    /** Turns the device by these degrees about its X and Y axes within a tenth of a second. */
    private void turn(float xDegrees, float yDegrees) {
        // Two readings 100 ms apart: zero rate, then a rate of the angle in radians times 10,
        // which over 0.1 s makes the full angle. For -23 degrees that is about -4.014 rad/s, or
        // about -0.401 rad after 0.1 s.
        for (float step : new float[]{0, 10}) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                    .setValues(new float[]{(float) Math.toRadians(xDegrees) * step, (float) Math.toRadians(yDegrees) * step, 0})
                    .setTimestamp(gyroTime += 100_000_000L).build());
        }
        idle();
    }

    private void turnY(float degrees) {
        turn(0, degrees);
    }

    /** Upright gravity readings while the pose is held. */
    private void hold(int readings) {
        // 58 readings at a target are not enough and the 59th starts the capture (see the pose
        // test), so hold(60) always leaves one to spare.
        for (int i = 0; i < readings; i++) {
            gravity(0, 9.81f, 0);
        }
    }

    private View view(int id) {
        return frag.requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The picture CameraX is capturing for the app, or null. */
    private RequestWithCallback pendingPicture() {
        // Reaches the fragment's private ImageCapture and CameraX's take-picture manager;
        // getCapturingRequest gives the request in progress, or null when no capture was asked
        // for.
        try {
            Field f = Camera2ShootFrag.class.getDeclaredField("imageCapture");
            f.setAccessible(true);
            Field m = ImageCapture.class.getDeclaredField("mTakePictureManager");
            m.setAccessible(true);
            return ((TakePictureManagerImpl) m.get(f.get(frag))).getCapturingRequest();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Does the camera's part for the pending picture: a JPEG at its file, then the saved result. */
    private File deliverPicture() throws Exception {
        // The shadow session writes nothing, so a small JPEG is written at the request's own
        // output file first. Then the two callbacks run in the order CameraX calls them, and the
        // idle lets the fragment handle the saved result.
        RequestWithCallback r = pendingPicture();
        File file = r.getTakePictureRequest().getOutputFileOptions().getFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        r.onImageCaptured();
        r.onFinalResult(new ImageCapture.OutputFileResults(Uri.fromFile(file)));
        idle();
        return file;
    }

    /** Start tap upright, then the next shot turned to the target and held. Returns the pano dir. */
    private File shootTwo() throws Exception {
        // The start tap needs an upright reading; the first shot lands in <pano dir>/shoot/00.jpg,
        // so the pano dir is two levels above it.
        gravity(0, 9.81f, 0);
        view(R.id.camera2_actionbt).performClick();
        File dir = deliverPicture().getParentFile().getParentFile();
        // In 360 mode the next target is 23 degrees further to the right, that is -23 about Y.
        turnY(-23);
        hold(60);
        deliverPicture();
        return dir;
    }

    private LocalPanoInfo panoInfo(File dir) throws Exception {
        return JsonUtil.getBeanFromJson(new String(Files.readAllBytes(new File(dir, "pano-info.json").toPath()), "UTF-8"),
                LocalPanoInfo.class);
    }

    @Test
    public void modeDialogOnOpenSetsModeTextAndIsRefusedWhileShooting() throws Exception {
        // With the permission granted, opening the tab shows the mode dialog by itself, and
        // tapping a mode closes it.
        openCameraTab(true);
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first instanceof ShootModeDialog && first.isShowing());
        first.findViewById(R.id.btn_shoot_360).performClick();
        assertFalse(first.isShowing());
        assertEquals(app.getString(R.string.shoot_mode_360_title), text(R.id.select_mode_tv));
        chooseMode(R.id.btn_shoot_720);
        assertEquals(app.getString(R.string.shoot_mode_720_title), text(R.id.select_mode_tv));

        gravity(0, 9.81f, 0);
        view(R.id.camera2_actionbt).performClick();
        deliverPicture();
        // 720 mode counts 48 shots in all, against 16 in 360 mode.
        assertEquals("1/48", text(R.id.shoot_index_tv));
        Dialog before = ShadowDialog.getLatestDialog();
        // During a sequence a mode tap only shows a toast; the same dialog stays the latest, so
        // none was opened.
        view(R.id.select_mode_tv).performClick();
        assertEquals(app.getString(R.string.shooting_can_not_set_mode), ShadowToast.getTextOfLatestToast());
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void mode720AlternatesForwardSkyGroundAndCorrectsTheNextForwardTarget() throws Exception {
        openCameraTab(true);
        chooseMode(R.id.btn_shoot_720);
        gravity(0, 9.81f, 0);
        view(R.id.camera2_actionbt).performClick();
        deliverPicture();
        // sky 35 degrees up, drifting 3 degrees left; ground 70 down from there, drifting 1 back
        turn(35, -3);
        hold(60);
        // The sky shot is saved as the second file, 01.jpg, and the ground shot follows as 02.jpg.
        assertEquals("01.jpg", deliverPicture().getName());
        turn(-70, 1);
        hold(60);
        assertEquals("02.jpg", deliverPicture().getName());
        assertEquals("3/48", text(R.id.shoot_index_tv));
        // the next forward target is -23 less the net drift of -2
        turnY(-23);
        hold(60);
        assertNull(pendingPicture());
        // This turn brings the net turn from the ground pose to -21, the corrected target, so the
        // held pose now fits.
        turnY(2);
        hold(60);
        assertEquals("03.jpg", deliverPicture().getName());
    }

    @Test
    public void withoutPermissionTipAndRequestAppearThenGrantBindsCamera() {
        // Without the permission, the tab shows a top tip, asks for CAMERA and binds nothing.
        openCameraTab(false);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof TopTipDialog && tip.isShowing());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        assertNull(frag.availableCameraInfos);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The granted result goes through the activity to the fragment, which then binds the
        // camera and dismisses the tip.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.idleUntil(() -> frag.availableCameraInfos != null, 5000);
        assertEquals(1, frag.availableCameraInfos.size());
        assertFalse(tip.isShowing());
    }

    @Test
    public void withRationaleGoToSettingsDialogOpensAppSettings() {
        // With a rationale due, the fragment explains in an AlertDialog instead of asking. The tip
        // was shown first, so it is the second-to-last dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        openCameraTab(false);
        Dialog tip = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        assertTrue(tip instanceof TopTipDialog && tip.isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.need_camera_permission), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // The positive button dismisses the tip and opens this app's details page in system
        // settings, with a package: URI whose scheme-specific part is the package name.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(tip.isShowing());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getData().getSchemeSpecificPart());
    }

    @Test
    public void poseEventsMoveIndicatorAndStableFitAtTargetTakesNextPicture() throws Exception {
        openCameraTab(true);
        chooseMode(R.id.btn_shoot_360);
        // A sideways tilt of 1.5 on X keeps the pose tip asking for an upright device; the start
        // tap is refused with a toast and no capture is asked for.
        gravity(1.5f, 9.7f, 0);
        assertEquals(app.getString(R.string.keep_device_cw_rotate_keep_vertical), text(R.id.camera2_pose_tip_textview));
        assertEquals(View.VISIBLE, view(R.id.camera2_tip_img).getVisibility());
        view(R.id.camera2_actionbt).performClick();
        assertEquals(app.getString(R.string.keep_device_vertical), ShadowToast.getTextOfLatestToast());
        assertNull(pendingPicture());

        FrameLayout.LayoutParams move = (FrameLayout.LayoutParams) view(R.id.camera2_indicator_move).getLayoutParams();
        FrameLayout.LayoutParams point = (FrameLayout.LayoutParams) view(R.id.camera2_indicator_point).getLayoutParams();
        // A forward tilt (Z of 1.0) moves the indicator ring down, giving it a larger top margin
        // than when upright.
        gravity(0, 9.81f, 0);
        int uprightTop = move.topMargin;
        gravity(0, 9.7f, 1.0f);
        assertTrue(move.topMargin > uprightTop);
        gravity(0, 9.81f, 0);
        assertEquals(app.getString(R.string.click_to_start_shoot), text(R.id.camera2_pose_tip_textview));
        view(R.id.camera2_actionbt).performClick();
        deliverPicture();

        // the ring follows the turn and centres on the point at the -23 degree target
        turnY(-23);
        // At the target the ring's horizontal centre equals the point's, so the indicator shows a
        // fit.
        assertEquals(point.leftMargin + point.width / 2, move.leftMargin + move.width / 2);
        // After the turn, 58 steady readings take no picture and the 59th asks for 01.jpg.
        hold(58);
        assertNull(pendingPicture());
        hold(1);
        assertEquals("01.jpg", pendingPicture().getTakePictureRequest().getOutputFileOptions().getFile().getName());
    }

    @Test
    public void turnToTwiceTheTargetTakesNoPicture() throws Exception {
        openCameraTab(true);
        chooseMode(R.id.btn_shoot_360);
        shootTwo();
        // From the second shot at -23 this lands at -69, past the next target at -46, so no held
        // pose fits.
        turnY(-46);
        hold(60);
        assertNull(pendingPicture());
    }

    @Test
    public void startTapTakesFirstPictureIntoNewPanoDirAndFitsTakeTheNext() throws Exception {
        openCameraTab(true);
        chooseMode(R.id.btn_shoot_360);
        // A slightly tilted pose is still accepted, and its Y gravity of 9.79 is stored as the
        // first panoGravity entry.
        gravity(0.5f, 9.79f, 0.3f);
        view(R.id.camera2_actionbt).performClick();
        File first = pendingPicture().getTakePictureRequest().getOutputFileOptions().getFile();
        File dir = first.getParentFile().getParentFile();
        assertEquals("shoot/00.jpg", dir.toPath().relativize(first.toPath()).toString());
        assertEquals(dir.getParentFile(), PanoUtil.getLocalPanoSaveRootDir(app));
        // The capture was only asked for; the file appears when deliverPicture writes it.
        assertFalse(first.exists());

        deliverPicture();
        assertEquals("1/16", text(R.id.shoot_index_tv));
        // After one shot the button restarts the sequence, and from the second shot on it stops
        // it.
        assertEquals(app.getString(R.string.restart_shoot), text(R.id.camera2_actionbt));
        LocalPanoInfo info = panoInfo(dir);
        assertEquals(1, info.getPanoGravity().size());
        assertEquals(9.79f, info.getPanoGravity().get(0).getRy(), 1e-4);
        assertNotNull(info.getDeviceInfo());

        turnY(-23);
        hold(60);
        assertEquals("01.jpg", deliverPicture().getName());
        assertEquals("2/16", text(R.id.shoot_index_tv));
        assertEquals(app.getString(R.string.stop_shoot), text(R.id.camera2_actionbt));
        info = panoInfo(dir);
        assertEquals(2, info.getPanoPos().size());
        assertEquals(-23f, info.getPanoPos().get(1).getRy(), 0.01);

        // a picture that fails to save counts nothing
        turnY(-23);
        hold(60);
        RequestWithCallback third = pendingPicture();
        // A save failure after the capture: the fragment shows the failure toast and neither the
        // count nor panoPos grows.
        third.onImageCaptured();
        third.onProcessFailure(new ImageCaptureException(ImageCapture.ERROR_FILE_IO, "disk full", null));
        idle();
        assertEquals(app.getString(R.string.shoot_failed_tip), ShadowToast.getTextOfLatestToast());
        assertEquals("2/16", text(R.id.shoot_index_tv));
        assertEquals(2, panoInfo(dir).getPanoPos().size());
        // and the next steady hold takes it again
        hold(60);
        assertEquals("02.jpg", deliverPicture().getName());
    }

    @Test
    public void stopTapWithTooFewShotsResetsAndHelpOpensTutorial() throws Exception {
        openCameraTab(true);
        chooseMode(R.id.btn_shoot_360);
        gravity(0, 9.81f, 0);
        view(R.id.camera2_actionbt).performClick();
        deliverPicture();
        // A stop tap with only one shot resets the tab to its start state and opens no preview.
        view(R.id.camera2_actionbt).performClick();
        assertEquals(app.getString(R.string.start_shoot), text(R.id.camera2_actionbt));
        assertEquals(View.GONE, view(R.id.shoot_index_tv).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Help opens WebActivity with the tutorial URL from NetInterface.
        view(R.id.camera2_helplayout).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(NetInterface.qjxHelpUrl(app), help.getStringExtra("url"));
    }

    @Test
    public void stopTapJustAsAHoldFitsTakesNoFurtherPicture() throws Exception {
        openCameraTab(true);
        chooseMode(R.id.btn_shoot_360);
        File dir = shootTwo();
        turnY(-23);
        // 58 readings leave the hold one short of a fit.
        hold(58);
        // the reading that completes the hold, and the stop tap before the capture it asks for
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity)
                .setValues(new float[]{0, 9.81f, 0}).setTimestamp(1).build());
        // Posting the click queues it on the main looper, so idle() runs it in the same pass as
        // whatever the completing reading queued. The sequence then stops with two shots and no
        // capture.
        view(R.id.camera2_actionbt).post(() -> view(R.id.camera2_actionbt).performClick());
        idle();
        assertNull(pendingPicture());
        waitForPreview();
        assertEquals(2, (int) panoInfo(dir).getShootCount());
    }

    @Test
    public void leavingTheAppWhileStopAsksForVipAbandonsTheSequence() throws Exception {
        openCameraTab(true);
        chooseMode(R.id.btn_shoot_360);
        shootTwo();
        view(R.id.camera2_actionbt).performClick();
        // Pausing and resuming while the stop waits on the VIP answer drops the sequence: the
        // stitch wait dialog closes, no preview opens and the button is reset.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof StitchWaitDialog
                && !ShadowDialog.getLatestDialog().isShowing(), 10000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.start_shoot), text(R.id.camera2_actionbt));
    }

    @Test
    public void stopWithEnoughShotsStitchesAtTheResolutionTheVipAnswerGivesAndOpensPreview() throws Exception {
        // A signed-in user the stub server knows by token t6. Before serveVip the stitch is
        // written at normal resolution as pano.jpg.
        Map<String, Object> user = new HashMap<>();
        user.put("id", 6);
        user.put("token", "t6");
        StubServer.users.put("t6", user);
        AppData.getAppdata(app).setUserBean(JsonUtil.getBeanFromJson(JsonUtil.toJsonString(user), UserBean.class));
        openCameraTab(true);
        chooseMode(R.id.btn_shoot_360);

        File dir = shootTwo();
        view(R.id.camera2_actionbt).performClick();
        LocalPanoInfo info = panoInfo(dir);
        assertEquals(2, (int) info.getShootCount());
        assertEquals(0, (int) info.getIsRound());
        Intent preview = waitForPreview();
        assertEquals(dir.getName(), preview.getStringExtra(PreviewActivity.IntentParams_PanoDirName));
        assertNull(ShadowToast.getLatestToast());
        assertTrue(new File(dir, "pano.jpg").exists());
        assertFalse(new File(dir, "pano_hd.jpg").exists());
        assertEquals(app.getString(R.string.start_shoot), text(R.id.camera2_actionbt));

        // Once the stub server answers this user as VIP, the next stitch is written as pano_hd.jpg
        // instead.
        StubBackendSupport.serveVip();
        // a second pano started within the same second gets the same dir name
        FileUtil.deleteDirectory(dir);
        dir = shootTwo();
        view(R.id.camera2_actionbt).performClick();
        assertEquals(dir.getName(), waitForPreview().getStringExtra(PreviewActivity.IntentParams_PanoDirName));
        assertTrue(new File(dir, "pano_hd.jpg").exists());
        assertFalse(new File(dir, "pano.jpg").exists());
    }

    @Test
    public void sixteenthShotEndsTheRoundByItselfAndStitchesItAsFull() throws Exception {
        openCameraTab(true);
        chooseMode(R.id.btn_shoot_360);
        File dir = shootTwo();
        // Fourteen more shots at -23 each bring the count to 16. The 16th ends the round without a
        // stop tap, and it is recorded as round with an hfov of 360.
        for (int i = 2; i < 16; i++) {
            turnY(-23);
            hold(60);
            deliverPicture();
        }
        assertEquals("16/16", text(R.id.shoot_index_tv));
        waitForPreview();
        LocalPanoInfo info = panoInfo(dir);
        assertEquals(16, (int) info.getShootCount());
        assertEquals(1, (int) info.getIsRound());
        assertEquals(360f, info.getHfov(), 0);
    }

    /**
     * Polls for up to 10 s, idling the main looper, until an activity is started, and checks that
     * it is PreviewActivity.
     */
    private Intent waitForPreview() {
        Intent[] started = new Intent[1];
        TestSupport.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000);
        assertEquals(PreviewActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }
}
