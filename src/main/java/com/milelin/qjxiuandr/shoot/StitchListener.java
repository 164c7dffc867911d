/*
 * Callback passed to SticherNative through SticherExecutor.setStitchListener to receive stitching
 * progress.
 */
package com.milelin.qjxiuandr.shoot;

public interface StitchListener {
    void onStitchProgress(int progress);
}
