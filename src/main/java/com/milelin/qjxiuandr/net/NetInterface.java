/*
 * Builds the addresses of the app's web pages and sends its requests to the API server. Host roots
 * come from apiHost and mobileHost, which the page builders and the path converters call again on
 * each use. Page links then get channel, timestamp, version and scene query params from
 * urlAppendSearchParam. Request methods build a parameter map or RequestParams and hand it to the
 * inherited get/post helpers or the shared client, and results go back through the caller's
 * AsyncStringHandler. The three failure reports first pack a directory into a .tar.gz in the cache
 * dir and upload it, and downloadFile writes a fetched body to a file.
 */
package com.milelin.qjxiuandr.net;

import android.content.Context;
import android.net.Uri;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.milelin.comm.BaseNetInterface;
import com.milelin.comm.Safes;
import com.milelin.comm.utils.CompressUtil;
import com.milelin.comm.utils.DateUtil;
import com.milelin.comm.utils.JsonUtil;
import com.milelin.comm.utils.WsUtil;
import com.milelin.qjxiuandr.R;
import com.milelin.qjxiuandr.beans.LocalPanoBean;
import com.milelin.qjxiuandr.beans.LocalVideoBean;
import com.milelin.qjxiuandr.enums.UserActionType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Every member is static, and the only state declared here is the host white list; client,
 * post_http_task and get_http_task are neither declared nor imported here, so they come from
 * BaseNetInterface.
 */
public class NetInterface extends BaseNetInterface {

    /**
     * Host names are matched exactly, so another subdomain passes only if it equals the host of
     * mobileHost().
     */
    private static final List<String> NATIVE_RUN_HOST_WHITE_LIST =
        ImmutableList.of("panoapp.example", "www.panoapp.example", "www.studioapp.example", "studioapp.example");

    /***
     *  允许加载器运行native相关api的资源
     *  包括本地文件资源; 特定网络资源
     *
     *  这里没有检查本地文件是否存在, 存不存在交给其他去处理
     */
    public static boolean isAllowRunQjxNativeApi(String url) {

        Uri uri = Uri.parse(url);

        String uhost = uri.getHost();
        String uscheme = uri.getScheme();

        if ("file".equalsIgnoreCase(uscheme)) {
            return true;
        }

        // mobileHost() is read again here, so a host set through the qjx.mobileHost property is
        // also allowed.
        if (NATIVE_RUN_HOST_WHITE_LIST.contains(uhost) || Uri.parse(mobileHost()).getHost().equals(uhost)) {
            return true;
        }

        return false;
    }


    /***
     * 给访问地址增加检索参数
     * 用于限定渠道; 时间戳;
     */
    private static String urlAppendSearchParam(Context context, String url) {
        // Example: ".../corp-user-login.php" becomes
        // ".../corp-user-login.php?corpId=133&_timeStamp=…&version=…&appScene=qjxApp".
        // feedbackUrl's URL already has "?fromPos=qjxAppFeedback", so corpId is joined with '&'
        // instead. Because corpId is added first, the later params can always start with '&'.
        String extraUrl = url;
        if (url.contains("?")) {
            extraUrl += "&corpId=133";
        } else {
            extraUrl += "?corpId=133";
        }
        extraUrl += "&_timeStamp=" + DateUtil.pageCurrentTimeStamp();
        extraUrl += "&version=" + WsUtil.getVersionName(context);
        extraUrl += "&appScene=qjxApp";
        return extraUrl;
    }

    /**
     * Each page builder below joins a path to mobileHost() and passes the result through
     * urlAppendSearchParam, so every link it returns carries the four extra params.
     */
    public static String loginUrl(Context context) {
        String url = mobileHost() + "/page/littleb/corp-user-login.php";
        return urlAppendSearchParam(context, url);
    }

    public static String openVipUrl(Context context) {
        String url = mobileHost() + "/statics/qjxiu-page/qjx-vip-page.html";
        return urlAppendSearchParam(context, url);
    }

    public static String feedbackUrl(Context context) {
        String url = mobileHost() + "/statics/qjxiu-page/qjx-feedback-page.html?fromPos=qjxAppFeedback";
        return urlAppendSearchParam(context, url);
    }

    public static String userInfoUrl(Context context) {
        String url = mobileHost() + "/page/littleb/corp-user-info.php";
        return urlAppendSearchParam(context, url);
    }

