/*
 * Checks that starting MainActivity copies ten bundled web files from the APK assets into the app
 * assets directory, replacing any stale copy there. It then checks that the gallery tab's WebView
 * loads panorama-list.html from that directory, using a file-scheme URL.
 */
package com.milelin.qjxiuandr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.milelin.comm.utils.FileUtil;
import com.milelin.comm.web.BaseWebViewLayout;
import com.milelin.qjxiuandr.beans.AppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The start copies the bundled web files into the app assets dir, where the pages are loaded
 * from.
 */
@RunWith(RobolectricTestRunner.class)
public class BundledWebFilesTest {

    @Test
    public void startCopiesTheTenWebFilesOverOldCopiesAndTheGalleryLoadsItsPage() throws Exception {
        TestSupport.resetProcessState();
        Application app = ApplicationProvider.getApplicationContext();
        File dir = AppData.getApplicationAssetsDir(app);
        // Planting stale content first means the byte comparison below also proves that start-up
        // overwrites existing copies.
        Files.write(new File(dir, "native-api.js").toPath(), "old".getBytes());

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list holds ten names; every one must match the bundled asset byte for byte.
        String[] names = {"gyro2.js", "krpano.js", "krpano.swf", "krpreview-template.html", "templatecylinder.xml",
                "templatecube.xml", "qjx-video-list.html", "qjx-video-detail.html", "panorama-list.html", "native-api.js"};
        for (String name : names) {
            try (InputStream in = a.getAssets().open(name)) {
                // The file name is the assertion message, so a failure names the file that
                // differs.
                assertArrayEquals(name, in.readAllBytes(), Files.readAllBytes(new File(dir, name).toPath()));
            }
        }

        a.findViewById(R.id.tabbar_cell2).performClick();
        // Waiting 600 ms lets the gallery fragment attach and load its page before its view is
        // looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        BaseWebViewLayout gallery = a.getSupportFragmentManager().findFragmentByTag(MainActivity.LOCAL_GALLERY_FRAG_NAME)
                .requireView().findViewById(R.id.weblayout);
        // Only the last URL loaded is compared, so the copied file must be what the page is
        // finally loaded from.
        assertEquals(FileUtil.fileSchemaWarp(new File(dir, "panorama-list.html").getAbsolutePath()),
                shadowOf(gallery.webview).getLastLoadedUrl());
    }
}
