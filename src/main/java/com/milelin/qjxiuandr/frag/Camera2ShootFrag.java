/*
 * Runs a guided panorama shoot with CameraX. Once camera permission is granted it binds a
 * back-camera preview and still capture, and the user picks 360 or 720 mode. A button tap takes
 * the first frame and creates a new pano bean. Each later frame is taken automatically: when the
 * pose indicator reports a stable fit, onDevicePoseStableFit posts autoShootRunnable. Each saved
 * image advances nextShootIdx, records sensor readings and installs the pose target for the next
 * frame. Ending a sequence saves the bean, checks VIP status to choose the stitch resolution,
 * stitches on a daemon thread and opens the preview; onResume and onPause both reset the sequence.
 */
package com.milelin.qjxiuandr.frag;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.reflect.TypeToken;
import com.milelin.comm.DefaultAsyncStringHandler;
import com.milelin.comm.dialog.DialogUtil;
import com.milelin.comm.dialog.ShootModeDialog;
import com.milelin.comm.dialog.StitchWaitDialog;
import com.milelin.comm.dialog.TopTipDialog;
import com.milelin.comm.utils.ConfigUtil;
import com.milelin.comm.utils.DateUtil;
import com.milelin.comm.utils.DisplayUtil;
import com.milelin.comm.utils.JsonUtil;
import com.milelin.comm.utils.PanoUtil;
import com.milelin.comm.utils.WsUtil;
import com.milelin.qjxiuandr.EventNotification;
import com.milelin.qjxiuandr.JumpUtil;
import com.milelin.qjxiuandr.R;
import com.milelin.qjxiuandr.beans.LocalPanoBean;
import com.milelin.qjxiuandr.beans.LocalPanoInfo;
import com.milelin.qjxiuandr.beans.LocalShootSensorInfo;
import com.milelin.qjxiuandr.beans.ShootDeviceInfo;
import com.milelin.qjxiuandr.beans.UserVipInfo;
import com.milelin.qjxiuandr.enums.UserActionType;
import com.milelin.qjxiuandr.net.NetInterface;
import com.milelin.qjxiuandr.net.NetResult;
import com.milelin.qjxiuandr.shoot.DevicePoseIndicatorControl;
import com.milelin.qjxiuandr.shoot.DevicePoseMonitor;
import com.milelin.qjxiuandr.shoot.StitchConfig;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;

public class Camera2ShootFrag extends Fragment implements DevicePoseIndicatorControl.PoseFitListener {
    private static final String LOG_TAG = "Camera2ShootFrag";
    private static final int REQUEST_CAMERA_CODE = 321;
    /**
     * Target Y rotation for a horizontal frame, measured from the previous frame because the
     * gyroscope rotation is reset after each save; it is also handed to the bean and the stitcher
     * as the base rotation.
     */
    public static final float DefaultRotateYPerfect = -23;
    /**
     * Target X rotation for a sky frame, measured after the gyroscope reset that follows the
     * horizontal frame.
     */
    public static final float DefaultSkyRotateXPerfect = 35;
    /**
     * Target X rotation for a ground frame, measured from the sky frame's pose; 35 + (-70) puts it
     * 35 below the horizontal pose.
     */
    public static final float DefaultGroundRotateXFromSkyPerfect = -70;
    /**
     * Frame count for a full 360 round; 720 mode uses 48, which is 16 cycles of the three
     * directions because the direction advances on every frame.
     */
    public static final int ROUND_TAKE_PICTURE_COUNT = 16;
    int shootingDirection = 0; //720模式下，0向前，1向上，2向下
    int shootMode;  // 1为360度模式，2为720度模式，不设为0
    /**
     * Set to 0 after a horizontal frame, then adds the captured Y rotation of the sky and ground
     * frames; the next horizontal target is reduced by this sum.
     */
    private float rotateYFromLatestBase;  // 当下最新图片与原点的旋转角度
    private PreviewView cameraPreview;
    private ImageCapture imageCapture = null;
    private ExecutorService cameraExecutor;
    private LocalPanoBean localPanoBean;
    private DevicePoseMonitor devicePoseMonitor;
    private DevicePoseIndicatorControl devicePoseIndicatorControl;
    private TextView actionTextView;
    private View camera2FlashView;
    private TopTipDialog permissionTipDialog;
    boolean cameraStarted = false;
    private TextView selectShootModelTv;
    private TextView shootIndexTv;
    /**
     * Allows only one posted autoShootRunnable per frame; it is cleared when the frame finishes,
     * when capture fails, or when takePicture refuses to start.
     */
    private volatile boolean postedShootRequest;
    /**
     * Replaced for each frame by initShootSensorInfo, which stores the start readings; the capture
     * readings are added after the image is saved.
     */
    private LocalShootSensorInfo shootSensorInfo ;
    /**
     * True from the first saved frame until a reset or stop. It gates auto shots and the mode
     * dialog and decides what the action button does.
     */
    private boolean inShooting;
    /**
     * Also the index of the next shot file and, at stop, the number of frames taken.
     */
    private int nextShootIdx;  // 拍摄进度，下一张应该拍摄的index
    private ToneGenerator toneGenerator;
    private Animation flashAnimation;   // 闪光效果
    private int stitchProgress;
    // 拍照进行中
    private boolean cameraShooting;
    // 可用的摄像头列表
    List<CameraInfo> availableCameraInfos;