    public static String userMsgUrl(Context context) {
        String url = mobileHost() + "/statics/qjxiu-page/qjx-system-msg.html";
        return urlAppendSearchParam(context, url);
    }

    public static String homeUrl(Context context) {
        String url = mobileHost() + "/statics/qjxiu-page/qjx-app-home-page.html";
        return urlAppendSearchParam(context, url);
    }

    public static String userCenterUrl(Context context, Integer userId) {
        String url = mobileHost() + "/statics/qjxiu-page/qjx-user-home.html?userId=" + userId;
        return urlAppendSearchParam(context, url);
    }

    public static String getQjxAppUrl(Context context) {
        String url = mobileHost() + "/page/qjxiu/qjx-app-getit.php";
        return urlAppendSearchParam(context, url);
    }

    public static String getQjxAppShareImageUrl(Context context) {
        String url = mobileHost() + "/statics/qjxiu/qjxiu-app-share-image.jpg";
        return urlAppendSearchParam(context, url);
    }


    public static String qjxHelpUrl(Context context) {
        String url = mobileHost() + "/statics/qjxiu-page/qjx-tutorial.html";
        return urlAppendSearchParam(context, url);
    }

    public static String qjxAboutUrl(Context context) {
        String url = mobileHost() + "/page/qjxiu/qjx-app-about.php";
        return urlAppendSearchParam(context, url);
    }

    public static String qjxPrivacyUrl(Context context) {
        String url = mobileHost() + "/statics/protocol/qjxiu-privacy-protocol.html";
        return urlAppendSearchParam(context, url);
    }


    /**
     * Unlike the page builders, this icon link gets no extra query params.
     */
    public static String qjxAppIconUrl() {
        return mobileHost() + "/qjx-app-icon.png";
    }

    /***
     * 如果传过来的是相对地址,
     * 则转化成绝对地址
     */
    public static String mobilePathToUrl(String path) {
        if (path != null && path.startsWith("/")) {
            return mobileHost() + path;
        }
        return path;
    }

    /**
     * Follows the same rule as mobilePathToUrl but joins to apiHost(); every API method in this
     * class builds its URL this way.
     */
    public static String apiPathToUrl(String path) {
        if (path != null && path.startsWith("/")) {
            return apiHost() + path;
        }
        return path;
    }

    /***
     * 用户行为日志
     * @param actionType
     */
    public static void userActionLog(Context context, UserActionType actionType) {
        // Chains to the three-argument form with no ext, and that form in turn supplies a handler
        // that drops both outcomes.
        userActionLog(context, actionType, null);
    }

