/*
 * Drives the panorama-shooting pose indicator: a movable ring (moveView) that slides toward a
 * fixed target dot (pointView), plus tip text and a rotate hint icon, all driven by
 * DevicePoseMonitor readings. Sensor callbacks arrive through onDevicePoseChange or
 * changeShootingDirection, and refreshIndicatorUi posts the actual work to moveView's thread.
 * There, poseChangeInMainThread updates a fit counter, redraws only when something changed enough,
 * and calls PoseFitListener once the pose has stayed fit for POSE_STABLE_FIT_COUNT updates. Target
 * and start positions for the horizontal, sky and ground directions are computed once in the
 * constructor from the container size and the two view sizes.
 */
package com.milelin.qjxiuandr.shoot;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.milelin.qjxiuandr.R;

public class DevicePoseIndicatorControl implements DevicePoseMonitor.DevicePoseMonitorListener {

    /**
     * Progress frames shown on the move view while the pose fits; fitProcessShow maps poseFitCount
     * onto indices 0 to 3 of this array.
     */
    private static final int[] moveProgressResIdArr = {
            R.drawable.state_progress1,
            R.drawable.state_progress2,
            R.drawable.state_progress3,
            R.drawable.state_progress4
    };

    /**
     * Number of consecutive fitting updates needed before PoseFitListener is called; fitting
     * updates after that keep calling it, because the counter is not reset on reaching it.
     */
    public static final int POSE_STABLE_FIT_COUNT = 60;
    /**
     * Minimum gap between two debug text refreshes in printDebugInfo.
     */
    public static final int DEBUG_REFRESH_TIME_MILLION_SECOND = 500;

    private static final String LOG_TAG = "DevicePoseIndicatorControl";


    private final Context context;
    protected ImageView moveView;
    protected ImageView pointView;
    private final TextView tipTextView;
    protected ImageView rotateTipView;
    private TextView debugTextView;

    private Size moveViewSize;
    private Size pointViewSize;

    /**
     * Top-left start positions of the move view for each shooting direction, stored as layout
     * margins.
     */
    private Point horMoveViewInitPosition;
    private Point skyMoveViewInitPosition;
    private Point groundMoveViewInitPosition;

    private Point horPointViewInitPosition;
    private Point skyPointViewInitPosition;
    private Point groundPointViewInitPosition;

    /**
     * Clamping bounds for the move view's top-left corner in each direction; the sky and ground
     * rects have zero width, so the ring can move only vertically there.
     */
    private Rect horMoveRect;
    private Rect skyMoveRect;
    private Rect groundMoveRect;
    private PoseFitListener poseFitListener;
    /**
     * When false, the ring ignores gyroscope rotation, the pose never counts as fit, and the tip
     * asks the user to tap to start.
     */
    private boolean judgeRotate;
    /**
     * Consecutive updates in which gravity and rotation all fit; reset to zero by any non-fitting
     * update and by setJudgeRotate.
     */
    private int poseFitCount;
    private long latestPrintDebugInfoMillionSecond;


    /**
     * 当前拍摄方向（0-水平 1-天空 2-地面）
     */
    private volatile int shootingDirection;

    /**
     * Sensor values as of the last redraw, compared against new readings so small jitter does not
     * redraw the views; both start at zero.
     */
    private final float[] latestCalledGravityValue = new float[3];
    private final float[] latestCalledGyroscopeRotationValue = new float[3];


   /**
    * Layout params reused for every move of the two views; only their margins change after
    * construction.
    */
   FrameLayout.LayoutParams moveLayoutParams;
   FrameLayout.LayoutParams pointLayoutParams;




