/*
 * Adds a capture size, a preview size and an areaAF value to the camera identity inherited from
 * CameraIdInfo.
 */
package com.milelin.qjxiuandr.beans;

public class ShootCameraInfo extends CameraIdInfo {
    private int[] cameraCaptureSize;
    private int[] cameraPreviewSize;
    private Integer areaAF;

    public int[] getCameraCaptureSize() {
        return cameraCaptureSize;
    }

    /**
     * Stores the caller's array itself, not a copy, so later changes to that array show through
     * the getter.
     */
    public void setCameraCaptureSize(int[] cameraCaptureSize) {
        this.cameraCaptureSize = cameraCaptureSize;
    }

    public int[] getCameraPreviewSize() {
        return cameraPreviewSize;
    }

    public void setCameraPreviewSize(int[] cameraPreviewSize) {
        this.cameraPreviewSize = cameraPreviewSize;
    }

    public Integer getAreaAF() {
        return areaAF;
    }

    public void setAreaAF(Integer areaAF) {
        this.areaAF = areaAF;
    }
}
