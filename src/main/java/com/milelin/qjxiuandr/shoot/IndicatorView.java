/*
 * Draws a pose indicator from two ImageViews in a FrameLayout. One is a moving marker whose
 * vertical position follows pitch and whose horizontal position follows a rotation percent; the
 * other is a fixed point near the right edge whose image and transparency show position and
 * rotation state. The DeviceMotion callbacks only store the incoming state, and skip it while the
 * container is hidden. updateIndicatorView then turns the stored state into margins and images, so
 * nothing changes on screen until it is called. The constructor derives every pixel bound from the
 * container size and two dimension resources.
 */
package com.milelin.qjxiuandr.shoot;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.milelin.comm.utils.WsUtil;
import com.milelin.qjxiuandr.R;

public class IndicatorView implements DeviceMotion.DeviceMotionListener {
    /**
     * Raw pitch value, from posRawVal[2], that maps to the top or bottom limit. Larger values are
     * clamped.
     */
    public static final float MaxPitchVary = 2.9419951f;
    /**
     * Divisor in the progress-image step, step = actionPose × 6 / 8, using integer division.
     */
    public static final int RotateFitTimeMaxCount = 8;
    public float pitchPercent = 0;// 俯仰，手机方向所处的角度
    public float rotatePercent = 0;
    public int posState;
    public int rotateFitCount; // 位置正确累计的次数
    /**
     * Upper clamp for rotatePercent, computed in the constructor. rotatePercent 1 places the
     * marker at moveGoodX, and values up to this bound move it further right.
     */
    protected float rotatePercentMax = 1;
    /**
     * Progress images in order, indexed by the step computed in updateIndicatorView.
     */
    int[] progressResIds = {R.drawable.state_progress1, R.drawable.state_progress2, R.drawable.state_progress3, R.drawable.state_progress4};
    protected ImageView moveImageView;
    protected ImageView pointImageView;
    protected FrameLayout containerView;
    protected int movesize;
    protected int pointsize;
    protected int moveMaxX;
    protected int moveGoodX;
    protected int moveBlueStartX;
    protected int moveBlueEndX;
    protected int moveMaxY;
    protected int moveMinX;
    protected int moveMinY;
    protected int containerw;
    protected int containerh;
    FrameLayout.LayoutParams moveLayoutParams;
    FrameLayout.LayoutParams pointLayoutParams;
    /**
     * Last raw position values, kept to detect a change larger than 0.02 on any axis.
     */
    public  float[] posRawVal = new float[3];
    /**
     * -1 until the first rotation callback, and again after refreshIndicatorState.
     */
    public int rotateState = -1;
    public float[] rotateAngle = new float[3];

    public IndicatorView(FrameLayout containerView, int containerw, int containerh) {
        this.containerView = containerView;
        moveImageView = containerView.findViewById(R.id.shoot_indicator_move);
        pointImageView = containerView.findViewById(R.id.shoot_indicator_point);
        this.containerw = containerw;
        this.containerh = containerh;
        movesize = (int) this.containerView.getResources().getDimension(R.dimen.shoot_indicator_move_size);
        pointsize = (int) this.containerView.getResources().getDimension(R.dimen.shoot_indicator_point_size);

        // Example with containerw 1000, movesize 100 and pointsize 60: moveMaxX is 900, moveGoodX
        // is 1000 - 120 - 20 = 860, the blue range runs from 830 to 890, and moveMaxY is
        // containerh - 100.
        moveMaxX = containerw - movesize;
        moveGoodX = containerw - pointsize * 2 + (pointsize - movesize) / 2;
        moveBlueStartX = containerw - pointsize * 2 - movesize / 2;
        moveBlueEndX = containerw - pointsize - movesize / 2;
        moveMaxY = containerh - movesize;
        moveMinX = 0;
        moveMinY = 0;
        // With the example sizes this is (900 - 860) × 2 / 900 + 1 ≈ 1.089, which lets the marker
        // reach about 898 px.
        rotatePercentMax = (moveMaxX - moveGoodX) * 2f / (moveMaxX - moveMinX) + 1;

        initMoveLayoutParam();
        initPointLayoutParam();
        //移动相关
        pointImageView.setLayoutParams(pointLayoutParams);
        moveImageView.setLayoutParams(moveLayoutParams);
    }

    public FrameLayout.LayoutParams initMoveLayoutParam() {
        moveLayoutParams = new FrameLayout.LayoutParams(movesize, movesize);
        // The marker starts centered in the container.
        moveLayoutParams.leftMargin = (containerw - movesize) / 2;
        moveLayoutParams.topMargin = (containerh - movesize) / 2;
        return moveLayoutParams;
    }