    /**
     * Sizes must be known before the layout params and positions are built, and both views start
     * at the horizontal positions because shootingDirection is still 0 here.
     */
    public DevicePoseIndicatorControl(Size realSize, ImageView moveView,
                                      ImageView pointView, TextView tipTextView, ImageView rotateTipView,Context context) {
        this.moveView = moveView;
        this.pointView = pointView;
        this.rotateTipView = rotateTipView;
        this.tipTextView = tipTextView;
        this.context=context;
        // 初始化移动动圈和点的动圈大小
        initMoveViewSize();
        initPointViewSize();

        moveLayoutParams
                = new FrameLayout.LayoutParams(moveViewSize.getWidth(), moveViewSize.getHeight());
        pointLayoutParams
                = new FrameLayout.LayoutParams(pointViewSize.getWidth(), pointViewSize.getHeight());

        initInitPosAndMoveRect(realSize);

        resetMovePointViewAtInitPosition();
    }

    public void setDebugTextView(TextView debugTextView) {
        this.debugTextView = debugTextView;
    }

    /**
     * Switching rotation judging restarts the stability count, so a fit counted under the old mode
     * cannot trigger the listener.
     */
    public void setJudgeRotate(boolean judgeRotate) {
        this.judgeRotate = judgeRotate;
        this.poseFitCount = 0;
    }

    /**
     * A direction change moves the point view and redraws the move view and tip for the new
     * direction, whether or not the sensors moved.
     */
    public void changeShootingDirection(int direction, DevicePoseMonitor monitor) {
        shootingDirection = direction;
        refreshIndicatorUi(monitor, true);
    }

    public void setPoseFitListener(PoseFitListener poseFitListener) {
        this.poseFitListener = poseFitListener;
    }

    /**
     * Uses the view's declared layout size, falling back to the dimension resource when it is not
     * a fixed size; MATCH_PARENT and WRAP_CONTENT are negative, so they also take the fallback.
     */
    private void initMoveViewSize() {
        ViewGroup.LayoutParams layoutParams = moveView.getLayoutParams();

        int width = layoutParams.width;
        int height = layoutParams.height;

        if (width <= 0) {
            width = (int) context.getResources().getDimension(R.dimen.shoot_indicator_move_size);
        }
        if (height <= 0) {
            height = (int) context.getResources().getDimension(R.dimen.shoot_indicator_move_size);
        }

        moveViewSize = new Size(width, height);
    }

    private void initPointViewSize() {
        ViewGroup.LayoutParams layoutParams = pointView.getLayoutParams();
        int width = layoutParams.width;
        int height = layoutParams.height;

        if (width <= 0) {
            width = (int) context.getResources().getDimension(R.dimen.shoot_indicator_point_size);
        }
        if (height <= 0) {
            height = (int) context.getResources().getDimension(R.dimen.shoot_indicator_point_size);
        }

        pointViewSize = new Size(width, height);
    }

