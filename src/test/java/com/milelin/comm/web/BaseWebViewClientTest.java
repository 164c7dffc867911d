/*
 * Robolectric tests that drive the native JS bridge the way the web pages do.
 * WebBridgeSupport.call invokes a bridge method as if from a given page and returns its data id,
 * answer reads the reply sent back for an id, and started returns the last intent an activity
 * started, which Robolectric records without launching. Each test covers one page family: the
 * local gallery, video generation with its list and detail pages, the login page, and the home
 * page with navigation, sharing, paying and the check on which pages may call native. Backend
 * requests go to StubServer, whose handlers, reports and orders the tests read.
 */
package com.milelin.comm.web;

import static com.milelin.qjxiuandr.StubBackendSupport.login;
import static com.milelin.qjxiuandr.WebBridgeSupport.answer;
import static com.milelin.qjxiuandr.WebBridgeSupport.answered;
import static com.milelin.qjxiuandr.WebBridgeSupport.assetPage;
import static com.milelin.qjxiuandr.WebBridgeSupport.call;
import static com.milelin.qjxiuandr.WebBridgeSupport.loadedPage;
import static com.milelin.qjxiuandr.WebBridgeSupport.pano;
import static com.milelin.qjxiuandr.WebBridgeSupport.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.milelin.comm.dialog.DialogUtil;
import com.milelin.comm.dialog.MiddleConfirmDialog;
import com.milelin.comm.utils.FileUtil;
import com.milelin.comm.utils.VideoUtil;
import com.milelin.comm.utils.WsUtil;
import com.milelin.qjxiuandr.EventNotification;
import com.milelin.qjxiuandr.MainActivity;
import com.milelin.qjxiuandr.R;
import com.milelin.qjxiuandr.StubBackendSupport;
import com.milelin.qjxiuandr.TestSupport;
import com.milelin.qjxiuandr.WebActivity;
import com.milelin.qjxiuandr.WebBridgeSupport;
import com.milelin.qjxiuandr.beans.AppData;
import com.milelin.qjxiuandr.beans.LocalPanoBean;
import com.milelin.qjxiuandr.beans.UserBean;
import com.milelin.qjxiuandr.net.NetInterface;
import com.milelin.qjxiuandr.preview.PreviewActivity;
import com.milelin.stub.StubServer;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Gallery page, video pages, account and navigation: the JS bridge called as the pages
 * call it.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseWebViewClientTest {
    /**
     * The application context, used for strings, AppData and the content resolver.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Kept so a test can deliver a new intent to the running MainActivity.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        // Clears state left by earlier tests before each one.
        TestSupport.resetProcessState();
        // Marks the privacy dialog as already shown before MainActivity starts.
        AppData.getAppdata(app).getUserSetting().setShowedPrivacyDialog(true);
    }

    private String string(int res) {
        return app.getString(res);
    }

    private String toast() {
        // Text of the most recent toast only; earlier toasts are not checked.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Starts the app, taps a tab cell and answers the web view of its page. */
    private WebView mainTab(String fragName, int cellId) {
        // setup runs the activity through create, start and resume, so its tab cells exist.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Clicking the cell shows that tab's fragment, which is then found by its tag.
        main.get().findViewById(cellId).performClick();
        return loadedPage(main.get().getSupportFragmentManager().findFragmentByTag(fragName).requireView());
    }

    private static void assertOpens(Activity a, Class<?> cls, String url) {
        Intent i = started(a);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // A null url checks only the target class; otherwise the "url" extra must start with url,
        // so extra text after it is allowed. The actual extra is the failure message.
        assertTrue(String.valueOf(i.getStringExtra("url")), url == null || i.getStringExtra("url").startsWith(url));
    }

    @Test
    public void galleryPageListsOpensSavesAndDeletesLocalPanos() throws Exception {
        // Two local panos: one with angles, which lists as stitched, and one with null angles,
        // which lists as failed.
        LocalPanoBean stitched = pano(app, "20240101.100000", 200f, 60f, false);
        LocalPanoBean failed = pano(app, "20240301.100000", null, null, false);
        WebView wv = mainTab(MainActivity.LOCAL_GALLERY_FRAG_NAME, R.id.tabbar_cell2);
        MainActivity a = main.get();
        String page = assetPage(a, "panorama-list.html"), ok = stitched.getPanoDirName(), bad = failed.getPanoDirName();

        // getPanoListData answers a JSON array with the newest directory first: the 20240301 pano
        // comes before the 20240101 one.
        JSONArray list = new JSONArray(answer(wv, call(wv, page, "getPanoListData")));
        assertEquals(2, list.length());
        assertEquals(bad, list.getJSONObject(0).getString("panoDirName"));
        assertEquals(0, list.getJSONObject(0).getInt("stitchSuccess"));
        JSONObject older = list.getJSONObject(1);
        assertEquals(ok, older.getString("panoDirName"));
        assertEquals(1, older.getInt("stitchSuccess"));
        // The list image is the thumbnail's absolute path wrapped by fileSchemaWarp.
        assertEquals(FileUtil.fileSchemaWarp(stitched.getPanoThumbFile().getAbsolutePath()), older.getString("imageUrl"));

        // A stitched pano opens PreviewActivity by its dir name; a failed one shows the restitch
        // confirm dialog instead.
        call(wv, page, "openLocalPanoDetailPage", ok);
        assertEquals(ok, started(a).getStringExtra(PreviewActivity.IntentParams_PanoDirName));
        call(wv, page, "openLocalPanoDetailPage", bad);
        Dialog restitch = ShadowDialog.getLatestDialog();
        assertTrue(restitch instanceof MiddleConfirmDialog && restitch.isShowing());
        assertEquals(string(R.string.pano_stitch_fail_restitch_tip),
                ((TextView) restitch.findViewById(R.id.mconfirm_dlg_title_tv)).getText().toString());
        restitch.dismiss();

        // Preview works only for the stitched pano; the failed one gets the pano_stitch_fail
        // toast.
        call(wv, page, "localPreviewPano", ok);
        assertOpens(a, PreviewActivity.class, null);
        call(wv, page, "localPreviewPano", bad);
        assertEquals(string(R.string.pano_stitch_fail), toast());

        call(wv, page, "savePanoImageToGallery", ok);
        assertEquals(string(R.string.save_gallery_succ), toast());
        // The gallery row is named app name, "-", dir name and ".jpg", read from the first insert
        // into the content resolver.
        assertEquals(string(R.string.app_name) + "-" + ok + ".jpg", shadowOf(app.getContentResolver())
                .getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        // Counted before the delete, so exactly one added reload is checked.
        int reloads = shadowOf(wv).getReloadInvocations();
        // Deleting removes only the named pano's directory and reloads the page once.
        call(wv, page, "deleteLocalPano", bad);
        assertFalse(failed.getPanoDir().exists());
        assertTrue(stitched.getPanoDir().exists());
        assertEquals(reloads + 1, shadowOf(wv).getReloadInvocations());

        // an uploaded pano whose page can't be fetched opens the local preview, and no wait is left over it
        stitched.setRemoteId(5);
        stitched.savePanoInfoToFile();
        // contentById now answers HTTP 500 with an empty body.
        StubServer.setHandler("contentById", ex -> StubServer.send(ex, 500, "text/plain", new byte[0]));
        call(wv, page, "openLocalPanoDetailPage", ok);
        assertEquals(ok, started(a).getStringExtra(PreviewActivity.IntentParams_PanoDirName));
        // The wait dialog over the request is closed once the local preview opens.
        assertFalse(DialogUtil.getInstant(a).waitDialog.isShowing());
    }

    @Test
    public void gallerySharePanoNeedsLoginAndVipAndFeedbackReachesTheBackend() throws Exception {
        String dir = pano(app, "20240101.100000", 360f, 90f, false).getPanoDirName();
        WebView wv = mainTab(MainActivity.LOCAL_GALLERY_FRAG_NAME, R.id.tabbar_cell2);
        MainActivity a = main.get();
        String page = assetPage(a, "panorama-list.html");

        // Not logged in: sharing opens the login page under the backend base URL.
        call(wv, page, "shareLocalPano", dir, "");
        assertOpens(a, WebActivity.class, StubServer.baseUrl() + "/page/littleb/corp-user-login.php");
        // After login, the same call opens the VIP page instead.
        login(a, "tester");
        call(wv, page, "shareLocalPano", dir, "");
        assertOpens(a, WebActivity.class, StubServer.baseUrl() + "/statics/qjxiu-page/qjx-vip-page.html");

        call(wv, page, "feedbackLocalPano", dir);
        // Enters the report text in the feedback dialog, then waits up to 5000 ms for the
        // report_succ toast.
        WebBridgeSupport.confirmFeedback("接缝错位");
        TestSupport.idleUntil(() -> string(R.string.report_succ).equals(toast()), 5000);
        // The first recorded report carries the act, the typed text as reportContent, and the
        // pano's shots as panoShoots.
        Map<String, Object> report = StubServer.reports.values().iterator().next();
        assertEquals("reportPanoBadCase", report.get("act"));
        assertEquals("接缝错位", ((Map<?, ?>) report.get("params")).get("reportContent"));
        assertTrue(((Map<?, ?>) report.get("files")).containsKey("panoShoots"));
        // A second report for the same pano is refused with have_reported.
        call(wv, page, "feedbackLocalPano", dir);
        assertEquals(string(R.string.have_reported), toast());
    }

    @Test
    public void videoPagesGenerateOpenSaveShareReportAndDeleteVideos() throws Exception {
        WebView home = mainTab(MainActivity.HOME_WEB_FRAG_NAME, R.id.tabbar_cell1);
        MainActivity a = main.get();
        String homePage = NetInterface.homeUrl(a), res = StubServer.baseUrl() + "/statics/qjxiu/qjxiu-app-share-image.jpg";

        // a template page of the mobile host: config template, resources to fetch, info to keep
        String dataId = call(home, homePage, "startGenMtavVideoTask", "{\"cover\":\"$cover$\",\"out\":\"$_outFile$\"}",
                "{\"cover\":\"" + res + "\"}", "{\"contentName\":\"湖\"}");
        TestSupport.idleUntil(() -> answered(home), 5000);
        JSONObject result = new JSONObject(answer(home, dataId));
        assertEquals(0, result.getInt("result"));
        String name = result.getString("videoGenDirName");
        File genDir = new File(VideoUtil.getVideoGenRootDir(a), name);
        File dst = new File(genDir, VideoUtil.DST_VIDEO_NAME);
        JSONObject cfg = new JSONObject(new String(Files.readAllBytes(new File(genDir, "cfg.json").toPath())));
        // In cfg.json, $cover$ became the downloaded resource's path and $_outFile$ the path of
        // DST_VIDEO_NAME in the gen dir; info.json holds the info text unchanged.
        assertEquals(VideoUtil.getVideoResDownloadFile(a, res).getAbsolutePath(), cfg.getString("cover"));
        assertTrue(new File(cfg.getString("cover")).length() > 0);
        assertEquals(new File(genDir, VideoUtil.DST_VIDEO_NAME).getAbsolutePath(), cfg.getString("out"));
        assertEquals("{\"contentName\":\"湖\"}", new String(Files.readAllBytes(new File(genDir, "info.json").toPath())));

        // openVideoGenList starts WebActivity on the bundled list page; Robolectric only records
        // that intent, so the list activity is built by hand next.
        call(home, homePage, "openVideoGenList");
        String listPage = assetPage(a, "qjx-video-list.html"), detailPage = assetPage(a, "qjx-video-detail.html?videoDir=" + name);
        assertOpens(a, WebActivity.class, listPage);
        WebActivity list = Robolectric.buildActivity(WebActivity.class,
                new Intent(a, WebActivity.class).putExtra("url", listPage)).setup().get();
        WebView listView = loadedPage(list.getWindow().getDecorView());
        // the engine made the video from the cover: its size, one second a frame, the cover as preview
        JSONArray videos = new JSONArray(answer(listView, call(listView, listPage, "getVideoListData")));
        assertEquals(1, videos.length());
        JSONObject video = videos.getJSONObject(0);
        assertEquals(8, video.getInt("videoWidth"));
        assertEquals(8, video.getInt("videoHeight"));
        assertEquals(1.0, video.getDouble("videoSeconds"), 0.001);
        File preview = new File(genDir, "preview.jpg");
        assertEquals(FileUtil.fileSchemaWarp(preview.getAbsolutePath()), video.getString("videoPreviewUrl"));
        assertArrayEquals(Files.readAllBytes(new File(cfg.getString("cover")).toPath()), Files.readAllBytes(preview.toPath()));
        // Opening a video starts the detail page with its dir name as videoDir.
        call(listView, listPage, "openVideoDetailPage", name);
        Intent detailIntent = started(list);
        assertEquals(detailPage, detailIntent.getStringExtra("url"));

        WebActivity detail = Robolectric.buildActivity(WebActivity.class, detailIntent).setup().get();
        WebView wv = loadedPage(detail.getWindow().getDecorView());
        String videoUrl = FileUtil.fileSchemaWarp(dst.getAbsolutePath());
        // Saving a local video URL answers the save_gallery_succ text to the page.
        assertEquals(string(R.string.save_gallery_succ), answer(wv, call(wv, detailPage, "saveVideoFileUrlToGallery", videoUrl)));
        // Sharing the video's file URL sends a video/mp4 stream whose URI ends in the gen dir name
        // and dst.mp4.
        call(wv, detailPage, "shareVideoFileUrl", videoUrl);
        Intent share = started(detail);
        assertEquals("video/mp4", share.getType());
        assertTrue(share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(name + "/dst.mp4"));

        // The report is sent in the background; its answer is report_succ, and the backend gets
        // the text plus the video dir as a file.
        dataId = call(wv, detailPage, "reportVideoBadCaseAsync", "画面卡顿", name);
        TestSupport.idleUntil(() -> answered(wv), 5000);
        assertEquals(string(R.string.report_succ), answer(wv, dataId));
        Map<String, Object> report = StubServer.reports.values().iterator().next();
        assertEquals("画面卡顿", ((Map<?, ?>) report.get("params")).get("reportContent"));
        assertTrue(((Map<?, ?>) report.get("files")).containsKey("videoDir"));

        // Deleting answers "" and removes the whole gen dir.
        assertEquals("", answer(wv, call(wv, detailPage, "deleteVideoDir", name)));
        assertFalse(dst.getParentFile().exists());

        // a config that names no picture: the engine makes no video, and the page hears of the failure
        dataId = call(home, homePage, "startGenMtavVideoTask", "{\"out\":\"$_outFile$\"}", "{}", "");
        TestSupport.idleUntil(() -> answered(home), 5000);
        result = new JSONObject(answer(home, dataId));
        assertEquals(1, result.getInt("result"));
        assertEquals(string(R.string.video_gen_fail), result.getString("failMsg"));
    }

    /**
     * Subscribes to Object, so it records the class of every event posted on the default bus while
     * registered.
     */
    public static class EventLog {
        public final List<Class<?>> events = new ArrayList<>();

        @Subscribe
        public void on(Object event) {
            events.add(event.getClass());
        }
    }

    @Test
    public void loginPageLogsInAnswersTokenPostsEventsAndLogsOut() throws Exception {
        String page = NetInterface.loginUrl(app);
        WebActivity a = Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class).putExtra("url", page)).setup().get();
        WebView wv = loadedPage(a.getWindow().getDecorView());
        int reloads = shadowOf(wv).getReloadInvocations();

        // The sign-up answer is handed to setUserInfo: the user is kept in AppData and in the user
        // file, and the page reloads once.
        call(wv, page, "setUserInfo", StubBackendSupport.signUp("nick=小明"));
        UserBean user = AppData.getAppdata(a).getUserBean();
        assertEquals("小明", user.getNick());
        assertEquals(user.getToken(), FileUtil.loadUserBeanFromFile(a).getToken());
        assertEquals(reloads + 1, shadowOf(wv).getReloadInvocations());
        // getLocalToken answers the kept user's token.
        assertEquals(user.getToken(), answer(wv, call(wv, page, "getLocalToken")));

        EventLog log = new EventLog();
        EventBus.getDefault().register(log);
        // Each known name posts its event and "Other" posts nothing, so exactly three classes are
        // logged, in call order.
        for (String event : new String[]{"RefreshWebViewEvent", "TabbarBadgeChangeEvent", "UserInfoChangeEvent", "Other"}) {
            call(wv, page, "sendLocalEvent", event);
        }
        assertEquals(List.of(EventNotification.RefreshWebViewEvent.class, EventNotification.TabbarBadgeChangeEvent.class,
                EventNotification.UserInfoChangeEvent.class), log.events);

        // Logout clears the in-memory and saved user and returns to MainActivity with tab index 0;
        // getLocalToken then answers "".
        call(wv, page, "userLogout");
        assertNull(AppData.getAppdata(a).getUserBean());
        assertNull(FileUtil.loadUserBeanFromFile(a));
        assertEquals(0, started(a).getIntExtra("tabidx", -1));
        assertEquals("", answer(wv, call(wv, page, "getLocalToken")));

        // closePage finishes the hosting activity.
        call(wv, page, "closePage");
        assertTrue(a.isFinishing());
    }

    @Test
    public void homePageNavigatesSharesSavesPaysAndOnlyAllowedPagesCallNative() throws Exception {
        WebView wv = mainTab(MainActivity.HOME_WEB_FRAG_NAME, R.id.tabbar_cell1);
        MainActivity a = main.get();
        String page = NetInterface.homeUrl(a), image = "/statics/qjxiu/qjxiu-app-share-image.jpg";

        // The tab index arrives as a string; delivering the started intent by newIntent shows the
        // message tab, which is index 3.
        call(wv, page, "backMainTabPage", "3");
        main.newIntent(started(a));
        assertTrue(a.getSupportFragmentManager().findFragmentByTag(MainActivity.MESSAGE_FRAG_NAME).isVisible());

        // A path with no host is opened under the backend base URL.
        call(wv, page, "openNewWebPage", "/statics/qjxiu-page/qjx-tutorial.html");
        assertOpens(a, WebActivity.class, StubServer.baseUrl() + "/statics/qjxiu-page/qjx-tutorial.html");
        // openSystemBrowser sends the URL as the data of the started intent.
        call(wv, page, "openSystemBrowser", "https://example.org/about");
        assertEquals(Uri.parse("https://example.org/about"), started(a).getData());

        // Empty image arguments with a link and a title share plain text: the link, a space, then
        // the title.
        call(wv, page, "openShareDialog", "", "", "https://example.org/p/1", "全景");
        assertEquals("https://example.org/p/1 全景", started(a).getStringExtra(Intent.EXTRA_TEXT));
        // An image path alone shares a file stream through a content URI.
        call(wv, page, "openShareDialog", image);
        assertTrue(started(a).getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri);
        // Saving a remote image finishes in the background; the wait ends on the save_gallery_succ
        // toast.
        call(wv, page, "saveImageToGallery", StubServer.baseUrl() + image);
        TestSupport.idleUntil(() -> string(R.string.save_gallery_succ).equals(toast()), 5000);

        login(a, "tester");
        // Paying creates an order that the backend keeps as unpaid, and the client toasts
        // wx_app_pay_start_failed.
        call(wv, page, "startPay", "vip-month", "30", "vip");
        TestSupport.idleUntil(() -> string(R.string.wx_app_pay_start_failed).equals(toast()), 5000);
        assertEquals("unpaid", StubServer.orders.values().iterator().next().get("status"));

        // An unknown method from a mobile host page toasts not_support_native_js, with the method
        // name and app version in parentheses.
        call(wv, page, "noSuchMethod");
        assertEquals(string(R.string.not_support_native_js) + "(noSuchMethod," + WsUtil.getVersionName(a) + ")", toast());
        // The same call from a bundled asset page toasts wait_and_refresh_webview instead.
        call(wv, assetPage(a, "panorama-list.html"), "noSuchMethod");
        assertEquals(string(R.string.wait_and_refresh_webview), toast());

        String other = "https://other.example/page.html";
        wv.loadUrl(other);
        // On a page from another host, the client returns false for a QJXJSScheme URL, and the
        // WebView's last loaded URL stays that page.
        assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "QJXJSScheme://getLocalToken?dataId=x"));
        assertEquals(other, shadowOf(wv).getLastLoadedUrl());
    }
}
