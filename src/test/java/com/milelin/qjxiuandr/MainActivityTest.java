/*
 * Tests MainActivity start-up, the five tab cells, the title-bar visibility for each tab, tab
 * selection via onNewIntent, badge clearing, and the two-press back exit. It also checks that the
 * privacy dialog shows until it is confirmed and stays hidden once the setting is saved. Each test
 * starts from resetProcessState, and the start helper idles the main looper so that posted work
 * has run before the assertions.
 */
package com.milelin.qjxiuandr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.milelin.comm.dialog.PrivacyDialog;
import com.milelin.qjxiuandr.beans.AppData;
import com.milelin.qjxiuandr.frag.Camera2ShootFrag;
import com.milelin.qjxiuandr.frag.HomeWebFrag;
import com.milelin.qjxiuandr.frag.LocalGalleryWebFrag;
import com.milelin.qjxiuandr.frag.MessageWebFrag;
import com.milelin.qjxiuandr.frag.ProfileFrag;
import com.milelin.qjxiuandr.wxapi.WXApiSingle;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Start, tabs, back twice to exit, privacy dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestSupport.resetProcessState();
    }

    private MainActivity start() {
        // setup drives the activity through create, start and resume; the idle then runs any work
        // posted meanwhile.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /**
     * Returns the first fragment in content_layout that is not hidden, or null when every one is
     * hidden.
     */
    private Fragment shown(MainActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.content_layout && !f.isHidden()) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void startShowsHomeTabWithHiddenTitleAndPrivacyDialogUntilConfirmed() {
        MainActivity a = start();
        assertNotNull(WXApiSingle.getInstance().getWxPayApi());
        // The home tab, at index 0, is the one selected at start.
        assertTrue(shown(a) instanceof HomeWebFrag);
        assertTrue(a.tabbarFrag.cellViews[0].isSelected());
        assertEquals(View.GONE, a.titleFrag.titleLayout.getVisibility());
        assertEquals(5, a.tabbarFrag.cellViews.length);

        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy instanceof PrivacyDialog);
        assertTrue(privacy.isShowing());
        // Confirming hides the dialog and persists the flag, which the restart below relies on.
        privacy.findViewById(R.id.privacy_confirm_bt).performClick();
        assertFalse(privacy.isShowing());
        assertTrue(AppData.getAppdata(a).getUserSetting().isShowedPrivacyDialog());

        // a new process reads the saved setting and shows no dialog
        TestSupport.resetProcessState();
        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void tabCellsShowTheirPagesAndTitleRules() {
        MainActivity a = start();
        Class<?>[] frags = {HomeWebFrag.class, LocalGalleryWebFrag.class, Camera2ShootFrag.class,
                MessageWebFrag.class, ProfileFrag.class};
        // Only the gallery tab (1) and the profile tab (4) show the title bar.
        int[] titleVisibility = {View.GONE, View.VISIBLE, View.GONE, View.GONE, View.VISIBLE};
        // Walking from 4 down to 0 makes every click a change of tab, since start-up leaves tab 0
        // selected.
        for (int i = 4; i >= 0; i--) {
            a.tabbarFrag.cellViews[i].performClick();
            assertTrue(frags[i].isInstance(shown(a)));
            assertTrue(a.tabbarFrag.cellViews[i].isSelected());
            assertEquals(i, a.tabbarFrag.getCurrentSelectIdx());
            assertEquals(titleVisibility[i], a.titleFrag.titleLayout.getVisibility());
        }
        a.tabbarFrag.cellViews[1].performClick();
        // The gallery tab puts its own string in the title text.
        assertEquals(a.getString(R.string.tabbar_title2), a.titleFrag.titleTextView.getText().toString());

        Intent intent = new Intent(a, MainActivity.class).putExtra("tabidx", 4);
        // A tabidx extra of 4 switches to the profile tab.
        a.onNewIntent(intent);
        assertTrue(shown(a) instanceof ProfileFrag);
        // tabidx 5 is past the last cell, and the profile tab stays shown.
        a.onNewIntent(new Intent(a, MainActivity.class).putExtra("tabidx", 5));
        assertTrue(shown(a) instanceof ProfileFrag);

        // The badge on cell 3 is set first, so the event must actually hide it.
        a.tabbarFrag.showBadgetView(3, "1");
        EventBus.getDefault().post(new EventNotification.TabbarBadgeChangeEvent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.tabbarFrag.getBadgeView(3).getVisibility());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        MainActivity a = start();
        // The first press only shows the toast and does not finish the activity.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());

        // after the window the first press counts again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        a.onBackPressed();
        assertFalse(a.isFinishing());

        // This press falls within two seconds of the previous one, so the activity finishes.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