    /**
     * Example traced below with a 1080x1920 container, a 200x200 move view and a 40x40 point view.
     */
    private void initInitPosAndMoveRect(Size realSize) {

        // 初始化线上移动动圈初始位置
        int dHorMoveX = (realSize.getWidth() - realSize.getWidth() / 2) / 2 - moveViewSize.getWidth() / 2;

        int dHorMoveY = (realSize.getHeight() - moveViewSize.getHeight()) / 2;
        horMoveViewInitPosition = new Point(dHorMoveX, dHorMoveY);

        // 初始化线上红点初始位置
        int dHorPointY = (realSize.getHeight() - pointViewSize.getHeight()) / 2;
        // The middle subtraction is always zero, so x = (540 - 20) + 170 = 690, and y = (1920 -
        // 40) / 2 = 940; the dot's centre sits at (710, 960).
        int dHorPointX = (realSize.getWidth() / 2 - pointViewSize.getWidth() / 2)
                - (realSize.getWidth() / 2 - realSize.getWidth() / 2) / 2 + horMoveViewInitPosition.x;
        horPointViewInitPosition = new Point(dHorPointX, dHorPointY);


        // The horizontal rect spans x from 170 to 880 and y from 840 to 880, i.e. the ring may
        // move half a dot height above or below its start row.
        Point maxHorMovePosition = new Point(realSize.getWidth() - moveViewSize.getWidth(),
                realSize.getHeight() - moveViewSize.getHeight());

        // 水平移动的矩形
        horMoveRect = new Rect(dHorMoveX, Math.max(dHorMoveY - pointViewSize.getHeight() / 2, 0),
                maxHorMovePosition.x,
                Math.min(dHorMoveY + pointViewSize.getHeight() / 2, maxHorMovePosition.y));

        //线上移动圈初始位置
        int dSkyMoveY = realSize.getHeight() - moveViewSize.getHeight();
        // Sky: the ring starts at the bottom, (440, 1720), and the dot is centred a third of the
        // way down at (520, 620).
        int dSkyMoveX = (realSize.getWidth() - moveViewSize.getWidth()) / 2;
        skyMoveViewInitPosition = new Point(dSkyMoveX, dSkyMoveY);
        //线上红点初始位置
        int dSkyPointY = realSize.getHeight() / 3 - pointViewSize.getHeight() / 2;
        int dSkyPointX = (realSize.getWidth() - pointViewSize.getWidth()) / 2;
        // Both vertical rects span y from 0 to 1720 in the example; the ground ring starts at the
        // top, (440, 0), with its dot centred two thirds down at y = 1280.
        skyPointViewInitPosition = new Point(dSkyPointX, dSkyPointY);
        // 垂直移动的矩形
        skyMoveRect = new Rect(dSkyMoveX, 0, dSkyMoveX, realSize.getHeight() - moveViewSize.getHeight());


        //线下移动圈初始位置
        int dGroundMoveY = 0;
        int dGroundMoveX = (realSize.getWidth() - moveViewSize.getWidth()) / 2;
        groundMoveViewInitPosition = new Point(dGroundMoveX, dGroundMoveY);
        //线下红点初始位置
        int dGroundPointY = realSize.getHeight() * 2 / 3 - pointViewSize.getHeight() / 2;
        int dGroundPointX = (realSize.getWidth() - pointViewSize.getWidth()) / 2;
        groundPointViewInitPosition = new Point(dGroundPointX, dGroundPointY);
        // 垂直移动的矩形
        groundMoveRect = new Rect(dGroundMoveX, 0, dGroundMoveX, realSize.getHeight() - moveViewSize.getHeight());
    }

    /**
     * Position is expressed as left and top margins inside the parent FrameLayout; setLayoutParams
     * makes the new margins take effect.
     */
    private void setMoveViewPosition(int dx, int dy) {
        moveLayoutParams.leftMargin = dx;
        moveLayoutParams.topMargin = dy;
        moveView.setLayoutParams(moveLayoutParams);
    }

    private void setPointViewPosition(int dx, int dy) {
        pointLayoutParams.leftMargin = dx;
        pointLayoutParams.topMargin = dy;
        pointView.setLayoutParams(pointLayoutParams);
    }

    /**
     * Any direction other than 1 or 2 falls back to the horizontal positions.
     */
    private void resetMovePointViewAtInitPosition() {
        int moveX, moveY;
        int pointX, pointY;
        if (shootingDirection == 1) {
            moveX = skyMoveViewInitPosition.x;
            moveY = skyMoveViewInitPosition.y;
            pointX = skyPointViewInitPosition.x;
            pointY = skyPointViewInitPosition.y;
        } else if (shootingDirection == 2) {
            moveX = groundMoveViewInitPosition.x;
            moveY = groundMoveViewInitPosition.y;
            pointX = groundPointViewInitPosition.x;
            pointY = groundPointViewInitPosition.y;
        } else {
            moveX = horMoveViewInitPosition.x;
            moveY = horMoveViewInitPosition.y;
            pointX = horPointViewInitPosition.x;
            pointY = horPointViewInitPosition.y;
        }

        setMoveViewPosition(moveX, moveY);
        setPointViewPosition(pointX, pointY);
    }

    @Override
    public void onDevicePoseChange(DevicePoseMonitor deviceMonitor, DevicePoseMonitor.PoseResult poseResult) {
        // 刷新动圈、红点以及提示
        refreshIndicatorUi(deviceMonitor, false);
    }

