/*
 * Drives MainActivity's profile tab under Robolectric against StubServer and checks how the header
 * and menu lines follow login state. Each test builds the activity through openProfileTab, which
 * stores it in the field a that the helpers openedPage and visibility read. Login arrives three
 * ways: a UserBean saved to file before start, BaseWebViewClient.setUserInfo during the test, or
 * StubBackendSupport.login followed by a UserInfoChangeEvent on EventBus. Clicked lines are judged
 * by the intent they start, and the share and update buttons by the chooser, toast and dialog they
 * produce.
 */
package com.milelin.qjxiuandr.frag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.milelin.comm.utils.FileUtil;
import com.milelin.comm.utils.JsonUtil;
import com.milelin.comm.utils.WsUtil;
import com.milelin.comm.web.BaseWebViewClient;
import com.milelin.qjxiuandr.EventNotification;
import com.milelin.qjxiuandr.MainActivity;
import com.milelin.qjxiuandr.R;
import com.milelin.qjxiuandr.StubBackendSupport;
import com.milelin.qjxiuandr.TestSupport;
import com.milelin.qjxiuandr.WebActivity;
import com.milelin.qjxiuandr.beans.AppData;
import com.milelin.qjxiuandr.beans.UserBean;
import com.milelin.qjxiuandr.user.SettingActivity;
import com.milelin.stub.StubServer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * Profile tab: header by login state (and the saved user's avatar), menu lines, share app, manual update check.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragTest {
    /**
     * Set by openProfileTab; every helper below reads it, so openProfileTab must run first in each
     * test.
     */
    MainActivity a;

    @Before
    public void setUp() {
        // Clears process state between tests, so a user saved in one test does not start the next
        // one signed in.
        TestSupport.resetProcessState();
    }

    private void openProfileTab() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper after the click lets the fragment transaction and posted header
        // updates run before any assert.
        a.findViewById(R.id.tabbar_cell5).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a line and answers the mobile-host path (with its own query) of the WebActivity it opened. */
    private String openedPage(int viewId) {
        a.findViewById(viewId).performClick();
        // getNextStartedActivity consumes the intent, so each call sees only the page opened by
        // its own click.
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), it.getComponent().getClassName());
        String url = it.getStringExtra("url");
        assertTrue(url.startsWith(StubServer.baseUrl()));
        // Cuts at one character before "corpId=133", dropping the separator: base +
        // "/page/x.php?corpId=133" yields "/page/x.php", and base + "/a.html?userId=5&corpId=133"
        // yields "/a.html?userId=5".
        return url.substring(StubServer.baseUrl().length(), url.indexOf("corpId=133") - 1);
    }

    private int visibility(int viewId) {
        return a.findViewById(viewId).getVisibility();
    }

    @Test
    public void savedUserStartsSignedInWithAvatarFromTheBackend() throws Exception {
        // signUp answers the user JSON from StubServer; saving it before the activity exists makes
        // the tab start signed in.
        UserBean user = JsonUtil.getBeanFromJson(StubBackendSupport.signUp("nick=dave&info=环游"), UserBean.class);
        FileUtil.saveUserBeanToFile(user, RuntimeEnvironment.getApplication()); // as setUserInfo saves it
        AtomicBoolean avatarServed = new AtomicBoolean();
        // The avatar URL's path is both the file under StubServer.fileDir and the handler key, so
        // the served bytes are the ones on disk and the flag records that the request reached the
        // server.
        String avatarPath = new URL(user.getAvatarUrl()).getPath();
        byte[] avatar = Files.readAllBytes(new File(StubServer.fileDir, avatarPath).toPath());
        StubServer.setHandler(avatarPath, ex -> {
            avatarServed.set(true);
            StubServer.send(ex, 200, "image/jpeg", avatar);
        });

        openProfileTab();
        assertEquals("dave", ((TextView) a.findViewById(R.id.profilehead_nameview)).getText().toString());
        assertEquals("环游", ((TextView) a.findViewById(R.id.profilehead_descview)).getText().toString());
        ImageView head = a.findViewById(R.id.profilehead_headimg);
        // Picasso's dispatcher batches results for 200 ms of the host's clock
        TestSupport.idleUntil(() -> {
            // Each poll moves the shadow clock 50 ms, so the batching delay passes within about
            // four polls while the looper keeps running.
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            return head.getDrawable() instanceof BitmapDrawable;
        }, 10000);
        assertTrue(avatarServed.get());
        // The decoded bitmap must have the width of the image file that was served.
        assertEquals(8, ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void headerFollowsLoginAndLinesOpenTheirPages() throws Exception {
        openProfileTab();
        // Logged out, the login/register prompt shows and the name is hidden, and both the header
        // and the my-panos line open the login page.
        assertEquals(View.VISIBLE, visibility(R.id.profilehead_loginreg));
        assertEquals(View.GONE, visibility(R.id.profilehead_nameview));
        assertEquals("/page/littleb/corp-user-login.php", openedPage(R.id.profile_headlayout));
        assertEquals("/page/littleb/corp-user-login.php", openedPage(R.id.profile_mypano));

        // the login page hands the user over through setUserInfo
        String user = StubBackendSupport.signUp("nick=carol&info=爱拍全景");
        // setUserInfo gets a JSON array of the user JSON and the string "login"; the idle after it
        // lets the header refresh on the main thread.
        new BaseWebViewClient(a).setUserInfo(new JSONArray().put(user).put("login"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, visibility(R.id.profilehead_loginreg));
        assertEquals("carol", ((TextView) a.findViewById(R.id.profilehead_nameview)).getText().toString());
        assertEquals("爱拍全景", ((TextView) a.findViewById(R.id.profilehead_descview)).getText().toString());

        // Signed in, the same two lines lead elsewhere: the header to the user info page and
        // my-panos to the user home page keyed by the saved user's id.
        assertEquals("/page/littleb/corp-user-info.php", openedPage(R.id.profile_headlayout));
        assertEquals("/statics/qjxiu-page/qjx-user-home.html?userId=" + AppData.getAppdata(a).getUserBean().getId(),
                openedPage(R.id.profile_mypano));
        assertEquals("/statics/qjxiu-page/qjx-feedback-page.html?fromPos=qjxAppFeedback", openedPage(R.id.profile_feedback));
        assertEquals("/page/qjxiu/qjx-app-about.php", openedPage(R.id.profile_about));
        // Setting opens SettingActivity instead of a web page; its action log
        // "qjx-profile-setting" reaches StubServer asynchronously, hence the wait.
        a.findViewById(R.id.profile_setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        TestSupport.idleUntil(() -> StubServer.actionLogs.stream().anyMatch(l -> "qjx-profile-setting".equals(l.get("at"))), 10000);
    }

    @Test
    public void viewRecreatedWithoutDestroyStillFollowsLogin() throws Exception {
        openProfileTab();
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(MainActivity.PROFILE_FRAG_NAME);
        // Detach then attach with commitNow replaces only the fragment's view while the same
        // fragment instance stays, so the test checks that the new view still receives login
        // updates.
        a.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
        a.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
        StubBackendSupport.login(a, "erin");
        // The posted UserInfoChangeEvent is what must refresh the header after login saves the
        // user.
        EventBus.getDefault().post(new EventNotification.UserInfoChangeEvent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("erin", ((TextView) a.findViewById(R.id.profilehead_nameview)).getText().toString());
    }

    @Test
    public void shareAppDownloadsImageThenSharesItAndUpdateCheckAnswers() throws Exception {
        openProfileTab();
        a.findViewById(R.id.profile_shareapp).performClick();
        // Sharing first downloads the share image, so the chooser starts only after that network
        // call; peek waits without consuming the intent.
        TestSupport.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        byte[] served = Files.readAllBytes(new File(StubServer.fileDir, "statics/qjxiu/qjxiu-app-share-image.jpg").toPath());
        // The image saved at the app's share-image file must match the served file byte for byte.
        assertArrayEquals(served, Files.readAllBytes(FileUtil.getAppShareImageFile(a).toPath()));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The stream is a content URI under the app's FileProvider authority, pointing at the
        // saved share image.
        assertEquals(WsUtil.FILE_PROVIDER_AUTHORITY, stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/qjxfiles/app-share.jpg"));

        a.findViewById(R.id.profile_updateapp).performClick();
        // With StubServer's default latest version, the manual check answers with the up-to-date
        // toast.
        TestSupport.idleUntil(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()), 10000);
        StubServer.setLatestVersion("1.1.0", false);
        // After StubServer announces a newer version, the same button shows an update dialog
        // titled with that version.
        a.findViewById(R.id.profile_updateapp).performClick();
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        assertEquals("发现新版本 1.1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The last request StubServer recorded carries isManual=1, marking a check started by the
        // button.
        assertEquals("1", StubServer.requests.get(StubServer.requests.size() - 1).get("isManual"));
    }
}
