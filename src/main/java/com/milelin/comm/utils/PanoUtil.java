/*
 * Manages locally stored panoramas: it lists them from per-pano directories under external storage
 * and converts them into web-view beans, previews, saves, renames, reports, uploads and shares
 * them, and re-stitches them in the background. Stitching drives the native stitcher singleton
 * through a fixed order: add each shot image with optional relative pose and gravity, build poses,
 * warp, seam-blend, convert to cube, then reset. A full run dumps its pose info to the bean's
 * stitch info file, and later re-stitches reuse that file to skip pose estimation. Network flows
 * show the shared wait dialog before a request and dismiss it in the callbacks. Finished work
 * posts a RefreshWebViewEvent so the web list reloads.
 */
package com.milelin.comm.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.common.base.Strings;
import com.google.gson.reflect.TypeToken;
import com.milelin.comm.DefaultAsyncStringHandler;
import com.milelin.comm.Safes;
import com.milelin.comm.dialog.ChangeNameDialog;
import com.milelin.comm.dialog.DialogUtil;
import com.milelin.comm.dialog.MiddleConfirmDialog;
import com.milelin.comm.dialog.StitchWaitDialog;
import com.milelin.qjxiuandr.EventNotification;
import com.milelin.qjxiuandr.JumpUtil;
import com.milelin.qjxiuandr.R;
import com.milelin.qjxiuandr.beans.AppData;
import com.milelin.qjxiuandr.beans.LocalPanoBean;
import com.milelin.qjxiuandr.beans.LocalPanoInfo;
import com.milelin.qjxiuandr.beans.LocalWebPanoBean;
import com.milelin.qjxiuandr.beans.PanoPos;
import com.milelin.qjxiuandr.beans.UserBean;
import com.milelin.qjxiuandr.beans.UserPanoContent;
import com.milelin.qjxiuandr.beans.UserVipInfo;
import com.milelin.qjxiuandr.net.NetInterface;
import com.milelin.qjxiuandr.net.NetResult;
import com.milelin.qjxiuandr.net.ReportResp;
import com.milelin.qjxiuandr.net.RespCode;
import com.milelin.qjxiuandr.shoot.DeviceMotion;
import com.milelin.qjxiuandr.shoot.SticherNative;
import com.milelin.qjxiuandr.shoot.StitchConfig;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.http.Header;

/**
 * Static helpers only; apart from constants, no static state is shared between calls.
 */
public class PanoUtil implements View.OnClickListener {

    public static final int LINE_FLAG_BASE = 0;
    public static final int LINE_FLAG_SKY = 1;
    public static final int LINE_FLAG_GROUND = 2;

    /**
     * Name of the subdirectory under the application save root that holds one directory per local
     * panorama.
     */
    public static final String AppDataExternal_LocalPanoDirName = "local-panos";