    /**
     * Sensor callbacks may come from a non-UI thread, so all view work is posted to moveView's
     * queue; shootingDirection is volatile because it is written by the caller and read inside the
     * posted task.
     */
    void refreshIndicatorUi(DevicePoseMonitor deviceMonitor, boolean shooterDirectionChanged) {

        moveView.post(() -> poseChangeInMainThread(deviceMonitor, shooterDirectionChanged));
    }

    /**
     * Directions other than 0, 1 or 2 leave the ring where it is.
     */
    private void changeMoveViewPositionByPose(DevicePoseMonitor deviceMonitor) {
        if (shootingDirection == 0) {
            changeHorRotateMoveViewPositionByPose(deviceMonitor);
        } else if (shootingDirection == 1) {
            changeSkyMoveViewPositionByPose(deviceMonitor);
        } else if (shootingDirection == 2) {
            changeGroundMoveViewPositionByPose(deviceMonitor);
        }
    }

    /**
     * The dot never moves with the pose; it only jumps to the target of the current direction.
     */
    private void changePointViewPosition() {
        if (shootingDirection == 0) {
            setPointViewPosition(horPointViewInitPosition.x, horPointViewInitPosition.y);
        } else if (shootingDirection == 1) {
            setPointViewPosition(skyPointViewInitPosition.x, skyPointViewInitPosition.y);
        } else if (shootingDirection == 2) {
            setPointViewPosition(groundPointViewInitPosition.x, groundPointViewInitPosition.y);
        }

    }


    /**
     * Moves the ring from the bottom toward the dot in proportion to the gyroscope X rotation;
     * without rotation judging it stays put.
     */
    private void changeSkyMoveViewPositionByPose(DevicePoseMonitor deviceMonitor) {
        if (!judgeRotate) {
            return;
        }
        DevicePoseMonitor.FitPoseConfig poseConfig = deviceMonitor.getPoseConfig();
        float rotateX = deviceMonitor.getLatestGyroscopeRotation()[0];

        // Vertical distance between the two centres: 620 + 20 - 1720 - 100 = -1180 in the example.
        int dMoveY = skyPointViewInitPosition.y + pointViewSize.getHeight() / 2 -
                skyMoveViewInitPosition.y - moveViewSize.getHeight() / 2;
        // At rotateX equal to rotateXPerfect, dy = 1720 - 1180 = 540, putting the ring's centre at
        // 640, exactly on the dot; overshooting moves it further up.
        int dy = (int) (skyMoveViewInitPosition.y + dMoveY * rotateX / poseConfig.rotateXPerfect);
        // Clamped to the rect's vertical span, 0 to 1720 in the example.
        dy = Math.max(skyMoveRect.top, Math.min(dy, skyMoveRect.top + skyMoveRect.height()));
        setMoveViewPosition(skyMoveViewInitPosition.x, dy);
    }

    /**
     * Same as the sky case mirrored: the ring starts at the top and moves down as rotateX
     * approaches rotateXPerfect.
     */
    private void changeGroundMoveViewPositionByPose(DevicePoseMonitor deviceMonitor) {
        if (!judgeRotate) {
            return;
        }
        DevicePoseMonitor.FitPoseConfig poseConfig = deviceMonitor.getPoseConfig();
        float rotateX = deviceMonitor.getLatestGyroscopeRotation()[0];
        // Example: 1260 + 20 - 0 - 100 = 1180, so at the perfect rotation dy = 1180 and the ring's
        // centre lands on the dot at 1280.
        int dMoveY = groundPointViewInitPosition.y + pointViewSize.getHeight() / 2 -
                groundMoveViewInitPosition.y - moveViewSize.getHeight() / 2;
        int dy = (int)
                (groundMoveViewInitPosition.y + dMoveY * rotateX / poseConfig.rotateXPerfect);
        dy = Math.max(groundMoveRect.top, Math.min(dy, groundMoveRect.top + groundMoveRect.height()));
        setMoveViewPosition(groundMoveViewInitPosition.x, dy);
    }


