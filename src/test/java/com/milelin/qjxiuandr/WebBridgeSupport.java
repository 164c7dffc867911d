package com.milelin.qjxiuandr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;


import com.milelin.comm.utils.FileUtil;
import com.milelin.comm.web.BaseWebViewLayout;
import com.milelin.qjxiuandr.beans.AppData;
import com.milelin.qjxiuandr.beans.LocalPanoBean;
import com.milelin.qjxiuandr.beans.LocalPanoInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Web bridge helpers: Robolectric's WebView runs no JavaScript, so tests do what native-api.js does
 * (navigate to a QJXJSScheme URL, handed to the web view's client) and read the answers the app
 * sends back to the page through setBackQjxNativeData.
 */
public class WebBridgeSupport {
    private static int seq;

    /**
     * Lets the web fragment under root load its page (it loads 500 ms after creation) and report
     * it loaded to the client; returns the fragment's web view.
     */
    public static WebView loadedPage(View root) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        WebView wv = ((BaseWebViewLayout) root.findViewById(R.id.weblayout)).webview;
        String url = shadowOf(wv).getLastLoadedUrl();
        shadowOf(wv).getWebViewClient().onPageStarted(wv, url, null);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
        shadowOf(Looper.getMainLooper()).idle();
        return wv;
    }

    /**
     * The page at pageUrl calls method with args as native-api.js does; returns the data id. (The
     * page is loaded first: Robolectric's WebView takes each javascript: answer as its URL.)
     */
    public static String call(WebView wv, String pageUrl, String method, String... args) {
        StringBuilder url = new StringBuilder("QJXJSScheme://" + method + "?");
        for (int i = 0; i < args.length; i++) {
            url.append('p').append(i).append('=').append(URLEncoder.encode(args[i], StandardCharsets.UTF_8)
                    .replace("+", "%20")).append('&');
        }
        String dataId = "d" + (++seq);
        url.append("dataId=").append(dataId);
        wv.loadUrl(pageUrl);
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url.toString()));
        shadowOf(Looper.getMainLooper()).idle();
        return dataId;
    }

    /**
     * The data the app last handed to the page for dataId through setBackQjxNativeData.
     */
    public static String answer(WebView wv, String dataId) {
        String url = shadowOf(wv).getLastLoadedUrl(), head = "javascript:setBackQjxNativeData(";
        assertTrue(url, url.startsWith(head));
        try {
            JSONArray args = new JSONArray("[" + url.substring(head.length(), url.length() - 1) + "]");
            assertEquals(dataId, args.getString(0));
            return args.getString(1);
        } catch (JSONException e) {
            throw new AssertionError(url, e);
        }
    }

    /** The file URL of a page copied into the app assets dir. */
    public static String assetPage(Context ctx, String name) {
        return FileUtil.fileSchemaWarp(new File(AppData.getApplicationAssetsDir(ctx), name).getAbsolutePath());
    }

    /** The next activity a started, waiting for network answers; a chooser's target intent. */
    public static Intent started(Activity a) {
        TestSupport.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 5000);
        Intent i = shadowOf(a).getNextStartedActivity();
        return Intent.ACTION_CHOOSER.equals(i.getAction()) ? i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
    }

    /** Types text into the feedback dialog and confirms it. */
    public static void confirmFeedback(String text) {
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dlg).getView()).setText(text);
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    public static boolean answered(WebView wv) {
        return shadowOf(wv).getLastLoadedUrl().startsWith("javascript:setBackQjxNativeData(");
    }

    public static void jpeg(File f) {
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366aa);
        try (OutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A pano dir as the camera tab leaves it: three shots and pano-info.json; with hfov, also the
     * stitched file (pano_hd.jpg when hd) and the angles, as a successful stitch does.
     */
    public static LocalPanoBean pano(Context ctx, String dirName, Float hfov, Float vfov, boolean hd) {
        LocalPanoBean bean = LocalPanoBean.createLocalPanoBean(ctx, dirName, -23f);
        for (int i = 0; i < 3; i++) {
            jpeg(bean.getShootFileWithIdx(i));
        }
        bean.setShootCount(3);
        bean.setIsRound(0);
        bean.setIs720Mode(0);
        if (hfov != null) {
            jpeg(bean.getPanoFile(hd ? LocalPanoInfo.PANO_RESOLUTION_HIGH : LocalPanoInfo.PANO_RESOLUTION_NORMAL));
            bean.setHfov(hfov);
            bean.setVfov(vfov);
            bean.setStitchSuccess(1);
        }
        bean.savePanoInfoToFile();
        bean.generatePanoThumbFile(true);
        return bean;
    }

    /** trak{tkhd (v0, width and height 16.16 at its end), mdia{mdhd (v0), hdlr}}. */
    public static byte[] trak(String handler, int timescale, int duration, int w, int h) {
        byte[] tkhd = ByteBuffer.allocate(84).putInt(76, w << 16).putInt(80, h << 16).array();
        byte[] mdhd = ByteBuffer.allocate(24).putInt(12, timescale).putInt(16, duration).array();
        byte[] hdlr = ByteBuffer.allocate(25).put(8, handler.getBytes(StandardCharsets.US_ASCII)).array();
        return box("trak", box("tkhd", tkhd), box("mdia", box("mdhd", mdhd), box("hdlr", hdlr)));
    }

    public static byte[] box(String type, byte[]... parts) {
        int size = 8;
        for (byte[] p : parts) {
            size += p.length;
        }
        ByteBuffer b = ByteBuffer.allocate(size).putInt(size).put(type.getBytes(StandardCharsets.US_ASCII));
        for (byte[] p : parts) {
            b.put(p);
        }
        return b.array();
    }
}
