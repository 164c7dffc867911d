/*
 * Runs the app's five-tab main screen. A title fragment and a tab bar fragment come from the
 * layout, and each tab cell click goes through onClick to clickTabbar. clickTabbar finds or
 * creates that tab's content fragment, marks the tab selected, swaps the fragment into the content
 * layout through setContentFrag, and then sets the title bar through updateFragTitleShow. onCreate
 * wires the tabs, opens tab 0 and registers with EventBus, which onDestroy undoes. It also copies
 * bundled web preview assets, starts an update check, logs an open action and shows the privacy
 * dialog until it is confirmed. An intent whose tabidx extra is 0 to 4 switches to that tab.
 */
package com.milelin.qjxiuandr;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentManager;

import com.google.gson.reflect.TypeToken;
import com.milelin.comm.BaseNetInterface;
import com.milelin.comm.dialog.PrivacyDialog;
import com.milelin.comm.utils.FileUtil;
import com.milelin.comm.utils.JsonUtil;
import com.milelin.comm.utils.WsUtil;
import com.milelin.qjxiuandr.beans.AppData;
import com.milelin.qjxiuandr.beans.UpdateBean;
import com.milelin.qjxiuandr.beans.UserSetting;
import com.milelin.qjxiuandr.enums.UserActionType;
import com.milelin.qjxiuandr.frag.Camera2ShootFrag;
import com.milelin.qjxiuandr.frag.HomeWebFrag;
import com.milelin.qjxiuandr.frag.LocalGalleryWebFrag;
import com.milelin.qjxiuandr.frag.MessageWebFrag;
import com.milelin.qjxiuandr.frag.ProfileFrag;
import com.milelin.qjxiuandr.frag.TabbarFrag;
import com.milelin.qjxiuandr.frag.TitleFrag;
import com.milelin.qjxiuandr.net.NetInterface;
import com.milelin.qjxiuandr.net.NetResult;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.util.Objects;

import org.apache.http.Header;

public class MainActivity extends QBaseActivity implements View.OnClickListener {

    /**
     * Tags under which each content fragment is added. The show methods look fragments up by these
     * tags, and updateFragTitleShow compares them with currentFragName, so each tag must stay
     * unique.
     */
    public static final String HOME_WEB_FRAG_NAME = "homeWebFrag";
    public static final String MESSAGE_FRAG_NAME = "messageWebFrag";
    public static final String PROFILE_FRAG_NAME = "profileFrag";
    public static final String SHOOT_FRAG_NAME = "shootFrag";

    public static final String LOCAL_GALLERY_FRAG_NAME = "galleryFrag";


    /**
     * These two flags decide whether the home and message tabs show the shared title bar. Both
     * start false, so unless something sets them, those tabs hide the title.
     */
    boolean homeFragTitleShow = false;
    boolean msgFragTitleShow = false;

    TitleFrag titleFrag;
    TabbarFrag tabbarFrag;

    /**
     * Content fragments are kept here once found or created, so repeated tab clicks reuse one
     * instance per tab.
     */
    HomeWebFrag homeWebFrag;
    MessageWebFrag messageFrag;
    ProfileFrag profileFrag;
    Camera2ShootFrag shootFrag;

    LocalGalleryWebFrag galleryFrag;