    /**
     * Vertical position follows the gravity Z share of the total gravity, horizontal position
     * follows gyroscope Y rotation.
     */
    private void changeHorRotateMoveViewPositionByPose(DevicePoseMonitor deviceMonitor) {
        DevicePoseMonitor.FitPoseConfig poseConfig = deviceMonitor.getPoseConfig();
        float[] curGravityVal = deviceMonitor.getLatestGravityValue();
        float squareSum = curGravityVal[0] * curGravityVal[0]
                + curGravityVal[1] * curGravityVal[1]
                + curGravityVal[2] * curGravityVal[2];

        // Normalising by the magnitude makes curGravityZRate a value between -1 and 1, independent
        // of the gravity strength reported.
        float squareRoot = (float) Math.sqrt(squareSum);

        float curGravityZRate = curGravityVal[2] / squareRoot;
        float rotateY = deviceMonitor.getLatestGyroscopeRotation()[1];

        // Allowed Z share, widened by 20%; the ring reaches the rect edge when the Z share equals
        // this value.
        float limitDeviation = Math.abs(poseConfig.gravityZDeviation * 1.2f);

        // With the 40 px rect, a Z share of zero leaves dy at 860 and a share equal to
        // limitDeviation gives 860 + 20 = 880, the bottom edge.
        int dy = (int) (horMoveRect.height() / 2 * curGravityZRate / limitDeviation);
        dy += horMoveViewInitPosition.y;
        dy = Math.max(horMoveRect.top, Math.min(dy, horMoveRect.top + horMoveRect.height()));

        int dx = horMoveViewInitPosition.x;
        // Without rotation judging the ring stays at its start column.
        if (judgeRotate) {

            int moveX = (horPointViewInitPosition.x + pointViewSize.getWidth() / 2)
                    - horMoveViewInitPosition.x - moveViewSize.getWidth() / 2;

            // Example: moveX = 690 + 20 - 170 - 100 = 440, so at rotateY equal to rotateYPerfect
            // dx = 610 and the ring's centre reaches 710, the dot's centre; clamped to 170 to 880.
            dx = (int) (horMoveViewInitPosition.x + moveX * rotateY / poseConfig.rotateYPerfect);
            dx = Math.max(horMoveRect.left, Math.min(dx, horMoveRect.left + horMoveRect.width()));
        }

        setMoveViewPosition(dx, dy);
    }


