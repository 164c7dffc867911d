package com.milelin.qjxiuandr.beans;

import java.io.Serializable;

/**
 * One pose or gravity reading of a shot, stored in pano-info.json, one per picture.
 */
public class PanoPos implements Serializable {
    private float rx;
    private float ry;
    private float rz;

    public static PanoPos fromXYZ(float x, float y, float z) {
        PanoPos p = new PanoPos();
        p.rx = x;
        p.ry = y;
        p.rz = z;
        return p;
    }

    public float getRx() {
        return rx;
    }

    public float getRy() {
        return ry;
    }

    public float getRz() {
        return rz;
    }
}
