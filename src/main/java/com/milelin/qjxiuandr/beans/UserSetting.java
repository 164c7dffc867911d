/*
 * Serializable holder of per-user settings whose getters and setters only read and write fields,
 * with no checking. cameraResolution is meant to carry one of the three constants, but its setter
 * accepts any int. Because the class is Serializable, renaming or retyping a field affects reading
 * instances that were serialized before.
 */
package com.milelin.qjxiuandr.beans;

import java.io.Serializable;

public class UserSetting implements Serializable {
    /**
     * Equals the int default, so a fresh or never-set instance reads as CameraResolutionNotDefine.
     */
    public static final int CameraResolutionNotDefine = 0;
    public static final int CameraResolutionHigh = 1;
    public static final int CameraResolutionStandard = 2;
    private int cameraResolution;
    /**
     * An int, not a boolean, so any value is allowed; it starts at 0.
     */
    private int closeStitchExposure;
    /**
     * Like the other boolean switches, false until set.
     */
    private boolean highQualityMode;
    private boolean manualShootMode;
    private boolean autoDeleteLocalWhileUploaded;
    /**
     * lastLoginName and deviceId are null until set.
     */
    private String lastLoginName;
    private boolean showedPrivacyDialog;
    private String deviceId;

    public int getCameraResolution() {
        return cameraResolution;
    }

    public void setCameraResolution(int cameraResolution) {
        this.cameraResolution = cameraResolution;
    }

    public int getCloseStitchExposure() {
        return closeStitchExposure;
    }

    public void setCloseStitchExposure(int closeStitchExposure) {
        this.closeStitchExposure = closeStitchExposure;
    }

    public boolean isHighQualityMode() {
        return highQualityMode;
    }

    public void setHighQualityMode(boolean highQualityMode) {
        this.highQualityMode = highQualityMode;
    }

    public boolean isManualShootMode() {
        return manualShootMode;
    }

    public void setManualShootMode(boolean manualShootMode) {
        this.manualShootMode = manualShootMode;
    }

    public boolean isAutoDeleteLocalWhileUploaded() {
        return autoDeleteLocalWhileUploaded;
    }

    public void setAutoDeleteLocalWhileUploaded(boolean autoDeleteLocalWhileUploaded) {
        this.autoDeleteLocalWhileUploaded = autoDeleteLocalWhileUploaded;
    }

    public String getLastLoginName() {
        return lastLoginName;
    }

    public void setLastLoginName(String lastLoginName) {
        this.lastLoginName = lastLoginName;
    }

    public boolean isShowedPrivacyDialog() {
        return showedPrivacyDialog;
    }

    public void setShowedPrivacyDialog(boolean showedPrivacyDialog) {
        this.showedPrivacyDialog = showedPrivacyDialog;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
