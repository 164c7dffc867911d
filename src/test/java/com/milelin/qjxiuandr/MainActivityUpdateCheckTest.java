/*
 * Checks the start-up update check against the stub backend. With a newer, non-forced server
 * version, a cancelable dialog appears beside the privacy dialog and can be dismissed. With a
 * forced version, the dialog cannot be cancelled and back does not close it. With the same
 * version, no dialog appears and the handler logs the answer instead.
 */
package com.milelin.qjxiuandr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.milelin.comm.dialog.PrivacyDialog;
import com.milelin.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Start-up update check against the stub backend.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityUpdateCheckTest {

    @Before
    public void setUp() {
        TestSupport.resetProcessState();
    }

    /**
     * Builds the activity, then idles until some alert dialog exists or the limit passes, and
     * returns that dialog.
     */
    private AlertDialog startAndAwaitUpdateDialog() {
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dlg.isShowing());
        return dlg;
    }

    @Test
    public void newerServerVersionShowsUpdateDialogForcedOneCannotBeCancelled() {
        // The false flag makes this update optional.
        StubServer.setLatestVersion("1.2.0", false);
        AlertDialog dlg = startAndAwaitUpdateDialog();
        // the privacy dialog of the first start is a different dialog, still showing beside it
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof PrivacyDialog && d.isShowing()));
        // Both the title and the message must carry the server's version 1.2.0; the message also
        // carries the app's own 1.0.0.
        assertEquals("发现新版本 1.2.0", shadowOf(dlg).getTitle().toString());
        assertEquals("当前版本 1.0.0，最新版本 1.2.0", shadowOf(dlg).getMessage().toString());
        assertTrue(shadowOf(dlg).isCancelable());
        // For the optional update, the negative button closes the dialog.
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dlg.isShowing());

        TestSupport.resetProcessState();
        ShadowAlertDialog.reset();
        // The true flag marks the update as forced, which changes the negative button's label and
        // makes the dialog non-cancelable.
        StubServer.setLatestVersion("2.0", true);
        dlg = startAndAwaitUpdateDialog();
        assertEquals("退出", dlg.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertFalse(shadowOf(dlg).isCancelable());
        // Back must not close a forced update dialog.
        dlg.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dlg.isShowing());
    }

    @Test
    public void sameVersionShowsNoUpdateDialog() {
        // Old log lines are cleared so that they cannot satisfy the wait below.
        ShadowLog.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        // the handler logs the non-success answer it got instead of showing a dialog
        TestSupport.idleUntil(() -> ShadowLog.getLogsForTag("qjx").stream()
                .anyMatch(l -> l.msg.contains("NetResult@")), 10000);
        // The app sends its own version, 1.0.0, in the checkUpdate request; that equals the
        // server's version, so no dialog is expected.
        assertEquals("1.0.0", StubServer.requests.stream()
                .filter(p -> "checkUpdate".equals(p.get("act"))).findFirst().get().get("version"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
