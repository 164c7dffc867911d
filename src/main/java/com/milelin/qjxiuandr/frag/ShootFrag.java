/*
 * Runs a panorama capture screen that hosts a camera preview, reacts to device motion callbacks,
 * and takes frames either on a button press (manual mode) or by itself once the device has turned
 * to the target angle and stayed there. A background thread sends a refresh message every
 * RefreshMillSecondInterval ms to a Handler, which checks the auto-capture condition, updates the
 * tip texts and feeds the indicator view. Each JPEG is saved in a background task, passed to the
 * shared stitch executor, and then the shot index kept in ShootState moves forward. Ending a shoot
 * writes the pano info, starts the stitch, shows a wait dialog that onStitchProgress keeps
 * updated, and on success records the horizontal field of view and opens the preview. onResume
 * opens the camera, resets the shoot state, configures the stitcher and starts the refresh thread;
 * onPause stops that thread and releases the camera.
 */
package com.milelin.qjxiuandr.frag;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.milelin.comm.CameraPreview;
import com.milelin.comm.SimpleTask;
import com.milelin.comm.dialog.DialogUtil;
import com.milelin.comm.utils.BitmapUtil;
import com.milelin.comm.utils.DisplayUtil;
import com.milelin.comm.utils.WsUtil;
import com.milelin.comm.views.ManualPreviewImageView;
import com.milelin.qjxiuandr.EventNotification;
import com.milelin.qjxiuandr.JumpUtil;
import com.milelin.qjxiuandr.R;
import com.milelin.qjxiuandr.beans.AppData;
import com.milelin.qjxiuandr.beans.LocalPanoBean;
import com.milelin.qjxiuandr.beans.UserSetting;
import com.milelin.qjxiuandr.enums.UserActionType;
import com.milelin.qjxiuandr.net.NetInterface;
import com.milelin.qjxiuandr.shoot.DeviceMotion;
import com.milelin.qjxiuandr.shoot.IndicatorView;
import com.milelin.qjxiuandr.shoot.ShootState;
import com.milelin.qjxiuandr.shoot.SticherExecutor;
import com.milelin.qjxiuandr.shoot.StitchListener;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * 全景拍摄页面：相机预览、设备姿态检测与拍摄指示
 */

public class ShootFrag extends Fragment implements View.OnClickListener, DeviceMotion.DeviceMotionListener, StitchListener {
    /**
     * Given to the CameraPreview built in initViews, so onClick can tell a tap on the preview,
     * which triggers autofocus, from taps on the buttons.
     */
    public static final int CameraViewId = 10098;
    TextView tipTextView;
    TextView shootActionBt;
    TextView endShootActionBt;
    View helpView;
    CameraPreview cameraPreview;
    DeviceMotion deviceMotion;
    View flashView;
    FrameLayout previewLayout;
    ImageView rotateTipImageView;
    ManualPreviewImageView manualPreview;
    /**
     * Created on the first shutter event and released in onDestroy.
     */
    ToneGenerator toneGenerator;
    Animation flashAnimation;
    /**
     * Replaced as a pair in onResume and stopped in onPause.
     */
    Thread refreshThread;
    RefreshRunnable refreshRunnable;

    /**
     * Holds the next shot index, the shooting flag and the rotation degrees; reset on resume, on
     * stop and on restart.
     */
    ShootState shootState;

    /**
     * Passed as the isRound value 0 when a shoot is ended by a button, and also used in stopShoot
     * as the stitch count.
     */
    public static final int SaveAsCube = 0;

    /**
     * Sets this fragment as the stitch listener on every call, so progress callbacks reach the
     * current fragment instance.
     */
    public SticherExecutor getSticherExecutor(){
        SticherExecutor sticherExecutor = SticherExecutor.getInstance(null,null,getContext());
        sticherExecutor.setStitchListener(this);
        return sticherExecutor;
    }

