/*
 * Opens PreviewActivity for local panoramas made by WebBridgeSupport.pano and checks the krpano
 * files it writes into the app's assets dir, the page it loads, the share button and the page's
 * report call. setUp resets state and starts MainActivity once so the viewer files exist before
 * any preview opens; open builds the preview from the pano dir name and runs the looper 600 ms so
 * the delayed load happens. read returns a filled file from that dir, and uploads and reports land
 * in StubServer's contents and reports maps.
 */
package com.milelin.qjxiuandr.preview;

import static com.milelin.qjxiuandr.WebBridgeSupport.assetPage;
import static com.milelin.qjxiuandr.WebBridgeSupport.call;
import static com.milelin.qjxiuandr.WebBridgeSupport.loadedPage;
import static com.milelin.qjxiuandr.WebBridgeSupport.pano;
import static com.milelin.qjxiuandr.WebBridgeSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.milelin.comm.utils.FileUtil;
import com.milelin.comm.web.BaseWebViewLayout;
import com.milelin.qjxiuandr.JumpUtil;
import com.milelin.qjxiuandr.MainActivity;
import com.milelin.qjxiuandr.R;
import com.milelin.qjxiuandr.StubBackendSupport;
import com.milelin.qjxiuandr.TestSupport;
import com.milelin.qjxiuandr.WebBridgeSupport;
import com.milelin.qjxiuandr.beans.AppData;
import com.milelin.qjxiuandr.beans.LocalPanoBean;
import com.milelin.qjxiuandr.beans.LocalPanoInfo;
import com.milelin.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