    /**
     * The rotate icon shows whenever gravity X does not fit, with its direction chosen by whether
     * gravityXPercent is below 1.
     */
    private void setDevicePoseTipTextAndIcon(DevicePoseMonitor deviceMonitor) {
        // 当前角度不满足要求
        DevicePoseMonitor.PoseResult poseResult = deviceMonitor.getPoseResult();

        if (poseResult.gravityXFit) {
            rotateTipView.setVisibility(View.INVISIBLE);
        } else {
            rotateTipView.setVisibility(View.VISIBLE);
            if (poseResult.gravityXPercent < 1) {
                rotateTipView.setImageResource(R.drawable.ic_pano_rotate_error_ccw);
            } else {
                rotateTipView.setImageResource(R.drawable.ic_pano_rotate_error_cw);
            }
        }

        // Y progress above 1 means the user rotated past the target; above 0.80 means they are
        // close and should keep going.
        boolean stopRotate = judgeRotate && poseResult.gravityYPercent > 1;
        boolean keepRotateUp = judgeRotate && poseResult.gravityYPercent > 0.80;

        int reminderResId;
        // Tips are chosen by priority: X tilt first, then Z tilt, then Y overshoot, then near
        // target, then the idle prompt for the current direction.
        if (!poseResult.gravityXFit) {
            // 摄像头姿态不满足要求
            if (poseResult.gravityXPercent < 1) {
                reminderResId = R.string.keep_device_ccw_rotate_keep_vertical;
            } else {
                reminderResId = R.string.keep_device_cw_rotate_keep_vertical;
            }
        } else if (!poseResult.gravityZFit) {
            // 摄像头姿态不满足要求
            if (poseResult.gravityZPercent < 1) {
                reminderResId = R.string.keep_device_front_rotate_keep_vertical;
            } else {
                reminderResId = R.string.keep_device_back_rotate_keep_vertical;
            }
        } else if (stopRotate) {
            if (shootingDirection == 1) {
                reminderResId = R.string.auto_sky_over_rotate;
            } else if (shootingDirection == 2) {
                reminderResId = R.string.auto_ground_over_rotate;
            } else {
                reminderResId = R.string.auto_next_over_rotate;
            }

        } else if (keepRotateUp) {
            if (shootingDirection == 1) {
                reminderResId = R.string.rotate_up_auto_shoot_sky;
            } else if (shootingDirection == 2) {
                reminderResId = R.string.rotate_down_auto_shoot_ground;
            } else {
                reminderResId = R.string.rotate_right_auto_shoot;
            }

        } else {
            if (judgeRotate) {
                if (shootingDirection == 1) {
                    reminderResId = R.string.manual_next_shoot_sky;
                } else if (shootingDirection == 2) {
                    reminderResId = R.string.manual_next_shoot_ground;
                } else {
                    reminderResId = R.string.manual_next_shoot;
                }
            } else {
                reminderResId = R.string.click_to_start_shoot;
            }
        }

        tipTextView.setText(reminderResId);
    }


    /**
     * The dot is plain when gravity fits and red otherwise; a full fit with rotation judging
     * overrides both with blue.
     */
    private void setPointViewImageResource(DevicePoseMonitor.PoseResult poseResult) {
        boolean gravityFit = poseResult.gravityXFit && poseResult.gravityYFit
                && poseResult.gravityZFit;
        boolean rotateFit = poseResult.rotateXFit && poseResult.rotateYFit
                && poseResult.rotateZFit;
        boolean fitPose = judgeRotate && gravityFit && rotateFit;

        if (gravityFit) {
            pointView.setImageResource(R.drawable.state_point);
        } else {
            pointView.setImageResource(R.drawable.state_point_red);
        }
        if (fitPose) {
            pointView.setImageResource(R.drawable.state_point_blue);
        }
    }

    /**
     * Shows stability progress on the ring only while the full pose fits; otherwise the plain ring
     * image is restored.
     */
    private void fitProcessShow(DevicePoseMonitor.PoseResult poseResult) {
        boolean gravityFit = poseResult.gravityXFit && poseResult.gravityYFit
                && poseResult.gravityZFit;
        boolean rotateFit = poseResult.rotateXFit && poseResult.rotateYFit
                && poseResult.rotateZFit;
        boolean fitPose = judgeRotate && gravityFit && rotateFit;

        if (!fitPose) {
            moveView.setImageResource(R.drawable.state_move);
            return;
        }


        // Rounds 4 * count / 60: count 1 gives index 0, count 8 gives 1.03 so index 1, and count
        // 60 gives 4.5 which the clamp below reduces to 3.
        int poseFitProgress = (int) (moveProgressResIdArr.length
                * poseFitCount * 1.0f / POSE_STABLE_FIT_COUNT + 0.5);
        poseFitProgress = Math.min(moveProgressResIdArr.length - 1,
                Math.max(0, poseFitProgress));

        moveView.setImageResource(moveProgressResIdArr[poseFitProgress]);
    }

