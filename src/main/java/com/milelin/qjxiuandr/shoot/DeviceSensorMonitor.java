/*
 * Collects the phone's gravity vector and its accumulated gyroscope turn. Between onResume and
 * onPause it listens at game rate to the gravity sensor and, when the device has one, the
 * gyroscope. Gravity events copy the newest vector. Gyroscope events integrate angular speed over
 * the time since the previous event into per-axis degrees. After each update the single registered
 * listener is called with this monitor and reads the fixed arrays, which are updated in place and
 * returned directly.
 */
package com.milelin.qjxiuandr.shoot;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class DeviceSensorMonitor {
    /**
     * Tolerance for near-zero values. Here the gyroscope skips an event whose speed magnitude is
     * below it, and DevicePoseMonitor uses it to test whether a percent equals 1.
     */
    public static final double EPSILON = 1e-6;
    /**
     * SensorEvent timestamps are in nanoseconds, and multiplying by this gives seconds: 20,000,000
     * ns becomes 0.02 s.
     */
    private static final float NS2S = 1.0f / 1000000000.0f;

    private final SensorManager sensorManager;
    private DeviceSensorMonitorListener deviceSensorMonitorListener;

    private final float[] latestGravityValue = new float[3];
    /**
     * Degrees turned per axis since construction or the last reset. onPause stops accumulation but
     * does not clear it.
     */
    private final float[] latestGyroscopeRotation = new float[3];

    public DeviceSensorMonitor(Context ctx) {
        sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setDeviceSensorMonitorListener(DeviceSensorMonitorListener deviceSensorMonitorListener) {
        this.deviceSensorMonitorListener = deviceSensorMonitorListener;
    }

    public float[] getLatestGravityValue() {
        // 重力最新值
        return latestGravityValue;
    }

    public float[] getLatestGyroscopeRotation() {
        // 陀螺仪转动的最近一个值，3个方向
        return latestGyroscopeRotation;
    }

    /**
     * Zeroes the angles in place, then notifies the listener synchronously so dependents rescore
     * at once.
     */
    public void resetLatestGyroscopeRotation() {
        latestGyroscopeRotation[0] = 0;
        latestGyroscopeRotation[1] = 0;
        latestGyroscopeRotation[2] = 0;
        if (deviceSensorMonitorListener != null) {
            deviceSensorMonitorListener.onDeviceSensorChange(this);
        }
    }

    public boolean isGyroscopeSensorExist() {
        return sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    public void onResume() {
        // Gravity is registered without the existence check that is applied to the gyroscope
        // below.
        sensorManager.registerListener(gravityListener, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_GAME);
        if (isGyroscopeSensorExist()) {
            sensorManager.registerListener(gyroListener, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void onPause() {
        sensorManager.unregisterListener(gravityListener);
        sensorManager.unregisterListener(gyroListener);
        // Clearing the baseline makes the first gyroscope event after resuming only record its
        // timestamp, so the paused interval is never integrated as one large step.
        gyroLatestTimestamp = null;
    }

    SensorEventListener gravityListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
                latestGravityValue[0] = event.values[0];
                latestGravityValue[1] = event.values[1];
                latestGravityValue[2] = event.values[2];
                if (deviceSensorMonitorListener != null) {
                    deviceSensorMonitorListener.onDeviceSensorChange(DeviceSensorMonitor.this);
                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Timestamp of the previous gyroscope event. It is null until one arrives, so the first event
     * only sets the baseline.
     */
    private Long gyroLatestTimestamp;
    SensorEventListener gyroListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                if (gyroLatestTimestamp != null) {
                    float dT = (event.timestamp - gyroLatestTimestamp) * NS2S;
                    float axisX = event.values[0];
                    float axisY = event.values[1];
                    float axisZ = event.values[2];

                    double omegaMagnitude = Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
                    // Near-zero speed: the baseline still moves forward, but nothing is added and
                    // the listener is not called.
                    if (omegaMagnitude < EPSILON) {
                        gyroLatestTimestamp = event.timestamp;
                        return;
                    }
                    // axis X
                    if (Math.abs(event.values[0]) >= 0.10) {
                        latestGyroscopeRotation[0] += axisX * dT * 180 / Math.PI;
                    }
                    // axis Y
                    if (Math.abs(event.values[1]) >= 0.10) {
                        latestGyroscopeRotation[1] += axisY * dT * 180 / Math.PI;
                    }
                    // axis Z
                    if (Math.abs(event.values[2]) >= 0.10) {
                        latestGyroscopeRotation[2] += axisZ * dT * 180 / Math.PI;
                    }

                    // Notified whenever the magnitude passed the EPSILON test, even if every axis
                    // fell below 0.10 and no angle changed.
                    if (deviceSensorMonitorListener != null) {
                        deviceSensorMonitorListener.onDeviceSensorChange(DeviceSensorMonitor.this);
                    }
                }
                // Set after integrating, so the next dT is measured from this event.
                gyroLatestTimestamp = event.timestamp;
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    public interface DeviceSensorMonitorListener {
        void onDeviceSensorChange(DeviceSensorMonitor sender);
    }
}
