/*
 * Gives access to a set of native routines through one shared instance. The static block loads
 * eight shared libraries when the class is first initialized, so they are loaded before
 * getInstance returns or any native method runs. Every method except jnicallback is declared
 * native, so its work happens in the loaded libraries and not in Java. The private constructor
 * makes getInstance the only way to get an instance, and getInstance returns the same object after
 * its first call.
 */
package com.milelin.qjxiuandr.shoot;

public class SticherNative {
    private static SticherNative stitchNative;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static SticherNative getInstance() {
        if (stitchNative == null)
            stitchNative = new SticherNative();
        return stitchNative;
    }

    static {
        System.loadLibrary("x264");
        System.loadLibrary("avfilter");
        System.loadLibrary("avformat");
        System.loadLibrary("avutil");
        System.loadLibrary("swresample");
        System.loadLibrary("swscale");
        System.loadLibrary("avcodec");
        System.loadLibrary("qjxandrjni");
    }

    private SticherNative() {

    }

    /**
     * These methods have no Java body, so a call throws UnsatisfiedLinkError unless the loaded
     * libraries supply a matching native symbol.
     */
    public native int seamFindBlender(String inputPyrVideoPath360, String outputVideoPath360);

    public native int warpImagePartsFromPoseFile(String inputVideoPath360,
                                                 int clipFrameCount, String inputPoseFilePath);

    public native int buildUniformPose(int isRound);

    public native float getAudioStreamSecond(String videoPath);

    public native int getVideoWidth(String videoPath);

    public native int getVideoHeight(String videoPath);

    public native float getVideoStreamSecond(String videoPath);

    public native int initPoseEstimate(String inputPyrVideoPath360, float stitcherSphereR,
                                       int needEvaluate, float regionRatio,
                                       int sticherNumThread);

    public native int warpImagePartsFromPoseEstimate(String outputPyrVideoPath360,
                                                     int factorLevel);

    public native float getStitcherSphereR();

    public native float getOutFileDegreeHfov();

    public native float getOutFileDegreeVfov();

    public native int convertStitcherPanoToCube(String inputPanoImagePath,
                                                String outputCubeImagePath);

    public native int convertPanoToCubeWithHfov(String inputPanoImagePath360,
                                                String outputCubeImagePath360,
                                                float size);

    public native int dumpUseTime(String timeLogPath);

    public native int dumpBuildStitcherInfo(String infoFileDumpPath);

    public native int resetPoseEstimate();

    public native int addQjxMat(String qjxMatPath, int sid);

    public native int addQjxRelativeMat(String qjxRelativeMatPath, int sid,
                                        float degreeHfov, float degreeVfov,
                                        float degreeS, int sid2);

    public native int genMultiTrackerVideo(String timeLogPath);

    public native int saveVideoFrame2Jpg(String videoPath, String jpgPath,
                                         int frameIdx, int quality);

    public native int addMatGravity(float gravityX, float gravityY, float gravityZ);

	public void jnicallback(int value) {

	}
}