    public FrameLayout.LayoutParams initPointLayoutParam() {
        pointLayoutParams = new FrameLayout.LayoutParams(pointsize, pointsize);
        // The point's left edge sits two point widths from the right edge, and the point is
        // vertically centered.
        pointLayoutParams.leftMargin = containerw - pointsize * 2;
        pointLayoutParams.topMargin = (containerh - pointsize) / 2;
        return pointLayoutParams;
    }

    /**
     * Maps rotatePercent linearly: -1 gives moveMinX, 0 the midpoint and 1 moveGoodX (0, 430 and
     * 860 in the example). pitchPercent from -1 to 1 maps onto 0 to moveMaxY.
     */
    public FrameLayout.LayoutParams updateMoveParams() {
        if (moveLayoutParams == null) {
            moveLayoutParams = initMoveLayoutParam();
        }
        if (rotatePercent > rotatePercentMax) {
            rotatePercent = rotatePercentMax;
        }
        moveLayoutParams.leftMargin = (int) (moveMinX + (rotatePercent + 1) * (moveGoodX - moveMinX) / 2f);
        // rotatePercent has no lower clamp, so values below -1 are caught here at the left edge.
        if (moveLayoutParams.leftMargin < 0) {
            moveLayoutParams.leftMargin = 0;
        }
        // Before the marker is laid out, getWidth returns 0, so until then this limit is the full
        // container width.
        if (moveLayoutParams.leftMargin > containerw - moveImageView.getWidth()) {
            moveLayoutParams.leftMargin = containerw - moveImageView.getWidth();
        }
        // No clamp here, because onRefreshPostionState keeps pitchPercent between -1 and 1.
        moveLayoutParams.topMargin = (int) (moveMinY + (pitchPercent + 1) * (moveMaxY - moveMinY) / 2f);
        return moveLayoutParams;
    }

    /**
     * Clears the rotation state and asks for a redraw. postInvalidate may be called from any
     * thread, but the margins change only at the next updateIndicatorView.
     */
    public void refreshIndicatorState() {
        rotatePercent = 0;
        rotateState = -1;
        rotateFitCount = 0;
        containerView.postInvalidate();
    }

    /**
     * True when the state differs, or, with diffRawVal set, when any raw component moved by more
     * than 0.02. For example, 0.50 to 0.515 does not count, but 0.50 to 0.53 does.
     */
    public static boolean needResponsePosChange(int posState, float[] posRawVal, int _posState, float[] _posRawVal, boolean diffRawVal) {
        if (posState != _posState) {
            return true;
        }
        if (diffRawVal) {
            if (Math.abs(posRawVal[0] - _posRawVal[0]) > 0.02f || Math.abs(posRawVal[1] - _posRawVal[1]) > 0.02f || Math.abs(posRawVal[2] - _posRawVal[2]) > 0.02f) {
                return true;
            }
        }

        return false;
    }

