/*
 * Runs stitching work on the process-wide SticherNative instance through one background thread, so
 * queued calls execute one at a time in submission order. getInstance creates the executor once
 * and sets the native stitcher's intermediate folder; releaseInstance shuts the thread down and
 * clears the singleton, so the next getInstance builds and configures a fresh one. Queued calls
 * return Futures that resolve to 0 once the native call finishes, while the parameter, prediction,
 * size and listener methods call the native object directly on the caller's thread.
 */
package com.milelin.qjxiuandr.shoot;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SticherExecutor {

    private static SticherExecutor stitchExecutor;

    final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static SticherExecutor getInstance(SticherNative.SticherConfig config, StitcherFolderConfig folderConfig, Context act) {
        // Arguments matter only on the first call; once an instance exists they are ignored.
        if (stitchExecutor == null) {
            StitcherFolderConfig usedFolderConfig = folderConfig;
            if (folderConfig == null) {
                usedFolderConfig = new DefaultStitcherFolderConfig();
            }
            stitchExecutor = new SticherExecutor();
            SticherNative sticherInstance = SticherNative.getInstance(config);
            sticherInstance.setIntermediateDir(usedFolderConfig.getApplicationIntermediaDir(act).getAbsolutePath());
        }
        return stitchExecutor;
    }

    public void resetSticherParamWithMaxpixel(int maxpixel, double ratio) {
        SticherNative stitchInst = SticherNative.getInstance(null);
        SticherNative.SticherConfig config = stitchInst.getUsingCfg();
        SticherNative.SticherConfig defaultConf = SticherNative.SticherConfig.defaultConfig();
        // Only the outlier thresholds come from the defaults, scaled by ratio and truncated, e.g.
        // 30 with ratio 1.5 gives 45; all other values are taken from the config currently in use.
        defaultConf.outliar_xthreshold = (int) (defaultConf.outliar_xthreshold * ratio);
        defaultConf.outliar_ythreshold = (int) (defaultConf.outliar_ythreshold * ratio);

        stitchInst.resetSticherParam(config.count_threshold, defaultConf.outliar_xthreshold, defaultConf.outliar_ythreshold,
                config.principal_ratio, config.pricipal_min_size_threshold, config.cube_normalize, config.cube_save6pic,
                config.previewsize);
    }

    public static void releaseInstance() {
        if (stitchExecutor != null) {
            // shutdown lets already queued tasks finish but rejects new submissions to this
            // instance.
            stitchExecutor.executor.shutdown();
            stitchExecutor = null;
        }
    }

    public void setOpenExposureGain(int value) {
        // The Future is discarded, so callers cannot wait for this call or see its failure.
        executor.submit(() -> {
            SticherNative stitchInst = SticherNative.getInstance(null);
            stitchInst.setOpenExposureGain(value);
            return 0;
        });
    }

    public Future<Integer> resetState() {
        return executor.submit(() -> {
            SticherNative stitchInst = SticherNative.getInstance(null);
            stitchInst.resetState();
            return 0;
        });
    }

    public Future<Integer> addMat(String imagepath, float yaw, float pitch) {
        // Stitch index defaults to 0.
        return addMat(imagepath, yaw, pitch, 0);
    }

    public Future<Integer> addMat(String imagepath, float yaw, float pitch, int stitchidx) {
        return executor.submit(() -> {
            SticherNative stitchInst = SticherNative.getInstance(null);
            stitchInst.addMat(imagepath, yaw, pitch, stitchidx);
            return 0;
        });
    }

    public Future<Integer> outputToFile(String filePath, int rotate, int cubeContentWidth) {
        // An empty placeholder path is passed when none is given.
        return outputToFile(filePath, rotate, cubeContentWidth, "");
    }

    public Future<Integer> outputToFile(String filePath, int rotate, int cubeContentWidth, String cubePanoFilePlaceholderPath) {
        return executor.submit(() -> {
            SticherNative stitchInst = SticherNative.getInstance(null);
            stitchInst.outputToFile(filePath, rotate, cubeContentWidth, cubePanoFilePlaceholderPath);
            return 0;
        });
    }

    public Future<Integer> releaseResource() {
        return executor.submit(() -> {
            SticherNative stitchInst = SticherNative.getInstance(null);
            stitchInst.releaseResource();
            return 0;
        });
    }

    /**
     * return angle that not a round of panorama photo
     */
    public float predictNotRoundPanoAngle() {
        SticherNative stitchInst = SticherNative.getInstance(null);
        return stitchInst.predictNotRoundPanoAngle();
    }

    public int getOutCubeSize() {
        SticherNative stitchInst = SticherNative.getInstance(null);
        return stitchInst.getOutCubeSize();
    }

    public int calcuCubeContentWidth() {
        float contentAngle = predictNotRoundPanoAngle();
        // Scales the cube size by the predicted angle over 90 degrees, e.g. size 1024 and 45
        // degrees gives 512, truncated to int.
        return (int) (getOutCubeSize() * contentAngle / 90);
    }

    public void setStitchListener(StitchListener listener) {
        SticherNative stitchInst = SticherNative.getInstance(null);
        stitchInst.setStitchListener(listener);
    }

}