    /**
     * Returns null when external storage is not mounted or the directory cannot be created, so
     * every caller must handle a null root.
     */
    public static File getLocalPanoSaveRootDir(Context ctx) {
        if (TextUtils.equals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED)) {
            File dir = FileUtil.getApplicationSaveRootDir(ctx);
            File realDir = new File(dir, AppDataExternal_LocalPanoDirName);
            if (realDir.exists()) {
                return realDir;
            }
            if (realDir.mkdirs()) {
                return realDir;
            }
        }
        return null;
    }

    /**
     * Success is judged only by the directory being gone afterwards, so a pano whose directory
     * never existed also reports true.
     */
    public static boolean deleteLocalPano(LocalPanoBean localPano) {
        File dir = localPano.getPanoDir();
        FileUtil.deleteDirectory(dir);
        return !dir.exists();
    }

    /**
     * Builds the list in memory on each call; an unmounted storage, a missing root or a root with
     * no subdirectories all give an empty immutable list.
     */
    public static List<LocalPanoBean> getLocalPanoList(Context ctx) {
        File rootDir = getLocalPanoSaveRootDir(ctx);
        if (rootDir == null) {
            return Collections.emptyList();
        }

        // Only directories count as panos; stray files in the root are ignored, and listFiles
        // returns null on I/O error, which the next check covers.
        File[] subDirs = rootDir.listFiles((dir) -> dir.isDirectory());
        if (subDirs == null || subDirs.length == 0) {
            return Collections.emptyList();
        }

        // 目录名称是根据创建时间生成的key，所以按照逆排即为按照时间顺排
        List<File> sortedDirs = Arrays.stream(subDirs)
                .sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        // Directories whose bean fails to load come back as null and are skipped, so the list can
        // be shorter than the number of directories.
        List<LocalPanoBean> result = new LinkedList<>();

        for (File dir : sortedDirs) {
            LocalPanoBean bean = LocalPanoBean.loadLocalPanoBean(ctx, dir.getName(), true);
            if (bean != null) {
                result.add(bean);
            }
        }

        return result;
    }

    /**
     * Joins the optional shoot-count text and the human-readable end time with a middle dot; with
     * 12 shots and a date it gives "<12 pictures>·<date>", and with neither it returns an empty
     * string.
     */
    public static String panoDetailDesc(Context ctx, LocalPanoBean bean) {
        List<String> items = new ArrayList<>();
        // A null or zero shoot count is left out rather than shown as zero pictures.
        if (bean.getShootCount() != null && bean.getShootCount() > 0) {
            String desc = String.format(ctx.getString(R.string.num_pic_tpl), bean.getShootCount());
            items.add(desc);
        }

        String dateDesc = WsUtil.humanTimeShow(ctx, bean.getShootEndTime());
        if (!Strings.isNullOrEmpty(dateDesc)) {
            items.add(dateDesc);
        }

        return String.join("·", items);
    }

    /**
     * Copies the fields the web page needs; the image URL stays unset when no thumbnail file
     * exists yet, so the page must cope with a missing image.
     */
    public static LocalWebPanoBean convertLocalWebPanoBean(Context ctx, LocalPanoBean bean) {
        LocalWebPanoBean res = new LocalWebPanoBean();
        res.setPanoDirName(bean.getPanoDirName());
        res.setName(bean.getName());
        File thumbFile = bean.getPanoThumbFile();
        if (thumbFile.exists()) {
            res.setImageUrl(FileUtil.fileSchemaWarp(thumbFile.getAbsolutePath()));
        }
        res.setLongitude(bean.getLongitude());
        res.setLatitude(bean.getLatitude());
        res.setHfov(bean.getHfov());
        res.setRemoteId(bean.getRemoteId());
        res.setShootCount(bean.getShootCount());
        // 0表示拼接失败，1表示拼接成功
        res.setStitchSuccess(bean.isStitchFail() ? 0 : 1);
        res.setShootEndTime(bean.getShootEndTime());
        res.setIsRound(bean.getIsRound());
        res.setIs720(bean.getIs720Mode());
        res.setReported(bean.getReported());
        res.setPanoDesc(panoDetailDesc(ctx, bean));

        // Panos at or above the sensor-mesh version report HIGH or NORMAL depending on whether an
        // HD output was generated; older panos always report the old-resolution level regardless
        // of their files.
        if (isPanoVersionAboveSensorMesh(bean)) {
            res.setResolutionLevel(
                    bean.isPanoGenedHdDst() ? LocalPanoInfo.PANO_RESOLUTION_HIGH : LocalPanoInfo.PANO_RESOLUTION_NORMAL);
        } else {
            res.setResolutionLevel(LocalPanoInfo.OLD_PANO_RESOLUTION);
        }

        return res;
    }

    /**
     * A null version counts as old, and a version equal to the sensor-mesh constant counts as
     * above it because the test is >=.
     */
    public static boolean isPanoVersionAboveSensorMesh(LocalPanoBean bean) {
        if (bean.getPanoVersion() == null) {
            return false;
        }
        return bean.getPanoVersion() >= LocalPanoInfo.PANO_VERSION_SENSOR_MESH;
    }

    /**
     * Loads the local list from disk and converts each bean, so its cost grows with the number of
     * pano directories.
     */
    public static List<LocalWebPanoBean> getLocalWebPanoList(Context ctx) {
        return Safes.of(getLocalPanoList(ctx))
                .stream().map(bean -> PanoUtil.convertLocalWebPanoBean(ctx, bean))
                .collect(Collectors.toList());
    }

    /**
     * Uses the existing pano output file; a missing file or one that cannot be decoded within the
     * pixel limit ends with the same load-failure toast.
     */
    public static void savePanoImageToGallery(Context ctx, LocalPanoBean bean) {
        File panoPicFile = bean.getExistPanoOutFile(true);

        if (panoPicFile == null) {
            WsUtil.toastUser(ctx, R.string.load_image_fail);
            return;
        }

        // 检查是否无法加载（像素过大）
        Bitmap bitmap = BitmapUtil.getResizedImageBitmapWithLimitPixelAndOptimize(panoPicFile, BitmapUtil.MaxLimitLoadBitmapPixels);
        if (bitmap == null) {
            WsUtil.toastUser(ctx, R.string.load_image_fail);
            return;
        }

        // Gallery name is app name, a dash, the pano directory name and the source file's
        // extension, so repeated saves of the same pano reuse one name.
        String galleryName = ctx.getString(R.string.app_name) + "-" + bean.getPanoDirName() + "." + FileUtil.getFileOrUrlExt(panoPicFile.getName());
        if (WsUtil.saveImageFileToGallery(ctx, panoPicFile, galleryName)) {
            WsUtil.toastUser(ctx, R.string.save_gallery_succ);
        } else {
            WsUtil.toastUser(ctx, R.string.save_gallery_fail);
        }
    }

    /**
     * Prefers the server page for uploaded panos and falls back to the local preview on any
     * failure.
     */
    public static void openBeanPreviewActivity(Context ctx, LocalPanoBean bean) {
        File panoPicFile = bean.getExistPanoOutFile(false);
        // 如果缩略图没有生成就重新生成
        if (!bean.getPanoThumbFile().exists() && panoPicFile != null) {
            bean.generatePanoThumbFile(false);
            EventBus.getDefault().post(new EventNotification.RefreshWebViewEvent());
        }
        // A null or non-positive remote id means the pano was never uploaded, so no request is
        // made.
        if (bean.getRemoteId() != null && bean.getRemoteId() > 0) {
            DialogUtil.getInstant(ctx).showWait();
            NetInterface.panoById(ctx, bean.getRemoteId(), new DefaultAsyncStringHandler(ctx) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    DialogUtil.getInstant(ctx).dismissWait();
                    NetResult<UserPanoContent> netResult = JsonUtil.getBeanFromJson(responseString, new TypeToken<NetResult<UserPanoContent>>(){}.getType());
                    // Any unparsable body, missing code, non-success code or missing data falls
                    // back to the local preview instead of showing an error.
                    if (netResult == null || netResult.getCode() == null || netResult.getCode() != RespCode.SUCCESS.getCode() ||
                            netResult.getData() == null) {
                            openLocalPreview(ctx, bean);
                    } else {
                        JumpUtil.openWebActivity(ctx, netResult.getData().getUrl());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    DialogUtil.getInstant(ctx).dismissWait();
                    openLocalPreview(ctx, bean);
                }
            });
        } else {
            openLocalPreview(ctx, bean);
        }
    }

    /**
     * Opens the local preview page keyed by the pano directory name.
     */
    public static void openLocalPreview(Context ctx, LocalPanoBean bean) {
        ctx.startActivity(JumpUtil.getOpenPreviewWebActivityIntent(ctx, bean.getPanoDirName()));
    }

    /**
     * 将分享文本拷贝到剪贴板，然后打开分享页或调用系统分享
     */
    private static void sharePanoContent(Context ctx, UserPanoContent userPanoContent) {
        // Share text is the optional title, the full URL from the mobile path and the app's source
        // line, separated by single spaces.
        StringBuilder sb = new StringBuilder();
        if (!Strings.isNullOrEmpty(userPanoContent.getTitle())) {
            sb.append(userPanoContent.getTitle()).append(" ");
        }
        sb.append(NetInterface.mobilePathToUrl(userPanoContent.getUrl())).append(" ");
        sb.append(ctx.getString(R.string.from_qjxiu));
        if (WsUtil.copyToClipboard(ctx, sb.toString())) {
            WsUtil.toastUser(ctx, R.string.share_text_copy_to_clipboard);
        } else {
            WsUtil.toastUser(ctx, R.string.share_text_copy_clipboard_failed);
        }
        // 这个用来做特殊的跳转
        if (!Strings.isNullOrEmpty(userPanoContent.getSharePage())) {
            JumpUtil.openWebActivity(ctx, userPanoContent.getSharePage());
            return;
        }
        WsUtil.shareText(ctx, sb.toString());
    }

    /**
     * Runs a high-resolution re-stitch on a background thread, showing a timed progress dialog and
     * finishing on the UI thread through stitchEnd.
     */
    public static void realGenHighSolution(View uiView, Context ctx, LocalPanoBean bean) {
        // The shot list is empty when there are 0 or 1 images, so at least 2 images are required,
        // and at least 3 in 720 mode.
        List<String> shootPics = getLocalPanoShootPics(bean);
        if (shootPics.size() <= 1 || bean.is720ShootPano() && shootPics.size() <= 2) {
            WsUtil.toastUser(ctx, R.string.pano_stitch_pic_too_little);
            return;
        }

        // 没有记录是否环形时，16张及以上的图按照环形处理
        int defaultIsRoundMode = shootPics.size() >= DeviceMotion.AutoStopShootCount ? 1 : 0;
        // A recorded round flag wins; only a null flag falls back to the shot-count default.
        int isRound = bean.getIsRound() != null ? bean.getIsRound() : defaultIsRoundMode;

        float hfov = -23.0f;
        // 传递高分辨率情况处理
        StitchConfig highSolutionConfig = ConfigUtil.getHighResolutionStitchConfig();
        boolean isDstHigh = highSolutionConfig.resolution == LocalPanoInfo.PANO_RESOLUTION_HIGH;
        String desc = isDstHigh ? ctx.getString(R.string.high_resolution_stitching) : ctx.getString(R.string.stitching);
        StitchWaitDialog stitchWaitDialog = new StitchWaitDialog(ctx, desc);
        // Passes true for simplified preprocessing, so the estimate has no fixed extra time: 20
        // shots at high resolution predict (int)(20 * 3.5) = 70 seconds.
        stitchWaitDialog.startTimingWithPredicateTotalSeconds(predictStitchSeconds(shootPics.size(), highSolutionConfig.resolution, true));
        stitchWaitDialog.show();
        // Built on the calling thread, so whether the saved pose file is reused is decided now;
        // step callbacks run on the stitch thread and are posted back to the view's thread before
        // touching the dialog.
        Runnable hdStitchRunnable = stitchPanoFromPoseBuildInfo(bean, isRound, hfov, highSolutionConfig,
                (step) -> uiView.post(() -> stitchWaitDialog.setStitchStep(step)));
        Runnable stitchTaskRunnable = () -> {
            // Exceptions are caught so the dialog is always dismissed and stitchEnd always runs,
            // whether the stitch succeeded or failed.
            try {
                hdStitchRunnable.run();
            } catch (Exception e) {
                WsUtil.err(e.getMessage());
                uiView.post(() -> WsUtil.toastUser(ctx, R.string.stitch_failed));
            }
            uiView.post(() -> {
                stitchWaitDialog.dismiss();
                PanoUtil.stitchEnd(ctx, bean);
            });
        };

        // 后台执行拼接
        Thread stitchThread = new Thread(stitchTaskRunnable);
        // A daemon thread does not keep the process alive if the app exits mid-stitch.
        stitchThread.setDaemon(true);
        stitchThread.start();
    }

    /**
     * Decides success from whether the pano file exists on disk, not from the stitch runnable's
     * outcome; the refresh event is posted in both cases.
     */
    public static void stitchEnd(Context ctx, LocalPanoBean bean) {
        DialogUtil.getInstant(ctx).dismissWait();
        if (!bean.isPanoFileExist()) {
            WsUtil.toastUser(ctx, R.string.stitch_failed);
            EventBus.getDefault().post(new EventNotification.RefreshWebViewEvent());
            return;
        }
        EventBus.getDefault().post(new EventNotification.RefreshWebViewEvent());
        PanoUtil.openBeanPreviewActivity(ctx, bean);
    }

    /**
     * Checks VIP status on the server before uploading; a missing body, a login-required code,
     * another error or a non-VIP user each stop the flow with its own response.
     */
    public static void uploadAndShareLocalBean(View uiView, Context ctx, LocalPanoBean bean,
                                               String mode,
                                               Consumer<String> uploadSuccessFunc,
                                               Consumer<String> changeDescFunc) {
        DialogUtil.getInstant(ctx).showWait();
        NetInterface.userVipInfo(ctx, new DefaultAsyncStringHandler(ctx) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                DialogUtil.getInstant(ctx).dismissWait();
                NetResult<UserVipInfo> netResult = JsonUtil.getBeanFromJson(responseString, new TypeToken<NetResult<UserVipInfo>>(){}.getType());
                if (netResult == null) {
                    WsUtil.toastUser(ctx, mContext.getString(R.string.network_connection_error));
                    return;
                }

                if (!netResult.isSuccess()) {
                    if (Objects.equals(netResult.getCode(), RespCode.NEED_LOGIN.getCode())) {
                        JumpUtil.openLoginPage(ctx);
                        return;
                    }

                    WsUtil.toastUser(ctx, netResult.getMsg());
                    return;
                }


                // A missing data object is treated the same as a non-VIP user.
                if (netResult.getData() == null || !Objects.equals(netResult.getData().isVip, true)) {
                    JumpUtil.openVipPage(ctx);
                    return;
                }

                boolean isDstHigh = bean.isPanoGenedHdDst();

                // 仅仅在高版本没有生成高分辨率的需要双次确认
                if (isPanoVersionAboveSensorMesh(bean) && !isDstHigh) {
                    String content = ctx.getString(R.string.trans_pano_high_resolution_to_upload);
                    String confirmDesc = ctx.getString(R.string.confirm);
                    View.OnClickListener listener = (v) -> {
                        realGenHighSolution(uiView, ctx, bean);
                    };
                    MiddleConfirmDialog middleConfirmDialog = new MiddleConfirmDialog(ctx, content, confirmDesc, listener);
                    middleConfirmDialog.show();
                    return;
                }

                doUploadAndShareLocalBean(ctx, bean, mode, uploadSuccessFunc, changeDescFunc);
            }
        });
    }

    /**
     * Can be called directly, so it repeats the rule that sensor-mesh panos without an HD output
     * may not be uploaded.
     */
    public static void doUploadAndShareLocalBean(Context ctx, LocalPanoBean bean,
                                                 String mode,
                                                 Consumer<String> uploadSuccessFunc,
                                                 Consumer<String> changeDescFunc) {

        // 高版本非高清不能上传
        boolean isDstHigh = bean.isPanoGenedHdDst();
        if (isPanoVersionAboveSensorMesh(bean) && !isDstHigh) {
            WsUtil.toastUser(ctx, R.string.mesh_pano_not_hd_no_upload);
            return;
        }

        DialogUtil.getInstant(ctx).showWait();
        NetInterface.uploadPano(ctx, bean,
                mode,
        new DefaultAsyncStringHandler(ctx) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                DialogUtil.getInstant(ctx).dismissWait();
                NetResult<UserPanoContent> netResult = JsonUtil.getBeanFromJson(responseString, new TypeToken<NetResult<UserPanoContent>>(){}.getType());
                // On success the returned remote id is saved to the pano's info file before
                // sharing, so later previews open the server page.
                if (netResult != null && netResult.isSuccess()) {
                    UserPanoContent userPanoContent = netResult.getData();
                        bean.setRemoteId(userPanoContent.getId());
                        bean.savePanoInfoToFile();
                        if (uploadSuccessFunc != null) {
                            uploadSuccessFunc.accept(bean.getPanoDirName());
                        }
                        // A name that is empty or equal to the directory name counts as no real
                        // name, so the user is asked to name the pano before sharing.
                        if (!Strings.isNullOrEmpty(bean.getName()) && !Objects.equals(bean.getName(), bean.getPanoDirName())) {
                            sharePanoContent(ctx, netResult.getData());
                        } else {
                            // 没有名称时先修改名称，再分享
                            Consumer<String> changeDescAfterShareFunc = (newName) -> {
                                userPanoContent.setTitle(bean.getName());
                                sharePanoContent(ctx, userPanoContent);
                                if (changeDescFunc != null) {
                                    changeDescFunc.accept(newName);
                                }
                            };
                            PanoUtil.showChangeNameDescDialog(ctx, bean, changeDescAfterShareFunc);
                        }
                        // Posted right after the upload, before any rename dialog closes, so the
                        // list may refresh again once the name changes.
                        EventBus.getDefault().post(new EventNotification.RefreshWebViewEvent());

                } else {
                    if (netResult != null && Objects.equals(netResult.getCode(), RespCode.NEED_LOGIN.getCode())) {
                        JumpUtil.openLoginPage(ctx);
                    } else {
                        WsUtil.errorToast(ctx, netResult);
                    }
                }
            }
        });
    }

    /**
     * A pano already marked as reported shows a toast and opens no dialog.
     */
    public static void showFeedbackDlg(Context ctx, LocalPanoBean bean,
                                       Consumer<String> successFunc) {
        if (bean.isReported()) {
            WsUtil.toastUser(ctx, R.string.has_reported);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.pano_feedback_dlg_title));
        final EditText input = new EditText(ctx);
        builder.setView(input);
        // The entered text is passed as-is, so an empty report body is possible.
        builder.setPositiveButton(ctx.getString(R.string.confirm), (DialogInterface dialog, int which) -> {
            String content = input.getText().toString();
            reportPano(ctx, content, bean, successFunc);
        });
        builder.setNegativeButton(ctx.getString(R.string.cancel), (DialogInterface dialog, int which) -> dialog.cancel());
        builder.create().show();
    }

    private static void reportPano(Context ctx, String content, LocalPanoBean bean,
                                   Consumer<String> successFunc) {
        // Logged in means a user bean exists with a positive id and a non-empty token; otherwise
        // the login page opens and nothing is sent.
        UserBean userBean = AppData.getAppdata(ctx).getUserBean();
        boolean logined = userBean != null && userBean.getId() > 0 && !Strings.isNullOrEmpty(userBean.getToken());
        if (!logined) {
            JumpUtil.openLoginPage(ctx);
            return;
        }

        DialogUtil.getInstant(ctx).showWait();
        NetInterface.reportPanoBadCase(ctx, bean, content, new DefaultAsyncStringHandler(ctx) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                DialogUtil.getInstant(ctx).dismissWait();
                NetResult<ReportResp> netResult = JsonUtil.getBeanFromJson(responseString, new TypeToken<NetResult<ReportResp>>(){}.getType());
                if (netResult != null && netResult.isSuccess()) {
                    // The reported flag is stored in the pano's info file so showFeedbackDlg
                    // blocks a second report even after a restart.
                    bean.setReported(1);
                    bean.savePanoInfoToFile();
                    if (successFunc != null) {
                        successFunc.accept("");
                    }
                    WsUtil.toastUser(ctx, R.string.report_succ);
                } else {
                    WsUtil.errorToast(ctx, netResult);
                }
            }
        });

    }

    /**
     * A null bean returns at once without calling the consumer, unlike the confirm and cancel
     * paths, which both call it.
     */
    public static void showChangeNameDescDialog(Context ctx, LocalPanoBean bean,
                                                Consumer<String> consumer) {
        if (bean == null) {
            return;
        }
        // A name equal to the directory name is a placeholder, so the edit box starts empty
        // instead of showing the directory name.
        String defaultDesc = Objects.equals(bean.getName(), bean.getPanoDirName()) ? "" : bean.getName();

        ChangeNameDialog changNameDlg = new ChangeNameDialog(ctx, defaultDesc, null);
        View.OnClickListener listener = ((view) -> {
            // Only the confirm button is handled here; cancel has its own listener below.
            if (view.getId() == R.id.dialog_confirm_bt) {
                String newName = changNameDlg.nameEdit.getText().toString();
                // 名字不能为空
                if (Strings.isNullOrEmpty(newName)) {
                    WsUtil.toastUser(ctx, ctx.getString(R.string.please_input_panoname));
                    return;
                }
                bean.setName(newName);
                if (bean.savePanoInfoToFile()) {
                    WsUtil.toastUser(ctx,
                            ctx.getString(R.string.save_pano_info_success));
                } else {
                    WsUtil.toastUser(ctx, ctx.getString(R.string.save_pano_info_fail));
                }
                // The consumer runs even when saving the info file failed, receiving the directory
                // name rather than the new name.
                if (consumer != null) {
                    consumer.accept(bean.getPanoDirName());
                }
                // Panos that were never uploaded close right after the local save; uploaded ones
                // also push the new title to the server first.
                if (bean.getRemoteId() == null) {
                    changNameDlg.dismiss();
                    return;
                }
                DialogUtil.getInstant(ctx).showWait();
                NetInterface.modifyContentTitleSummary(ctx, bean, new DefaultAsyncStringHandler(ctx) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        DialogUtil.getInstant(ctx).dismissWait();
                        NetResult<String> netResult = JsonUtil.getBeanFromJson(responseString, new TypeToken<NetResult<String>>(){}.getType());
                        if (netResult == null || !netResult.isSuccess()) {
                            WsUtil.errorToast(ctx, netResult);
                        }
                        // The dialog closes even when the server rejects the change, leaving the
                        // local name updated and the server title unchanged.
                        changNameDlg.dismiss();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        DialogUtil.getInstant(ctx).dismissWait();
                        super.onFailure(statusCode, headers, responseString, throwable);
                        changNameDlg.dismiss();
                    }
                });
            }
        });
        // Not cancelable, so only the confirm or cancel button can close it, and the consumer runs
        // on every close.
        changNameDlg.setCancelable(false);
        changNameDlg.setConfirmOnClickListener(listener);
        changNameDlg.setCancelOnClickListener((view) -> {
            if (consumer != null) {
                consumer.accept(bean.getPanoDirName());
            }
            changNameDlg.dismiss();
        });
        changNameDlg.show();
    }

    /**
     * Matches only a lowercase ".jpg" suffix, case-sensitively; a missing directory, no images or
     * a single image all give an empty list.
     */
    public static List<String> getLocalPanoShootPics(LocalPanoBean bean) {
        File shootDir = bean.getShootDir();
        String[] files = shootDir.list((File dir, String name) -> name.endsWith(".jpg"));
        if (files == null || files.length <= 1) {
            return Collections.emptyList();
        }

        // Absolute paths sorted lexicographically, so shot order follows file names; the stitcher
        // indexes poses and gravity by this position.
        return Arrays.stream(files).map((name) -> {
            return new File(shootDir, name).getAbsolutePath();
        }).sorted().collect(Collectors.toList());
    }

    /**
     * Seconds are extra preprocessing time plus a per-image cost, truncated to int: 10 normal
     * shots without simplified preprocessing give 20 + 30 = 50, and 3 high-resolution shots with
     * it give (int)10.5 = 10.
     */
    public static int predictStitchSeconds(int pics, int resolution, boolean simplityPreprocess) {
        int extraPretreatSeconds = 0;
        if (!simplityPreprocess) {
            extraPretreatSeconds += resolution == LocalPanoInfo.PANO_RESOLUTION_HIGH ? 50 : 20;
        }
        return  (int) (extraPretreatSeconds + pics * (resolution == LocalPanoInfo.PANO_RESOLUTION_HIGH ? 3.5 : 3));
    }

    /**
     * Sends the image with an absolute alignment index, then its gravity right after it so the two
     * are registered in the same order.
     */
    private static void addQjxMat(SticherNative sticherNative, String path, int alignIndex, PanoPos newGravity) {
        sticherNative.addQjxMat(path, alignIndex);

        if (newGravity != null) {
            sticherNative.addMatGravity(newGravity.getRx(), newGravity.getRy(), newGravity.getRz());
        }
    }


    /**
     * The native call takes alignLine as its last argument, after the rotation values, unlike this
     * method's parameter order.
     */
    private static void addQjxRelativeMat(SticherNative sticherNative, String path, int alignIndex, int alignLine,
                                          float wrx, float wry, float wrz, PanoPos newGravity) {
        sticherNative.addQjxRelativeMat(path, alignIndex,
                wrx, wry, wrz, alignLine);
        if (newGravity != null) {
            sticherNative.addMatGravity(newGravity.getRx(), newGravity.getRy(), newGravity.getRz());
        }
    }

    // 相对姿态各轴的方向系数
    private static final int[] EnableGravityRevDirs = new int[] {-1, -1, -1};

    /**
     * Full pipeline: estimates poses from the shots, dumps them to the stitch info file, warps,
     * blends, converts to cube, updates the bean's fields and info file, then resets the native
     * stitcher and deletes intermediate JPEGs.
     */
    public static Runnable panoBeanStitchRunnable(LocalPanoBean bean, int isRound, float hfov,
                                                  StitchConfig stitchConfig,
                                                  Consumer<Integer> beginFunc) {
        return () -> {
            SticherNative sticherNative = SticherNative.getInstance();
            // Both directory paths get a trailing slash because the native side receives them as
            // plain path prefixes.
            String intermediaPath = bean.getIntermediaDir().getAbsolutePath() + "/";
            String qjxPreprocessPath = bean.getPreProcessDir().getAbsolutePath() + "/";

            List<String> shootPics = getLocalPanoShootPics(bean);
            // With fewer than 2 images the bean is marked failed and the native stitcher is never
            // initialised, so no reset is needed.
            if (shootPics.size() <= 1) {
                bean.setStitchSuccess(0);
                return;
            }
            sticherNative.initPoseEstimate(qjxPreprocessPath, hfov, 1920 * 1080 / 4, 705, 1);

            // Each axis reads its sign from the table by index modulo its length, so every axis
            // gets a sign even if the table is shortened.
            int gravityRevLength = EnableGravityRevDirs.length;
            // 720 mode treats shots as groups of three, with idx 0, 1 and 2 the position inside
            // the group.
            if (Objects.equals(bean.getIs720Mode(), 1)) {
                for (int i = 0; i < shootPics.size(); i++) {
                    int idx = i % 3;

                    // When a gravity list is present it needs an entry for every image index,
                    // since get(i) is called for each shot.
                    PanoPos newGravity = bean.getPanoGravity() == null ? null : bean.getPanoGravity().get(i);
                    if (i != 0 && bean.getPanoPos() != null) {
                        List<PanoPos> panoPoses = bean.getPanoPos();
                        float wrx, wry, wrz;
                        int baseIdx;
                        // Every image is aligned to the first image of its group, and each group's
                        // first image to the previous group's first, by summing the per-shot poses
                        // along that chain. For example, i = 6 sums poses 4, 5 and 6 against image
                        // 3; i = 5 sums 4 and 5 against image 3; i = 4 uses pose 4 against image
                        // 3.
                        if (idx == 0) {
                            wrx = panoPoses.get(i - 2).getRx() + panoPoses.get(i - 1).getRx() + panoPoses.get(i).getRx();
                            wry = panoPoses.get(i - 2).getRy() + panoPoses.get(i - 1).getRy() + panoPoses.get(i).getRy();
                            wrz = panoPoses.get(i - 2).getRz() + panoPoses.get(i - 1).getRz() + panoPoses.get(i).getRz();
                            baseIdx = i - 3;
                        } else if (idx == 1) {
                            wrx = panoPoses.get(i).getRx();
                            wry = panoPoses.get(i).getRy();
                            wrz = panoPoses.get(i).getRz();
                            baseIdx = i - 1;
                        } else {
                            wrx = panoPoses.get(i - 1).getRx() + panoPoses.get(i).getRx();
                            wry = panoPoses.get(i - 1).getRy() + panoPoses.get(i).getRy();
                            wrz = panoPoses.get(i - 1).getRz() + panoPoses.get(i).getRz();
                            baseIdx = i - 2;
                        }

                        // Flips the sign of each summed rotation, since every entry in the table
                        // is -1.
                        wrx = wrx * EnableGravityRevDirs[0 % gravityRevLength];
                        wry = wry * EnableGravityRevDirs[1 % gravityRevLength];
                        wrz = wrz * EnableGravityRevDirs[2 % gravityRevLength];

                        addQjxRelativeMat(sticherNative, shootPics.get(i), baseIdx, idx, wrx, wry, wrz, newGravity);
                    } else {
                        // Reached for the first image or when no poses were recorded; then idx is
                        // used as the absolute alignment index.
                        addQjxMat(sticherNative, shootPics.get(i), idx, newGravity);
                    }
                }
            } else {
                for (int i = 0; i < shootPics.size(); i++) {

                    PanoPos newGravity = bean.getPanoGravity() == null ? null : bean.getPanoGravity().get(i);
                    if (i != 0 && bean.getPanoPos() != null) {
                        float wrx = bean.getPanoPos().get(i).getRx() * EnableGravityRevDirs[0 % gravityRevLength];
                        float wry = bean.getPanoPos().get(i).getRy() * EnableGravityRevDirs[1 % gravityRevLength];
                        float wrz = bean.getPanoPos().get(i).getRz() * EnableGravityRevDirs[2 % gravityRevLength];

                        addQjxRelativeMat(sticherNative, shootPics.get(i), i - 1, 0, wrx, wry, wrz, newGravity);

                    } else {
                        addQjxMat(sticherNative, shootPics.get(i), 0, newGravity);
                    }
                }
            }

            // The callback receives the stage number before each stage starts: 0 pose building, 1
            // warping, 2 seam finding and blending, 3 cube conversion.
            Optional.ofNullable(beginFunc).ifPresent((f) -> f.accept(0));
            sticherNative.buildUniformPose(isRound);
            // The dumped pose info is what stitchPanoFromPoseBuildInfo reuses to skip pose
            // estimation next time.
            sticherNative.dumpBuildStitcherInfo(bean.getStitchInfoFile().getAbsolutePath());

            Optional.ofNullable(beginFunc).ifPresent((f) -> f.accept(1));
            sticherNative.warpImagePartsFromPoseEstimate(intermediaPath,
                    Objects.equals(bean.getIs720Mode(), 1) ? stitchConfig.pano720ImageMaxPixel : stitchConfig.pano360ImageMaxPixel);

            String panoFilePath = bean.getPanoFile(stitchConfig.resolution).getAbsolutePath();
            Optional.ofNullable(beginFunc).ifPresent((f) -> f.accept(2));
            sticherNative.seamFindBlender(panoFilePath, "");

            String cubeFilePath = bean.getCubePanoFilePlaceholderPath(stitchConfig.resolution);
            Optional.ofNullable(beginFunc).ifPresent((f) -> f.accept(3));
            sticherNative.convertStitcherPanoToCube(panoFilePath, cubeFilePath);
            sticherNative.dumpUseTime(bean.getUseTimeDumpFile().getAbsolutePath());

            // Round panos are fixed at 360 degrees; otherwise the measured output width is used,
            // and a result of 360 or more marks the pano as round.
            if (isRound == 1) {
                bean.setHfov(360f);
            } else {
                bean.setHfov(sticherNative.getOutFileDegreeHfov());
                if (bean.getHfov() >= 360) {
                    bean.setIsRound(1);
                }
            }
            bean.setVfov(sticherNative.getOutFileDegreeVfov());
            // Success is judged only by the output file existing, and this flag is what
            // convertLocalWebPanoBean reports.
            bean.setStitchSuccess(new File(panoFilePath).exists() ? 1 : 0);
            bean.savePanoInfoToFile();
            bean.generatePanoThumbFile(true);

            // Reset comes after all reads of the output angles, since those getters query the same
            // native state.
            sticherNative.resetPoseEstimate();

            clearTmpJpgFiles(intermediaPath);
        };
    }

    /**
     * The choice between reusing poses and a full pipeline is made when the runnable is built, so
     * a pose file deleted before run() is not handled here.
     */
    public static Runnable stitchPanoFromPoseBuildInfo(LocalPanoBean bean, int isRound, float hfov,
                                                       StitchConfig stitchConfig,
                                                       Consumer<Integer> beginFunc) {
        File stitchInfoFile = bean.getStitchInfoFile();
        if (!stitchInfoFile.exists()) {
            return panoBeanStitchRunnable(bean, isRound, hfov, stitchConfig, beginFunc);
        }

        return () -> {
            SticherNative sticherNative = SticherNative.getInstance();
            String intermediaPath = bean.getIntermediaDir().getAbsolutePath() + "/";

            List<String> shootPics = getLocalPanoShootPics(bean);
            if (shootPics.size() <= 1) {
                bean.setStitchSuccess(0);
                return;
            }

            // Starts at stage 1 because pose estimation is skipped; the round flag and angles are
            // computed as in the full pipeline.
            Optional.ofNullable(beginFunc).ifPresent((f) -> f.accept(1));
            sticherNative.warpImagePartsFromPoseFile(intermediaPath,
                    Objects.equals(bean.getIs720Mode(), 1) ? stitchConfig.pano720ImageMaxPixel : stitchConfig.pano360ImageMaxPixel,
                    stitchInfoFile.getAbsolutePath());

            String panoFilePath = bean.getPanoFile(stitchConfig.resolution).getAbsolutePath();
            Optional.ofNullable(beginFunc).ifPresent((f) -> f.accept(2));
            sticherNative.seamFindBlender(panoFilePath, "");

            String cubeFilePath = bean.getCubePanoFilePlaceholderPath(stitchConfig.resolution);
            Optional.ofNullable(beginFunc).ifPresent((f) -> f.accept(3));
            sticherNative.convertStitcherPanoToCube(panoFilePath, cubeFilePath);
            sticherNative.dumpUseTime(bean.getUseTimeDumpFile().getAbsolutePath());

            if (isRound == 1) {
                bean.setHfov(360f);
            } else {
                bean.setHfov(sticherNative.getOutFileDegreeHfov());
                if (bean.getHfov() >= 360) {
                    bean.setIsRound(1);
                }
            }
            bean.setVfov(sticherNative.getOutFileDegreeVfov());
            bean.setStitchSuccess(new File(panoFilePath).exists() ? 1 : 0);
            bean.savePanoInfoToFile();
            bean.generatePanoThumbFile(false);

            sticherNative.resetPoseEstimate();
            clearTmpJpgFiles(intermediaPath);
        };
    }


    /**
     * Deletes only top-level files in the directory ending in .jpg in any letter case; an empty
     * path or a non-directory is ignored, and a failed delete is not reported.
     */
    private static void clearTmpJpgFiles(String directoryName) {
        if (Strings.isNullOrEmpty(directoryName)) {
            return;
        }

        File root = new File(directoryName);
        if (!root.isDirectory()) {
            return;
        }

        File[] tmpJpgFiles = root.listFiles((dir, name) -> {
           return name.toLowerCase().endsWith(".jpg");
        });

        if (tmpJpgFiles == null) {
            return;
        }

        for (File file : tmpJpgFiles) {
            file.delete();
        }
    }


    @Override
    public void onClick(View view) {

    }
}
