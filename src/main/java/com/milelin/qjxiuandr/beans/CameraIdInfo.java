/*
 * Serializable record of one camera's properties: its id, infos for the physical cameras grouped
 * under it, support level, facing, and float arrays of focal lengths, field of view and sensor
 * size. Setters store the given array and list references without copying them.
 */
package com.milelin.qjxiuandr.beans;

import java.io.Serializable;
import java.util.List;

public class CameraIdInfo implements Serializable {

    private String cameraId;
    /**
     * Elements have this same type, so the records can nest; the list is null until set.
     */
    private List<CameraIdInfo> physicalCameraIdInfoList;

    /**
     * Boxed so that a value never set stays null rather than reading as 0.
     */
    private Integer hardwareSupportLevel;
    private Integer facing;

    private float[] focalLengths;
    private float[] cameraFov;
    private float[] sensorSize;

    public float[] getFocalLengths() {
        return focalLengths;
    }

    public void setFocalLengths(float[] focalLengths) {
        this.focalLengths = focalLengths;
    }

    public float[] getCameraFov() {
        return cameraFov;
    }

    public void setCameraFov(float[] cameraFov) {
        this.cameraFov = cameraFov;
    }

    public float[] getSensorSize() {
        return sensorSize;
    }

    public void setSensorSize(float[] sensorSize) {
        this.sensorSize = sensorSize;
    }

    public String getCameraId() {
        return cameraId;
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    public List<CameraIdInfo> getPhysicalCameraIdInfoList() {
        return physicalCameraIdInfoList;
    }

    public void setPhysicalCameraIdInfoList(List<CameraIdInfo> physicalCameraIdInfoList) {
        this.physicalCameraIdInfoList = physicalCameraIdInfoList;
    }

    public Integer getHardwareSupportLevel() {
        return hardwareSupportLevel;
    }

    public void setHardwareSupportLevel(Integer hardwareSupportLevel) {
        this.hardwareSupportLevel = hardwareSupportLevel;
    }

    public Integer getFacing() {
        return facing;
    }

    public void setFacing(Integer facing) {
        this.facing = facing;
    }
}
