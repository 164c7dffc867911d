/*
 * Resolves, and creates where needed, the on-disk locations for generated videos and for cached
 * video downloads. Each generated video gets its own subdirectory under a root directory inside
 * the app save root, and its output mp4, preview jpg, info json and cfg json are placed there. The
 * two listing methods scan those subdirectories in descending name order and pass each name to a
 * bean loader, keeping only the beans that load. Downloaded resources go in a separate directory
 * under the app download dir, named by the md5 of their URL.
 */
package com.milelin.comm.utils;

import android.content.Context;

import com.milelin.qjxiuandr.beans.LocalVideoBean;
import com.milelin.qjxiuandr.beans.WebVideoBean;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class VideoUtil {

    public static final String VideoGenExternalRootDirName = "qjx-video";
    public static final String VideoResDownloadDirName = "res-download";
    public static final String DST_VIDEO_NAME = "dst.mp4";
    public static final String VIDEO_GEN_INFO_FILE_NAME = "info.json";
    public static final String VIDEO_GEN_JSON_NAME = "cfg.json";
    public static final String VIDEO_PREVIEW_NAME = "preview.jpg";
    /**
     * Evaluates to 512 * 800 = 409,600.
     */
    public static final int VIDEO_PREVIEW_MAX_PIXEL = 512 * 800;

    public static File getVideoResDownloadDir(Context context){
        File appDownloadRootDir = FileUtil.getApplicationDownloadDir(context);
        // A missing download root is reported as null rather than a fallback path.
        if(appDownloadRootDir == null){
            return null;
        }
        File downloadCacheRoot = new File(appDownloadRootDir, VideoResDownloadDirName);
        if(!downloadCacheRoot.exists()){
            downloadCacheRoot.mkdirs();
        }
        return downloadCacheRoot;
    }

    public static File getVideoResDownloadFile(Context context, String url){
        // If this is null, new File(null, child) yields a relative path made of just the file
        // name.
        File downloadCacheRoot = getVideoResDownloadDir(context);
        // Hashing the URL gives the same URL the same cache file on every call, so a repeat
        // download reuses the same path, while the URL's own extension is kept.
        String name = WsUtil.md5(url);
        String ext = FileUtil.getFileOrUrlExt(url);
        return new File(downloadCacheRoot, name + "." + ext);
    }

    public static List<LocalVideoBean> getVideoGenList(Context context){
        File videoGenRootDir = getVideoGenRootDir(context);
        if(videoGenRootDir == null){
            return Collections.emptyList();
        }
        // listFiles returns null if the directory cannot be read, which is why null is handled
        // next to the empty case.
        File[] subDirs = videoGenRootDir.listFiles(file -> file.isDirectory());
        if(subDirs == null || subDirs.length == 0){
            return Collections.emptyList();
        }
        // File's natural order compares path strings lexicographically, so reversed it puts "v2"
        // before "v10" before "v1".
        List<File> sortedDirs = Arrays.stream(subDirs).sorted(Comparator.reverseOrder())
                .collect(Collectors.toList());
        List<LocalVideoBean> list = new LinkedList<>();
        for(File dir : sortedDirs){
            // Only the directory name is passed; a null result means the loader could not build a
            // bean, and that directory is skipped.
            LocalVideoBean localVideoBean = LocalVideoBean.loadLocalVideoBean(context, dir.getName());
            if(localVideoBean != null) {
                list.add(localVideoBean);
            }
        }
        return list;
    }

    public static List<WebVideoBean> getWebVideoGenList(Context context){
        File videoGenRootDir = getVideoGenRootDir(context);
        if(videoGenRootDir == null){
            return Collections.emptyList();
        }
        File[] subDirs = videoGenRootDir.listFiles(file -> file.isDirectory());
        if(subDirs == null || subDirs.length == 0){
            return Collections.emptyList();
        }
        List<File> sortedDirs = Arrays.stream(subDirs).sorted(Comparator.reverseOrder())
                .collect(Collectors.toList());
        List<WebVideoBean> list = new LinkedList<>();
        for(File dir : sortedDirs){
            // Same scan as getVideoGenList but building WebVideoBean objects from the same
            // subdirectories.
            WebVideoBean webVideoBean = WebVideoBean.loadWebVideoBean(context, dir.getName());
            if(webVideoBean != null) {
                list.add(webVideoBean);
            }
        }
        return list;
    }

    /**
     * dirName selects one video's directory, which is created if absent; only the path of the mp4
     * is returned, the file itself is not created.
     */
    public static File newVideoGenFile(Context context, String dirName){
        File videoGenRootDir = getVideoGenRootDir(context);
        if(videoGenRootDir == null){
            return null;
        }
        File dstDir = new File(videoGenRootDir, dirName);
        if(!dstDir.exists()){
            if(!dstDir.mkdirs()){
                return null;
            }
        }
        return new File(dstDir, DST_VIDEO_NAME);
    }

    /**
     * Same directory handling as newVideoGenFile, returning the preview image path.
     */
    public static File newVideoPreviewJpgFile(Context context, String dirName){
        File videoGenRootDir = getVideoGenRootDir(context);
        if(videoGenRootDir == null){
            return null;
        }
        File dstDir = new File(videoGenRootDir, dirName);
        if(!dstDir.exists()){
            if(!dstDir.mkdirs()){
                return null;
            }
        }
        return new File(dstDir, VIDEO_PREVIEW_NAME);
    }

    /**
     * Same directory handling, returning the info json path.
     */
    public static File newVideoGenInfoFile(Context context, String dirName){
        File videoGenRootDir = getVideoGenRootDir(context);
        if(videoGenRootDir == null){
            return null;
        }
        File dstDir = new File(videoGenRootDir, dirName);
        if(!dstDir.exists()){
            if(!dstDir.mkdirs()){
                return null;
            }
        }
        return new File(dstDir, VIDEO_GEN_INFO_FILE_NAME);
    }

    /**
     * Same directory handling, returning the cfg json path.
     */
    public static File newVideoGenCfgJsonFile(Context context, String dirName){
        File videoGenRootDir = getVideoGenRootDir(context);
        if(videoGenRootDir == null){
            return null;
        }
        File dstDir = new File(videoGenRootDir, dirName);
        if(!dstDir.exists()){
            if(!dstDir.mkdirs()){
                return null;
            }
        }
        return new File(dstDir, VIDEO_GEN_JSON_NAME);
    }

    public static File getVideoGenRootDir(Context context){
        File appRootDir = FileUtil.getApplicationSaveRootDir(context);
        File videoGenRootDir = new File(appRootDir, VideoGenExternalRootDirName);
        if(!videoGenRootDir.exists()){
            // A failed mkdirs yields null, and every method in this class that calls this one
            // checks for it.
            if(!videoGenRootDir.mkdirs()){
                return null;
            }
        }
        return videoGenRootDir;
    }

}
