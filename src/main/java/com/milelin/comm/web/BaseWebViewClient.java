/*
 * Bridges a WebView page to native code: navigations to the custom scheme held in QJXJSScheme are
 * turned into reflective calls on a method named by the URL host, taking the query values as a
 * JSONArray. The host activity is searched first and this client second. Methods that answer the
 * page read a dataId from the last argument and reply by running the page's setBackQjxNativeData
 * function through runJscode. The webview field is set only from page start/finish callbacks, so
 * every handler that posts, reloads or answers needs a page event to have happened first. Slow
 * work (stitching, preview frames, network calls) finishes off the UI thread or in callbacks and
 * returns through webview.post or a reload.
 */
package com.milelin.comm.web;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.milelin.comm.DefaultAsyncStringHandler;
import com.milelin.comm.Safes;
import com.milelin.comm.dialog.DialogUtil;
import com.milelin.comm.dialog.MiddleConfirmDialog;
import com.milelin.comm.dialog.StitchWaitDialog;
import com.milelin.comm.utils.ConfigUtil;
import com.milelin.comm.utils.DateUtil;
import com.milelin.comm.utils.FileUtil;
import com.milelin.comm.utils.JsonUtil;
import com.milelin.comm.utils.PanoUtil;
import com.milelin.comm.utils.VideoGenUtil;
import com.milelin.comm.utils.VideoUtil;
import com.milelin.comm.utils.WsUtil;
import com.milelin.qjxiuandr.EventNotification;
import com.milelin.qjxiuandr.JumpUtil;
import com.milelin.qjxiuandr.R;
import com.milelin.qjxiuandr.beans.AppData;
import com.milelin.qjxiuandr.beans.LocalPanoBean;
import com.milelin.qjxiuandr.beans.LocalPanoInfo;
import com.milelin.qjxiuandr.beans.LocalVideoBean;
import com.milelin.qjxiuandr.beans.LocalWebPanoBean;
import com.milelin.qjxiuandr.beans.UserBean;
import com.milelin.qjxiuandr.beans.UserVipInfo;
import com.milelin.qjxiuandr.beans.WebVideoBean;
import com.milelin.qjxiuandr.enums.UserActionType;
import com.milelin.qjxiuandr.net.NetInterface;
import com.milelin.qjxiuandr.net.NetResult;
import com.milelin.qjxiuandr.net.ReportResp;
import com.milelin.qjxiuandr.net.RespCode;
import com.milelin.qjxiuandr.net.WxPayResp;
import com.milelin.qjxiuandr.preview.PreviewActivity;
import com.milelin.qjxiuandr.shoot.DeviceMotion;
import com.milelin.qjxiuandr.shoot.SticherNative;
import com.milelin.qjxiuandr.shoot.StitchConfig;
import com.milelin.qjxiuandr.wxapi.WXApiSingle;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseWebViewClient extends WebViewClient {
    static final String Tag = "BaseWebviewClient";
    /**
     * Matched case-insensitively against the scheme of each overridden URL; being a public static
     * field, changing it affects every instance.
     */
    public static String QJXJSScheme = "QJXJSScheme";
    /**
     * Set once in the constructor; it is the first target of reflective dispatch and the context
     * for toasts, dialogs and strings.
     */
    Activity hostActivity;
    /**
     * Assigned only in onPageStarted and onPageFinished, so it stays null until the first page
     * event; every reply, reload and post goes through it.
     */
    WebView webview;
    /**
     * Static, so the throttle in getVideoDetailInfo is shared by all instances; it starts at 0,
     * which lets the first call through.
     */
    private static long latestGenPreviewFileMill;

    /**
     * Page events are forwarded to these callbacks after the WebViewClient superclass has handled
     * them.
     */
    public interface BaseWebClientListener {
        void onPageFinished(WebView view, String url);

        void onPageStarted(WebView view, String url, Bitmap favicon);

        void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
    }

    /**
     * Created lazily on the first add and reset to null by clearWebclientListener, so every use
     * checks for null.
     */
    protected List<BaseWebClientListener> webclientListeners;

    public BaseWebViewClient(Activity hostActivity) {
        this.hostActivity = hostActivity;

    }

    /**
     * ArrayList add keeps duplicates, so a listener added twice is called twice, and one remove
     * call drops only its first entry.
     */
    public void addWebclientListener(BaseWebClientListener webClientListener) {
        if (webclientListeners == null) {
            webclientListeners = new ArrayList<>();
        }
        webclientListeners.add(webClientListener);
    }

    public void removeWebclientListener(BaseWebClientListener webClientListener) {
        if (webclientListeners != null) {
            webclientListeners.remove(webClientListener);
        }
    }

    /**
     * Clears the list and then drops it, so the next add starts a fresh list.
     */
    public void clearWebclientListener() {
        if (webclientListeners != null) {
            webclientListeners.clear();
        }
        webclientListeners = null;
    }

    /**
     * Records the view so later replies have a target, then notifies listeners in the order they
     * were added.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        webview = view;
        if (webclientListeners != null) {
            for (int n = 0; n < webclientListeners.size(); n++) {
                webclientListeners.get(n).onPageFinished(view, url);
            }
        }
        WsUtil.err("=====onPageFinished," + url);
    }

    /**
     * Also records the view, so a page can call native methods before it finishes loading.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        webview = view;
        if (webclientListeners != null) {
            for (int n = 0; n < webclientListeners.size(); n++) {
                webclientListeners.get(n).onPageStarted(view, url, favicon);
            }
        }
        WsUtil.err("=====onPageStarted");


    }

    /**
     * Loading is stopped before listeners hear of the error, so they see a view that is no longer
     * loading.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        view.stopLoading();

        if (webclientListeners != null) {
            for (int n = 0; n < webclientListeners.size(); n++) {
                webclientListeners.get(n).onReceivedError(view, errorCode, description, failingUrl);
            }
        }
        WsUtil.err("=====onReceivedError " + errorCode + "," + description + "," + failingUrl);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

        return super.shouldInterceptRequest(view, url);
    }

    /**
     * Returning true for both branches tells the WebView this client handled the navigation
     * itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        final String Scheme = uri.getScheme();
        WsUtil.err("=====shouldOverrideUrlLoading: " + url);
        if (QJXJSScheme.equalsIgnoreCase(Scheme)) {
            String curUrl = view.getUrl();
            // Returning false here lets the WebView process the URL itself, and no native method
            // is called for pages that NetInterface does not allow.
            if (!NetInterface.isAllowRunQjxNativeApi(curUrl)) {
                return false;
            }
            // Used only to pick the toast wording when no matching method exists.
            boolean fromFileUrl = "file".equalsIgnoreCase(Uri.parse(curUrl).getScheme());
            String func = uri.getHost();
            // The set holds unique names, so a repeated key contributes a single argument, taking
            // its first value; argument order follows the order of the names in the set.
            Set<String> params = uri.getQueryParameterNames();
            JSONArray args = new JSONArray();
            if (!Safes.of(params).isEmpty()) {
                for (String key : params) {
                    args.put(uri.getQueryParameter(key));
                }
            }
            evalJsFunc(func, args, fromFileUrl);
        } else {
            // Any other scheme is loaded into the same view instead of leaving the app.
            view.loadUrl(url);


        }

        return true;
    }


    /**
     * Returns true when the host method ran, even if it threw, and false only when it could not be
     * found or called, which lets evalJsFunc fall back to this client.
     */
    protected boolean evalJsFuncInHostActivity(String func, JSONArray args) {
        Class<?> cls;

        try {
            // getDeclaredMethod sees only methods declared directly on the runtime class, with a
            // single JSONArray parameter; inherited ones are not found, and a non-public one
            // throws IllegalAccessException on invoke, which ends in false.
            cls = Class.forName(hostActivity.getClass().getName());
            Method m = cls.getDeclaredMethod(func, JSONArray.class);
            m.invoke(hostActivity, args);
            Log.i(Tag, "host evalJsFunc:" + func + ": " + args);
            return true;
        } catch (InvocationTargetException e) {
            // The host method exists and ran, so its error is logged and no other method is tried.
            Log.e(Tag, "host evalJsFunc failed func:" + func + ": " + args, e.getCause());
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException e) {
            Log.e(Tag, "host evalJsFunc exception func:" + func + ": " + args);
            return false;
        }
    }

    /**
     * Dispatches a js call to the same-named method of the host activity or of this client.
     */
    public void evalJsFunc(String func, JSONArray args, boolean fromFileUrl) {
        // Host methods take priority, so a host method with the same name hides the client method.
        if(evalJsFuncInHostActivity(func, args)){
            return;
        }
        Class<?> cls;

        try {
            // The runtime class is used, so for a subclass only methods declared in that subclass
            // match, for the same getDeclaredMethod reason as in the host lookup.
            cls = Class.forName(BaseWebViewClient.this.getClass().getName());
            Method m = cls.getDeclaredMethod(func, JSONArray.class);
            m.invoke(BaseWebViewClient.this, args);
            Log.i(Tag, "evalJsFunc:" + func + ": " + args.toString());
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            Log.e(Tag, "evalJsFunc exception func:" + func + ": " + args.toString());
            // A page loaded from a file URL is told to wait and refresh; any other page gets the
            // not-supported text plus the function name and app version.
            String tip = fromFileUrl ? hostActivity.getString(R.string.wait_and_refresh_webview) : hostActivity.getString(R.string.not_support_native_js) + "(" + func + "," + WsUtil.getVersionName(hostActivity) + ")";
            WsUtil.toastUser(hostActivity, tip);
        }
    }

    /**
     * Does nothing unless the host is a PreviewActivity.
     */
    public void previewPanoReport(JSONArray args) {
        if (hostActivity instanceof PreviewActivity) {
            PreviewActivity activity = (PreviewActivity) hostActivity;
            activity.panoReport();
        }
    }

    public void closePage(JSONArray args) {
        hostActivity.runOnUiThread(() -> {
            hostActivity.finish();

        });
    }

    /**
     * optInt returns 0 when the first argument is missing or not numeric, so an argument-less call
     * goes back to tab 0.
     */
    public void backMainTabPage(JSONArray args) {
        hostActivity.runOnUiThread(() -> {
            int tabIndex = -1;
            try {
                tabIndex = args.optInt(0);
            } catch (Exception e) {

            }
            JumpUtil.backMainActivity(hostActivity, tabIndex);
        });
    }


    /**
     * The first argument is a path or URL that mobilePathToUrl turns into the page to open.
     */
    public void openNewWebPage(JSONArray args) {
        hostActivity.runOnUiThread(() -> {
            String url = NetInterface.mobilePathToUrl(args.optString(0));
            JumpUtil.openWebActivity(hostActivity, url);
        });
    }

    /**
     * Reply methods treat the last argument as the dataId, and they return without replying when
     * it is empty; with no logged-in user the reply is an empty token.
     */
    public void getLocalToken(JSONArray args) {
        String dataId = args.optString(args.length() - 1, "");
        if (Strings.isNullOrEmpty(dataId)) {
            return;
        }
        UserBean userBean = AppData.getAppdata(hostActivity).getUserBean();
        String token = Optional.ofNullable(userBean).map(UserBean::getToken).orElse("");
        setBackQjxNativeData(dataId, token);
    }


    /**
     * Arguments: 0 is the video config template, 1 is a JSON object mapping resource keys to URLs,
     * 2 is the generation info, and the last one is the dataId.
     */
    public void startGenMtavVideoTask(JSONArray resArr) {
        String dataId = resArr.optString(resArr.length() - 1, "");
        String videoCfgJsonTemplate = resArr.optString(0);
        String jsonStr = resArr.optString(1);
        String videoGenInfoJson = resArr.optString(2);
        try {
            Gson gson = new Gson();
            Map<String, String> videoResUrlMap = gson.fromJson(jsonStr, new TypeToken<Map<String, String>>() {
            }.getType());
            VideoGenUtil.startVideoGen(videoResUrlMap, videoCfgJsonTemplate, videoGenInfoJson, hostActivity, new VideoGenUtil.VideoGenCallback() {
                @Override
                public void videoGenDoneMayInOtherThread(String videoGenDirName) {
                    // The callback may run off the UI thread, so the reply is posted to the
                    // WebView's thread before JavaScript is run.
                    webview.post(() -> {
                        VideoGenUtil.VideoGenResult result = VideoGenUtil.successGenResult(videoGenDirName);
                        String json = gson.toJson(result);
                        setBackQjxNativeData(dataId, json);
                    });
                }

                @Override
                public void videoGenFail(String reason) {
                    webview.post(() -> {
                        VideoGenUtil.VideoGenResult result = VideoGenUtil.failGenResult(reason);
                        String json = gson.toJson(result);
                        setBackQjxNativeData(dataId, json);
                    });
                }
            });
        } catch (JsonSyntaxException e) {
            // A malformed resource map never starts generation; the page instead gets a failure
            // result carrying the parameter-error message.
            WsUtil.err("resArr 解析失败 " + jsonStr);
            Gson gson = new Gson();
            String json = gson.toJson(VideoGenUtil.failGenResult(hostActivity.getString(R.string.video_gen_param_fail)));
            setBackQjxNativeData(dataId, json);
        }
    }

    /**
     * Replies with the generated-video list serialized by Gson as a JSON array.
     */
    public void getVideoListData(JSONArray args) {
        String dataId = args.optString(args.length() - 1, "");
        if (Strings.isNullOrEmpty(dataId)) {
            return;
        }
        List<WebVideoBean> videoList = VideoUtil.getWebVideoGenList(hostActivity);
        Gson gson = new Gson();
        String s = gson.toJson(videoList);
        setBackQjxNativeData(dataId, s);
    }

    /**
     * Same reply pattern as getVideoListData, using the local pano list.
     */
    public void getPanoListData(JSONArray args) {
        String dataId = args.optString(args.length() - 1, "");
        if (Strings.isNullOrEmpty(dataId)) {
            return;
        }
        List<LocalWebPanoBean> panoList = PanoUtil.getLocalWebPanoList(hostActivity);
        Gson gson = new Gson();
        String s = gson.toJson(panoList);
        setBackQjxNativeData(dataId, s);
    }

    /**
     * Three outcomes: a missing pano shows a toast, a failed stitch asks for confirmation before
     * restitching, and any other pano opens the preview.
     */
    public void openLocalPanoDetailPage(JSONArray args) {
        String panoDir = args.optString(0);
        LocalPanoBean panoBean = LocalPanoBean.loadLocalPanoBean(hostActivity, panoDir, false);
        if (panoBean == null) {
            WsUtil.toastUser(hostActivity, R.string.pano_not_exist);
        } else if (panoBean.isStitchFail()) {
            new MiddleConfirmDialog(hostActivity, hostActivity.getString(R.string.pano_stitch_fail_restitch_tip), hostActivity.getString(R.string.restitch), (View v) -> {
                onLocalGalleryEvent(UserActionType.LOCAL_GALLERY_RETRY_STITCH);
                restitchPano(panoBean);
            }).show();
        } else {
            PanoUtil.openBeanPreviewActivity(hostActivity, panoBean);
        }
    }

    /**
     * A missing pano and a failed stitch share one toast; only a stitched pano opens the local
     * preview.
     */
    public void localPreviewPano(JSONArray args) {
        String panoDir = args.optString(0);
        LocalPanoBean panoBean = LocalPanoBean.loadLocalPanoBean(hostActivity, panoDir, false);
        if (panoBean == null || panoBean.isStitchFail()) {
            WsUtil.toastUser(hostActivity, R.string.pano_stitch_fail);

        } else {
            PanoUtil.openLocalPreview(hostActivity, panoBean);
        }
    }

    /**
     * The save action is logged before the pano is loaded, so it is recorded even when saving is
     * refused.
     */
    public void savePanoImageToGallery(JSONArray args) {
        onLocalGalleryEvent(UserActionType.LOCAL_GALLERY_SAVE_PHOTO);
        String panoDir = args.optString(0);
        LocalPanoBean panoBean = LocalPanoBean.loadLocalPanoBean(hostActivity, panoDir, false);
        if (panoBean == null || panoBean.isStitchFail()) {
            WsUtil.toastUser(hostActivity, R.string.pano_stitch_fail);

        } else {
            PanoUtil.savePanoImageToGallery(hostActivity, panoBean);
        }
    }

    /**
     * Already published panos are not uploaded again; otherwise the pano is uploaded with the
     * title from argument 1.
     */
    public void shareLocalPano(JSONArray args) {
        onLocalGalleryEvent(UserActionType.LOCAL_GALLERY_SHARE);
        String panoDir = args.optString(0);
        String panoTitle = args.optString(1);
        LocalPanoBean panoBean = LocalPanoBean.loadLocalPanoBean(hostActivity, panoDir, false);
        if (panoBean == null || panoBean.isStitchFail()) {
            WsUtil.toastUser(hostActivity, R.string.pano_stitch_fail);
        } else {
            if (panoBean.isPublished()) {
                WsUtil.toastUser(hostActivity, R.string.shared);
            } else {
                // One consumer serves as both callbacks, so the page reloads whether the upload
                // and share succeed or fail.
                Consumer<String> doneCallback = (s) -> {
                    webview.reload();
                };

                PanoUtil.uploadAndShareLocalBean(webview, hostActivity, panoBean, panoTitle
                        , doneCallback, doneCallback);
            }
        }
    }

    private void onLocalGalleryEvent(UserActionType userActionType) {
        NetInterface.userActionLog(hostActivity, userActionType);
    }


    /**
     * A missing pano still reloads the page so its list matches the disk; otherwise the delete
     * event is logged and deletion runs right away.
     */
    public void deleteLocalPano(JSONArray args) {
        String panoDir = args.optString(0);
        LocalPanoBean panoBean = LocalPanoBean.loadLocalPanoBean(hostActivity, panoDir, false);
        if (panoBean == null) {
            WsUtil.toastUser(hostActivity, R.string.delete_pano_fail);
            webview.reload();
        } else {
            onLocalGalleryEvent(UserActionType.LOCAL_GALLERY_DELETE);
            trueDeleteLocalPano(panoBean);
        }
    }

    /**
     * Logs the confirm-delete event, then reloads the page in every case, including after a failed
     * delete.
     */
    void trueDeleteLocalPano(LocalPanoBean panoBean) {
        onLocalGalleryEvent(UserActionType.LOCAL_GALLERY_CONFIRM_DELETE);
        if (!PanoUtil.deleteLocalPano(panoBean)) {
            WsUtil.toastUser(hostActivity, R.string.delete_pano_fail);
        }
        webview.reload();
    }


    /**
     * Already reported panos only get a toast; otherwise the dialog's callback reloads the page so
     * it shows the new state.
     */
    public void feedbackLocalPano(JSONArray args) {
        String panoDir = args.optString(0);
        LocalPanoBean panoBean = LocalPanoBean.loadLocalPanoBean(hostActivity, panoDir, false);
        if (panoBean == null) {
            WsUtil.toastUser(hostActivity, R.string.load_image_fail);
            webview.reload();
        } else {
            onLocalGalleryEvent(UserActionType.LOCAL_GALLERY_FEEDBACK);
            if (panoBean.isReported()) {
                WsUtil.toastUser(hostActivity, R.string.have_reported);
            } else {
                PanoUtil.showFeedbackDlg(hostActivity, panoBean, (view) -> {
                    webview.reload();
                });
            }
        }
    }

    /**
     * Same loading and reload rules as feedbackLocalPano, then the shared restitch path.
     */
    public void restitchLocalPano(JSONArray args) {
        String panoDir = args.optString(0);
        LocalPanoBean panoBean = LocalPanoBean.loadLocalPanoBean(hostActivity, panoDir, false);
        if (panoBean == null) {
            WsUtil.toastUser(hostActivity, R.string.load_image_fail);
            webview.reload();
        } else {
            onLocalGalleryEvent(UserActionType.LOCAL_GALLERY_RETRY_STITCH);
            restitchPano(panoBean);
        }
    }

    /**
     * Argument 0 is the pano directory passed to loadLocalPanoBean and argument 1 is read but not
     * used; the VIP lookup decides between the login page, the VIP page and the high-resolution
     * job.
     */
    public void genHighResolution(JSONArray args) {
        String dataId = args.optString(0);
        String taskId = args.optString(1);
        LocalPanoBean panoBean = LocalPanoBean.loadLocalPanoBean(hostActivity, dataId, false);
        if (panoBean == null) {
            WsUtil.toastUser(hostActivity, R.string.load_image_fail);
            webview.reload();
        } else {
            DialogUtil.getInstant(hostActivity).showWait();
            NetInterface.userVipInfo(hostActivity, new DefaultAsyncStringHandler(hostActivity) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String body) {
                    DialogUtil.getInstant(hostActivity).dismissWait();
                    NetResult<UserVipInfo> netResult = JsonUtil.getBeanFromJson(body, new TypeToken<NetResult<UserVipInfo>>() {
                    }.getType());
                    // A null result means the body could not be parsed, which is shown as a
                    // network error.
                    if (netResult != null) {
                        if (!netResult.isSuccess()) {
                            if (Objects.equals(netResult.getCode(), RespCode.NEED_LOGIN.getCode())) {
                                JumpUtil.openLoginPage(hostActivity);
                            } else {
                                WsUtil.toastUser(hostActivity, netResult.getMsg());
                            }
                        } else if (netResult.getData() == null || !Objects.equals(netResult.getData().isVip, true)) {
                            JumpUtil.openVipPage(hostActivity);
                        } else {
                            PanoUtil.realGenHighSolution(webview, hostActivity, panoBean);
                        }
                    } else {
                        WsUtil.toastUser(hostActivity, hostActivity.getString(R.string.network_connection_error));
                    }
                }
            });
        }
    }


    /**
     * Needs the pano's shoot pictures, decides the round flag, then asks the server for VIP status
     * to choose the stitch resolution before stitching.
     */
    private void restitchPano(LocalPanoBean panoBean) {
        List<String> picturePaths = PanoUtil.getLocalPanoShootPics(panoBean);
        // Example: 2 pictures pass for an ordinary pano but are refused for a 720 shot, which
        // needs at least 3; 1 picture is always refused.
        if (picturePaths.size() < 2 || (panoBean.is720ShootPano() && picturePaths.size() <= 2)) {
            WsUtil.toastUser(hostActivity, R.string.pano_stitch_pic_too_little);
        } else {
            // 16 or more pictures default to a round pano
            int autoRound = picturePaths.size() >= DeviceMotion.AutoStopShootCount ? 1 : 0;
            // A round flag stored on the pano replaces the value guessed from the picture count.
            if (panoBean.getIsRound() != null) {
                autoRound = panoBean.getIsRound();
            }
            final int isRound = autoRound;
            DialogUtil.getInstant(hostActivity).showWait();
            // Stitching goes ahead on every path; only the resolution depends on the answer.
            NetInterface.userVipInfo(hostActivity, new DefaultAsyncStringHandler(hostActivity) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String body) {
                    DialogUtil.getInstant(hostActivity).dismissWait();
                    NetResult<UserVipInfo> netResult = JsonUtil.getBeanFromJson(body, new TypeToken<NetResult<UserVipInfo>>() {
                    }.getType());
                    // High resolution is used only for a confirmed VIP whose stitch settings ask
                    // for it; any failed or unparsable answer falls back to normal resolution
                    // after a toast.
                    if (netResult != null && netResult.isSuccess() && netResult.getData() != null) {
                        boolean isVip = Objects.equals(netResult.getData().isVip, true);
                        boolean highSolution = ConfigUtil.getStitchConfigFromUserSetting(hostActivity, isVip).resolution == LocalPanoInfo.PANO_RESOLUTION_HIGH;
                        runRestitchPano(panoBean, highSolution, picturePaths, isRound);
                    } else {
                        WsUtil.toastUser(hostActivity, R.string.not_get_vip_status);
                        runRestitchPano(panoBean, false, picturePaths, isRound);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String body, Throwable error) {
                    DialogUtil.getInstant(hostActivity).dismissWait();
                    WsUtil.toastUser(hostActivity, R.string.not_get_vip_status);
                    runRestitchPano(panoBean, false, picturePaths, isRound);
                }
            });
        }
    }

    /**
     * Shows a timed wait dialog, then runs the stitch on a background thread and sends progress
     * and completion back through webview posts.
     */
    private void runRestitchPano(LocalPanoBean panoBean, boolean isRegenHighResolution, List<String> picturePaths, int isRoundInt) {
        StitchConfig stitchConfig;
        if (isRegenHighResolution) {
            stitchConfig = ConfigUtil.getHighResolutionStitchConfig();
        } else {
            stitchConfig = ConfigUtil.getNormaLResolutionStitchConfig();
        }
        String tip = isRegenHighResolution ? hostActivity.getString(R.string.high_resolution_stitching) : hostActivity.getString(R.string.stitching);
        StitchWaitDialog waitDialog = new StitchWaitDialog(hostActivity, tip);

        // The dialog's countdown is an estimate from the picture count and resolution and does not
        // follow real progress.
        int predictSeconds = PanoUtil.predictStitchSeconds(picturePaths.size(), stitchConfig.resolution, false);
        waitDialog.startTimingWithPredicateTotalSeconds(predictSeconds);
        waitDialog.show();

        // Step updates come from the stitching thread, so they are posted before touching the
        // dialog.
        Runnable stitchRunnable = PanoUtil.panoBeanStitchRunnable(panoBean, isRoundInt, -23f, stitchConfig, (stitchStep) -> {
            webview.post(() -> {
                waitDialog.setStitchStep(stitchStep);
            });
        });
        // An exception only logs and shows a toast; the cleanup post below still runs afterwards
        // because it sits outside the try.
        Runnable taskRun = () -> {
            try {
                stitchRunnable.run();
            } catch (Exception e) {
                WsUtil.err(e.getMessage());
                webview.post(() -> {
                    WsUtil.toastUser(hostActivity, R.string.stitch_failed);
                });
            }
            // The dialog is dismissed and stitchEnd runs after success and after failure alike.
            webview.post(() -> {
                waitDialog.dismiss();
                PanoUtil.stitchEnd(hostActivity, panoBean);
            });
        };
        // A daemon thread does not keep the process alive after other threads end.
        Thread t = new Thread(taskRun);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Replies with the video bean and may start a background job that writes the first frame as
     * the preview jpg when the bean has no preview URL.
     */
    public void getVideoDetailInfo(JSONArray args) {
        String videoDirId = args.optString(0);
        String dataId = args.optString(args.length() - 1, "");
        if (Strings.isNullOrEmpty(dataId)) {
            return;
        }
        WebVideoBean webVideoBean = WebVideoBean.loadWebVideoBean(hostActivity, videoDirId);
        if (webVideoBean != null && Strings.isNullOrEmpty(webVideoBean.getVideoPreviewUrl())) {
            // Integer seconds must exceed 5: 5999 ms gives 5 and is skipped, 6000 ms gives 6 and
            // runs; the timestamp is stored before the thread starts, so calls close together
            // start one job.
            if (((System.currentTimeMillis() - latestGenPreviewFileMill) / 1000) > 5) {
                latestGenPreviewFileMill = System.currentTimeMillis();
                new Thread(() -> {
                    LocalVideoBean localVideoBean = LocalVideoBean.loadLocalVideoBean(hostActivity, videoDirId);
                    File videoPreviewFile = VideoUtil.newVideoPreviewJpgFile(hostActivity, videoDirId);
                    if (localVideoBean != null && videoPreviewFile != null) {
                        SticherNative.getInstance().saveVideoFrame2Jpg(localVideoBean.getVideoDstFile().getAbsolutePath(), videoPreviewFile.getAbsolutePath(), 0, VideoUtil.VIDEO_PREVIEW_MAX_PIXEL);
                    }

                }).start();
            }
        }
        // The reply is built at once and does not wait for the preview job; a null bean serializes
        // to "null".
        Gson gson = new Gson();
        setBackQjxNativeData(dataId, gson.toJson(webVideoBean));
    }


    /**
     * The path comes from the file URL in argument 0, and the reply is a localized success or
     * failure message.
     */
    public void saveVideoFileUrlToGallery(JSONArray args) {
        String videoFileUrl = args.optString(0);
        String dataId = args.optString(args.length() - 1, "");
        if (Strings.isNullOrEmpty(dataId)) {
            return;
        }
        String filePath = FileUtil.getFilePathFromFileUrl(videoFileUrl);
        File videoFile = new File(filePath);
        // Example: a path ending in a.mp4 gives "<app name>-<first 8 chars of the md5>.mp4", so
        // the same file always gets the same gallery name.
        String videoName = hostActivity.getString(R.string.app_name) + "-" + WsUtil.md5LimitLength(filePath, 8) + "." + FileUtil.getFileOrUrlExt(videoFile.getName());
        setBackQjxNativeData(dataId, WsUtil.saveVideoToGallery(hostActivity, videoFile, videoName) ? hostActivity.getString(R.string.save_gallery_succ) : hostActivity.getString(R.string.save_gallery_fail));
    }

    /**
     * Shares the file from the file URL in argument 0 without checking that it exists.
     */
    public void shareVideoFileUrl(JSONArray args) {
        String videoFileUrl = args.optString(0);
        String filePath = FileUtil.getFilePathFromFileUrl(videoFileUrl);
        File videoFile = new File(filePath);
        WsUtil.shareMp4Video(hostActivity, videoFile);
    }

    /**
     * Needs the pay API object; arguments 0 and 1 are the order number and order type sent to the
     * server, and argument 2 is read but not passed on.
     */
    public void startPay(JSONArray args) {
        IWXAPI wxapi = WXApiSingle.getInstance().getWxPayApi();
        if(wxapi == null){
            WsUtil.toastUser(hostActivity, R.string.wx_pay_config_error);
            return;
        }
        String orderNo = args.optString(0);
        String orderType = args.optString(1);
        String busiType = args.optString(2);
        DialogUtil.getInstant(hostActivity).showWait();
        NetInterface.startWxPay(orderNo, orderType, hostActivity, new DefaultAsyncStringHandler(hostActivity) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String body) {
                DialogUtil.getInstant(hostActivity).dismissWait();
                NetResult<WxPayResp> netResult = JsonUtil.getBeanFromJson(body, new TypeToken< NetResult<WxPayResp>>(){}.getType());
                // The server's message is preferred when a result was parsed, with the network
                // error text as fallback.
                if(netResult == null || !netResult.isSuccess() || netResult.getData() == null){
                    String errorMsg = hostActivity.getString(R.string.network_connection_error);
                    errorMsg = Optional.ofNullable(netResult).map(NetResult::getMsg).orElse(errorMsg);
                    WsUtil.toastUser(hostActivity, errorMsg);
                }else{
                    WxPayResp resp = netResult.getData();
                    IWXAPI wxapi = WXApiSingle.getInstance().getWxPayApi();
                    PayReq request = new PayReq();
                    request.appId = resp.appId;
                    request.partnerId = resp.partnerId;
                    request.prepayId = resp.prepayId;
                    request.packageValue = resp.packageVal;
                    request.nonceStr = resp.nonceStr;
                    request.timeStamp = resp.timeStamp;
                    request.sign = resp.sign;
                    // The pay data is saved only when the request was handed off, so a later pay
                    // result can be matched to it.
                    if(wxapi.sendReq(request)){
                        WXApiSingle.getInstance().setLatestWxPayData(resp);
                    }else{
                        WsUtil.toastUser(hostActivity, R.string.wx_app_pay_start_failed);
                    }
                }
            }
        });
    }

    /**
     * Answers on every path: video missing, report accepted, server error message, or network
     * failure.
     */
    public void reportVideoBadCaseAsync(JSONArray args) {
        String reasonInfo = args.optString(0);
        String videoDirId = args.optString(1);
        String dataId = args.optString(args.length() - 1);
        LocalVideoBean localVideoBean = LocalVideoBean.loadLocalVideoBean(hostActivity, videoDirId);
        if (localVideoBean == null) {
            setBackQjxNativeData(dataId, hostActivity.getString(R.string.video_not_exist));
        } else {

            NetInterface.reportVideoBadCase(hostActivity, localVideoBean, reasonInfo, new DefaultAsyncStringHandler(hostActivity) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String body) {
                    NetResult<ReportResp> netResult = JsonUtil.getBeanFromJson(body, new TypeToken<NetResult<ReportResp>>() {
                    }.getType());
                    if (netResult != null && netResult.isSuccess()) {
                        //success
                        setBackQjxNativeData(dataId, hostActivity.getString(R.string.report_succ));
                    } else {
                        String errorMsg = WsUtil.getErrorMsg(hostActivity, netResult);
                        setBackQjxNativeData(dataId, errorMsg);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String body, Throwable error) {
                    setBackQjxNativeData(dataId, hostActivity.getString(R.string.network_connection_error));
                }
            });
        }
    }

    /**
     * Calls the page's setBackQjxNativeData(dataId, data); runJscode sends it to the WebView, so
     * it must run on the UI thread once webview is set.
     */
    public void setBackQjxNativeData(String dataId, String data) {
        // quote both arguments as js string literals
        String cmd = "setBackQjxNativeData(" + jsStringLiteral(dataId) + "," + jsStringLiteral(data) + ")";
        runJscode(cmd);
    }

    /**
     * Gives a double-quoted literal; null becomes "", and a value a"b becomes "a\"b".
     */
    private static String jsStringLiteral(String value) {
        String quoted = JSONObject.quote(value == null ? "" : value);
        // JSONObject.quote leaves U+2028 and U+2029 as they are, but older JavaScript engines
        // treat them as line terminators inside string literals, so they are escaped here.
        return quoted.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    /**
     * Arguments: 0 is the video directory id and the last one is the dataId; a missing video skips
     * deletion.
     */
    public void deleteVideoDir(JSONArray args) {
        //videoDirId，dataId
        String dataId = args.optString(args.length() - 1, "");
        String videoDirId = args.optString(0);
        LocalVideoBean localVideoBean = LocalVideoBean.loadLocalVideoBean(hostActivity, videoDirId);
        if (localVideoBean != null) {
            FileUtil.deleteDirectory(localVideoBean.getVideoDir());
        }

        // An empty reply is sent whether or not anything was deleted.
        setBackQjxNativeData(dataId, "");
    }

    /**
     * Like openNewWebPage, but the URL goes to the system browser.
     */
    public void openSystemBrowser(JSONArray args) {
        hostActivity.runOnUiThread(() -> {
            String url = NetInterface.mobilePathToUrl(args.optString(0));
            JumpUtil.openBrowser(hostActivity, url);
        });
    }

    /**
     * Builds a download-folder file named by the current time to the second, using the URL's
     * extension or jpg; returns null when there is no download folder.
     */
    private File getCacheFileFromUrl(String url) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        if (Strings.isNullOrEmpty(ext)) {
            ext = "jpg";
        }
        File downloadDir = FileUtil.getApplicationDownloadDir(webview.getContext());
        if (downloadDir == null) {
            return null;
        }
        Calendar now = Calendar.getInstance();
        String nowYmd = DateUtil.formatAsFileYmdHms(now);
        String fileName = nowYmd + "." + ext;
        if (Strings.isNullOrEmpty(fileName)) {
            return null;
        }
        return new File(downloadDir, fileName);
    }

    /**
     * Downloads the image to a cache file and shares it only if the file exists afterwards, which
     * also covers the null file case.
     */
    private void shareImage(String imagepath) {
        String downPath = NetInterface.mobilePathToUrl(imagepath);
        File downFile = getCacheFileFromUrl(downPath);
        NetInterface.downloadFile(webview.getContext(), downPath, downFile, new DefaultAsyncStringHandler(webview.getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (downFile != null && downFile.exists()) {
                    WsUtil.shareImage(webview.getContext(), downFile);
                } else {
                    WsUtil.toastUser(webview.getContext(), webview.getContext().getString(R.string.save_file_fail));
                }
            }

        });
    }

    /**
     * A non-empty picture URL in argument 0 shares that image; otherwise text made from argument
     * 2, a space and argument 3 is shared.
     */
    public void openShareDialog(JSONArray args) {
        hostActivity.runOnUiThread(() -> {
            String picUrl = args.optString(0);
            if (!Strings.isNullOrEmpty(picUrl)) {
                shareImage(picUrl);
            } else {
                String url1 = args.optString(1);
                String url2 = args.optString(2);
                String title = args.optString(3);
                WsUtil.shareText(hostActivity, url2 + " " + title);
            }
        });
    }


    /**
     * Reads the nav item type and hide flag on the UI thread.
     */
    public void setLeftNavItem(JSONArray args) {
        hostActivity.runOnUiThread(() -> {
            String type = args.optString(0);
            String hideGoHome = args.optString(1);

        });
    }

    /**
     * Reads the nav item type and share flag on the UI thread.
     */
    public void setRightNavItem(JSONArray args) {
        hostActivity.runOnUiThread(() -> {
            String type = args.optString(0);
            String hideShare = args.optString(1);
        });
    }


    /**
     * Stores the parsed user in memory, persists it, then posts UserInfoChangeEvent so listeners
     * read the updated data; a missing argument 0 only logs the exception.
     */
    public void setUserInfo(JSONArray args) {
        try {
            String jsonStr = args.getString(0);
            UserBean userBean = JsonUtil.getBeanFromJson(jsonStr, UserBean.class);
            AppData.getAppdata(hostActivity).setUserBean(userBean);
            FileUtil.saveUserBeanToFile(userBean, hostActivity);

            EventBus.getDefault().post(new EventNotification.UserInfoChangeEvent());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only three exact event names are posted on the EventBus; any other name is ignored.
     */
    public void sendLocalEvent(JSONArray args) {
        try {
            String event = args.getString(0);
            if (Objects.equals(event, "RefreshWebViewEvent")) {
                EventBus.getDefault().post(new EventNotification.RefreshWebViewEvent());
            } else if (Objects.equals(event, "TabbarBadgeChangeEvent")) {
                EventBus.getDefault().post(new EventNotification.TabbarBadgeChangeEvent());
            } else if (Objects.equals(event, "UserInfoChangeEvent")) {
                EventBus.getDefault().post(new EventNotification.UserInfoChangeEvent());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens the bundled HTML page through a file URL and does nothing if the file is missing.
     */
    public void openVideoGenList(JSONArray args) {
        File htmlLocalFile = new File(AppData.getApplicationAssetsDir(hostActivity), "qjx-video-list.html");
        if (htmlLocalFile.exists()) {
            String url = FileUtil.fileSchemaWarp(htmlLocalFile.getAbsolutePath());
            JumpUtil.openWebActivity(hostActivity, url);
        }
    }

    /**
     * Argument 0 is appended to the query as given; a missing argument logs the exception and
     * opens nothing.
     */
    public void openVideoDetailPage(JSONArray args) {
        File htmlLocalFile = new File(AppData.getApplicationAssetsDir(hostActivity), "qjx-video-detail.html");
        if (htmlLocalFile.exists()) {
            String url = FileUtil.fileSchemaWarp(htmlLocalFile.getAbsolutePath());
            try {
                url += "?videoDir=" + args.getString(0);
                JumpUtil.openWebActivity(hostActivity, url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads to a temporary file, then copies it to the gallery under the app name plus the
     * temporary file name.
     */
    public void saveImageToGallery(JSONArray args) {
        try {
            String imageUrl = args.getString(0);
            File downloadTmpFile = FileUtil.newUrlDownloadTmpFile(hostActivity, imageUrl);
            if (downloadTmpFile == null) {
                WsUtil.toastUser(hostActivity, R.string.save_pano_info_fail);
                return;
            }
            NetInterface.downloadFile(hostActivity, imageUrl, downloadTmpFile, new DefaultAsyncStringHandler(hostActivity) {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    DialogUtil.getInstant(hostActivity).dismissWait();
                    String name = hostActivity.getString(R.string.app_name) + "-" + downloadTmpFile.getName();
                    if (WsUtil.saveImageFileToGallery(hostActivity, downloadTmpFile, name)) {
                        WsUtil.toastUser(hostActivity, R.string.save_gallery_succ);
                    } else {
                        WsUtil.toastUser(hostActivity, R.string.save_pano_info_fail);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the user in memory and on disk, announces it, clears all cookies, then goes back to
     * main tab 0.
     */
    public void userLogout(JSONArray args) {
        AppData.getAppdata(hostActivity).setUserBean(null);
        FileUtil.deleteUserBeanFile(hostActivity);
        EventBus.getDefault().post(new EventNotification.UserInfoChangeEvent());

        // removeAllCookies runs asynchronously, and flush writes the cookie store to disk.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();

        JumpUtil.backMainActivity(hostActivity, 0);
    }


    /**
     * Keeps cookies enabled and removes session cookies only, so persistent cookies stay.
     */
    public void deleteCookies(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookies(null);
    }

    /**
     * Runs the code by loading a javascript: URL; WebView needs this on its UI thread, and webview
     * must already be set by a page event.
     */
    public void runJscode(String code) {
        String url = "javascript:" + code;
        webview.loadUrl(url);
    }
}
