/*
 * Writes a small MP4 built from box helpers, with a video track and a longer audio track, plus an
 * info JSON in the same directory. It also writes a second video file that holds plain text. It
 * then opens WebActivity on the video list page and calls getVideoListData and getVideoDetailInfo
 * through WebBridgeSupport. Both answers must report the same width, height, seconds, name and
 * URL, and the list must leave out the text file.
 */
package com.milelin.comm.web;

import static com.milelin.qjxiuandr.WebBridgeSupport.box;
import static com.milelin.qjxiuandr.WebBridgeSupport.trak;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.milelin.comm.utils.FileUtil;
import com.milelin.comm.utils.VideoUtil;
import com.milelin.qjxiuandr.TestSupport;
import com.milelin.qjxiuandr.WebBridgeSupport;
import com.milelin.qjxiuandr.WebActivity;
import com.milelin.qjxiuandr.beans.AppData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Video pages bridge: getVideoListData and getVideoDetailInfo read a generated MP4's sizes and
 * seconds through SticherNative.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoInfoBridgeTest {

    private Context ctx;
    /**
     * Assigned only after WebActivity is built, and call() needs it; calling earlier would pass
     * null to WebBridgeSupport.
     */
    private WebView web;

    @Before
    public void setUp() {
        TestSupport.resetProcessState();
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * Creates or truncates the file and writes the bytes in one go.
     */
    private static void write(File f, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    /** What the page's native-api.js does for a call; returns the data handed back to the page. */
    private String call(String pageUrl, String method, String... args) {
        // WebBridgeSupport.call issues the bridge request for the page URL; answer reads back what
        // the native side returned to the page.
        return WebBridgeSupport.answer(web, WebBridgeSupport.call(web, pageUrl, method, args));
    }

    private static void assertVideo(JSONObject v) throws JSONException {
        assertEquals(320, v.getInt("videoWidth"));
        assertEquals(160, v.getInt("videoHeight"));
        // the longer stream sets the seconds: video 2.5 s, audio 3 s
        assertEquals(3.0, v.getDouble("videoSeconds"), 0.001);
        assertEquals("Lake", v.getString("contentName"));
        // The video URL points at the dst.mp4 that newVideoGenFile created in that directory.
        assertTrue(v.getString("videoUrl").endsWith("/20240701080000/dst.mp4"));
    }

    @Test
    public void videoPagesListAndDetailTheMp4() throws IOException, JSONException {
        byte[] mp4 = box("ftyp", "isom\0\0\2\0isom".getBytes(StandardCharsets.US_ASCII));
        // The video track carries the 320 by 160 size asserted later; the audio track passes zero
        // for both.
        byte[] moov = box("moov", box("mvhd", new byte[100]),
                trak("vide", 1000, 2500, 320, 160), trak("soun", 44100, 3 * 44100, 0, 0));
        File dst = VideoUtil.newVideoGenFile(ctx, "20240701080000");
        // The ftyp box comes first and moov follows it, in one file.
        write(dst, ByteBuffer.allocate(mp4.length + moov.length).put(mp4).put(moov).array());
        // The info file supplies the contentName that assertVideo expects.
        write(VideoUtil.newVideoGenInfoFile(ctx, "20240701080000"), "{\"contentName\":\"Lake\",\"genTplId\":3}".getBytes());
        // a video whose file is no MP4 is left out
        write(VideoUtil.newVideoGenFile(ctx, "20240701090000"), "not a video".getBytes());

        // The base of every page URL is the file-scheme form of the app assets directory.
        String pages = FileUtil.fileSchemaWarp(AppData.getApplicationAssetsDir(ctx).getAbsolutePath());
        Intent intent = new Intent(ctx, WebActivity.class).putExtra("url", pages + "/qjx-video-list.html");
        WebActivity a = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        web = WebBridgeSupport.loadedPage(a.getWindow().getDecorView());

        JSONArray list = new JSONArray(call(pages + "/qjx-video-list.html", "getVideoListData"));
        // A single entry shows the text-only file was skipped and the real MP4 was kept.
        assertEquals(1, list.length());
        assertVideo(list.getJSONObject(0));

        // The detail page gets the directory both in its URL query and as the bridge argument.
        String detail = call(pages + "/qjx-video-detail.html?videoDir=20240701080000",
                "getVideoDetailInfo", "20240701080000");
        assertVideo(new JSONObject(detail));
    }
}
