/*
 * Holds the state of one shooting session: whether shooting is under way, the next shot index, two
 * rotation angles, and the LocalPanoBean that supplies the session's shot and output files. The
 * bean is created from the current time formatted by DateUtil, both at construction and on reset.
 */
package com.milelin.qjxiuandr.shoot;

import android.content.Context;

import com.milelin.comm.utils.DateUtil;
import com.milelin.qjxiuandr.beans.LocalPanoBean;

import java.io.File;
import java.util.Calendar;

public class ShootState {

    private boolean isShooting;

    private int nextShootIdx;

    private double rotateDegree;

    private double curRotateDegree;

    private LocalPanoBean localPanoBean;

    public ShootState(Context context) {
        localPanoBean = LocalPanoBean.createLocalPanoBean(context, DateUtil.formatAsFileYmdHms(Calendar.getInstance()));
    }

    public File saveFileWithIdx(int idx) {
        return localPanoBean.getShootFileWithIdx(idx);
    }

    public File getOutputFile(int panotype) {
        // Type 1 (cube) returns the bean's placeholder path rather than a ready file; any other
        // value returns the flat panorama file.
        if ( panotype == 1 ) {
            return new File(localPanoBean.getCubePanoFilePlaceholderPath());
        }
        return localPanoBean.getPanoFile();
    }

    public void reset(Context context) {
        // Starts a new bean and zeroes the index and both angles; the isShooting flag is left
        // unchanged.
        localPanoBean = LocalPanoBean.createLocalPanoBean(context, DateUtil.formatAsFileYmdHms(Calendar.getInstance()));
        nextShootIdx = 0;
        rotateDegree = 0;
        curRotateDegree = 0;
    }

    public boolean isShooting() {
        return isShooting;
    }

    public void setShooting(boolean shooting) {
        isShooting = shooting;
    }

    public int getNextShootIdx() {
        return nextShootIdx;
    }

    public void setNextShootIdx(int nextShootIdx) {
        this.nextShootIdx = nextShootIdx;
    }

    public double getRotateDegree() {
        return rotateDegree;
    }

    public void setRotateDegree(double rotateDegree) {
        this.rotateDegree = rotateDegree;
    }

    public double getCurRotateDegree() {
        return curRotateDegree;
    }

    public void setCurRotateDegree(double curRotateDegree) {
        this.curRotateDegree = curRotateDegree;
    }

    public LocalPanoBean getLocalPanoBean() {
        return localPanoBean;
    }
}