/**
 * Panorama preview: the krpano templates filled for a local pano, the share button and the
 * page's report control.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private File assets;

    @Before
    public void setUp() {
        TestSupport.resetProcessState();
        AppData.getAppdata(app).getUserSetting().setShowedPrivacyDialog(true);
        // the app's start copies the viewer files
        Robolectric.buildActivity(MainActivity.class).setup();
        assets = AppData.getApplicationAssetsDir(app);
    }

    private PreviewActivity open(LocalPanoBean bean) {
        // The intent is built from the pano dir name alone.
        Intent intent = JumpUtil.getOpenPreviewWebActivityIntent(app, bean.getPanoDirName());
        PreviewActivity a = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return a;
    }

    private String read(String name) throws Exception {
        // Read as UTF-8 because the filled files are compared as text.
        return new String(Files.readAllBytes(new File(assets, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void stitchedPanoFillsTheViewerTemplatesAndOneWithoutItsFileFinishes() throws Exception {
        LocalPanoBean part = pano(app, "20240101.100000", 200f, 60f, false);
        PreviewActivity a = open(part);
        String xml = read("krpreview.xml");
        // The normal-resolution file goes in as a cylinder URL, and the look limits are half of
        // each fov: hfov 200 gives -100 to 100 and vfov 60 gives -30 to 30.
        assertTrue(xml, xml.contains("<cylinder url=\""
                + FileUtil.fileSchemaWarp(part.getPanoFile(LocalPanoInfo.PANO_RESOLUTION_NORMAL).getAbsolutePath()) + "\""));
        assertTrue(xml, xml.contains("<image hfov=\"200.0\" vfov=\"60.0\">"));
        assertTrue(xml, xml.contains("hlookatmin=\"-100.0\" hlookatmax=\"100.0\" vlookatmin=\"-30.0\" vlookatmax=\"30.0\""));
        // The show page points at the xml by absolute path, and the web view loads that page from
        // the assets dir.
        assertTrue(read("krpreview-show.html").contains("xml: \"" + new File(assets, "krpreview.xml").getAbsolutePath() + "\""));
        BaseWebViewLayout layout = a.findViewById(R.id.weblayout);
        // The title shows the pano dir name and the right title button reads share.
        assertEquals(assetPage(app, "krpreview-show.html"), shadowOf(layout.webview).getLastLoadedUrl());
        assertEquals(part.getPanoDirName(), ((TextView) a.findViewById(R.id.title_text)).getText().toString());
        assertEquals(app.getString(R.string.share), ((TextView) a.findViewById(R.id.title_right_tv)).getText().toString());

        // a whole 720 pano shows the full sphere
        LocalPanoBean whole = pano(app, "20240102.100000", 362f, 150f, false);
        whole.setIs720Mode(1);
        whole.savePanoInfoToFile();
        open(whole);
        xml = read("krpreview.xml");
        // In 720 mode the saved 362 by 150 fovs become 360 by 180, so the limits are ±180 and ±90.
        assertTrue(xml, xml.contains("<image hfov=\"360.0\" vfov=\"180.0\">"));
        assertTrue(xml, xml.contains("hlookatmin=\"-180.0\" hlookatmax=\"180.0\" vlookatmin=\"-90.0\" vlookatmax=\"90.0\""));

        // a pano whose stitched file is gone
        LocalPanoBean gone = pano(app, "20240103.100000", 200f, 60f, false);
        assertTrue(gone.getPanoFile(LocalPanoInfo.PANO_RESOLUTION_NORMAL).delete());
        // Without the normal-resolution file, opening finishes the activity and toasts the
        // internal error text followed by "(XL)".
        assertTrue(open(gone).isFinishing());
        assertEquals(app.getString(R.string.internal_error) + "(XL)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareButtonUploadsAndSharesThePano() throws Exception {
        StubBackendSupport.login(app, "tester");
        StubBackendSupport.serveVip();
        LocalPanoBean bean = pano(app, "20240101.100000", 360f, 90f, true);
        bean.setName("西湖");
        bean.savePanoInfoToFile();
        PreviewActivity a = open(bean);

        a.findViewById(R.id.title_right_tv).performClick();
        // The tap uploads the pano and then starts the share; started returns the started intent.
        Intent send = started(a);
        // Process state was reset, so this upload is the only content StubServer holds.
        Map<String, Object> content = StubServer.contents.values().iterator().next();
        assertEquals("西湖", content.get("title"));
        assertTrue(((Map<?, ?>) content.get("files")).containsKey("pano"));
        // The remote id from the upload is saved back to the pano's info file.
        assertEquals(content.get("id"), LocalPanoBean.loadLocalPanoBean(a, bean.getPanoDirName(), false).getRemoteId());
        // The share text is the name, the content URL and the from_qjxiu string joined by spaces,
        // and a toast says it was copied to the clipboard.
        assertEquals("西湖 " + content.get("url") + " " + app.getString(R.string.from_qjxiu), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(app.getString(R.string.share_text_copy_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageReportControlReportsThePanoOnce() throws Exception {
        StubBackendSupport.login(app, "tester");
        LocalPanoBean bean = pano(app, "20240101.100000", 360f, 90f, false);
        bean.setRemoteId(77); // shared before
        bean.savePanoInfoToFile();
        PreviewActivity a = open(bean);
        // The filled show page carries a button whose click calls the bridge method
        // previewPanoReport.
        assertTrue(read("krpreview-show.html").contains("onclick=\"qjxCall('previewPanoReport')\">反馈</button>"));

        // the control's call, from the page the activity loaded
        String page = assetPage(app, "krpreview-show.html");
        WebView wv = loadedPage(a.getWindow().getDecorView());
        // call runs the bridge method as the loaded page would, and confirmFeedback then enters
        // the text in the feedback dialog.
        call(wv, page, "previewPanoReport");
        WebBridgeSupport.confirmFeedback("画面模糊");
        TestSupport.idleUntil(() -> app.getString(R.string.report_succ).equals(ShadowToast.getTextOfLatestToast()), 5000);
        Map<?, ?> report = StubServer.reports.values().iterator().next();
        Map<?, ?> params = (Map<?, ?>) report.get("params");
        assertEquals("画面模糊", params.get("reportContent"));
        assertEquals("77", params.get("contentId"));
        // The report sends the typed text, remote id 77 as contentId and the shoot archive under
        // panoShoots.
        assertTrue(((Map<?, ?>) report.get("files")).containsKey("panoShoots"));

        call(wv, page, "previewPanoReport");
        // A second call only toasts have_reported, and StubServer still holds one report.
        assertEquals(app.getString(R.string.have_reported), ShadowToast.getTextOfLatestToast());
        assertEquals(1, StubServer.reports.size());
    }
}
