/*
 * Checks that MainActivity's home and messages tabs load their pages from StubServer, and that a
 * logged-in user's token is set as a cookie for the server's base URL while a logged-out start
 * sets none. loadedUrl clicks a tab cell, runs the looper past the delayed load and reads the last
 * URL from the shadow of that tab's web view.
 */
package com.milelin.qjxiuandr.frag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import androidx.test.core.app.ApplicationProvider;

import com.milelin.comm.web.BaseWebViewLayout;
import com.milelin.qjxiuandr.MainActivity;
import com.milelin.qjxiuandr.R;
import com.milelin.qjxiuandr.StubBackendSupport;
import com.milelin.qjxiuandr.TestSupport;
import com.milelin.qjxiuandr.beans.UserBean;
import com.milelin.stub.StubServer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The home and messages tabs load their mobile-host pages, with the login token cookie.
 */
@RunWith(RobolectricTestRunner.class)
public class WebTabsTest {

    @Before
    public void setUp() {
        // Clears login and cookie state left by earlier tests, which the null-cookie check relies
        // on.
        TestSupport.resetProcessState();
    }

    /** Shows the tab and answers the URL its web view loaded (the page loads 500 ms after creation). */
    private static String loadedUrl(MainActivity a, int cellId, String fragTag) {
        a.findViewById(cellId).performClick();
        // idleFor advances the clock through the 500 ms delay; a plain idle would leave the
        // delayed load pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Found by fragment tag because each tab's fragment holds its own BaseWebViewLayout with
        // the id weblayout.
        BaseWebViewLayout web = a.getSupportFragmentManager().findFragmentByTag(fragTag).getView().findViewById(R.id.weblayout);
        return shadowOf(web.webview).getLastLoadedUrl();
    }

    @Test
    public void tabsLoadMobileHostPagesWithTokenCookieWhenLoggedIn() throws Exception {
        // Logging in before the activity is built gives the tabs a token when they create their
        // pages.
        UserBean user = StubBackendSupport.login(ApplicationProvider.getApplicationContext(), "eve");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String base = StubServer.baseUrl();
        assertTrue(loadedUrl(a, R.id.tabbar_cell1, MainActivity.HOME_WEB_FRAG_NAME)
                .startsWith(base + "/statics/qjxiu-page/qjx-app-home-page.html?corpId=133&"));
        assertTrue(loadedUrl(a, R.id.tabbar_cell4, MainActivity.MESSAGE_FRAG_NAME)
                .startsWith(base + "/statics/qjxiu-page/qjx-system-msg.html?corpId=133&"));
        // The cookie name carries the corpId value and its value is the token that login returned.
        assertEquals("corp-user-login-token-133=" + user.getToken(), CookieManager.getInstance().getCookie(base));
    }

    @Test
    public void loggedOutTabsLoadWithoutCookie() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(loadedUrl(a, R.id.tabbar_cell4, MainActivity.MESSAGE_FRAG_NAME)
                .startsWith(StubServer.baseUrl() + "/statics/qjxiu-page/qjx-system-msg.html?"));
        // Null means no cookie at all for the base URL when nobody is logged in.
        assertNull(CookieManager.getInstance().getCookie(StubServer.baseUrl()));
    }
}
