/*
 * Turns gravity and gyroscope readings into levelness and rotation grades for a shooting screen.
 * The single shared instance needs onCreate to obtain the SensorManager before onResume registers
 * the listeners, and onPause removes them. The gravity listener grades how upright the device
 * stands. After resetAngle(true), the gyroscope listener integrates angular speed into rotateAngle
 * and measures the y-axis angle against RotateShootDegree. Both report to the one
 * DeviceMotionListener, and rotatefitcount counts on-target gyro samples until a not-good gravity
 * reading clears it.
 */
package com.milelin.qjxiuandr.shoot;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class DeviceMotion {
    /**
     * Sensor event timestamps are in nanoseconds; this factor scales a difference to seconds.
     */
    private static final float NS2S = 1E-9f;

    /**
     * Limits apply to gravity components divided by GRAVITY_EARTH, so 0.15 means 15% of g along an
     * axis.
     */
    public static final float PitchYawVaryGood = 0.15f; //(9.8m/s^2=1.0)
    public static final float PitchYawVaryBest = 0.08f; //(9.8m/s^2=1.0)
    /**
     * Deviation in percent: judgeRoateStateByPercent divides it by 100, so a percent within 0.01
     * of 1 counts as on target.
     */
    public static final float RotateShootDegreeDeviation = 1f;
    /**
     * Target y-axis rotation in degrees that judgeRotationPercent measures the integrated angle
     * against.
     */
    public static final int RotateShootDegree = -22;
    public static final int AutoStopShootCount = 16;
    /**
     * Integer arithmetic: 16 * 3 / 8 is 6.
     */
    public static final int FitShootCount = AutoStopShootCount * 3 / 8;
    /**
     * Gyro samples closer than this many seconds to the stored timestamp are dropped without
     * moving the timestamp, so the next sample spans the gap.
     */
    public static final double MIN_AVAILABLE_DT = 1E-06d;

    public static final int RotateState_Less = -1;
    public static final int RotateState_OK = 0;
    public static final int RotateState_More = 1;
    public static final int RotateState_ToLess = -2;
    public static final int RotateState_ToMore = 2;

    public static final int PositionState_NotGood = 0;
    public static final int PositionState_OK = 1;
    public static final int PositionState_Best = 2;
    private static DeviceMotion devieMotion;
    protected DeviceMotionListener listener;
    /**
     * Gyro samples graded OK since the last NotGood gravity reading; resetAngle does not clear it.
     */
    protected int rotatefitcount;
    SensorManager sensorManager;
    /**
     * Time of the last integrated gyro sample; null after resetAngle, so the next sample only sets
     * the baseline.
     */
    private Long timestamp;

    float[] rotateAngle = new float[3];
    /**
     * While false, gyro samples are ignored entirely, timestamp included.
     */
    protected boolean rotateInited = false;

    private DeviceMotion() {

    }

    /**
     * Lazily creates the one shared instance; sensorManager stays null until onCreate, so every
     * sensor method depends on onCreate being called first.
     */
    public static DeviceMotion getInstance() {
        if (devieMotion == null) {
            devieMotion = new DeviceMotion();
        }
        return devieMotion;
    }

    public void setDeviceMotionListener(DeviceMotionListener listener) {
        this.listener = listener;
    }

    public boolean isGyroscopeSensorExist() {
        return sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    public void onCreate(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void onResume() {
        // Gravity is registered in every case, the gyroscope only when the device has one.
        sensorManager.registerListener(gravityListener, sensorManager
                .getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_GAME);
        if (isGyroscopeSensorExist()) {
            sensorManager.registerListener(gyroListener, sensorManager
                            .getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                    SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void onPause() {
        sensorManager.unregisterListener(gravityListener);
        sensorManager.unregisterListener(gyroListener);
    }

    public void onDestroy() {
    }

    SensorEventListener gravityListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() != Sensor.TYPE_GRAVITY)
                return;
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            if (listener != null) {
                int state = judgeGravityState(x, y, z);
                float[] values = new float[]{x, y, z};
                // A NotGood level reading restarts the count of on-target rotation samples.
                if(state == PositionState_NotGood){
                    rotatefitcount = 0;
                }
                listener.onRefreshPostionState(state, values);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    SensorEventListener gyroListener = new SensorEventListener() {
        /**
         * Integrates the gyroscope angular speed (rad/s) of each axis into
         * {@code rotateAngle}, converted to degrees with 180/PI.
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() != Sensor.TYPE_GYROSCOPE)
                return;

            if (!rotateInited) {
                return;
            }
            if (timestamp != null) {
                // convert nanosecond to second.
                final float dT = (event.timestamp - timestamp) * NS2S;
                if(dT < MIN_AVAILABLE_DT){
                    return;
                }
                // Axis speeds below 0.1 rad/s are treated as noise and not integrated.
                float THRESHOLD = 0.1f;
                if (Math.abs(event.values[0]) >= THRESHOLD) {
                    // Example: 0.5 rad/s over 0.02 s adds about 0.573 degrees.
                    rotateAngle[0] += event.values[0] * dT * 180 / Math.PI;

                }
                if (Math.abs(event.values[1]) >= THRESHOLD) {
                    rotateAngle[1] += event.values[1] * dT * 180 / Math.PI;

                }
                if (Math.abs(event.values[2]) >= THRESHOLD) {
                    rotateAngle[2] += event.values[2] * dT * 180 / Math.PI;

                }

                if (listener != null) {
                    float percent = judgeRotationPercent(rotateAngle);
                    int state = judgeRoateStateByPercent(percent);
                    // The count grows on every OK sample and is not cleared when the state leaves
                    // OK.
                    if (state == RotateState_OK) {
                        rotatefitcount++;
                    }
                    listener.onDeviceRotateAngle(state,percent,
                            rotatefitcount, rotateAngle);
                }

                timestamp = event.timestamp;
            } else {
                timestamp = event.timestamp;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Zeroes the integrated angles and clears the timestamp; gyroInited decides whether later gyro
     * samples are integrated at all.
     */
    public void resetAngle(boolean gyroInited) {

        this.rotateInited = gyroInited;
        rotateAngle[0] = 0;
        rotateAngle[1] = 0;
        rotateAngle[2] = 0;
        timestamp = null;
    }

    /**
     * Grades the x component alone; y and z do not affect the result.
     */
    public static int judgeGravityXState(float x, float y, float z) {
        x = x / SensorManager.GRAVITY_EARTH;
        if (Math.abs(x) < PitchYawVaryBest) {
            return PositionState_Best;
        } else if (Math.abs(x) < PitchYawVaryGood) {
            return PositionState_OK;
        }
        return PositionState_NotGood;
    }

    public static int judgeGravityState(float x, float y, float z) {
        x = x / SensorManager.GRAVITY_EARTH;
        y = y / SensorManager.GRAVITY_EARTH;
        z = z / SensorManager.GRAVITY_EARTH;
        // Best needs x and z below 0.15 g and y above 0.95 g, so gravity points along +y; OK
        // relaxes y to above 0.9 g. Example: (0.5, 9.5, 0.3) normalizes to about (0.05, 0.97,
        // 0.03), which is Best.
        if (Math.abs(x) < PitchYawVaryGood && Math.abs(z) < PitchYawVaryGood
                && y > 0.95f) {
            return PositionState_Best;
        } else if (Math.abs(x) < PitchYawVaryGood
                && Math.abs(z) < PitchYawVaryGood && y > 0.9f) {
            return PositionState_OK;
        } else {
            return PositionState_NotGood;
        }
    }

    /**
     * Maps the integrated y angle to a ratio against -22 degrees. Strictly between -23 and -21
     * gives 1. Above -21 it is y/-22, so -11 gives 0.5 and +11 gives -0.5. Below -23 it is 1 -
     * (y+22)/22, so -33 gives 1.5. Exactly -21 or -23 matches no range and gives 0.
     */
    public static float judgeRotationPercent(float[] values) {
        float percent;
        if (values[1] > -1 + RotateShootDegree && values[1] < 1 + RotateShootDegree) {
            percent = 1;
        } else if (values[1] > 1 + RotateShootDegree) {
            percent = values[1] / RotateShootDegree;
        } else if (values[1] < -1 + RotateShootDegree) {
            percent = 1 + (values[1] - RotateShootDegree) / RotateShootDegree;
        } else {
            percent = 0;
        }
        return percent;
    }

    /**
     * Compares percent with 1: within 0.01 is OK, 0 or below is ToLess, 2 or above is ToMore,
     * otherwise above 1 is More and below 1 is Less. Example: 0.5 gives Less, 1.5 gives More, -0.5
     * gives ToLess.
     */
    public static int judgeRoateStateByPercent(float percent) {
        float deltaPercent = percent - 1;
        int state;
        if (Math.abs(deltaPercent) < RotateShootDegreeDeviation / 100d) {
            state = RotateState_OK;
        } else if (deltaPercent <= -1) {
            state = RotateState_ToLess;
        } else if (deltaPercent >= 1) {
            state = RotateState_ToMore;
        } else if (deltaPercent > RotateShootDegreeDeviation / 100d) {
            state = RotateState_More;
        } else {
            state = RotateState_Less;
        }

        return state;
    }

    /**
     * Receives both grades from the sensor listeners; the int results of both methods are
     * discarded by this class.
     */
    public interface DeviceMotionListener {

        /**
         * 设备的水平位置状态.
         * 返回的状态分为<br/>
         * 0: {@link #PositionState_NotGood} 不好的水平位置. <br/>
         * 1: {@link #PositionState_OK}  好的水平位置. <br/>
         * 2: {@link #PositionState_Best}  最佳的水平位置 <br/>
         * @param state 位置状态
         * @param values 重力传感器 x, y, z
         */
        int onRefreshPostionState(int state, float[] values);

        /**
         * 水平方向旋转角度. 根据 {@link #RotateShootDegree} 来设定具体的角度值.
         *
         * @param rotateState 1:过大于指定角度. 0:角度吻合. 2:表示即将达到指定角度. -1:角度太小. -2:将要变小
         */
        int onDeviceRotateAngle(int rotateState, float percent, int rotateFitCount, float[] values);

    }
}
