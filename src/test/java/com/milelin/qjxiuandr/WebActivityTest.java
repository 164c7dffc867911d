/*
 * Drives WebActivity through one scenario under Robolectric: it opens with a url and a title
 * extra, takes a shorter title from the page's document.title, lets the page block back exits
 * through the enablePageBackExit bridge call, and hands a file picked in another activity back to
 * the page's file chooser. The shadow WebView runs no script. So each step plays the page's part
 * through WebBridgeSupport and then reads the views, toasts and started activities.
 */
package com.milelin.qjxiuandr;

import static com.milelin.qjxiuandr.WebBridgeSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.milelin.comm.web.BaseWebView;
import com.milelin.comm.web.BaseWebViewLayout;
import com.milelin.qjxiuandr.net.NetInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * WebActivity: any page with its title, the page's back-exit guard and the file chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    /**
     * Runs before each test so the AppData, EventBus and Picasso singletons and the stub server
     * start fresh, as in a new process.
     */
    @Before
    public void setUp() {
        TestSupport.resetProcessState();
    }

    @Test
    public void showsPageAndTitleGuardsBackExitAndHandsBackTheChosenFile() {
        String url = NetInterface.mobilePathToUrl("/statics/qjxiu-page/qjx-tutorial.html");
        WebActivity a = Robolectric.buildActivity(WebActivity.class,
                new Intent(app, WebActivity.class).putExtra("url", url).putExtra("title", "教程")).setup().get();
        TextView title = a.findViewById(R.id.title_text);
        assertEquals("教程", title.getText().toString());
        // The web fragment loads its page 500 ms after creation, so 600 ms of looper time must
        // pass before the loaded URL can be read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        WebView wv = ((BaseWebViewLayout) a.findViewById(R.id.weblayout)).webview;
        assertEquals(url, shadowOf(wv).getLastLoadedUrl());

        // the finished page is asked for its title, which it hands back through LocalJs
        WebBridgeSupport.loadedPage(a.getWindow().getDecorView());
        // Once the page finishes, the activity asks for document.title through a javascript: URL
        // that calls back into LocalJs.
        assertEquals("javascript:LocalJs.jsResultLoaded('document.title',document.title)", shadowOf(wv).getLastLoadedUrl());
        ((BaseWebView) shadowOf(wv).getJavascriptInterface("LocalJs")).jsResultLoaded("document.title", "全景相机使用教程：拍摄拼接与分享");
        shadowOf(Looper.getMainLooper()).idle();
        // The 16-character title is cut to its first 13 characters, followed by "..".
        assertEquals("全景相机使用教程：拍摄拼接..", title.getText().toString());

        // With "0" the page forbids back exits and gives the toast text; the title bar's back
        // button is hidden while this holds.
        call(wv, url, "enablePageBackExit", "0", "正在上传，请稍候");
        assertEquals(View.INVISIBLE, a.findViewById(R.id.title_left_bt).getVisibility());
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals("正在上传，请稍候", ShadowToast.getTextOfLatestToast());
        // An empty message makes the back press fall back to the app's own wait string.
        call(wv, url, "enablePageBackExit", "0", "");
        a.onBackPressed();
        assertEquals(a.getString(R.string.sth_doing_please_wait), ShadowToast.getTextOfLatestToast());

        // A one-element array, so the lambda below can store the URIs the chooser returns.
        Uri[][] chosen = {null};
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        };
        // True means the activity took over the chooser: it starts the params' intent for a result
        // and keeps the callback until that result comes.
        assertTrue(shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, uris -> chosen[0] = uris, params));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        Uri image = Uri.parse("content://media/external/images/media/7");
        // Plays the picker returning one image; the activity passes its URI to the page's callback
        // as a one-element array.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, chosen[0][0]);

        // "1" allows back exits again, so the back button shows and a back press finishes the
        // activity.
        call(wv, url, "enablePageBackExit", "1", "");
        assertEquals(View.VISIBLE, a.findViewById(R.id.title_left_bt).getVisibility());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
