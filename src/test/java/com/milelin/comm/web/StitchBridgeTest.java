/*
 * Drives the gallery page's native bridge under Robolectric. setUp prepares a shot directory whose
 * stitch failed, opens MainActivity on the gallery tab, and takes the LocalGalleryWebFrag's
 * WebView. It then fires onPageStarted and empties the queue of activities started so far. Each
 * test feeds a QJXJSScheme URL to the WebViewClient, as the page script would, and waits for the
 * next started Intent. Restitching must open PreviewActivity with a written normal-resolution
 * pano. High resolution must open the VIP page until the backend answers VIP, and only then stitch
 * the high-resolution file.
 */
package com.milelin.comm.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.milelin.comm.utils.PanoUtilTest;
import com.milelin.qjxiuandr.MainActivity;
import com.milelin.qjxiuandr.R;
import com.milelin.qjxiuandr.StubBackendSupport;
import com.milelin.qjxiuandr.TestSupport;
import com.milelin.qjxiuandr.WebActivity;
import com.milelin.qjxiuandr.beans.AppData;
import com.milelin.qjxiuandr.beans.LocalPanoBean;
import com.milelin.qjxiuandr.beans.LocalPanoInfo;
import com.milelin.qjxiuandr.frag.LocalGalleryWebFrag;
import com.milelin.qjxiuandr.preview.PreviewActivity;
import com.milelin.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Gallery page bridge: restitchLocalPano and genHighResolution.
 */
@RunWith(RobolectricTestRunner.class)
public class StitchBridgeTest {

    /**
     * Its ShadowActivity queue records every Intent the bridge starts, which is what the tests
     * observe.
     */
    private MainActivity main;
    /**
     * Stays null if no LocalGalleryWebFrag is attached, in which case the URL assertion in setUp
     * throws.
     */
    private WebView web;
    private LocalPanoBean bean;

    @Before
    public void setUp() throws IOException {
        TestSupport.resetProcessState();
        Context ctx = RuntimeEnvironment.getApplication();
        // Setting the flag before the activity starts keeps the privacy dialog from showing over
        // the gallery.
        AppData.getAppdata(ctx).getUserSetting().setShowedPrivacyDialog(true);
        // a shot dir whose stitch failed: the gallery offers restitch
        bean = PanoUtilTest.shootDir(ctx, "20240601090000", 0,
                new float[] {0, 0, 0}, new float[] {0, -23, 0}, new float[] {0, -23, 0});
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second tab cell opens LocalGalleryWebFrag; the 600 ms idle lets the fragment attach
        // and load its page.
        main.findViewById(R.id.tabbar_cell2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Scans every attached fragment and keeps the last gallery fragment found.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof LocalGalleryWebFrag) {
                web = ((LocalGalleryWebFrag) f).webviewLayout.webview;
            }
        }
        assertTrue(web.getUrl().endsWith("/panorama-list.html"));
        // Robolectric's WebView runs no page, so the client's page-start callback is called by
        // hand.
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        // Intents queued during start-up are dropped, so awaitStarted only sees starts caused by a
        // bridge call.
        drainStarted();
    }

    /** What the page's native-api.js does for a call. */
    private void call(String method, String query) {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "QJXJSScheme://" + method + "?" + query + "&dataId=cb1");
    }

    private void drainStarted() {
        // The empty body is intended: each getNextStartedActivity call pops one Intent, until the
        // queue is empty.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
    }

    private Intent awaitStarted() {
        ShadowActivity s = shadowOf(main);
        // peek leaves the Intent queued, so the getNextStartedActivity below still returns it and
        // removes it.
        TestSupport.idleUntil(() -> s.peekNextStartedActivity() != null, 10000);
        return s.getNextStartedActivity();
    }

    @Test
    public void restitchEndsInPreview() {
        call("restitchLocalPano", "p0=" + bean.getPanoDirName());
        Intent preview = awaitStarted();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(bean.getPanoDirName(), preview.getStringExtra(PreviewActivity.IntentParams_PanoDirName));
        // The bean is reloaded from disk, so the checks see what the restitch wrote rather than
        // the object built in setUp.
        LocalPanoBean s = LocalPanoBean.loadLocalPanoBean(main, bean.getPanoDirName(), false);
        assertEquals(1, (int) s.getStitchSuccess());
        assertTrue(s.getPanoFile(LocalPanoInfo.PANO_RESOLUTION_NORMAL).exists());
    }

    @Test
    public void genHighResolutionStitchesHdForVipElseOpensVipPage() {
        // a signed-in user: the billing stand-in answers "not VIP"
        Map<String, Object> user = new HashMap<>();
        user.put("id", 5);
        user.put("token", "tok5");
        // The token is registered at the stub server before setUserInfo hands the same id and
        // token to the app.
        StubServer.users.put("tok5", user);
        call("setUserInfo", "p0=%7B%22id%22%3A5%2C%22token%22%3A%22tok5%22%7D");
        // The two genHighResolution calls pass different p1 values, t1 here and t2 below.
        call("genHighResolution", "p0=" + bean.getPanoDirName() + "&p1=t1");
        Intent vip = awaitStarted();
        assertEquals(WebActivity.class.getName(), vip.getComponent().getClassName());
        assertTrue(vip.getStringExtra("url").contains("qjx-vip-page.html"));

        // From here on the userVipInfo request answers isVip true, so the same call takes the paid
        // path.
        StubBackendSupport.serveVip();
        call("genHighResolution", "p0=" + bean.getPanoDirName() + "&p1=t2");
        Intent preview = awaitStarted();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(bean.getPanoFile(LocalPanoInfo.PANO_RESOLUTION_HIGH).exists());
    }
}
