package com.milelin.qjxiuandr.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.format.Formatter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.milelin.comm.dialog.DialogUtil;
import com.milelin.comm.utils.FileUtil;
import com.milelin.qjxiuandr.R;
import com.milelin.qjxiuandr.StubBackendSupport;
import com.milelin.qjxiuandr.TestSupport;
import com.milelin.qjxiuandr.beans.UserSetting;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings: switches and radios persist; high resolution needs a VIP answer; clear cache.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    SettingActivity a;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetProcessState();
        a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        StubBackendSupport.login(a, "dan");
    }

    private UserSetting saved() {
        return FileUtil.loadSettingBeanFromFile(a);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    @Test
    public void switchesAndRadiosPersistAndHighResolutionNeedsVip() {
        click(R.id.radio_normal);
        a.findViewById(R.id.setting_manualshootmode).findViewById(R.id.namecheck_checkview).performClick();
        a.findViewById(R.id.setting_delete_after_upload).findViewById(R.id.namecheck_checkview).performClick();
        click(R.id.radio_close);
        UserSetting s = saved();
        assertEquals(UserSetting.CameraResolutionStandard, s.getCameraResolution());
        assertTrue(s.isManualShootMode());
        assertTrue(s.isAutoDeleteLocalWhileUploaded());
        assertEquals(1, s.getCloseStitchExposure());

        // the stub's billing answers "not VIP": toast, and the saved radio comes back
        click(R.id.radio_high);
        // reverting unchecks high, which RadioGroup reports to the listener as high again: a second
        // request, so wait until no request is pending
        TestSupport.idleUntil(() -> a.getString(R.string.set_resolution_not_get_vip).equals(ShadowToast.getTextOfLatestToast())
                && !DialogUtil.getInstant(a).waitDialog.isShowing(), 10000);
        assertTrue(((RadioButton) a.findViewById(R.id.radio_normal)).isChecked());
        assertEquals(UserSetting.CameraResolutionStandard, saved().getCameraResolution());

        // a paid user gets high resolution
        StubBackendSupport.serveVip();
        click(R.id.radio_high);
        TestSupport.idleUntil(() -> saved().getCameraResolution() == UserSetting.CameraResolutionHigh, 10000);
        assertTrue(((RadioButton) a.findViewById(R.id.radio_high)).isChecked());
    }

    @Test
    public void clearCacheEmptiesCacheDir() throws Exception {
        File sub = new File(a.getCacheDir(), "web");
        sub.mkdirs();
        Files.write(new File(sub, "page.html").toPath(), new byte[2048]);
        Files.write(new File(a.getCacheDir(), "x.tar.gz").toPath(), new byte[10]);
        click(R.id.setting_clear_cache);
        shadowOf(Looper.getMainLooper()).idle();
        String[] left = a.getCacheDir().list();
        assertTrue(left == null || left.length == 0);
        assertEquals(a.getString(R.string.clear_cache_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Formatter.formatFileSize(a, 0),
                ((TextView) a.findViewById(R.id.setting_clear_cache).findViewById(R.id.namedesc_descview)).getText().toString());
    }
}
