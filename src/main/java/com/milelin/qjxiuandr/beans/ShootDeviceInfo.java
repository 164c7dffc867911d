package com.milelin.qjxiuandr.beans;

import java.io.Serializable;

/**
 * The screen and device a pano was shot on, stored in pano-info.json.
 */
public class ShootDeviceInfo implements Serializable {
    private int screenWidth;
    private int screenHeight;
    private String deviceInfo;

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
