/*
 * Runs NetInterface calls end to end against StubServer, which records requests in requests and
 * actionLogs and keeps uploads in contents and reports. Each call hands its answer to a
 * StubBackendSupport.Answer and the test reads the body from await(), so steps read in order;
 * failures show as null. result parses a body into a typed NetResult through a Gson TypeToken.
 * Login set through StubBackendSupport.login or AppData decides whether a token goes along.
 */
package com.milelin.qjxiuandr.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.milelin.comm.utils.JsonUtil;
import com.milelin.comm.utils.PanoUtil;
import com.milelin.qjxiuandr.MainActivity;
import com.milelin.qjxiuandr.StubBackendSupport;
import com.milelin.qjxiuandr.StubBackendSupport.Answer;
import com.milelin.qjxiuandr.TestSupport;
import com.milelin.qjxiuandr.beans.AppData;
import com.milelin.qjxiuandr.beans.LocalPanoBean;
import com.milelin.qjxiuandr.beans.LocalPanoInfo;
import com.milelin.qjxiuandr.beans.UserBean;
import com.milelin.qjxiuandr.beans.UserPanoContent;
import com.milelin.qjxiuandr.beans.UserVipInfo;
import com.milelin.stub.StubServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * NetInterface's requests reach the stub backend with the common params, and the stub's
 * answers reach the app's handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class NetInterfaceTest {

    @Before
    public void setUp() {
        TestSupport.resetProcessState();
    }

    private static <T> NetResult<T> result(String body, TypeToken<NetResult<T>> type) {
        // The TypeToken keeps T, so Gson builds data as that type; the anonymous subclass at each
        // call site, as in new TypeToken<NetResult<UserVipInfo>>() {}, is what captures it.
        return JsonUtil.getBeanFromJson(body, type.getType());
    }

    @Test
    public void requestsCarryCommonParamsAndAnswersReachHandlers() throws IOException {
        Context ctx = ApplicationProvider.getApplicationContext();
        UserBean user = StubBackendSupport.login(ctx, "ann");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Starting MainActivity sends the "open-qjx" action log; the wait lets it arrive before
        // its params are read.
        TestSupport.idleUntil(() -> !StubServer.actionLogs.isEmpty(), 10000);
        Map<String, String> open = StubServer.actionLogs.get(0);
        assertEquals("open-qjx", open.get("at"));
        assertEquals("1.0.0", open.get("version"));
        assertEquals("133", open.get("corpId"));
        assertEquals("qjxApp", open.get("appScene"));
        assertEquals(user.getToken(), open.get("token"));
        // The common params are version, corpId, appScene, the logged-in user's token and the
        // deviceId kept in user settings.
        assertEquals(AppData.getAppdata(ctx).getUserSetting().getDeviceId(), open.get("deviceId"));

        Answer vip = new Answer();
        NetInterface.userVipInfo(ctx, vip);
        NetResult<UserVipInfo> vipResult = result(vip.await(), new TypeToken<NetResult<UserVipInfo>>() {});
        assertTrue(vipResult.isSuccess());
        // A fresh login answers success with isVip false.
        assertFalse(vipResult.getData().isVip);

        Answer missing = new Answer();
        NetInterface.panoById(ctx, 42, missing);
        // StubServer has no content 42, so the body parses with code DATA_NOT_EXIST instead of
        // failing.
        assertEquals(RespCode.DATA_NOT_EXIST.getCode(), (int) JsonUtil.getBeanFromJson(missing.await(), NetResult.class).getCode());

        // logged out: no token goes along, and VIP info asks for a login
        AppData.getAppdata(ctx).setUserBean(null);
        Answer loggedOut = new Answer();
        NetInterface.userVipInfo(ctx, loggedOut);
        assertEquals(RespCode.NEED_LOGIN.getCode(), (int) JsonUtil.getBeanFromJson(loggedOut.await(), NetResult.class).getCode());
        List<Map<String, String>> requests = StubServer.requests;
        // The last recorded request has no token key at all once the user bean is cleared.
        assertNull(requests.get(requests.size() - 1).get("token"));
    }

    @Test
    public void vipUploadsAndSharesPanoWhichIsFetchedDownloadedAndReported() throws IOException {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        UserBean user = StubBackendSupport.login(a, "bob");
        // serveVip sets StubServer to report the user as VIP before the upload.
        StubBackendSupport.serveVip();
        LocalPanoBean bean = LocalPanoBean.createLocalPanoBean(a, "20260101120000", -23f);
        bean.setName("湖边");
        bean.setStitchSuccess(1);
        // The upload and the later report send these two shoot files, the high-resolution pano and
        // the saved info file.
        Files.write(bean.getShootFileWithIdx(0).toPath(), "shot0".getBytes());
        Files.write(bean.getShootFileWithIdx(1).toPath(), "shot1".getBytes());
        byte[] pano = "pano-hd".getBytes();
        Files.write(bean.getPanoFile(LocalPanoInfo.PANO_RESOLUTION_HIGH).toPath(), pano);
        bean.savePanoInfoToFile();

        // The finished share shows up as a started activity, so the test waits on that instead of
        // a handler.
        PanoUtil.uploadAndShareLocalBean(new View(a), a, bean, null, null, null);
        TestSupport.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
        // The upload sets the remote id on the bean and saves it, as the reload from file below
        // shows.
        int id = bean.getRemoteId();
        String url = StubServer.baseUrl() + "/pano/" + id;
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text starts with the pano name, a space and the content URL ending in /pano/
        // and the id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("湖边 " + url));
        assertEquals(id, (int) LocalPanoBean.loadLocalPanoBean(a, "20260101120000", false).getRemoteId());
        // StubServer keeps each upload's form params, owner id and file map keyed by field name.
        Map<String, Object> content = StubServer.contents.get(id);
        Map<?, ?> params = (Map<?, ?>) content.get("params");
        assertEquals("湖边", params.get("name"));
        assertEquals(user.getId(), content.get("userId"));
        Map<?, ?> files = (Map<?, ?>) content.get("files");
        assertTrue(files.containsKey("panoInfo"));

        Answer byId = new Answer();
        NetInterface.panoById(a, id, byId);
        UserPanoContent fetched = result(byId.await(), new TypeToken<NetResult<UserPanoContent>>() {}).getData();
        assertEquals("湖边", fetched.getTitle());
        assertEquals(url, fetched.getUrl());

        File saved = new File(a.getCacheDir(), "pano.jpg");
        Answer download = new Answer();
        // files.get("pano") is the server-relative path kept at upload; a successful download
        // answers "" and writes the served bytes.
        NetInterface.downloadFile(a, StubServer.baseUrl() + files.get("pano"), saved, download);
        assertEquals("", download.await());
        assertArrayEquals(pano, Files.readAllBytes(saved.toPath()));
        // bytes that cannot be saved reach the handler as a failure
        Answer unsaved = new Answer();
        // The directory none has not been created under the cache dir, so the write fails.
        NetInterface.downloadFile(a, StubServer.baseUrl() + files.get("pano"), new File(a.getCacheDir(), "none/pano.jpg"), unsaved);
        assertNull(unsaved.await());

        // the report carries a tar.gz of the shoot dir
        Answer report = new Answer();
        NetInterface.reportPanoBadCase(a, bean, "模糊", report);
        int reportId = JsonParser.parseString(report.await()).getAsJsonObject()
                .getAsJsonObject("data").get("reportId").getAsInt();
        Map<String, Object> stored = StubServer.reports.get(reportId);
        assertEquals("模糊", ((Map<?, ?>) stored.get("params")).get("reportContent"));
        // contentId is the remote id sent as a string.
        assertEquals(String.valueOf(id), ((Map<?, ?>) stored.get("params")).get("contentId"));
        Map<String, String> shots = new HashMap<>();
        File tgz = new File(StubServer.fileDir, (String) ((Map<?, ?>) stored.get("files")).get("panoShoots"));
        // Reading every entry into name-to-content pairs shows the archive holds exactly the shoot
        // files of index 0 and 1 as shoot/00.jpg and shoot/01.jpg.
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(new FileInputStream(tgz)))) {
            for (TarArchiveEntry e = tar.getNextEntry(); e != null; e = tar.getNextEntry()) {
                shots.put(e.getName(), new String(tar.readAllBytes()));
            }
        }
        assertEquals(Map.of("shoot/00.jpg", "shot0", "shoot/01.jpg", "shot1"), shots);

        // renamed: the new title reaches the uploaded content
        bean.setName("山顶");
        Answer rename = new Answer();
        // modifyContentTitleSummary sends the bean's current name, so renaming in memory is enough
        // without saving.
        NetInterface.modifyContentTitleSummary(a, bean, rename);
        assertTrue(JsonUtil.getBeanFromJson(rename.await(), NetResult.class).isSuccess());
        assertEquals("山顶", StubServer.contents.get(id).get("title"));
    }

    @Test
    public void tokenOrderAndVideoGenFailureCalls() throws IOException {
        Context ctx = ApplicationProvider.getApplicationContext();
        UserBean user = StubBackendSupport.login(ctx, "cat");
        Answer token = new Answer();
        NetInterface.tokenUpdate(ctx, token);
        // tokenUpdate answers the same user, compared by id.
        assertEquals(user.getId(), result(token.await(), new TypeToken<NetResult<UserBean>>() {}).getData().getId());

        Answer order = new Answer();
        NetInterface.startWxPay("vip-month", "30", ctx, order);
        // The order id from startWxPay is queried right away, so it is still unpaid.
        String orderId = result(order.await(), new TypeToken<NetResult<WxPayResp>>() {}).getData().orderId;
        Answer query = new Answer();
        NetInterface.queryUserOrder(orderId, ctx, query);
        assertEquals("unpaid", JsonParser.parseString(query.await()).getAsJsonObject()
                .getAsJsonObject("data").get("status").getAsString());

        File videoDir = new File(ctx.getCacheDir(), "video1");
        // mkdirs must return true, so the directory starts with only cfg.json in it.
        assertTrue(videoDir.mkdirs());
        Files.write(new File(videoDir, "cfg.json").toPath(), "{}".getBytes());
        Answer fail = new Answer();
        NetInterface.reportVideoGenFail(ctx, videoDir, fail);
        int reportId = JsonParser.parseString(fail.await()).getAsJsonObject()
                .getAsJsonObject("data").get("reportId").getAsInt();
        // A directory holding one file gives a report whose files map is not empty.
        assertFalse(((Map<?, ?>) StubServer.reports.get(reportId).get("files")).isEmpty());
    }
}
