/*
 * Scores how closely the phone's current pose matches a configured target. A DeviceSensorMonitor
 * created here reports each gravity or gyroscope update to onDeviceSensorChange. Once a
 * FitPoseConfig is set, that method compares the length-normalized gravity vector and the
 * accumulated gyroscope angles against perfect values and deviations, axis by axis. It writes the
 * scores into one reused PoseResult and then calls the registered DevicePoseMonitorListener.
 * onResume must be called for sensor events to arrive, and onPause stops them.
 */
package com.milelin.qjxiuandr.shoot;

import android.content.Context;

import java.text.DecimalFormat;

public class DevicePoseMonitor implements DeviceSensorMonitor.DeviceSensorMonitorListener {
    /**
     * Created per instance with this object registered as its listener, so every sensor update and
     * every gyroscope reset ends up in onDeviceSensorChange.
     */
    private final DeviceSensorMonitor deviceSensorMonitor;
    /**
     * Null until setPoseConfig. While it is null, sensor events leave poseResult untouched and the
     * listener is not called. Its fields are read on every event, so changing them takes effect at
     * the next update.
     */
    private FitPoseConfig poseConfig;
    /**
     * One instance, overwritten in place on each scored event and handed out by the listener and
     * getPoseResult, so holders see the latest values rather than a snapshot. Before the first
     * scored event every flag is false and every percent is 0.
     */
    private final PoseResult poseResult = new PoseResult();
    private DevicePoseMonitorListener devicePoseMonitorListener;

    public DevicePoseMonitor(Context context) {
        deviceSensorMonitor = new DeviceSensorMonitor(context);
        deviceSensorMonitor.setDeviceSensorMonitorListener(this);
    }

    public void onResume() {
        deviceSensorMonitor.onResume();
    }

    public void onPause() {
        deviceSensorMonitor.onPause();
    }

    private String floatTrimStr(float v) {
        // The pattern keeps at most two decimals and drops trailing zeros, so 9.806f prints as
        // 9.81 and 0.5f as 0.5.
        return new DecimalFormat("#.##").format(v);
    }

    /**
     * Reports the fit flags from the last scored event, the raw gravity length with the normalized
     * components, and the accumulated rotation in degrees, one group per line.
     */
    public String getDebugInfo() {
        PoseResult poseResult = getPoseResult();
        String fitInfo = "gravityFit(" + poseResult.gravityXFit + "," + poseResult.gravityYFit + "," + poseResult.gravityZFit + ")";
        fitInfo += "\n" + "rotateFit(" + poseResult.rotateXFit + "," + poseResult.rotateYFit + "," + poseResult.rotateZFit + ")";
        float[] val = getLatestGravityValue();
        // Before any gravity event the vector is all zero, so total is 0 and the three normalized
        // components become NaN.
        float total = (float) Math.sqrt(val[0] * val[0] + val[1] * val[1] + val[2] * val[2]);
        float x = val[0] / total;
        float y = val[1] / total;
        float z = val[2] / total;
        fitInfo += "\n" + "gravityTotal: " + floatTrimStr(total) + "; gravityValue(" + floatTrimStr(x) + "," + floatTrimStr(y) + "," + floatTrimStr(z) + ")";
        val = getLatestGyroscopeRotation();
        fitInfo += "\n" + "rotationValue(" + floatTrimStr(val[0]) + "," + floatTrimStr(val[1]) + "," + floatTrimStr(val[2]) + ")";
        return fitInfo;
    }

    /**
     * Only stores the reference. Nothing is rescored until the next sensor event or gyroscope
     * reset.
     */
    public void setPoseConfig(FitPoseConfig devicePoseConfig) {
        this.poseConfig = devicePoseConfig;
    }

    public FitPoseConfig getPoseConfig() {
        return this.poseConfig;
    }

    public PoseResult getPoseResult() {
        return this.poseResult;
    }

    /**
     * The array returned is the monitor's own field, refilled in place by later gravity events.
     */
    public float[] getLatestGravityValue() {
        // 重力最新值
        return deviceSensorMonitor.getLatestGravityValue();
    }

