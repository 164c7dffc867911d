/*
 * Makes a video from a JSON config template. It first makes each named resource available locally,
 * using the cached download file or fetching it, then puts the local paths and the output path
 * into the template, writes the config to a file, and runs native generation and preview-frame
 * extraction on a new thread. Each run's info, config, video and preview files share one
 * seconds-based base name, and that name is what the callback gets on success.
 */
package com.milelin.comm.utils;

import android.content.Context;

import com.google.common.base.Strings;
import com.milelin.comm.DefaultAsyncStringHandler;
import com.milelin.comm.Safes;
import com.milelin.qjxiuandr.R;
import com.milelin.qjxiuandr.net.NetInterface;
import com.milelin.qjxiuandr.shoot.SticherNative;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class VideoGenUtil {


    /**
     * Result code 0 means success and 1 means failure; only the field that fits the outcome is
     * filled.
     */
    public static VideoGenResult successGenResult(String videoGenDirName) {

        VideoGenResult r = new VideoGenResult();
        r.result = 0;
        r.videoGenDirName = videoGenDirName;
        return r;
    }

    public static VideoGenResult failGenResult(String failMsg) {
        VideoGenResult r = new VideoGenResult();
        r.result = 1;
        r.failMsg = failMsg;
        return r;
    }

    /**
     * Template placeholder that is replaced with the output video's absolute path after all
     * resource placeholders have been filled.
     */
    public static final String DST_OUT_FILE_KEY = "$_outFile$";

    public static class VideoGenResult {
        public int result;
        public String videoGenDirName;
        public String failMsg;
    }

    /**
     * videoGenFail can run on the calling thread for early errors, in a download callback, or on
     * the generation thread.
     */
    public interface VideoGenCallback {
        /***
         * will call in other thread
         */
        void videoGenDoneMayInOtherThread(String videoGenDirName);
        void videoGenFail(String failMsg);
    }

    /**
     * Map keys name the template placeholders and values are resource URLs; an empty URL maps its
     * placeholder to "". A null or empty map skips downloading and finishes synchronously.
     */
    public static void startVideoGen(Map<String, String> videoResUrlMap,
                                     String videoCfgJsonStringTemplate,
                                     String videoGenInfoJsonStringForSave,
                                     Context context,
                                     VideoGenCallback callback) {

        // One timestamp per run gives all output files a common base name, so two runs started in
        // the same second get the same name.
        String destFileName = DateUtil.formatAsFileYmdHms(Calendar.getInstance());

        //save videoGenInfo file
        if (! Strings.isNullOrEmpty(videoGenInfoJsonStringForSave)) {
            // The info file is written before any download, and a failed write is ignored.
            File f = VideoUtil.newVideoGenInfoFile(context, destFileName);
            if (f != null) {
                FileUtil.writeToFile(f.getAbsolutePath(), videoGenInfoJsonStringForSave);
            }}

        //video res url check
        if (Safes.of(videoResUrlMap).isEmpty()) {
            //have no video res, bypass async download step
            resFileDownloadDone(new HashMap<>(),
                    videoCfgJsonStringTemplate,
                    destFileName,
                    context,
                    callback);
            // Stops here so the asynchronous download path below does not also run.
            return;
        }

        //video res download /check exist
        Map<String, String> resDownloadFileMap = new HashMap<>();
        // Completion is counted rather than awaited: every branch adds its key and whichever one
        // brings the map to the full size starts the next step. With three resources, two cached
        // and one downloading, the cached entries bring the count to 2 and the download's success
        // brings it to 3 and triggers. If all resources are cached, this happens synchronously
        // inside forEach.
        videoResUrlMap.forEach((resKey, resUrl) -> {
            if (Strings.isNullOrEmpty(resUrl)) {
                resDownloadFileMap.put(resKey, "");
                if (resDownloadFileMap.size() >= videoResUrlMap.size()) {
                    //have download all file
                    resFileDownloadDone(resDownloadFileMap,
                            videoCfgJsonStringTemplate,
                            destFileName,
                            context,
                            callback);
                }
            } else {

                //check local first
                File resFile = VideoUtil.getVideoResDownloadFile(context, resUrl);
                // A zero-length cached file counts as missing and is downloaded again.
                if (resFile.exists() && resFile.length() > 0) {
                    //local exist
                    resDownloadFileMap.put(resKey, resFile.getAbsolutePath());
                    if (resDownloadFileMap.size() >= videoResUrlMap.size()) {
                        //have download all file
                        resFileDownloadDone(resDownloadFileMap,
                                videoCfgJsonStringTemplate,
                                destFileName,
                                context,
                                callback);
                    }
                } else {
                    // The download writes directly to the cache path, so a later run finds it
                    // through the check above.
                    NetInterface.downloadFile(context, resUrl, resFile, new DefaultAsyncStringHandler(context) {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {

                            // The key is added only on success, so its placeholder is never filled
                            // while the download is unfinished.
                            resDownloadFileMap.put(resKey, resFile.getAbsolutePath());
                            if (resDownloadFileMap.size() >= videoResUrlMap.size()) {
                                //have download all file
                                resFileDownloadDone(resDownloadFileMap,
                                        videoCfgJsonStringTemplate,
                                        destFileName,
                                        context,
                                        callback);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // The failed key is never added, so the map never reaches full size
                            // and generation never starts. Each failed download calls this, so it
                            // may run more than once in one run.
                            callback.videoGenFail(context.getString(R.string.video_res_download_fail));

                        }
                    });
                }
            }

        });

    }

    /**
     * Placeholders have the form "$key$": key "bgm" with value "/x/a.mp3" turns every "$bgm$" into
     * "/x/a.mp3". A placeholder with no entry in the map stays in the config as written.
     */
    private static void resFileDownloadDone(Map<String, String> resDownloadFileMap,
                                            String videoCfgJsonStringTemplate,
                                            String destFileName,
                                            Context context,
                                            VideoGenCallback callback) {
        //fill template
        String cfgJson = videoCfgJsonStringTemplate;
        for (Map.Entry<String, String> entry : resDownloadFileMap.entrySet()) {
            cfgJson = cfgJson.replace("$" + entry.getKey() + "$", entry.getValue());
        }

        //gen cfg json string and save to file
        File dstFile = VideoUtil.newVideoGenFile(context, destFileName);
        File previewJpg = VideoUtil.newVideoPreviewJpgFile(context, destFileName);
        // Both paths are needed before generation: the video path goes into the config and the
        // preview path is used after generation.
        if (dstFile == null || previewJpg == null) {
            callback.videoGenFail(context.getString(R.string.video_cfg_gen_fail1));
            return;
        }

        // This replacement runs after the resource replacements and uses only the output path.
        cfgJson = cfgJson.replace(DST_OUT_FILE_KEY, dstFile.getAbsolutePath());
        File videoGenCfgFile = VideoUtil.newVideoGenCfgJsonFile(context, destFileName);
        if (videoGenCfgFile == null) {
            callback.videoGenFail(context.getString(R.string.video_cfg_gen_fail2));
            return;
        }
        // The native side reads its input from this file, so if the write fails generation is not
        // attempted.
        if (! FileUtil.writeToFile(videoGenCfgFile.getAbsolutePath(), cfgJson)) {
            callback.videoGenFail(context.getString(R.string.video_cfg_gen_fail3));
            return;
        }

        //begin call jni to gen video
        new Thread( () -> {

            // Native generation blocks, so it runs on a separate thread, and both callbacks are
            // invoked from that thread.
            final SticherNative sticherNative = SticherNative.getInstance();
            long startTime = System.currentTimeMillis();
            int genRet = sticherNative.genMultiTrackerVideo(videoGenCfgFile.getAbsolutePath());

            // Runs only after generation succeeds. A negative result from either native call
            // reports failure.
            if (genRet < 0 || sticherNative.saveVideoFrame2Jpg(dstFile.getAbsolutePath(),
                        previewJpg.getAbsolutePath(),
                        0,
                        VideoUtil.VIDEO_PREVIEW_MAX_PIXEL
                        ) < 0) {
                callback.videoGenFail(context.getString(R.string.video_gen_fail));
                return;
            }

            // Passes the base name, not a path, so callers must rebuild the output file locations
            // from it.
            callback.videoGenDoneMayInOtherThread(destFileName);

        }).start();
    }

}