    /**
     * Copies each listed asset from the APK to a file of the same name in
     * AppData.getApplicationAssetsDir, overwriting it on every launch because
     * Files.newOutputStream truncates by default. An IOException on one file is printed and the
     * loop goes on, so one missing asset doesn't block the rest. The two streams are closed in
     * separate try blocks, so a failing close on one still lets the other close.
     */
    void copyBundlePreviewResourceToDocumentDir() {
        // krpano files
        String[] assetFiles = {
                "gyro2.js"
                , "krpano.js"
                , "krpano.swf"
                , "krpreview-template.html"
                , "templatecylinder.xml"
                , "templatecube.xml"
                , "qjx-video-list.html"
                , "qjx-video-detail.html"
                , "panorama-list.html",
                "native-api.js",
        };
        AssetManager am = getAssets();

        for (String assetName :
                assetFiles) {
            // Declared outside the try so finally can close whichever stream was opened before a
            // failure.
            InputStream is = null;
            OutputStream output = null;
            try {
                is = am.open(assetName);
                File destFile = new File(AppData.getApplicationAssetsDir(this), assetName);
                output = Files.newOutputStream(destFile.toPath());
                WsUtil.copyFile(is, output);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Asks the server for update info and shows an update dialog only when the parsed NetResult
     * reports success.
     */
    void checkUpdate() {


        NetInterface.checkUpdate(false, this, new BaseNetInterface.AsyncStringHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {


                // The anonymous TypeToken subclass keeps the full generic type
                // NetResult<UpdateBean>, so JsonUtil can fill the data field as an UpdateBean
                // rather than a raw map.
                Type type = new TypeToken<NetResult<UpdateBean>>() {
                }.getType();
                NetResult<UpdateBean> result = JsonUtil.getBeanFromJson(responseBody, type);

                if (result != null && result.isSuccess()) {
                    UpdateBean updateBean = result.getData();
                    String title = updateBean.title;
                    // A null or empty title falls back to the new_version string.
                    if (TextUtils.isEmpty(updateBean.title)) {
                        title = MainActivity.this.getString(R.string.new_version);
                    }

                    // For a forced update, the negative button reads exit and ends the process,
                    // and the positive button opens weburl in the browser and then also exits.
                    // Either way the app can't be used until it is updated. Otherwise the negative
                    // button only dismisses the dialog.
                    AlertDialog dlg = new AlertDialog.Builder(MainActivity.this)
                            .setTitle(title)
                            .setMessage(updateBean.content)
                            .setNegativeButton(updateBean.isforce ? R.string.exit : R.string.cancel, (dialog, which) -> {
                                if (updateBean.isforce) {
                                    System.exit(0);
                                } else {
                                    dialog.dismiss();
                                }

                            }).setPositiveButton(R.string.update, (dialog, which) -> {
                                JumpUtil.openBrowser(MainActivity.this, updateBean.weburl);
                                if (updateBean.isforce) {
                                    System.exit(0);
                                }
                            }).create();

                    // A forced dialog is made non-cancelable so that back or outside taps can't
                    // close it and skip the exit buttons.
                    if (updateBean.isforce) {
                        dlg.setCancelable(false);
                    }
                    dlg.show();


                } else {
                    // Also reached when parsing returned null; String.valueOf then logs the text
                    // null.
                    WsUtil.err(String.valueOf(result));

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {

            }
        });

    }


    /**
     * Order matters here. setContentView must come before the findFragmentById lookups, and
     * tabbarFrag must be set before clickTabbar(0) and setMessageBadge use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);


        // 启用webview调试
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        setContentView(R.layout.activity_main);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The title fragment is declared in the layout, so its views are used right after
        // setContentView. The left image is hidden on this screen.
        titleFrag = (TitleFrag) fragmentManager.findFragmentById(R.id.title_frag);

        titleFrag.titleLeftImageView.setVisibility(View.GONE);

        tabbarFrag = (TabbarFrag) fragmentManager.findFragmentById(R.id.tabbar_frag);

        // Every tab cell shares this activity as its listener, and onClick maps the cell ids back
        // to tab indexes 0 to 4.
        for (View v :
                tabbarFrag.cellViews) {
            v.setOnClickListener(this);
        }

        // 按返回键确认退出app
        enableBackConfirm(true);

        // Opens the home tab first, which also selects tab 0 and sets the title bar state.
        clickTabbar(0);

        // set badge
        setMessageBadge();

        // register
        EventBus.getDefault().register(this);

        // copy krpano files
        copyBundlePreviewResourceToDocumentDir();

        checkUpdate();

        // send open qjx use action log
        NetInterface.userActionLog(
                MainActivity.this,
                UserActionType.OPEN_QJX
        );

        showPrivacyDialogOnce();
    }

    /**
     * Until the user confirms the privacy dialog once, it shows on every start; declining exits.
     */
    void showPrivacyDialogOnce() {
        // The flag comes from the in-memory setting. Confirming sets it and writes the whole
        // setting bean to file, so later starts return early here.
        UserSetting setting = AppData.getAppdata(this).getUserSetting();
        if (setting.isShowedPrivacyDialog()) {
            return;
        }
        PrivacyDialog dialog = new PrivacyDialog(this, v -> {
            setting.setShowedPrivacyDialog(true);
            FileUtil.saveSettingBeanToFile(setting, this);
        });
        // Back presses and outside taps can't close the dialog; only its own buttons can.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Sets the title bar for the fragment named by currentFragName. Home and message show it only
     * when their flags are true, gallery and profile always show it, and the camera tab hides it.
     * The text is taken from tabbarFrag.cellTitles at that tab's index, so cellTitles needs at
     * least five entries. A name that matches no tag leaves the title bar as it was.
     */
    private void updateFragTitleShow() {

        if (Objects.equals(currentFragName, HOME_WEB_FRAG_NAME)) {
            if (homeFragTitleShow) {
                titleFrag.titleTextView.setText(tabbarFrag.cellTitles[0]);
                titleFrag.setVisiable(View.VISIBLE);
            } else {
                titleFrag.setVisiable(View.GONE);
            }

        }

        if (Objects.equals(currentFragName, LOCAL_GALLERY_FRAG_NAME)) {
            titleFrag.setVisiable(View.VISIBLE);

            titleFrag.titleTextView.setText(tabbarFrag.cellTitles[1]);
        }

        if (Objects.equals(currentFragName, SHOOT_FRAG_NAME)) {
            titleFrag.setVisiable(View.GONE);
        }

        if (Objects.equals(currentFragName, MESSAGE_FRAG_NAME)) {

            if (msgFragTitleShow) {
                titleFrag.setVisiable(View.VISIBLE);
                titleFrag.titleTextView.setText(tabbarFrag.cellTitles[3]);
            } else {
                titleFrag.setVisiable(View.GONE);
            }

        }
        if (Objects.equals(currentFragName, PROFILE_FRAG_NAME)) {
            titleFrag.setVisiable(View.VISIBLE);
            titleFrag.titleTextView.setText(tabbarFrag.cellTitles[4]);

        }


    }


    /**
     * Each show method follows the same steps. It reuses the field, else a fragment already
     * registered under the tag (such as one the FragmentManager restored after recreation), else a
     * new instance. Then it selects the tab, swaps the content and refreshes the title.
     */
    private void showHomeFrag(int tabIdx) {

        if (homeWebFrag == null) {

            FragmentManager fragmentManager = getSupportFragmentManager();
            homeWebFrag = (HomeWebFrag) fragmentManager.findFragmentByTag(HOME_WEB_FRAG_NAME);
            if (homeWebFrag == null) {
                homeWebFrag = new HomeWebFrag();
            }
        }

        tabbarFrag.setSelectedIdx(tabIdx);

        // The tag passed here is what findFragmentByTag searches for above, so both must be
        // HOME_WEB_FRAG_NAME.
        setContentFrag(homeWebFrag, R.id.content_layout, HOME_WEB_FRAG_NAME);

        updateFragTitleShow();

    }

    private void showLocalGalleryFrag(int tabIdx) {
        if (galleryFrag == null) {

            FragmentManager fragmentManager = getSupportFragmentManager();
            galleryFrag = (LocalGalleryWebFrag) fragmentManager.findFragmentByTag(LOCAL_GALLERY_FRAG_NAME);
            if (galleryFrag == null) {
                galleryFrag = new LocalGalleryWebFrag();
            }
        }

        tabbarFrag.setSelectedIdx(tabIdx);

        setContentFrag(galleryFrag, R.id.content_layout, LOCAL_GALLERY_FRAG_NAME);

        updateFragTitleShow();

    }

    /**
     * Same lookup steps as the other tabs; for this tag, updateFragTitleShow hides the title bar.
     */
    private void showCameraFrag(int tabIdx) {

        if (shootFrag == null) {

            FragmentManager fragmentManager = getSupportFragmentManager();
            shootFrag = (Camera2ShootFrag) fragmentManager.findFragmentByTag(SHOOT_FRAG_NAME);
            if (shootFrag == null) {
                shootFrag = new Camera2ShootFrag();
            }
        }

        tabbarFrag.setSelectedIdx(tabIdx);

        setContentFrag(shootFrag, R.id.content_layout, SHOOT_FRAG_NAME);

        updateFragTitleShow();

    }

    private void showMessageFrag(int tabIdx) {
        if (messageFrag == null) {

            FragmentManager fragmentManager = getSupportFragmentManager();
            messageFrag = (MessageWebFrag) fragmentManager.findFragmentByTag(MESSAGE_FRAG_NAME);
            if (messageFrag == null) {
                messageFrag = new MessageWebFrag();
            }
        }

        tabbarFrag.setSelectedIdx(tabIdx);

        setContentFrag(messageFrag, R.id.content_layout, MESSAGE_FRAG_NAME);

        updateFragTitleShow();

        // The message tab also refreshes its badge each time it opens.
        setMessageBadge();
    }


    private void showMyFrag(int tabIdx) {
        if (profileFrag == null) {

            FragmentManager fragmentManager = getSupportFragmentManager();
            profileFrag = (ProfileFrag) fragmentManager.findFragmentByTag(PROFILE_FRAG_NAME);
            if (profileFrag == null) {
                profileFrag = new ProfileFrag();
            }
        }

        tabbarFrag.setSelectedIdx(tabIdx);

        setContentFrag(profileFrag, R.id.content_layout, PROFILE_FRAG_NAME);

        updateFragTitleShow();
    }

    /**
     * Maps a tab index to its show method and passes the index on so the tab bar highlights that
     * cell. An index outside 0 to 4 falls through the switch; for example, clickTabbar(5) changes
     * nothing.
     */
    void clickTabbar(int idx) {

        switch (idx) {
            case 0:
                showHomeFrag(idx);
                break;
            case 1:
                showLocalGalleryFrag(idx);
                break;
            case 2:
                showCameraFrag(idx);
                break;
            case 3:
                showMessageFrag(idx);
                break;
            case 4:
                showMyFrag(idx);
                break;
        }

    }

    @Override
    public void onClick(View v) {

        // The int ids are boxed for Objects.equals, which still compares their values. A click on
        // the title's left button only logs a warning.
        int vid = v.getId();
        if (Objects.equals(vid, R.id.tabbar_cell1)) {
            clickTabbar(0);
        } else if (Objects.equals(vid, R.id.tabbar_cell2)) {
            clickTabbar(1);
        } else if (Objects.equals(vid, R.id.tabbar_cell3)) {
            clickTabbar(2);
        } else if (Objects.equals(vid, R.id.tabbar_cell4)) {
            clickTabbar(3);
        } else if (Objects.equals(vid, R.id.tabbar_cell5)) {
            clickTabbar(4);
        } else if (Objects.equals(vid, R.id.title_left_bt)) {
            WsUtil.warn("left bt click");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Balances the register call in onCreate, so EventBus drops its reference to this
        // destroyed activity.
        EventBus.getDefault().unregister(this);
    }


    /**
     * Called at start, when the message tab opens and on each badge event. It hides the badge at
     * index 3, the message tab, whether or not a user bean exists.
     */
    void setMessageBadge() {

        if (AppData.getAppdata(this).getUserBean() != null) {
            tabbarFrag.hideBadgetView(3);
        } else {
            tabbarFrag.hideBadgetView(3);
        }
    }

    /**
     * Runs on the main thread because it touches tab bar views. Any TabbarBadgeChangeEvent posted
     * on the default EventBus reaches it while this activity is registered.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onBadgeEvent(EventNotification.TabbarBadgeChangeEvent event) {
        setMessageBadge();

    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // A missing extra gives -1, which the range check skips, so an intent without tabidx
            // keeps the current tab. For example, tabidx 3 opens the message tab.
            int idx = intent.getIntExtra("tabidx", -1);
            if (idx >= 0 && idx <= 4) {
                clickTabbar(idx);

            }

        }

    }

    @Override
    protected void onPause() {
        super.onPause();

    }
}