    public float[] getLatestGyroscopeRotation() {
        // 陀螺仪转动的最近一个值，3个方向
        return deviceSensorMonitor.getLatestGyroscopeRotation();
    }

    /**
     * The monitor zeroes its angles and then calls onDeviceSensorChange synchronously. With a
     * config set, the result is rescored and the listener notified before this returns.
     */
    public void resetLatestGyroscopeRotation() {
        deviceSensorMonitor.resetLatestGyroscopeRotation();
    }

    public void setDevicePoseMonitorListener(DevicePoseMonitorListener devicePoseMonitorListener) {
        this.devicePoseMonitorListener = devicePoseMonitorListener;
    }

    /**
     * Returns exactly 1 when value is strictly within deviation of perfect; otherwise 1 plus the
     * signed offset relative to perfect, that is value / perfect. Example: value 0.5, perfect 0.8,
     * deviation 0.1 gives 1 - 0.3 / 0.8 = 0.625; twice perfect gives 2, not 1.
     */
    private float getFitPercent(float value, float perfect, float deviation) {
        float offset = value - perfect;
        boolean isFit = false;
        // The comparison is strict: an offset exactly equal to the deviation is outside the band
        // and falls through to the ratio.
        if (Math.abs(offset) < deviation) {
            isFit = true;
        }
        if (isFit) {
            return 1f;
        }
        // Example: perfect 0, deviation 0.1, value 0.3 gives 1.3, and value -0.3 gives 0.7.
        if (Math.abs(perfect) < DeviceSensorMonitor.EPSILON) {
            // 参考值本身为0，无法按比例计算
            return 1 + offset;
        }
        return 1 + offset / perfect;
    }

    private void setGravityPoseResult(FitPoseConfig config, DeviceSensorMonitor deviceSensorMonitor, PoseResult poseResult) {
        // 重力处理一下，有时某个值跳动太厉害
        // 尝试规整为总重为1，再与经验值比较
        float[] val = deviceSensorMonitor.getLatestGravityValue();
        // If the stored vector is all zero, the components become NaN, getFitPercent returns NaN,
        // and the fit flag is false for every judged axis. For scale, raw (0, 9.8, 0) normalizes
        // to (0, 1, 0).
        float total = (float) Math.sqrt(val[0] * val[0] + val[1] * val[1] + val[2] * val[2]);
        if (config.judgeGravityX) {
            float x = val[0] / total;
            poseResult.gravityXPercent = getFitPercent(x, config.gravityXPerfect, config.gravityXDeviation);
            // Fit means the percent is within EPSILON of 1, which matches the exact 1 that
            // getFitPercent returns inside the deviation band.
            poseResult.gravityXFit = Math.abs(poseResult.gravityXPercent - 1) < DeviceSensorMonitor.EPSILON;
        } else {
            // An axis that is not judged is forced to fit with percent 1, so it reads the same as
            // a perfectly matched axis.
            poseResult.gravityXFit = true;
            poseResult.gravityXPercent = 1;
        }
        if (config.judgeGravityY) {
            float y = val[1] / total;
            poseResult.gravityYPercent = getFitPercent(y, config.gravityYPerfect, config.gravityYDeviation);
            poseResult.gravityYFit = Math.abs(poseResult.gravityYPercent - 1) < DeviceSensorMonitor.EPSILON;
        } else {
            poseResult.gravityYFit = true;
            poseResult.gravityYPercent = 1;
        }
        if (config.judgeGravityZ) {
            float z = val[2] / total;
            poseResult.gravityZPercent = getFitPercent(z, config.gravityZPerfect, config.gravityZDeviation);
            poseResult.gravityZFit = Math.abs(poseResult.gravityZPercent - 1) < DeviceSensorMonitor.EPSILON;
        } else {
            poseResult.gravityZFit = true;
            poseResult.gravityZPercent = 1;
        }
    }

