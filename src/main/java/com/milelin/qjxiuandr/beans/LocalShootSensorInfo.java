/*
 * Serializable holder of four float arrays: gravity and rotation at shoot start and at frame
 * capture. Setters keep the given array references. LocalPanoInfo.addShootImageSensorInfo reads
 * the first three elements of each captured array.
 */
package com.milelin.qjxiuandr.beans;

import java.io.Serializable;

public class LocalShootSensorInfo implements Serializable {

    private float[] startGravity;

    private float[] startRotation;

    /**
     * Null until set; its first three values become one gravity entry.
     */
    private float[] capturedGravity;

    private float[] capturedRotation;

    public float[] getStartGravity() {
        return startGravity;
    }

    public void setStartGravity(float[] startGravity) {
        this.startGravity = startGravity;
    }

    public float[] getStartRotation() {
        return startRotation;
    }

    public void setStartRotation(float[] startRotation) {
        this.startRotation = startRotation;
    }

    public float[] getCapturedGravity() {
        return capturedGravity;
    }

    public void setCapturedGravity(float[] capturedGravity) {
        this.capturedGravity = capturedGravity;
    }

    public float[] getCapturedRotation() {
        return capturedRotation;
    }

    public void setCapturedRotation(float[] capturedRotation) {
        this.capturedRotation = capturedRotation;
    }
}