    // 摄像头启动
    private void startCamera() {
        // The flag is set before the provider resolves, so a later onResume or permission result
        // does not bind a second time; nothing in this class clears it.
        if (cameraStarted) {
            return;
        }
        cameraStarted = true;
        // CameraX创建
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(getContext());
        // The listener runs on the main executor; imageCapture stays null until it completes, so
        // takePicture shows camera_not_open before then.
        cameraProviderFuture.addListener(() -> {
             // 相机Provider
             try {
                 ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                availableCameraInfos = cameraProvider.getAvailableCameraInfos();
                // 预览，和PreviewView连接
                 Preview preview = new Preview.Builder().setTargetAspectRatio(AspectRatio.RATIO_16_9).build();
                 preview.setSurfaceProvider(cameraPreview.getSurfaceProvider());
                 // 选择后置摄像头,DEFAULT_FRONT_CAMERA是前置
                 CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
                 // 拍摄， 竖屏拍摄
                 imageCapture = new ImageCapture.Builder()
                         .setTargetResolution(new Size(1080, 1920))
                         .build();
                 // Unbinds any earlier use cases so only this preview and capture are bound to the
                 // fragment's lifecycle.
                 cameraProvider.unbindAll();
                 // 生命周期和本Fragment一致
                 cameraProvider.bindToLifecycle(this,
                         cameraSelector, preview, imageCapture);
             } catch (Exception e) {
                 // Any failure from get() or bindToLifecycle lands here; cameraStarted stays true,
                 // so this fragment does not try to bind again.
                 WsUtil.err("相机创建绑定失败");
                 WsUtil.toastUser(getContext(), R.string.camera_closed_reopen_app);
             }
        }, ContextCompat.getMainExecutor(getContext()));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.camera2_layout, container, false);
        cameraPreview  = root.findViewById(R.id.camera2_preview_view);
        selectShootModelTv = root.findViewById(R.id.select_mode_tv);
        shootIndexTv = root.findViewById(R.id.shoot_index_tv);
        actionTextView = root.findViewById(R.id.camera2_actionbt);
        camera2FlashView = root.findViewById(R.id.camera2_flashview);
        actionTextView.setOnClickListener(v -> {
            actionBtClick();
        });
        root.findViewById(R.id.camera2_helplayout).setOnClickListener(v -> {
            openHelpPage();
        });
        devicePoseMonitor = new DevicePoseMonitor(getContext());

        selectShootModelTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        selectShootModelTv.getPaint().setAntiAlias(true);//抗锯齿
        selectShootModelTv.setOnClickListener(v ->{
            showSelectShootModeDialog();
        });

        ImageView pointImg = root.findViewById(R.id.camera2_indicator_point);
        ImageView moveImg = root.findViewById(R.id.camera2_indicator_move);

