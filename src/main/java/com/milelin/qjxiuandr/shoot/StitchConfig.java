/*
 * Holds a serializable bundle of three integer stitching settings with no logic of its own.
 */
package com.milelin.qjxiuandr.shoot;

import java.io.Serializable;

public class StitchConfig implements Serializable {
    public int resolution;//0-自动选择，1-超高清，2-高清
    public int pano360ImageMaxPixel;
    public int pano720ImageMaxPixel;
}