    /**
     * Gyroscope values are the accumulated turn in degrees since the last reset, compared raw
     * without normalization, so perfect and deviation are in degrees. Example: perfect 90,
     * deviation 5, angle 60 gives percent 60 / 90 ≈ 0.667 and fit false; angle 87 gives 1 and fit
     * true.
     */
    private void setRotatePoseResult(FitPoseConfig config, DeviceSensorMonitor deviceSensorMonitor, PoseResult poseResult) {
        float[] val = deviceSensorMonitor.getLatestGyroscopeRotation();
        if (config.judgeRotateX) {
            poseResult.rotateXPercent = getFitPercent(val[0], config.rotateXPerfect, config.rotateXDeviation);
            poseResult.rotateXFit = Math.abs(poseResult.rotateXPercent - 1) < DeviceSensorMonitor.EPSILON;
        } else {
            poseResult.rotateXPercent = 1;
            poseResult.rotateXFit = true;
        }
        if (config.judgeRotateY) {
            poseResult.rotateYPercent = getFitPercent(val[1], config.rotateYPerfect, config.rotateYDeviation);
            poseResult.rotateYFit = Math.abs(poseResult.rotateYPercent - 1) < DeviceSensorMonitor.EPSILON;
        } else {
            poseResult.rotateYPercent = 1;
            poseResult.rotateYFit = true;
        }
        if (config.judgeRotateZ) {
            poseResult.rotateZPercent = getFitPercent(val[2], config.rotateZPerfect, config.rotateZDeviation);
            poseResult.rotateZFit = Math.abs(poseResult.rotateZPercent - 1) < DeviceSensorMonitor.EPSILON;
        } else {
            poseResult.rotateZPercent = 1;
            poseResult.rotateZFit = true;
        }
    }

    /**
     * Runs for every monitor notification, including resets. Gravity is scored before rotation
     * into the same PoseResult, and the listener receives that shared object after both are
     * written.
     */
    @Override
    public void onDeviceSensorChange(DeviceSensorMonitor sender) {
        if (poseConfig == null) {
            return;
        }
        setGravityPoseResult(poseConfig, sender, poseResult);
        setRotatePoseResult(poseConfig, sender, poseResult);
        if (devicePoseMonitorListener != null) {
            devicePoseMonitorListener.onDevicePoseChange(this, poseResult);
        }
    }

    /**
     * The result passed is the shared PoseResult, so a listener that keeps it sees it change on
     * later events.
     */
    public interface DevicePoseMonitorListener {
        void onDevicePoseChange(DevicePoseMonitor sender, PoseResult result);
    }

    /**
     * Mutable settings, read field by field on each event. The judge flags default to false, so a
     * new config judges no axis and every axis reports fit with percent 1.
     */
    public static class FitPoseConfig {
        // 重力
        public float minGravityChange; // 重力应用的最小位移变化

        /**
         * For each axis: whether to judge it, the target value, and the half-width of the accepted
         * band. Gravity targets are components of the unit-length gravity vector, so they lie
         * between -1 and 1.
         */
        public boolean judgeGravityX;
        public float gravityXPerfect;
        public float gravityXDeviation;

        public boolean judgeGravityY;
        public float gravityYPerfect;
        public float gravityYDeviation;

        public boolean judgeGravityZ;
        public float gravityZPerfect;
        public float gravityZDeviation;
        // 陀螺仪
        public float minRotateChange; // 陀螺仪应用的最小位移变化

        /**
         * Rotation targets and deviations are in degrees of accumulated gyroscope turn.
         */
        public boolean judgeRotateX;
        public float rotateXPerfect;
        public float rotateXDeviation;

        public boolean judgeRotateY;
        public float rotateYPerfect;
        public float rotateYDeviation;

        public boolean judgeRotateZ;
        public float rotateZPerfect;
        public float rotateZDeviation;
    }

    /**
     * Per axis, percent is 1 when the axis is unjudged or inside its band. Otherwise it is value /
     * perfect, or 1 + offset when perfect is near zero. The fit flag is true when percent is
     * within EPSILON of 1.
     */
    public static class PoseResult {
        public boolean gravityXFit;
        public float gravityXPercent;
        public boolean gravityYFit;
        public float gravityYPercent;
        public boolean gravityZFit;
        public float gravityZPercent;

        public boolean rotateXFit;
        public float rotateXPercent;
        public boolean rotateYFit;
        public float rotateYPercent;
        public boolean rotateZFit;
        public float rotateZPercent;
    }
}