    /**
     * Beeps, then shows the flash overlay and fades it from opaque to clear over
     * RefreshMillSecondInterval * 100 = 10 * 100 = 1000 ms.
     */
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            try {
                if (toneGenerator == null) {
                    // ToneGenerator volume runs from 0 to 100, so 10 gives a quiet beep.
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 10);
                }
                toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2);
                flashView.setVisibility(View.VISIBLE);
                if(flashAnimation == null) {
                    flashAnimation = new AlphaAnimation(1, 0);
                    flashAnimation.setDuration(RefreshMillSecondInterval * 100);
                    flashAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            flashView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }
                // The same animation object is reused for every shot, and its listener hides the
                // overlay when the fade ends.
                flashView.startAnimation(flashAnimation);
            } catch (Exception e) {
                // The exception is caught so that a failure of the tone or the animation does not
                // escape the shutter callback.
                e.getStackTrace();
            }
        }
    };
    /**
     * Saves the JPEG bytes off the main thread, then, on the main thread, gives the frame to the
     * stitcher, moves the index forward and resets the rotation tracking.
     */
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            new SimpleTask() {
                @Override
                protected String doInBackground(Integer... params) {
                    // The file name uses the current index. The index moves forward only after a
                    // successful save, so a failed save is retried under the same index.
                    File file = shootState.saveFileWithIdx(shootState.getNextShootIdx());

                    boolean sucess = BitmapUtil.saveJpegByte(data, file.getAbsolutePath());
                    if (sucess == true) {
                        return file.getAbsolutePath();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String result) {
                    // Cleared on success and on failure alike, so takePicture can run again in
                    // both cases.
                    shootState.setShooting(false);
                    if (result != null) {
                        UserSetting usersetting = AppData.getAppdata(getContext()).getUserSetting();
                        getSticherExecutor().addMat(result, 0.6f,0, usersetting.getCameraResolutionLimit());
                        shootState.setNextShootIdx(shootState.getNextShootIdx() + 1);
                        refreshViews();

                        // The motion angle and rotatePercent are reset so the next rotation is
                        // measured from this shot, and checkAutoTakePicture does not fire again at
                        // once.
                        deviceMotion.resetAngle(true);
                        resetRotateState();
                        indicatorView.refreshIndicatorState();

                        if (usersetting.isManualShootMode() == false) {
                            // Adds the degrees turned for this shot (curRotateDegree, set from
                            // values[1] in onDeviceRotateAngle) to the running total.
                            shootState.setRotateDegree(shootState.getRotateDegree() + shootState.getCurRotateDegree());
                            // Auto mode ends the shoot by itself once AutoStopShootCount frames
                            // have been taken, and passes 1 so the pano is saved as round with a
                            // 360 degree field of view.
                            if (shootState.getNextShootIdx() >= DeviceMotion.AutoStopShootCount) {
                                stopShoot(1);
                            }
                        } else {
                            // The index was advanced above, so 1 marks the first shot.
                            if (shootState.getNextShootIdx() == 1) {
                                // Only the first manual shot sizes the preview view; every shot
                                // after that just replaces the image.
                                setManualPreviewImage(result);
                            }
                            setPreviewImage(result);
                        }
                    } else {
                        WsUtil.toastUser(getActivity(), R.string.shoot_failed_tip);
                    }
                }
            }.execute(0);

            //完成拍照之后，重新启动预览
            camera.startPreview();
        }
    };
    static final int RefreshUI = 1000;

    /**
     * Both motion callbacks assign this flag, so the later callback overwrites the earlier result.
     */
    boolean rotateNeedInvalidate = false;
    boolean positionNeedInvalidate = false;

    /**
     * Share of the screen width used as the manual preview's left margin; for example, a 1080 px
     * wide screen gives a 648 px margin.
     */
    public static final float default_offsetx_percent = 0.6f;

    /**
     * A Handler made with no arguments handles messages on the looper of the thread that built the
     * fragment.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // On each tick the auto-capture check runs first, so the texts and the indicator show
            // any hold count or capture it caused.
            if(Objects.equals(msg.what, RefreshUI)) {
                checkAutoTakePicture();
                refreshViews();

                indicatorView.updateIndicatorView(rotateFitTimeCount);

            }
            super.handleMessage(msg);
        }
    };
    /**
     * Loops until it is interrupted or stopping is set, sending one RefreshUI message per
     * interval.
     */
    class RefreshRunnable implements Runnable {
        boolean stopping = false;
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted() && stopping == false) {
                if(myHandler != null) {
                    Message msg = new Message();
                    msg.what = RefreshUI;
                    myHandler.sendMessage(msg);
                }
                try {
                    Thread.sleep(RefreshMillSecondInterval);
                } catch (InterruptedException e) {
                    // Setting the interrupt flag again makes the loop condition false, which ends
                    // the thread after this pass.
                    Thread.currentThread().interrupt();
                }
            }
            WsUtil.err("RefreshRunnable stop");
        }

    }



    IndicatorView indicatorView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers for motion updates here; the sensors themselves are started later in onResume.
        View view = inflater.inflate(R.layout.shoot_layout, container, false);
        initViews(view);

        deviceMotion = DeviceMotion.getInstance();
        deviceMotion.onCreate(getActivity());
        deviceMotion.setDeviceMotionListener(this);

        return view;
    }

    /**
     * Scales the preview width to the screen height, keeping the image's aspect ratio. For
     * example, a 1280x720 image on a 1920 px tall screen gives 1920 * 1280 / 720 = 3413 px, with a
     * left margin of 0.6 times the screen width.
     */
    void setManualPreviewImage(String imgPath) {
        Point sz = BitmapUtil.getBitmapSize(imgPath);

        int height = DisplayUtil.getDisplayHeightPixels(getContext());
        int width = DisplayUtil.getDisplayWidthPixels(getContext());

        int imgWidth = height * sz.x / sz.y;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                imgWidth,
                ViewGroup.LayoutParams.MATCH_PARENT
        ) ;
        params.leftMargin = (int)(width * default_offsetx_percent);

        manualPreview.setLayoutParams(params);
    }
    /**
     * Loads the saved frame and shows it at the same 0.6 offset used for the layout margin.
     */
    void setPreviewImage(String imgPath) {
        Activity context = getActivity();

        Bitmap img = BitmapUtil.loadFromFile(context, imgPath);

        manualPreview.setImageBitmapWithPercent(img, default_offsetx_percent);

    }

    protected void initViews(View view) {
        tipTextView = (TextView)view.findViewById(R.id.shoot_tiptextview);
        helpView = view.findViewById(R.id.shoot_helplayout);
        shootActionBt = (TextView)view.findViewById(R.id.shoot_actionbt);
        endShootActionBt = (TextView)view.findViewById(R.id.shoot_endshootbt);
        rotateTipImageView = (ImageView)view.findViewById(R.id.shoot_tip_img);
        flashView = view.findViewById(R.id.shoot_flashview);

        manualPreview = (ManualPreviewImageView)view.findViewById(R.id.shoot_manual_preview_img);
        previewLayout = (FrameLayout)view.findViewById(R.id.shoot_previewlayout);
        // The preview view is built here, but the camera is opened only in onResume through
        // initCamera.
        cameraPreview = new CameraPreview(getActivity());
        cameraPreview.setId(CameraViewId);
        previewLayout.addView(cameraPreview);

        shootActionBt.setOnClickListener(this);
        endShootActionBt.setOnClickListener(this);
        cameraPreview.setOnClickListener(this);
        helpView.setOnClickListener(this);


        // Built here so that the reset in onResume always has a ShootState to work on.
        shootState = new ShootState(getContext());

        FrameLayout indicatorLayout = (FrameLayout)view.findViewById(R.id.shoot_indicator);
        int ptSize = (int)getResources().getDimension(R.dimen.shoot_indicator_point_size);
        // The indicator is half the screen width, but never narrower than four points plus 20 px
        // and never wider than the screen. For example, a 1080 px screen with 30 px points gives
        // 540 px, since the minimum is 140 px.
        int minIndicatorWidth = ptSize * 4 + 20;
        int indicatorWidth = DisplayUtil.getDisplayWidthPixels(getActivity()) * 2 / 4;
        if(indicatorWidth < minIndicatorWidth) indicatorWidth = minIndicatorWidth;
        if(indicatorWidth > DisplayUtil.getDisplayWidthPixels(getActivity())) indicatorWidth = DisplayUtil.getDisplayWidthPixels(getActivity());
        int indicatorHeight = (int)getResources().getDimension(R.dimen.shoot_indicator_height);


        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(indicatorWidth, indicatorHeight);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.BELOW, R.id.shoot_tip_img);
        lp.setMargins(0, 0, 0, DisplayUtil.dip2px(getActivity(), 10));
        indicatorLayout.setLayoutParams(lp);

        indicatorView = new IndicatorView(indicatorLayout, indicatorWidth, indicatorHeight);
    }

    /**
     * Chooses the button label and the tip from the mode, the next shot index, posState and
     * rotatePercent, matching the branches that actionBtClick takes for the same button.
     */
    void refreshViews() {
        if (AppData.getAppdata(getActivity()).getUserSetting().isManualShootMode()) {
            if (shootState.getNextShootIdx() == 0) {
                endShootActionBt.setVisibility(View.GONE);
                shootActionBt.setText(R.string.start_shoot);
                tipTextView.setVisibility(View.VISIBLE);
                tipTextView.setText(R.string.manual_click_to_start_shoot);
            } else if (shootState.getNextShootIdx() >= 1) {
                endShootActionBt.setVisibility(View.VISIBLE);
                shootActionBt.setText(R.string.next_shoot);
                tipTextView.setText(R.string.manual_next_shoot);
            }

            // Manual mode ignores position callbacks, so the indicator is forced to the OK state
            // here.
            indicatorView.posState = DeviceMotion.PositionState_OK;

        } else {

            tipTextView.setVisibility(View.VISIBLE);
            endShootActionBt.setVisibility(View.GONE);

            if (shootState.getNextShootIdx() == 0) {
                shootActionBt.setText(R.string.start_shoot);
            } else if (shootState.getNextShootIdx() == 1) {
                shootActionBt.setText(R.string.restart_shoot);
            } else if (shootState.getNextShootIdx() > 1) {
                shootActionBt.setText(R.string.stop_shoot);
            }

            if (posState == DeviceMotion.PositionState_Best
                    || posState == DeviceMotion.PositionState_OK) {
                if (shootState.getNextShootIdx() == 0) {
                    tipTextView.setText(R.string.click_to_start_shoot);
                } else if (shootState.getNextShootIdx() > 0) {
                    // A rotatePercent above 1.0 chooses another tip than the normal rotate prompt;
                    // checkAutoTakePicture fires only when the value is within 0.01 of 1.0.
                    if (rotatePercent > 1.0f) {
                        tipTextView.setText(R.string.auto_next_over_rotate);
                    } else {
                        tipTextView.setText(R.string.rotate_right_auto_shoot);
                    }
                }
            } else {
                tipTextView.setText(R.string.click_to_start_shoot);
            }
        }

        //根据重力方向更新旋转提示图标
        if(positionValue != null) {
            int xstate = DeviceMotion.judgeGravityXState(
                    positionValue[0],
                    positionValue[1],
                    positionValue[2]
            );
            if (xstate == DeviceMotion.PositionState_NotGood) {
                rotateTipImageView.setVisibility(View.VISIBLE);
                // The sign of gravity along x decides whether the counter-clockwise or the
                // clockwise drawable is shown.
                if (positionValue[0] < 0) {
                    rotateTipImageView.setImageResource(R.drawable.ic_pano_rotate_error_ccw);
                } else {
                    rotateTipImageView.setImageResource(R.drawable.ic_pano_rotate_error_cw);
                }
            } else {
                rotateTipImageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(Objects.equals(id, R.id.shoot_helplayout)) {
            openHelpPage();
        } else if(Objects.equals(id, R.id.shoot_actionbt)) {
            actionBtClick();
        } else if(Objects.equals(id, CameraViewId)) {//自动对焦
            autofocusCamera();
        } else if(Objects.equals(id, R.id.shoot_endshootbt)) {//手动模式才能结束并保存
            // With a single frame there is nothing to stitch, so the end button restarts the
            // shoot; with two or more frames it stitches them as a non-round pano.
            if (shootState.getNextShootIdx() == 1) {
                restartShoot();
            } else if (shootState.getNextShootIdx() > 1) {
                stopShoot(SaveAsCube);
            }
        }
    }

    /**
     * The shooting flag blocks a second capture until jpegCallback's onPostExecute clears it.
     */
    void takePicture() {
        if (shootState.isShooting()) {
            return;
        }
        shootState.setShooting(true);
        cameraPreview.camera.takePicture(shutterCallback, null, jpegCallback);
    }
    /**
     * Refuses to run while a frame is still being saved. A nonzero isRound saves a 360 degree
     * pano, while 0 uses the angle predicted by the executor.
     */
    void stopShoot(int isRound) {
        if (shootState.isShooting()) {
            WsUtil.toastUser(getActivity(), R.string.is_shooting_please_wait);
            return;
        }
        onShootEndEvent(isRound!=0, shootState.getNextShootIdx());
        if (cameraPreview.camera != null) {
            cameraPreview.camera.stopPreview();
        }

        deviceMotion.resetAngle(false);
        deviceMotion.onPause();

        indicatorView.refreshIndicatorState();

        final int stitchCount = SaveAsCube;

        refreshViews();

        // The output file and the bean are read before shootState.reset below, which would clear
        // the shot index they depend on.
        final File outputFile = shootState.getOutputFile(stitchCount);
        final LocalPanoBean newBean = shootState.getLocalPanoBean();
        // The pano is marked as stitched and saved before the stitch starts, then rewritten with 0
        // if the stitch fails.
        newBean.setStitchSuccess(1);
        newBean.setIsRound(isRound);
        newBean.setShootEndTime(Calendar.getInstance().getTimeInMillis());
        newBean.setName(newBean.getPanoDirName());
        newBean.setShootCount(shootState.getNextShootIdx());
        if (isRound == 1) {
            newBean.setHfov(360);
        }
        newBean.savePanoInfoToFile();

        shootState.reset(getContext());
        // Progress starts over for each stitch, so the dialog never shows the last run's.
        stitchProgress = 0;
        // Starts the stitch asynchronously; the Future is awaited in the background task below.
        final Future<Integer> stitchTask = getSticherExecutor().outputToFile(outputFile.getAbsolutePath(), isRound, stitchCount);

        //等待提示框
        DialogUtil.getInstant(getActivity()).showWait(getString(R.string.stitching));

        String text = getString(R.string.stitching);
        // Sets the first dialog text; later updates come from stitchProgressChangeRunnable, which
        // onStitchProgress posts.
        if (stitchProgress > 0) {
            text = "拼接中(" + stitchProgress + "%)..";
        }
        DialogUtil.getInstant(getActivity()).setWaitDialogText(text);

        //拼图保存耗时，放到异步操作中
        new SimpleTask() {
            @Override
            protected String doInBackground(Integer... integers) {
                // Stays -1 if the stitch task is interrupted or throws. onPostExecute then marks
                // the pano failed instead of opening the preview.
                int result = -1;
                try {
                    // Blocks the background thread until the stitch finishes; a result of 0 counts
                    // as success.
                    result = stitchTask.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                return result + "";
            }
            @Override
            protected void onPostExecute(String result) {
                SticherExecutor executor = getSticherExecutor();
                executor.resetState();

                DialogUtil.getInstant(getActivity()).dismissWait();
                // Any result other than "0", including the "-1" left by an exception, marks the
                // pano as failed and stops before the preview opens.
                if (!"0".equals(result)) {
                    newBean.setStitchSuccess(0);
                    newBean.savePanoInfoToFile();
                    EventBus.getDefault().post(new EventNotification.LocalPanoChangeEvent(newBean.getPanoDirName()));
                    WsUtil.toastUser(getActivity(), R.string.stitch_failed);
                    return;
                }

                double hfov;
                // A non-round pano takes its field of view from the executor's prediction, while a
                // round one is always 360 degrees.
                if (isRound == 0) {
                    hfov = executor.predictNotRoundPanoAngle();
                } else {
                    hfov = 360;
                }
                newBean.setHfov(hfov);
                newBean.generatePanoThumbFile();
                newBean.savePanoInfoToFile();


                EventBus.getDefault().post(new EventNotification.LocalPanoChangeEvent(newBean.getPanoDirName()));
                JumpUtil.openPreviewWebActivity(getActivity(), newBean.getPanoDirName());
            }
        }.execute(0);
    }
    /**
     * Throws away the current shoot by resetting the shot state, the motion angle, the indicator,
     * the rotation tracking and the stitch executor; it refuses to run while a frame is still
     * being saved.
     */
    void restartShoot() {
        if (shootState.isShooting()) {
            WsUtil.toastUser(getActivity(), R.string.is_shooting_please_wait);
            return;
        }

        onShootEvent(UserActionType.RESET_SHOOT_QJ);

        shootState.reset(getContext());
        deviceMotion.resetAngle(false);

        indicatorView.refreshIndicatorState();
        resetRotateState();

        refreshViews();
        getSticherExecutor().resetState();
    }
    /**
     * Starts a focus pass; the result passed to the callback is ignored.
     */
    void autofocusCamera() {
        if (cameraPreview.camera != null) {
            cameraPreview.camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                }
            });
        }
    }

    private void onShootEvent(UserActionType action) {
        NetInterface.userActionLog(getContext(), action);
    }

    /**
     * Logs the shot count under the key "sc"; isRound chooses the auto-end action, which only the
     * auto-stop in jpegCallback passes, or the manual-end action.
     */
    private void onShootEndEvent(boolean isRound, int endIdx) {
        Map<String, String> kv = new HashMap<>();
        kv.put("sc", Integer.toString(endIdx));

        UserActionType action = isRound ? UserActionType.AUTO_END_SHOOT_QJ : UserActionType.MANUAL_END_SHOOT_QJ;
        NetInterface.userActionLog(getContext(), action, kv);
    }

    /**
     * At index 0 this starts the shoot, and in auto mode only when the device is in the OK or Best
     * position. After that, manual mode takes the next frame, while auto mode restarts the shoot
     * at index 1 and stitches it as non-round at two frames or more.
     */
    void actionBtClick() {
        UserSetting setting = AppData.getAppdata(getContext()).getUserSetting();
        if (shootState.getNextShootIdx() == 0) {
            if (setting.isManualShootMode()) {
                takePicture();

                onShootEvent(UserActionType.START_SHOOT_QJ);
            } else {
            if (posState == DeviceMotion.PositionState_Best
                    || posState == DeviceMotion.PositionState_OK) {
                takePicture();

                onShootEvent(UserActionType.START_SHOOT_QJ);
            } else {
                WsUtil.toastUser(getActivity(), R.string.keep_device_vertical);
            }
            }
        } else {
            if (setting.isManualShootMode()) {
                takePicture();
            } else if (shootState.getNextShootIdx() == 1) {
                restartShoot();
            } else if (shootState.getNextShootIdx() > 1) {
                stopShoot(SaveAsCube);
            }
        }
    }

    void openHelpPage() {
        String helpUrl = NetInterface.qjxHelpUrl(getContext());
        JumpUtil.openWebActivity(getContext(), helpUrl);
    }


    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd("ShootFrag");

        // Stops the motion sensors and releases the camera before the refresh thread, so no tick
        // runs against a released camera.
        deviceMotion.onPause();

        if (cameraPreview.camera != null) {
            cameraPreview.camera.stopPreview();
            cameraPreview.camera.release();
            cameraPreview.camera = null;
        }
        if(refreshThread != null) {
            refreshThread.interrupt();
        }
        refreshThread = null;
        if (refreshRunnable != null) {
            // Both the interrupt and the stopping flag end the loop, whichever the runnable sees
            // first.
            refreshRunnable.stopping = true;
        }
        refreshRunnable = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onPageStart("ShootFrag");

        refreshViews();

        // Stops a runnable left over from an earlier resume before a new one starts, so the field
        // refers to the only running refresh loop.
        if(refreshRunnable != null) {
            if(refreshThread != null) {
                refreshThread.interrupt();
            }
            refreshThread = null;
            refreshRunnable.stopping = true;
            refreshRunnable = null;
        }

        refreshRunnable = new RefreshRunnable();
        refreshThread = new Thread(refreshRunnable);
        refreshThread.start();

        deviceMotion.onResume();
        deviceMotion.resetAngle(false);

        // Every resume starts a fresh shoot, with the shot index back at the beginning and the
        // executor reset just below.
        shootState.reset(getContext());

        indicatorView.refreshIndicatorState();

        SticherExecutor executor = getSticherExecutor();
        executor.resetState();
        UserSetting setting = AppData.getAppdata(getContext()).getUserSetting();
        // Turns the close-exposure setting into a gain flag, so a setting of 0 gives gain 1 and a
        // setting of 1 gives gain 0.
        int openGain = 1 - setting.getCloseStitchExposure();
        int cameraSizeLimitMax = setting.getCameraResolutionLimit();
        // The scale is the square root of the pixel limit over 1280x1280; for example, a limit of
        // 1638400 gives 1.0 and a limit of 6553600 gives 2.0.
        executor.resetSticherParamWithMaxpixel(cameraSizeLimitMax,
                Math.sqrt((double)cameraSizeLimitMax / (1280 * 1280)));
        executor.setOpenExposureGain(openGain);

        // Releases any camera still open before initCamera opens it again.
        if (cameraPreview.camera != null) {
            cameraPreview.camera.release();
            cameraPreview.camera = null;
        }
        if (cameraPreview.camera == null) {
            cameraPreview.initCamera();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Frees the motion sensors and the tone generator, which live longer than a single pause
        // and resume.
        deviceMotion.onDestroy();
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }


    /**
     * takePicture fires once the count goes above 8, which is the 9th counted tick, about 90 ms at
     * the 10 ms refresh interval.
     */
    public static final int RotateFitTimeMaxCount = 8;
    /**
     * Sets the time between refresh ticks, and is also multiplied by 100 to give the 1000 ms flash
     * fade.
     */
    static final int RefreshMillSecondInterval = 10;


    /**
     * Written by onStitchProgress and read by the dialog update runnable; zeroed before each
     * stitch starts.
     */
    int stitchProgress = 0;

    /**
     * Posted on previewLayout so the dialog text changes on the UI thread.
     */
    Runnable stitchProgressChangeRunnable = new Runnable() {
        @Override
        public void run() {
            String text = getString(R.string.stitching);
            if(stitchProgress > 0) {
                text = "拼接中(" + stitchProgress + "%)..";
            }
            DialogUtil.getInstant(getActivity()).setWaitDialogText(text);
        }
    };


    //自动拍摄状态
    public int rotateState;
    /**
     * Rotation progress reported for the current shot; a value near 1.0 means the target angle has
     * been reached.
     */
    public float rotatePercent;
    public int rotateFitCount;
    public int posState;
    public float[] positionValue;
    public int rotateFitTimeCount;

    /**
     * Sets rotateState to -1 and the other rotation fields to 0, so no auto-capture happens until
     * new motion callbacks arrive.
     */
    void resetRotateState() {

        rotateFitCount = 0;
        rotatePercent = 0;
        rotateFitTimeCount = 0;
        rotateState = -1;
    }


    /**
     * Ignored in manual mode. Otherwise it stores posState and copies the first three values into
     * a reused array that refreshViews reads for the tilt icon.
     */
    @Override
    public int onRefreshPostionState(int posState, float[] values) {

        //手动模式下不响应位置变化
        if (AppData.getAppdata(getActivity()).getUserSetting().isManualShootMode()) {
            return 0;
        }

        rotateNeedInvalidate = IndicatorView.needResponsePosChange(posState, values, this.posState, values, true);

        WsUtil.warn("onRefreshPostionState: " + posState + "," + rotateNeedInvalidate);
        this.posState = posState;

        if(positionValue == null) {
            // Allocated once and then overwritten, so the array passed in by the caller is never
            // kept.
            positionValue = new float[3];
        }
        positionValue[0] = values[0];
        positionValue[1] = values[1];
        positionValue[2] = values[2];

        if (indicatorView != null) {
            indicatorView.onRefreshPostionState(posState, values);
        }
        return 0;
    }

    /**
     * Stores the rotation progress and sets curRotateDegree from values[1]; jpegCallback later
     * adds that to the total degrees in auto mode.
     */
    @Override
    public int onDeviceRotateAngle(int rotateAngleState, float rotateAnglePercent, int fitCount, float[] values) {

        rotateNeedInvalidate = IndicatorView.needResponseRotateChange(rotateAngleState, rotateAnglePercent, fitCount,
                this.rotateState, this.rotatePercent, this.rotateFitCount, true);

        WsUtil.warn("onDeviceRotateAngle: " + rotateAngleState + "," + rotateAnglePercent + "," + fitCount + "," + shootState.isShooting() + "," + rotateNeedInvalidate);
        this.rotateState = rotateAngleState;
        this.rotatePercent = rotateAnglePercent;
        this.rotateFitCount = fitCount;

        shootState.setCurRotateDegree(values[1]);

        if (indicatorView != null) {
            indicatorView.onDeviceRotateAngle(rotateAngleState, rotateAnglePercent, fitCount, values);
        }
        return 0;
    }


    /**
     * Counts a tick only when no capture is running, rotatePercent is within 0.01 of 1 (0.995
     * counts, 0.98 does not), the position is OK or Best, and at least one frame exists; the first
     * frame always needs the button.
     */
    void checkAutoTakePicture() {
        if (shootState.isShooting() == false) {
            if (Math.abs(rotatePercent - 1) < 0.01d) {
                if(posState == DeviceMotion.PositionState_Best
                        || posState == DeviceMotion.PositionState_OK) {

                    if (shootState.getNextShootIdx() > 0) {
                        rotateFitTimeCount ++;
                        if(rotateFitTimeCount > RotateFitTimeMaxCount) {
                            takePicture();
                            rotateFitTimeCount = 0;
                        }
                    } else {
                        // Before the first shot the count is held at zero, so holding steady never
                        // triggers a capture by itself.
                        rotateFitTimeCount = 0;
                    }
                }
            }
        } else {
            rotateFitTimeCount = 0;
        }
    }


    /**
     * removeCallbacks drops any update still pending, so a burst of progress reports leads to at
     * most one queued dialog update showing the latest value.
     */
    @Override
    public void onStitchProgress(int percentage) {
        stitchProgress = percentage;
        previewLayout.removeCallbacks(stitchProgressChangeRunnable);
        previewLayout.post(stitchProgressChangeRunnable);
    }


}