    public void updateIndicatorView(int actionPose) {
        if (moveImageView != null) {
            FrameLayout.LayoutParams moveParams = updateMoveParams();
            moveImageView.setLayoutParams(moveParams);
            // The progress image shows only when the rotation state equals RotateState_OK and at
            // least one fit has been counted.
            if (rotateState == DeviceMotion.RotateState_OK && rotateFitCount > 0) {
                int progressStep;
                // Integer steps with the divisor 8: actionPose 0 gives 0, 2 gives 1, 3 gives 2, 4
                // gives 3, and 6 gives 4, which is clamped to the last image.
                progressStep = (actionPose * 6 / RotateFitTimeMaxCount);

                if (progressStep >= progressResIds.length) {
                    progressStep = progressResIds.length - 1;
                }
                moveImageView.setImageResource(progressResIds[progressStep]);
            } else {
                moveImageView.setImageResource(R.drawable.state_move);
            }
        }
        if (pointImageView != null) {
            if (posState == DeviceMotion.PositionState_NotGood) {
                pointImageView.setAlpha(1f);
                pointImageView.setImageResource(R.drawable.state_point_red);
            } else {
                // Reads the margin just computed by updateMoveParams when the marker view exists,
                // and otherwise the one set in the constructor.
                int moveLeftMargin = moveLayoutParams.leftMargin;
                if (rotateState == DeviceMotion.RotateState_OK) {
                    pointImageView.setAlpha(1f);
                    pointImageView.setImageResource(R.drawable.state_point_blue);
                    pointImageView.setAlpha(1f);
                } else if (moveLeftMargin >= moveBlueStartX && moveLeftMargin <= moveBlueEndX) {
                    pointImageView.setAlpha(1f);
                    pointImageView.setImageResource(R.drawable.state_point);
                } else {
                    // 离蓝色区域越远越透明
                    float xOffset;
                    float xOffsetMax_Min;
                    // The side is chosen against moveGoodX, and the distance is taken from the
                    // nearer blue edge. Example: margin 430 gives offset 400 of 830, percent ≈
                    // 0.518 and alpha ≈ 0.71, while margin 0 gives alpha 0.4.
                    if (moveLeftMargin > moveGoodX) {
                        xOffset = Math.abs(moveLeftMargin - moveBlueEndX);
                        xOffsetMax_Min = moveMaxX - moveBlueEndX;
                    } else {
                        xOffset = Math.abs(moveBlueStartX - moveLeftMargin);
                        xOffsetMax_Min = moveBlueStartX - moveMinX;
                    }
                    // Percent falls from 1 at the blue edge to 0 at the far limit, so alpha runs
                    // from 1.0 down to 0.4. On the right, margin 898 gives offset 8 of 10 and
                    // alpha 0.52.
                    float percent = (xOffsetMax_Min - xOffset) / xOffsetMax_Min;
                    float alpha = 0.4f + 0.6f * percent;

                    pointImageView.setAlpha(alpha);
                    pointImageView.setImageResource(R.drawable.state_point);
                }
            }
        }
    }

    /**
     * Stores the position state and raw values and, on a change, maps posRawVal[2] to
     * pitchPercent. It always returns 0 and does not touch the views. Inside the clamp the formula
     * reduces to raw / MaxPitchVary, so 1.471 gives 0.5.
     */
    @Override
    public int onRefreshPostionState(int posState,  float[] posRawVal) {
        if (containerView.getVisibility() != View.VISIBLE) {
            return 0;
        }
        // Compared before the stored copies are overwritten, so the test sees the previous
        // callback's values.
        boolean needPosChange = needResponsePosChange(posState, posRawVal, this.posState,  this.posRawVal, true);
        this.posState = posState;
        this.posRawVal[0] = posRawVal[0];
        this.posRawVal[1] = posRawVal[1];
        this.posRawVal[2] = posRawVal[2];
        if (needPosChange) {
            if (posRawVal[2] > MaxPitchVary) {
                pitchPercent = 1;
            } else if (posRawVal[2] < -MaxPitchVary) {
                pitchPercent = -1;
            } else {
                pitchPercent = (posRawVal[2] + MaxPitchVary) / MaxPitchVary - 1f;
            }
        }
        return 0;
    }

    /**
     * True when the state differs, when the percent moved by more than 0.1, or, with
     * checkRotateFitCount set, when the fit count changed.
     */
    public static boolean needResponseRotateChange(int rotateState, float rotatePercent, int rotateFitCount, int _rotateState, float _rotatePercent, int _rotateFitCount, boolean checkRotateFitCount) {
        if (rotateState != _rotateState) {
            return true;
        }
        if (Math.abs(rotatePercent - _rotatePercent) > 0.1f) {
            return true;
        }
        if (checkRotateFitCount) {
            if (rotateFitCount != _rotateFitCount) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stores every value for updateIndicatorView. It writes a WsUtil.warn line only when the state
     * changed or the percent moved by more than 0.1; the fit count is not checked because false is
     * passed. Always returns 0.
     */
    @Override
    public int onDeviceRotateAngle(int rotateState, float rotatePercent,
                                   int rotateFitCount, // 位置正确累计的次数
                                   float[] rotateAngle) {
        if (containerView.getVisibility() != View.VISIBLE) {
            return 0;
        }
        boolean needRotateChange = needResponseRotateChange(rotateState, rotatePercent, rotateFitCount, this.rotateState, this.rotatePercent, this.rotateFitCount, false);
        this.rotateState = rotateState;
        this.rotatePercent = rotatePercent;
        this.rotateFitCount = rotateFitCount;
        this.rotateAngle[0] = rotateAngle[0];
        this.rotateAngle[1] = rotateAngle[1];
        this.rotateAngle[2] = rotateAngle[2];
        if (needRotateChange) {
            WsUtil.warn("rotate: " + rotateState + "," + rotatePercent + ";(" + rotateAngle[0] + "," + rotateAngle[1] + "," + rotateAngle[2] + ")");
        }
        return 0;
    }
}
