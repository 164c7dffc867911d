/*
 * Builds the same per-folder video description as LocalVideoBean, but exposes the video and
 * preview as strings. FileUtil.fileSchemaWarp produces those strings from the files' absolute
 * paths, for consumers that take a location string instead of a File. loadWebVideoBean finds the
 * folder through LocalVideoBean.getVideoDirWithDirName and checks and probes dst.mp4 with
 * SticherNative. It then calls this class's own loadBaseInfoVideoBean for the info.json metadata.
 * Fields are set only by these static loaders.
 */
package com.milelin.qjxiuandr.beans;

import android.content.Context;

import com.milelin.comm.utils.FileUtil;
import com.milelin.comm.utils.JsonUtil;
import com.milelin.qjxiuandr.shoot.SticherNative;

import java.io.File;

public class WebVideoBean extends LocalVideoInfo {
    private String videoDirName;
    private float videoSeconds;
    private int videoWidth;
    private int videoHeight;
    private String videoPreviewUrl;
    private String videoUrl;

    /**
     * Returns null when dst.mp4 is missing or when any probed duration, width or height is zero or
     * negative. Otherwise the bean is complete, except that videoPreviewUrl stays null when there
     * is no preview.jpg.
     */
    public static WebVideoBean loadWebVideoBean(Context context, String videoDirName) {
        File videoDir = LocalVideoBean.getVideoDirWithDirName(context, videoDirName);
        File videoDstFile = new File(videoDir, "dst.mp4");
        if (!videoDstFile.exists()) {
            return null;
        }
        File videoPreviewFile = new File(videoDir, "preview.jpg");
        SticherNative stitcher = SticherNative.getInstance();
        float videoSeconds = stitcher.getVideoStreamSecond(videoDstFile.getAbsolutePath());
        int videoWidth = stitcher.getVideoWidth(videoDstFile.getAbsolutePath());
        int videoHeight = stitcher.getVideoHeight(videoDstFile.getAbsolutePath());

        if (videoSeconds <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            return null;
        }
        float audioSeconds = stitcher.getAudioStreamSecond(videoDstFile.getAbsolutePath());
        WebVideoBean webVideoBean = loadBaseInfoVideoBean(videoDir);
        webVideoBean.videoDirName = videoDirName;
        // Takes the longer of the video and audio stream lengths; for example, 12.0 s of video and
        // 11.6 s of audio give 12.0.
        webVideoBean.videoSeconds = Math.max(videoSeconds, audioSeconds);
        webVideoBean.videoWidth = videoWidth;
        webVideoBean.videoHeight = videoHeight;
        webVideoBean.videoUrl = FileUtil.fileSchemaWarp(videoDstFile.getAbsolutePath());
        if (videoPreviewFile.exists()) {
            webVideoBean.videoPreviewUrl = FileUtil.fileSchemaWarp(videoPreviewFile.getAbsolutePath());
        }
        return webVideoBean;
    }

    /**
     * Follows the same steps as LocalVideoBean's loader but returns a WebVideoBean. The metadata
     * stays null when info.json is missing or fails to parse.
     */
    public static WebVideoBean loadBaseInfoVideoBean(File videoDir) {
        WebVideoBean webVideoBean = new WebVideoBean();
        File file = new File(videoDir, "info.json");
        if (file.exists()) {
            String jsonStr = FileUtil.readFromFile(file.getAbsolutePath());
            LocalVideoInfo localVideoInfo = JsonUtil.getBeanFromJson(jsonStr, LocalVideoInfo.class);
            if (localVideoInfo != null) {
                webVideoBean.setContentName(localVideoInfo.getContentName());
                webVideoBean.setContentId(localVideoInfo.getContentId());
                webVideoBean.setContentUserId(localVideoInfo.getContentUserId());
                webVideoBean.setContentType(localVideoInfo.getContentType());
                webVideoBean.setGenTplId(localVideoInfo.getGenTplId());
                webVideoBean.setGenTplName(localVideoInfo.getGenTplName());
            }
        }
        return webVideoBean;
    }

    public String getVideoPreviewUrl() {
        return videoPreviewUrl;
    }

    public String getVideoDirName() {
        return videoDirName;
    }

    public float getVideoSeconds() {
        return videoSeconds;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public String getVideoUrl() {
        return videoUrl;
    }
}