    /**
     * Must run on moveView's thread, since it touches views and mutates poseFitCount and the
     * snapshots without locking.
     */
    private void poseChangeInMainThread(DevicePoseMonitor deviceMonitor, boolean shooterDirectionChanged) {
        if (shooterDirectionChanged) {
            changePointViewPosition();
        }

        DevicePoseMonitor.PoseResult poseResult = deviceMonitor.getPoseResult();
        boolean gravityFit = poseResult.gravityXFit && poseResult.gravityYFit && poseResult.gravityZFit;
        boolean rotateFit = poseResult.rotateXFit && poseResult.rotateYFit && poseResult.rotateZFit;
        boolean fitPose = judgeRotate && gravityFit && rotateFit;

        // Saved so that a counter change alone forces a redraw, keeping the progress frames in
        // step with the count.
        int oldPoseFitCount = poseFitCount;
        if (fitPose) {
            poseFitCount++;
            // Fires on this update and every later fitting update until a non-fitting update
            // resets the count.
            if (poseFitCount >= POSE_STABLE_FIT_COUNT && poseFitListener != null) {
                poseFitListener.onDevicePoseStableFit(deviceMonitor);
            }
        } else {
            poseFitCount = 0;
        }

        DevicePoseMonitor.FitPoseConfig poseConfig = deviceMonitor.getPoseConfig();
        float[] curGravityValue = deviceMonitor.getLatestGravityValue();
        float[] curGyroscopeRotation = deviceMonitor.getLatestGyroscopeRotation();

        boolean gravityChange = Math.abs(latestCalledGravityValue[0] - curGravityValue[0]) > poseConfig.minGravityChange
                || Math.abs(latestCalledGravityValue[1] - curGravityValue[1]) > poseConfig.minGravityChange
                || Math.abs(latestCalledGravityValue[2] - curGravityValue[2]) > poseConfig.minGravityChange;

        boolean rotateChange =
                Math.abs(latestCalledGyroscopeRotationValue[0] - curGyroscopeRotation[0]) > poseConfig.minRotateChange
                        || Math.abs(latestCalledGyroscopeRotationValue[1] - curGyroscopeRotation[1]) > poseConfig.minRotateChange
                        || Math.abs(latestCalledGyroscopeRotationValue[2] - curGyroscopeRotation[2]) > poseConfig.minRotateChange;
        // Redraw on a direction change, or when the fit count moved or an axis differs from the
        // last drawn snapshot by more than the configured minimum. Because the snapshot is updated
        // only here, slow drift still triggers a redraw once it adds up past the threshold.
        if (shooterDirectionChanged || oldPoseFitCount != poseFitCount || gravityChange || rotateChange) {
            latestCalledGravityValue[0] = curGravityValue[0];
            latestCalledGravityValue[1] = curGravityValue[1];
            latestCalledGravityValue[2] = curGravityValue[2];


            latestCalledGyroscopeRotationValue[0] = curGyroscopeRotation[0];
            latestCalledGyroscopeRotationValue[1] = curGyroscopeRotation[1];
            latestCalledGyroscopeRotationValue[2] = curGyroscopeRotation[2];

            // 横线上小点刷新
            setPointViewImageResource(poseResult);
            changeMoveViewPositionByPose(deviceMonitor);
            setDevicePoseTipTextAndIcon(deviceMonitor);
            fitProcessShow(poseResult);
            printDebugInfo(deviceMonitor);
        }
    }

    /**
     * Throttled by wall clock; since the last-print time starts at zero, the first call always
     * prints.
     */
    private void printDebugInfo(DevicePoseMonitor deviceMonitor) {
        if (null == debugTextView) {
            return;
        }
        if (System.currentTimeMillis() - latestPrintDebugInfoMillionSecond < DEBUG_REFRESH_TIME_MILLION_SECOND) {
            return;
        }
        latestPrintDebugInfoMillionSecond = System.currentTimeMillis();
        debugTextView.setText(deviceMonitor.getDebugInfo());
    }

    /**
     * Implemented by the owner of this control to react once the device has held a fitting pose
     * for POSE_STABLE_FIT_COUNT consecutive updates.
     */
    public interface PoseFitListener {
        /**
         * 稳定做到正位姿态
         *
         * @param deviceMonitor the device pose monitor.
         */
        void onDevicePoseStableFit(DevicePoseMonitor deviceMonitor);
    }
}