        TextView poseTip = root.findViewById(R.id.camera2_pose_tip_textview);
        ImageView tipImgView = root.findViewById(R.id.camera2_tip_img);
        int defaultWidth = (int)getResources().getDimension(R.dimen.shoot_indicator_default_width);
        int indicatorHeight = (int) getResources().getDimension(R.dimen.shoot_indicator_height);
        Size indicatorSize = new Size(defaultWidth, indicatorHeight);
        // Wiring order matters: the monitor feeds pose data to this indicator, and the indicator
        // calls back onDevicePoseStableFit on this fragment.
        this.devicePoseIndicatorControl = new DevicePoseIndicatorControl(indicatorSize, moveImg,
                pointImg,
                poseTip, tipImgView,
                getContext());
        this.devicePoseIndicatorControl.setPoseFitListener(this);
        // Rotation judging stays off until the first frame is saved; takePictureEnd turns it on,
        // and resetShoot and stopShoot turn it off.
        this.devicePoseIndicatorControl.setJudgeRotate(false);
        // Starts with the horizontal target, the pose every sequence begins in.
        devicePoseMonitor.setPoseConfig(panoHorRotatePoseConfig());
        devicePoseMonitor.setDevicePoseMonitorListener(this.devicePoseIndicatorControl);
        this.cameraExecutor = Executors.newSingleThreadExecutor();
        poseTip.setOnClickListener(v -> toggleShowSensorDebugData());
        // The dialog opens on each view creation. Until a mode is chosen shootMode is 0, which
        // is737 not 720 mode, so the shoot runs with the 360 frame count and poses.
        showSelectShootModeDialog();
        return root;
    }

    /**
     * Mode changes are refused mid-sequence, since the mode sets the frame total, the direction
     * cycling and the stop threshold.
     */
    private void showSelectShootModeDialog() {
        if (inShooting) {
            WsUtil.toastUser(getContext(), R.string.shooting_can_not_set_mode);
            return;
        }

        ShootModeDialog dialog = new ShootModeDialog(getContext(), new ShootModeDialog.OnShootModeSelectedListener() {
            @Override
            public void onShoot360Selected() {
                shootMode = 1;
                shootModeChange();
            }

            @Override
            public void onShoot720Selected() {
                shootMode = 2;
                shootModeChange();
            }
        });
        dialog.show();
    }

    private boolean is720ShootMode() {
        return shootMode == 2;
    }

    /**
     * Only the label changes here; the mode itself is read from shootMode wherever it is needed.
     */
    private void shootModeChange() {
        if (is720ShootMode()) {
            selectShootModelTv.setText(R.string.shoot_mode_720_title);
        } else if (shootMode == 1) {
            selectShootModelTv.setText(R.string.shoot_mode_360_title);
        } else {
            selectShootModelTv.setText(R.string.click_select_shoot_mode);
        }
    }

    private void openHelpPage() {
        String helpUrl = NetInterface.qjxHelpUrl(getContext());
        JumpUtil.openWebActivity( getContext(), helpUrl);
    }

    /**
     * Writes the monitor's debug info to the log on each tap of the pose tip.
     */
    private void toggleShowSensorDebugData() {
        Log.i(LOG_TAG, devicePoseMonitor.getDebugInfo());
    }


    /**
     * Upright pose: gravity X and Z within 0.1 of 0 and Y rotation within 1 of -23; gravity Y is
     * not judged. A new object is built on each call, so takePictureEnd can shift rotateYPerfect
     * without touching other configs.
     */
    private DevicePoseMonitor.FitPoseConfig panoHorRotatePoseConfig() {
        DevicePoseMonitor.FitPoseConfig poseConfig = new DevicePoseMonitor.FitPoseConfig();
        poseConfig.judgeGravityX = true;
        poseConfig.gravityXPerfect = 0;
        poseConfig.gravityXDeviation = 0.1f;

        poseConfig.judgeGravityZ = true;
        poseConfig.gravityZPerfect = 0;
        poseConfig.gravityZDeviation = 0.1f;

        poseConfig.judgeGravityY = false;

        poseConfig.judgeRotateX = false;
        poseConfig.judgeRotateY = true;
        poseConfig.rotateYPerfect = DefaultRotateYPerfect;
        poseConfig.rotateYDeviation = 1f;
        poseConfig.judgeRotateZ = false;


        //角度变化小于这个值，视为没变化
        poseConfig.minGravityChange = 0.001f;
        // Readings that change less than these amounts are treated as unchanged.
        poseConfig.minRotateChange = 0.1f;
        return poseConfig;
    }


    /**
     * Sky pose: the device is tipped up by rotateX with no sideways tilt (gravity X within 0.1 of
     * 0); Y and Z rotation are not judged.
     */
    private DevicePoseMonitor.FitPoseConfig pano720SkyPoseConfig() {
        DevicePoseMonitor.FitPoseConfig poseConfig = new DevicePoseMonitor.FitPoseConfig();
        poseConfig.judgeGravityY = false;
        poseConfig.judgeGravityZ = false;
        poseConfig.judgeGravityX = true;
        poseConfig.gravityXPerfect = 0;
        poseConfig.gravityXDeviation = 0.1f;

        poseConfig.judgeRotateX = true;
        poseConfig.judgeRotateZ = false;
        poseConfig.judgeRotateY = false;
        // 往上，rotateX往上增加。
        poseConfig.rotateXPerfect = DefaultSkyRotateXPerfect;
        poseConfig.rotateXDeviation = 1;


        //角度变化小于这个值，视为没变化
        poseConfig.minGravityChange = 0.001f;
        poseConfig.minRotateChange = 0.1f;
        return poseConfig;
    }

    /**
     * Ground pose: like the sky pose, but the target X rotation is taken relative to the sky
     * frame.
     */
    private DevicePoseMonitor.FitPoseConfig pano720GroundPoseConfig() {
        DevicePoseMonitor.FitPoseConfig poseConfig = new DevicePoseMonitor.FitPoseConfig();
        poseConfig.judgeGravityY = false;
        poseConfig.judgeGravityZ = false;
        poseConfig.judgeGravityX = true;
        poseConfig.gravityXPerfect = 0;
        poseConfig.gravityXDeviation = 0.1f;

        poseConfig.judgeRotateX = true;
        poseConfig.judgeRotateZ = false;
        poseConfig.judgeRotateY = false;
        // 往下，相对向上拍摄时的rotateX减小。
        poseConfig.rotateXPerfect = DefaultGroundRotateXFromSkyPerfect;
        poseConfig.rotateXDeviation = 1;


        //角度变化小于这个值，视为没变化
        poseConfig.minGravityChange = 0.001f;
        poseConfig.minRotateChange = 0.1f;
        return poseConfig;
    }

    /**
     * Reads only the gravity fit flags and ignores rotation, so the first frame can be taken at
     * any heading.
     */
    private boolean isPoseFitShoot() {
        DevicePoseMonitor.PoseResult result = devicePoseMonitor.getPoseResult();
        return result.gravityXFit && result.gravityYFit && result.gravityZFit;
    }

    /**
     * Screen size and device info, attached to the bean when the first frame is saved.
     */
    private ShootDeviceInfo getShootDeviceInfo() {
        ShootDeviceInfo shootDeviceInfo = new ShootDeviceInfo();
        shootDeviceInfo.setScreenWidth(DisplayUtil.getDisplayWidthPixels(getContext()));
        shootDeviceInfo.setScreenHeight(DisplayUtil.getDisplayHeightPixels(getContext()));
        shootDeviceInfo.setDeviceInfo(WsUtil.getDeviceInfo());
        return shootDeviceInfo;
    }

    /**
     * Sends the action to the server's user-action log.
     */
    private void onShootEvent(UserActionType event) {
        NetInterface.userActionLog(getContext(), event);
    }

    private boolean isShootEnoughStitch() {
        // 720 mode needs at least three frames, one per direction; 360 mode needs two. For
        // example, after two 720 frames nextShootIdx is 2, the check fails, and the button resets
        // instead of stitching.
        return (is720ShootMode() && nextShootIdx > 2) ||
                (!is720ShootMode() && nextShootIdx > 1);
    }

    /**
     * During a sequence a tap either discards too short a sequence or stops with round 0. Outside
     * a sequence it starts only when gravity fits.
     */
    private void actionBtClick() {
        if (inShooting) {
            // 判定是否能生成全景图
            if (!isShootEnoughStitch()) {
                resetShoot();
                onShootEvent(UserActionType.RESET_SHOOT_QJ);
            } else {
                stopShoot(0);  // 未拍满一整圈
                onShootEvent(UserActionType.MANUAL_END_SHOOT_QJ);
            }
        } else {
            if (!isPoseFitShoot()) {
                WsUtil.toastUser(getActivity(), R.string.keep_device_vertical);
            } else {
                takePicture(true);
            }
        }
    }

    /**
     * Runs on the main executor from onImageSaved. Order: mark the start on the first frame, count
     * the frame, relabel the button, store sensor data and save the bean, then advance the
     * direction and post the next pose target.
     */
    private void takePictureEnd(File shootFile, boolean firstTakePic) {
        WsUtil.info("takePictureEnd " +  shootFile.getAbsolutePath() + " firstTake:" + firstTakePic);
        boolean continueShoot = true;
        if (firstTakePic) {
            localPanoBean.setDeviceInfo(getShootDeviceInfo());
            inShooting = true;
            devicePoseIndicatorControl.setJudgeRotate(true);
            // The start event is logged after this callback returns.
            actionTextView.post(() -> {
                onShootEvent(UserActionType.START_SHOOT_QJ);
            });
        }


        // Incremented before the checks below, so they count the frame just saved; e.g. the first
        // frame makes it 1, and in 360 mode the button still reads restart.
        nextShootIdx++;

        if (isShootEnoughStitch()) {
            actionTextView.setText(R.string.stop_shoot);
        } else {
            actionTextView.setText(R.string.restart_shoot);
        }

        // The capture readings are taken now, after the file is written, not at the shutter
        // moment.
        supplyShootSensorInfoOnCaptureImage();
        localPanoBean.addShootImageSensorInfo(shootSensorInfo);
        localPanoBean.savePanoInfoToFile();

        shootIndexTv.setVisibility(View.VISIBLE);
        int panoTotalPicCount = ROUND_TAKE_PICTURE_COUNT;
        if (is720ShootMode()) {
            panoTotalPicCount = 48;

            // shootingDirection still holds the direction of the frame just taken.
            if (shootingDirection == 0) {
                rotateYFromLatestBase = 0f;
            } else {
                // Index 1 is the Y rotation since the last gyroscope reset, which is how far this
                // sky or ground frame drifted sideways.
                rotateYFromLatestBase += shootSensorInfo.getCapturedRotation()[1];
            }

            // Cycles 0 → 1 → 2 → 0 (front, sky, ground); it only advances in 720 mode, so 360 mode
            // stays horizontal.
            shootingDirection++;
            shootingDirection %= 3;

        }

        // Shows progress, for example "3/16" after the third 360 frame.
        shootIndexTv.setText(nextShootIdx + "/"+ panoTotalPicCount);
        if (nextShootIdx >= panoTotalPicCount) {
            continueShoot = false;
        }

        boolean finalContinueShoot = continueShoot;
        // Posted to the main thread so the flash, beep and next pose target follow this callback.
        cameraPreview.post(() -> {
            playShootFlashEffect();

            if (finalContinueShoot) {
                // Resetting the gyroscope makes the next target relative to this frame; in 360
                // mode each frame asks for a further -23 of Y rotation.
                devicePoseMonitor.resetLatestGyroscopeRotation();
                devicePoseIndicatorControl.changeShootingDirection(shootingDirection, devicePoseMonitor);

                if (shootingDirection == 1) {
                    devicePoseMonitor.setPoseConfig(pano720SkyPoseConfig());
                } else if (shootingDirection == 2) {
                    devicePoseMonitor.setPoseConfig(pano720GroundPoseConfig());
                } else {
                    DevicePoseMonitor.FitPoseConfig cfg = panoHorRotatePoseConfig();
                    // Y角度需要减去相对初始方向累计的旋转
                    if (is720ShootMode()) {
                        // Example: the sky frame drifts -3 and the ground frame +1, so the sum is
                        // -2 and the next front target is -23 - (-2) = -21, which cancels the
                        // drift.
                        cfg.rotateYPerfect -=  rotateYFromLatestBase;
                    }
                    devicePoseMonitor.setPoseConfig(cfg);
                }
            } else {
                // Round 1 marks a full sequence; the bean gets an hfov of 360.
                stopShoot(1);
                NetInterface.userActionLog(getContext(), UserActionType.AUTO_END_SHOOT_QJ);
            }

            // Cleared only after the new target is installed, so a fit reported under the old
            // target cannot trigger a shot.
            postedShootRequest = false;
        } );
    }


    /**
     * Returns false without capturing when the camera is not bound or a capture is already
     * running; autoShootRunnable then clears postedShootRequest.
     */
    private boolean takePicture(boolean firstTakePic) {
        if (imageCapture == null) {
            WsUtil.toastUser(getContext(), R.string.camera_not_open);
            return false;
        }

        // Blocks overlapping captures, before a start tap can replace the state and bean that a
        // pending save still uses. The flag is cleared in both callbacks, which run on the main
        // executor.
        if (cameraShooting) {
            WsUtil.toastUser(getContext(), R.string.is_shooting_please_wait);
            return false;
        }

        if (firstTakePic) {
            // A new sequence clears the previous state, then takes fresh start readings and
            // creates a bean named by timestamp.
            resetShoot();
            initShootSensorInfo();
            //第一次拍摄图片
            String name = DateUtil.formatAsFileYmdHms(Calendar.getInstance());
            localPanoBean = LocalPanoBean.createLocalPanoBean(getContext(), name, DefaultRotateYPerfect);
        }

        // The file is chosen by index, so a failed capture retries the same index on the next
        // shot.
        File shootFile = localPanoBean.getShootFileWithIdx(nextShootIdx);
        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(
                shootFile).build();

        // Set before the call and cleared in both callbacks.
        cameraShooting = true;
        imageCapture.takePicture(outputFileOptions,
                ContextCompat.getMainExecutor(getContext()),
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                        cameraShooting = false;
                        // The flag is cleared first, so takePictureEnd runs with no capture marked
                        // as in progress.
                        takePictureEnd(shootFile, firstTakePic);
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException exception) {
                        cameraShooting = false;
                        // The index does not advance, so the next stable fit retries the same
                        // frame. If the first frame fails, inShooting stays false and the user
                        // must tap again.
                        postedShootRequest = false;
                        WsUtil.toastUser(getContext(), R.string.shoot_failed_tip);
                    }
                }
                );

        return true;
    }

    private void initShootSensorInfo() {
        shootSensorInfo = new LocalShootSensorInfo();
        float[] gravity = devicePoseMonitor.getLatestGravityValue();
        // Copies the three components into new arrays, so the stored readings are separate from
        // whatever array the monitor returns.
        float[] gCopy = {gravity[0], gravity[1], gravity[2]};
        shootSensorInfo.setStartGravity(gCopy);

        float[] rotation = devicePoseMonitor.getLatestGyroscopeRotation();
        float[] rotationCopy = {rotation[0], rotation[1], rotation[2]};
        shootSensorInfo.setStartRotation(rotationCopy);
    }

    private void playShootFlashEffect() {
        if (toneGenerator == null) {
            // Created on first use at volume 80 on the music stream; released in onDestroy.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
        }
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 200);

        if(flashAnimation == null) {
            // Built once: a 600 ms fade from opaque to transparent, after which the listener hides
            // the flash view again.
            flashAnimation = new AlphaAnimation(1.0f, 0.0f);
            flashAnimation.setDuration(600);
            flashAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    camera2FlashView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        camera2FlashView.setVisibility(View.VISIBLE);
        camera2FlashView.startAnimation(flashAnimation);
    }

    private void supplyShootSensorInfoOnCaptureImage() {
        // Without start readings there is nothing to complete, so capture readings are skipped.
        if (shootSensorInfo == null) {
            Log.e(LOG_TAG, "supplyShootSensorInfoOnCaptureImage 没有senesor info");
            return;
        }
        // 拍摄那一刻的
        float[] gravity = devicePoseMonitor.getLatestGravityValue();
        float[] gCopy = {gravity[0], gravity[1], gravity[2]};
        shootSensorInfo.setCapturedGravity(gCopy);

        float[] rotation = devicePoseMonitor.getLatestGyroscopeRotation();
        float[] rotateCopy = {rotation[0], rotation[1], rotation[2]};
        shootSensorInfo.setCapturedRotation(rotateCopy);
    }

    /**
     * 拍摄过程中，重置拍摄情况
     */
    private void resetShoot() {
        // Called on resume, pause, each new start, a too-short stop and the end of a stitch. It
        // clears the bean, which makes a pending stitchEnd return early, and restores the
        // horizontal target with rotation judging off.
        inShooting = false;
        nextShootIdx = 0;
        shootingDirection = 0;
        localPanoBean = null;
        stitchProgress = 0;
        actionTextView.setText(R.string.start_shoot);
        devicePoseMonitor.resetLatestGyroscopeRotation();
        devicePoseIndicatorControl.setJudgeRotate(false);
        shootIndexTv.setVisibility(View.GONE);
        devicePoseMonitor.setPoseConfig(panoHorRotatePoseConfig());
        devicePoseIndicatorControl.changeShootingDirection(shootingDirection, devicePoseMonitor);
    }

    /**
     * round is 1 when the frame total is reached and 0 for a manual stop.
     */
    private void stopShoot(int round) {
        if (localPanoBean == null) {
            // 没有拍摄任何，重置即可
            resetShoot();
            WsUtil.toastUser(getContext(), R.string.shoot_data_error);
            return;
        }

        // 准备拼图
        // The sequence has ended, so a fit posted just before the stop takes no further shot.
        inShooting = false;
        devicePoseIndicatorControl.setJudgeRotate(false);
        localPanoBean.setIsRound(round);
        localPanoBean.setShootEndTime(Calendar.getInstance().getTimeInMillis());
        // The display name becomes the pano directory name.
        localPanoBean.setName(localPanoBean.getPanoDirName());
        // nextShootIdx is used as the count because it was incremented once per saved frame.
        localPanoBean.setShootCount(nextShootIdx);
        localPanoBean.setIs720Mode(is720ShootMode() ? 1 : 0);

        if (round == 1) {
            localPanoBean.setHfov(360f);
        }
        localPanoBean.savePanoInfoToFile();

        // 判断是否是会员，
        DialogUtil.getInstant(getContext()).showWait();
        NetInterface.userVipInfo(getContext(), new DefaultAsyncStringHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                DialogUtil.getInstant(Camera2ShootFrag.this.getContext()).dismissWait();
                NetResult<UserVipInfo> netResult = (NetResult<UserVipInfo>) JsonUtil.getBeanFromJson(responseBody, new TypeToken<NetResult<UserVipInfo>>(){}.getType());
                if (netResult != null && netResult.isSuccess() && netResult.getData() != null) {
                    UserVipInfo vipInfo = netResult.getData();
                    // Objects.equals treats a null isVip as not VIP.
                    boolean isVip = Objects.equals(vipInfo.isVip, true);
                    StitchConfig userStitchConfig = ConfigUtil.getStitchConfigFromUserSetting(Camera2ShootFrag.this.getContext(), isVip);
                    boolean stitchWaitGoHighResolution = (userStitchConfig.resolution == LocalPanoInfo.PANO_RESOLUTION_HIGH);
                    runStitchPano(stitchWaitGoHighResolution, round);
                } else {
                    WsUtil.toastUser(Camera2ShootFrag.this.getContext(), R.string.not_get_vip_status);
                    runStitchPano(false, round);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                DialogUtil.getInstant(Camera2ShootFrag.this.getContext()).dismissWait();
                WsUtil.toastUser(Camera2ShootFrag.this.getContext(), R.string.not_get_vip_status);
                runStitchPano(false, round);
            }
        });
    }

    /**
     * The wait time is predicted from the frame count and resolution. Stitching runs off the main
     * thread, and progress steps are posted back to the dialog.
     */
    void runStitchPano(boolean stitchWaitGoHighResolution, int round) {
        StitchConfig stitchConfig = stitchWaitGoHighResolution ? ConfigUtil.getHighResolutionStitchConfig():  ConfigUtil.getNormaLResolutionStitchConfig();
        // 启动dialog
        String tip = stitchWaitGoHighResolution ? getString(R.string.high_resolution_stitching) : getString(R.string.stitching);
        // 显示dialog
        StitchWaitDialog waitDialog = new StitchWaitDialog(getContext(), tip);
        int waitTotalSeconds = PanoUtil.predictStitchSeconds(nextShootIdx, stitchConfig.resolution, false);
        waitDialog.startTimingWithPredicateTotalSeconds(waitTotalSeconds);
        waitDialog.show();


        // The runnable receives the current bean reference, so a later reset that nulls the field
        // does not stop the stitch in progress.
        Runnable stitchRunnable = PanoUtil.panoBeanStitchRunnable(localPanoBean, round, DefaultRotateYPerfect,
                stitchConfig, stitchStep -> cameraPreview.post(() -> {
                    waitDialog.setStitchStep(stitchStep);
                }));

        // The dialog is always dismissed and stitchEnd always runs, even after an exception; the
        // success check is left to stitchEnd.
        Runnable stitchTask = () -> {
            try {
                stitchRunnable.run();
            } catch (Exception e) {
                WsUtil.err(e.getMessage());
                cameraPreview.post(() -> WsUtil.toastUser(getContext(), R.string.stitch_failed));
            }
            cameraPreview.post(() -> {
                // 关闭拼图dialog，显示结果
                waitDialog.dismiss();
                stitchEnd();
            });
        };
        Thread stitchThread = new Thread(stitchTask);
        // A daemon thread does not keep the process alive if the app exits during a stitch.
        stitchThread.setDaemon(true);
        stitchThread.start();
    }

    /**
     * Checks for the stitched file, refreshes web views through the event bus, opens the preview
     * by directory name, and then resets.
     */
    private void stitchEnd() {
        // A pause or resume meanwhile abandoned the sequence and cleared the bean; nothing is shown.
        if (localPanoBean == null) {
            return;
        }
        if (!localPanoBean.isPanoFileExist()) {
            resetShoot();
            WsUtil.toastUser(getContext(), R.string.stitch_failed);
            return;
        }

        EventBus.getDefault().post(new EventNotification.RefreshWebViewEvent());
        // 全景图拼接结束，展示结果
        JumpUtil.openPreviewWebActivity(getActivity(), localPanoBean.getPanoDirName());
        resetShoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (devicePoseMonitor != null) {
            devicePoseMonitor.onResume();
        }
        // 请求摄像头权限
        checkPermissionAndShowCameraFrag();

        resetShoot();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (devicePoseMonitor != null) {
            devicePoseMonitor.onPause();
        }
        resetShoot();
    }


    @Override
    public void onDevicePoseStableFit(DevicePoseMonitor monitor) {
        // 姿态稳定适合拍摄
        if (postedShootRequest) {
            return;
        }
        postedShootRequest = true;
        cameraPreview.post(autoShootRunnable);
    }

    private final Runnable autoShootRunnable = () -> {
        // Fits before the first frame or after a stop are ignored, because the first frame comes
        // only from the button.
        if (!inShooting) {
            return;
        }

        // New start readings are taken right before each automatic capture.
        initShootSensorInfo();
        boolean success = takePicture(false);
        if (!success) {
            postedShootRequest = false;
            Log.i(LOG_TAG, "旋转太快了");
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the tone generator only if one was created.
        this.cameraExecutor.shutdown();
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }


    /**
     * Only the camera permission is checked. If it is granted the camera starts; otherwise a tip
     * dialog stays up while the request runs.
     */
    private void checkPermissionAndShowCameraFrag() {
        List<String> permissionList = new ArrayList<>();
        if (getActivity().checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.CAMERA);
        }

        if (permissionList.isEmpty()) {
            this.startCamera();
            return;
        }

        String[] permissions = permissionList.toArray(new String[0]);

        this.permissionTipDialog = new TopTipDialog(getActivity(),
                getString(R.string.camera_use_tip_title),
                getString(R.string.shoot_need_camera_permission));
        this.permissionTipDialog.show();
        // When the platform says a rationale should be shown (the user has refused before), the
        // user is pointed to app settings instead of the system prompt.
        boolean needOpenSetting = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
        if (needOpenSetting) {
            tipUserGoAppSettingOpenCameraPermission();
        } else {
            requestPermissions(permissions, REQUEST_CAMERA_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only this fragment's request code is handled; index 0 is the camera permission because
        // it is the only one requested.
        if (requestCode != REQUEST_CAMERA_CODE) {
            return;
        }

        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.startCamera();
        }

        // The tip dialog is closed whether or not the permission was granted.
        if (this.permissionTipDialog != null) {
            this.permissionTipDialog.dismiss();
            this.permissionTipDialog = null;
        }

    }

    // 去应用设置页面打开权限(既系统弹窗不再出现，需要用户手动打开)
    private void tipUserGoAppSettingOpenCameraPermission() {
        // Not cancelable, so the user must choose; both buttons close the tip dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tip)
                .setMessage(R.string.need_camera_permission)
                .setPositiveButton(R.string.go_setting, (dialog, which) -> {
                    cancelTipDialog();
                    goToAppSetting();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> cancelTipDialog())
                .setCancelable(false)
                .show();
    }

    private void cancelTipDialog() {
        if (permissionTipDialog != null) {
            permissionTipDialog.dismiss();
            permissionTipDialog = null;
        }
    }

    /**
     * Opens this app's details page in system settings; on return, onResume checks the permission
     * again and starts the camera if it is now granted.
     */
    private void goToAppSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 123);
    }

}
