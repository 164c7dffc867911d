/*
 * Describes one generated video kept in its own folder under the video generation root.
 * loadLocalVideoBean requires a dst.mp4 in that folder and reads its duration and frame size
 * through SticherNative. It then calls loadBaseInfoVideoBean to copy content and template metadata
 * from an optional info.json. Fields are set only by these static loaders, so an instance built
 * any other way holds nulls and zeros. A folder that fails the checks gives null rather than a
 * partly filled bean.
 */
package com.milelin.qjxiuandr.beans;

import android.content.Context;

import com.milelin.comm.utils.FileUtil;
import com.milelin.comm.utils.JsonUtil;
import com.milelin.comm.utils.VideoUtil;
import com.milelin.qjxiuandr.shoot.SticherNative;

import java.io.File;

public class LocalVideoBean extends LocalVideoInfo {
    private File videoDir;
    private String videoDirName;
    private float videoSeconds;
    private int videoWidth;
    private int videoHeight;
    private File videoDstFile;
    private File videoPreviewFile;

    /**
     * Starts from an empty bean and fills only the six metadata fields copied from info.json. If
     * the file is missing or does not parse to an object, those fields stay null, but the bean is
     * still returned and is never null.
     */
    public static LocalVideoBean loadBaseInfoVideoBean(File videoDir) {
        LocalVideoBean localVideoBean = new LocalVideoBean();
        File file = new File(videoDir, "info.json");
        if (file.exists()) {
            String jsonStr = FileUtil.readFromFile(file.getAbsolutePath());
            LocalVideoInfo localVideoInfo = JsonUtil.getBeanFromJson(jsonStr, LocalVideoInfo.class);
            if (localVideoInfo != null) {
                localVideoBean.setContentName(localVideoInfo.getContentName());
                localVideoBean.setContentId(localVideoInfo.getContentId());
                localVideoBean.setContentUserId(localVideoInfo.getContentUserId());
                localVideoBean.setContentType(localVideoInfo.getContentType());
                localVideoBean.setGenTplId(localVideoInfo.getGenTplId());
                localVideoBean.setGenTplName(localVideoInfo.getGenTplName());
            }
        }
        return localVideoBean;
    }

    /**
     * Returns null when dst.mp4 is absent or when any probed value is zero or negative, so callers
     * get either a complete bean or nothing.
     */
    public static LocalVideoBean loadLocalVideoBean(Context context, String videoDirName) {
        File videoDir = getVideoDirWithDirName(context, videoDirName);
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
        LocalVideoBean localVideoBean = loadBaseInfoVideoBean(videoDir);
        localVideoBean.videoDirName = videoDirName;
        localVideoBean.videoDir = videoDir;
        // The longer stream sets the duration: a 9.8 s video track with 10.2 s of audio gives
        // 10.2.
        localVideoBean.videoSeconds = Math.max(videoSeconds, audioSeconds);
        localVideoBean.videoWidth = videoWidth;
        localVideoBean.videoHeight = videoHeight;
        localVideoBean.videoDstFile = videoDstFile;
        if (videoPreviewFile.exists()) {
            localVideoBean.videoPreviewFile = videoPreviewFile;
        }
        return localVideoBean;
    }

    /**
     * Creates the folder when it is missing, so looking up a name also leaves an empty folder
     * behind. Returns null only if that creation fails.
     */
    public static File getVideoDirWithDirName(Context context, String videoDirName) {
        File videoGenRootDir = VideoUtil.getVideoGenRootDir(context);
        File videoDir = new File(videoGenRootDir, videoDirName);
        if (!videoDir.exists()) {
            if (!videoDir.mkdirs()) {
                return null;
            }
        }
        return videoDir;
    }

    public File getVideoDir() {
        return videoDir;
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

    public File getVideoDstFile() {
        return videoDstFile;
    }
}