    /***
     * 用户行为日志
     * @param actionType
     */
    public static void userActionLog(Context context, UserActionType actionType, Map<String, String> ext) {
        // Success and failure are both dropped, so a logging result never reaches the caller.
        userActionLog(context, actionType, ext, new AsyncStringHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // ignore
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // ignore
            }
        });
    }

    /***
     * 用户行为日志
     * @param actionType
     */
    public static void userActionLog(Context context, UserActionType actionType, Map<String, String> ext, AsyncStringHandler stringHandler) {
        // A null action type returns before any request, and the handler is never called.
        if (actionType == null) {
            return;
        }
        String url = apiPathToUrl("/api/littleb/user-api.php?act=ual");
        Map<String, String> params = new HashMap<>();
        params.put("at", actionType.getActionType()); // action type
        // ext is sent as one JSON string under "ext" only when it has entries; otherwise only "at"
        // is posted.
        if (!Safes.of(ext).isEmpty()) {
            params.put("ext", JsonUtil.toJsonString(ext));
        }
        post_http_task(context, url, params, stringHandler, 2000); // 时间短
    }

    /***
     * 刷新用户token的过期时间, 并获取用户信息
     */
    public static void tokenUpdate(Context context, AsyncStringHandler stringHandler) {
        String url = apiPathToUrl("/api/littleb/user-api.php?act=userWithToken");
        Map<String, String> params = new HashMap<>();
        // Posts no params of its own.
        post_http_task(context, url, params, stringHandler, 3000);
    }

    /***
     * 检查更新
     * 手动检查更新
     */
    public static void checkUpdate(boolean isManual, Context context, AsyncStringHandler stringHandler) {
        String url = apiPathToUrl("/api/qjxiu/qjxiu-app.php?act=checkUpdate");
        Map<String, String> params = new HashMap<>();
        // "isManual" is sent as "1" only for a manual check; an automatic check leaves the key out
        // rather than sending "0".
        if (isManual) {
            params.put("isManual", "1");
        }
        get_http_task(context, url, params, stringHandler);
    }

    /****
     * 获取用户会员信息
     */
    public static void userVipInfo(Context context, AsyncStringHandler stringHandler) {
        String url = apiPathToUrl("/api/littleb/user-api.php?act=userVipInfo");
        Map<String, String> params = new HashMap<>();
        get_http_task(context, url, params, stringHandler);
    }

    /***
     * 开始微信支付
     * @param stringHandler
     */
    public static void startWxPay(String skuId, String skuAmount, Context context, AsyncStringHandler stringHandler) {
        String url = apiPathToUrl("/api/littleb/order-api.php?act=createUserVipOrder");
        Map<String, String> params = new HashMap<>();
        // The sku id and amount go out as GET params of the order-creation call.
        params.put("skuId", skuId);
        params.put("skuAmount", skuAmount);
        get_http_task(context, url, params, stringHandler);
    }

    /***
     * 查询用户订单状态
     * @param orderId
     * @param stringHandler
     */
    public static void queryUserOrder(String orderId, Context context, AsyncStringHandler stringHandler) {
        String url = apiPathToUrl("/api/littleb/order-api.php?act=queryUserOrder");
        Map<String, String> params = new HashMap<>();
        params.put("orderId", orderId);
        get_http_task(context, url, params, stringHandler);
    }

    /***
     * 修改内容的标题和简介(内容必须已经在服务器上, 不然没有用)
     * @param context
     * @param localPanoBean
     * @param stringHandler
     */
    public static void modifyContentTitleSummary(Context context, LocalPanoBean localPanoBean, AsyncStringHandler stringHandler) {
        // A null bean returns silently without calling the handler. Otherwise only contentId (the
        // remote id) and contentTitle (the bean's name) are posted.
        if (localPanoBean == null) {
            return;
        }
        String url = apiPathToUrl("/api/littleb/content-api.php?act=modifyContentTitleSummary");
        Map<String, String> params = new HashMap<>();
        params.put("contentId", String.valueOf(localPanoBean.getRemoteId()));
        params.put("contentTitle", localPanoBean.getName());
        post_http_task(context, url, params, stringHandler);
    }

    /***
     * 上传全景
     *
     * @param context
     * @param bean      全景本地数据结构
     * @param targetStatus 上传完成之后全景的状态
     * @param stringHandler
     */
    public static void uploadPano(Context context, LocalPanoBean bean, String targetStatus, AsyncStringHandler stringHandler) {
        // Uses client.post with RequestParams rather than the map-based helpers, because this
        // request carries files.
        String url = apiPathToUrl("/api/littleb/content-api.php?act=uploadMobilePano");
        Map<String, String> uploadParamMap = bean.getUploadParamMap();
        File panoInfoFile = bean.getPanoInfoFile();
        File existPanoOutFile = bean.getExistPanoOutFile(true);
        // Common params are appended to the bean's upload map before conversion. The fields below
        // are then added only when non-null, and the name only when it is non-empty.
        RequestParams params = convertMapToParams(appendCommParams(context, uploadParamMap));
        // RequestParams.put throws FileNotFoundException for a missing file; if that happens, the
        // remaining puts in this block are skipped, but the request is still posted.
        try {
            // 目标状态
            if (!Strings.isNullOrEmpty(targetStatus)) {
                params.put("targetStatus", targetStatus);
            }
            if (!Strings.isNullOrEmpty(bean.getName())) {
                params.put("name", bean.getName());
            }
            if (bean.getHfov() != null) {
                params.put("hfov", bean.getHfov());
            }
            if (bean.getShootCount() != null) {
                params.put("shootCount", bean.getShootCount());
            }
            if (bean.getIs720Mode() != null) {
                params.put("is720", bean.getIs720Mode());
            }
            if (bean.getLongitude() != null) {
                params.put("longitude", bean.getLongitude());
            }
            if (bean.getLatitude() != null) {
                params.put("latitude", bean.getLatitude());
            }
            // The output file goes under "pano" only when getExistPanoOutFile(true) returns one.
            // panoInfoFile is used with no null check, so getPanoInfoFile must not return null.
            if (existPanoOutFile != null) {
                params.put("pano", existPanoOutFile);
            }
            if (panoInfoFile.exists()) {
                params.put("panoInfo", panoInfoFile);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        client.post(url, params, stringHandler);
    }


    /***
     * 作品上传失败
     * @param bean
     * @param reportContent
     * @param stringHandler
     */
    public static void reportPanoBadCase(Context context, LocalPanoBean bean, String reportContent, AsyncStringHandler stringHandler) {
        String url = apiPathToUrl("/api/littleb/content-api.php?act=reportPanoBadCase");
        // The report fields are put into the map that the bean returns. contentId is added only
        // when the pano already has a remote id.
        Map<String, String> uploadParamMap = bean.getUploadParamMap();
        if (!Strings.isNullOrEmpty(reportContent)) {
            uploadParamMap.put("reportContent", reportContent);
        }
        if (bean.getRemoteId() != null) {
            uploadParamMap.put("contentId", String.valueOf(bean.getRemoteId()));
        }
        // The archive is named from the current time and placed in the cache dir; the gzip path is
        // the same path plus ".gz", as in <name>.tar and <name>.tar.gz.
        String tarFileName = DateUtil.formatAsFileYmdHms(Calendar.getInstance()) + ".tar";
        File tarFile = new File(context.getCacheDir(), tarFileName);
        String gzipTarFile = tarFile.getAbsolutePath() + ".gz";
        boolean isSuccess = CompressUtil.tarGZip(bean.getShootDir(), tarFile.getAbsolutePath(), gzipTarFile);
        // When compression fails, no request is made. A NetResult with code -200 and the localized
        // compress-fail message is serialized with Gson and passed at once to onFailure as status
        // -200, with null headers and a null throwable.
        if (!isSuccess) {
            // 压缩失败
            NetResult netResult = new NetResult();
            netResult.setCode(-200);
            netResult.setMsg(context.getString(R.string.file_compress_fail));
            String responseString = new Gson().toJson(netResult);
            stringHandler.onFailure(-200, null, responseString, null);
            return;
        }
        File panoInfoFile = bean.getPanoInfoFile();
        File existPanoOutFile = bean.getExistPanoOutFile(true);
        RequestParams params = convertMapToParams(appendCommParams(context, uploadParamMap));
        try {
            if (panoInfoFile.exists()) {
                params.put("panoInfo", panoInfoFile);
            }
            File gzipTarFileObj = new File(gzipTarFile);
            // The shoot archive goes under "panoShoots" only if the .gz file exists. Here the
            // output file is sent as "panoFile", not "pano" as in uploadPano.
            if (gzipTarFileObj.exists()) {
                params.put("panoShoots", gzipTarFileObj);
            }
            if (existPanoOutFile != null) {
                params.put("panoFile", existPanoOutFile);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        client.post(url, params, stringHandler);
    }

    /***
     * 上報视频生成失败的case
     * @param context
     * @param videoDir 视频目录
     * @param stringHandler
     */
    public static void reportVideoGenFail(Context context, File videoDir, AsyncStringHandler stringHandler) {
        String url = apiPathToUrl("/api/littleb/content-api.php?act=reportVideoGenFail");
        // Starts from an empty map, so only the common params and the archive are sent.
        Map<String, String> uploadParamMap = new HashMap<>();
        String tarFileName = DateUtil.formatAsFileYmdHms(Calendar.getInstance()) + ".tar";
        File tarFile = new File(context.getCacheDir(), tarFileName);
        String gzipTarFile = tarFile.getAbsolutePath() + ".gz";
        // Uses the same compress-then-upload flow and the same -200 failure path as
        // reportPanoBadCase.
        boolean isSuccess = CompressUtil.tarGZip(videoDir, tarFile.getAbsolutePath(), gzipTarFile);
        if (!isSuccess) {
            // 压缩失败
            NetResult netResult = new NetResult();
            netResult.setCode(-200);
            netResult.setMsg(context.getString(R.string.file_compress_fail));
            String responseString = new Gson().toJson(netResult);
            stringHandler.onFailure(-200, null, responseString, null);
            return;
        }
        RequestParams params = convertMapToParams(appendCommParams(context, uploadParamMap));
        try {
            // 提交压缩文件
            File gzipTarFileObj = new File(gzipTarFile);
            if (gzipTarFileObj.exists()) {
                params.put("videoDir", gzipTarFileObj);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        client.post(url, params, stringHandler);
    }

    /***
     * 作品上传失败
     * @param bean
     * @param reportContent
     * @param stringHandler
     */
    public static void reportVideoBadCase(Context context, LocalVideoBean bean, String reportContent, AsyncStringHandler stringHandler) {
        String url = apiPathToUrl("/api/littleb/content-api.php?act=reportVideoBadCase");
        // Works like reportPanoBadCase but archives bean.getVideoDir(). It adds no contentId and
        // sends only the archive, under "videoDir".
        Map<String, String> uploadParamMap = bean.getUploadParamMap();
        if (!Strings.isNullOrEmpty(reportContent)) {
            uploadParamMap.put("reportContent", reportContent);
        }
        String tarFileName = DateUtil.formatAsFileYmdHms(Calendar.getInstance()) + ".tar";
        File tarFile = new File(context.getCacheDir(), tarFileName);
        String gzipTarFile = tarFile.getAbsolutePath() + ".gz";
        boolean isSuccess = CompressUtil.tarGZip(bean.getVideoDir(), tarFile.getAbsolutePath(), gzipTarFile);
        if (!isSuccess) {
            // 压缩失败
            NetResult netResult = new NetResult();
            netResult.setCode(-200);
            netResult.setMsg(context.getString(R.string.file_compress_fail));
            String responseString = new Gson().toJson(netResult);
            stringHandler.onFailure(-200, null, responseString, null);
            return;
        }
        RequestParams params = convertMapToParams(appendCommParams(context, uploadParamMap));
        try {
            File gzipTarFileObj = new File(gzipTarFile);
            if (gzipTarFileObj.exists()) {
                params.put("videoDir", gzipTarFileObj);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        client.post(url, params, stringHandler);
    }


    // 接口地址start =============================================================
    public static String apiHost() {
        // Reads the qjx.apiHost system property on every call and falls back to the default;
        // setting the property changes every API URL built afterwards.
        return System.getProperty("qjx.apiHost", "https://api.panoapp.example");
    }

    public static String mobileHost() {
        // Reads qjx.mobileHost the same way; the value drives page links, relative path conversion
        // and the native-API host check.
        return System.getProperty("qjx.mobileHost", "https://panoapp.example");
    }
    // 接口地址end   =============================================================

    /***
     * 根据id查询作品
     * @param context
     * @param id
     * @param stringHandler
     */
    public static void panoById(Context context, int id, AsyncStringHandler stringHandler) {
        String url = apiPathToUrl("/api/littleb/content-api.php?act=contentById");
        Map<String, String> params = new HashMap<>();
        // The id is sent as a string GET param.
        params.put("id", String.valueOf(id));
        get_http_task(context, url, params, stringHandler);
    }

    /**
     * 下载文件
     * @param context
     * @param url 地址
     * @param saveFile 保存的位置
     * @param stringHandler
     */
    public static void downloadFile(Context context, String url, File saveFile, final AsyncStringHandler stringHandler) {
        // An empty url or a null saveFile throws at once, before any request and without calling
        // the handler.
        if (Strings.isNullOrEmpty(url) || saveFile == null) {
            throw new RuntimeException("无法下载文件");
        }
        // The whole body arrives as one byte array and is held in memory before it is written in a
        // single call.
        client.get(context, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                // 复制到文件上
                try (FileOutputStream fileOutputStream = new FileOutputStream(saveFile)) {
                    fileOutputStream.write(binaryData);
                } catch (IOException e) {
                    // A write failure is passed on as a failure with no body.
                    onFailure(statusCode, headers, null, e);
                    return;
                }
                // Success reports an empty string; the data exists only in saveFile. The handler
                // may be null for either outcome.
                if (stringHandler != null) {
                    stringHandler.onSuccess(statusCode, headers, "");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                if (stringHandler != null) {
                    stringHandler.onFailure(statusCode, headers, binaryData, error);
                }
            }
        });
    }

}
