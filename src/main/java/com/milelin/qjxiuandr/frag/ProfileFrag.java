/*
 * Builds the profile tab: initViews binds the header and six menu rows, setViewByUserData fills
 * the header from AppData's login state, and onClick routes each row to a page, the settings
 * activity, sharing or an update check. The fragment is subscribed to EventBus from onCreateView
 * until onDestroy, so a UserInfoChangeEvent redraws the header. Some clicks first report a
 * UserActionType through onProfileEvent. Sharing and the update check show a wait dialog and
 * finish in network callbacks.
 */
package com.milelin.qjxiuandr.frag;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.milelin.comm.DefaultAsyncStringHandler;
import com.milelin.comm.dialog.DialogUtil;
import com.milelin.comm.utils.FileUtil;
import com.milelin.comm.utils.JsonUtil;
import com.milelin.comm.utils.WsUtil;
import com.milelin.qjxiuandr.EventNotification;
import com.milelin.qjxiuandr.JumpUtil;
import com.milelin.qjxiuandr.R;
import com.milelin.qjxiuandr.beans.AppData;
import com.milelin.qjxiuandr.beans.UpdateBean;
import com.milelin.qjxiuandr.enums.UserActionType;
import com.milelin.qjxiuandr.net.NetInterface;
import com.milelin.qjxiuandr.net.NetResult;
import com.milelin.qjxiuandr.user.SettingActivity;
import com.milelin.qjxiuandr.view.IconLineBadgeHelper;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.io.File;
import java.util.Calendar;

import org.apache.http.Header;

public class ProfileFrag extends Fragment implements View.OnClickListener {

    /**
     * Header views filled by setViewByUserData; loginRegView is the prompt shown only while logged
     * out, the name and description only while logged in.
     */
    ImageView uheadImageView;
    TextView unameTextView;
    TextView loginRegView;
    TextView udescTextView;

    View headLayout;

    /**
     * One helper per menu row, each wrapping a clickable row view and given its icon and label in
     * initViews.
     */
    IconLineBadgeHelper myPanoLine;
    IconLineBadgeHelper settingLine;
    IconLineBadgeHelper feedbackLine;
    IconLineBadgeHelper shareAppLine;
    IconLineBadgeHelper updateLine;
    IconLineBadgeHelper aboutLine;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View contentView = inflater.inflate(R.layout.profile_frag_layout, container, false);

        initViews(contentView);

        // Registered after initViews, so every header view exists before an event can call
        // setViewByUserData. A view recreated without onDestroy finds it registered already.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return contentView;
    }

    /**
     * Every row and the header share this fragment as click listener, so onClick tells them apart
     * by view id; setViewByUserData runs last because it needs all four header views bound.
     */
    protected void initViews(View view) {
        //profile user
        headLayout = view.findViewById(R.id.profile_headlayout);
        headLayout.setOnClickListener(this);
        uheadImageView = (ImageView) view.findViewById(R.id.profilehead_headimg);
        unameTextView = (TextView) view.findViewById(R.id.profilehead_nameview);
        udescTextView = (TextView) view.findViewById(R.id.profilehead_descview);
        loginRegView = (TextView) view.findViewById(R.id.profilehead_loginreg);

        //my panos
        View myPanoView = view.findViewById(R.id.profile_mypano);
        myPanoView.setOnClickListener(this);
        myPanoLine = new IconLineBadgeHelper(myPanoView);
        myPanoLine.setIconAndName(R.drawable.icon_mypano,getContext().getString(R.string.myhomepage));

        //setting
        View settingView = view.findViewById(R.id.profile_setting);
        settingView.setOnClickListener(this);
        settingLine =  new IconLineBadgeHelper(settingView);
        settingLine.setIconAndName(R.drawable.icon_setting,getContext().getString(R.string.setting));

        //feedback
        View feedbackView = view.findViewById(R.id.profile_feedback);
        feedbackView.setOnClickListener(this);
        feedbackLine = new IconLineBadgeHelper(feedbackView);
        feedbackLine.setIconAndName(R.drawable.icon_feedback,getContext().getString(R.string.feedback));

        View shareAppView = view.findViewById(R.id.profile_shareapp);
        shareAppView.setOnClickListener(this);
        shareAppLine = new IconLineBadgeHelper(shareAppView);
        shareAppLine.setIconAndName(R.drawable.icon_shareapp,getContext().getString(R.string.shareapp_text));

        View updateView = view.findViewById(R.id.profile_updateapp);
        updateView.setOnClickListener(this);
        updateLine = new IconLineBadgeHelper(updateView);
        updateLine.setIconAndName(R.drawable.icon_download,getContext().getString(R.string.check_update));

        View aboutView = view.findViewById(R.id.profile_about);
        aboutView.setOnClickListener(this);
        aboutLine = new IconLineBadgeHelper(aboutView);
        aboutLine.setIconAndName(R.drawable.icon_aboutapp,getContext().getString(R.string.about_qjx));

        setViewByUserData();
    }

    /**
     * Shows a wait dialog, queries the server and, in onSuccess, dismisses the dialog and parses
     * the body into a NetResult holding an UpdateBean.
     */
    void manualCheckUpdate() {
        DialogUtil.getInstant(getContext()).showWait();
        NetInterface.checkUpdate(true,getContext(),new DefaultAsyncStringHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String result) {
                DialogUtil.getInstant(ProfileFrag.this.getContext()).dismissWait();

                // A TypeToken keeps the full generic type, so the parser fills the data field as
                // an UpdateBean instead of a generic map.
                java.lang.reflect.Type type = new TypeToken<NetResult<UpdateBean>>() {}.getType();
                NetResult<UpdateBean> baseBean = JsonUtil.getBeanFromJson(result,type);
                // A null result or one not marked success shows an error toast instead of the
                // update dialog.
                if (baseBean != null && baseBean.isSuccess()) {
                    UpdateBean updatebean = baseBean.getData();
                    String title = updatebean.title;
                    // TextUtils.isEmpty covers both null and empty, so either falls back to the
                    // new_version string.
                    if(TextUtils.isEmpty(updatebean.title)) {
                        title = ProfileFrag.this.getContext().getString(R.string.new_version);
                    }
                    // For a forced update the negative button reads exit and ends the process, and
                    // the update button opens weburl and then ends it too; otherwise cancel only
                    // closes the dialog and update opens the browser.
                    AlertDialog alertDialog = new AlertDialog.Builder(ProfileFrag.this.getContext())
                            .setTitle(title)
                            .setMessage(updatebean.content)
                            .setNegativeButton(updatebean.isforce?R.string.exit:R.string.cancel, (dialog, which) -> {
                                if(updatebean.isforce) System.exit(0);
                                dialog.dismiss();
                            })
                            .setPositiveButton(R.string.update, (dialog, which) -> {
                                JumpUtil.openBrowser(ProfileFrag.this.getContext(), updatebean.weburl);
                                if(updatebean.isforce) System.exit(0);
                            })
                            .create();
                    // Without this a forced update could be dismissed by the back key or an
                    // outside touch, skipping both buttons.
                    if(updatebean.isforce) alertDialog.setCancelable(false);
                    alertDialog.show();
                } else {
                    WsUtil.errorToast(ProfileFrag.this.getContext(),baseBean);
                }
            }
        });
    }

    /**
     * Logged in: the login prompt is hidden, the default head is set, then it is overwritten with
     * user data if a user bean exists. Logged out: the text views change and the head image goes
     * back to the default head.
     */
    void setViewByUserData() {
        // AppData is read on every call, so a refresh triggered by an event sees the current login
        // state.
        AppData appData = AppData.getAppdata(getContext());
        if (appData.isUserLogin()) {
            loginRegView.setVisibility(View.GONE);
            // The default head is set first so it shows while Picasso loads the avatar, or stays
            // when there is no user bean.
            uheadImageView.setImageResource(R.drawable.default_head);
            unameTextView.setVisibility(View.VISIBLE);
            udescTextView.setVisibility(View.VISIBLE);

            if(appData.getUserBean() != null) {
                unameTextView.setText(appData.getUserBean().getNick());
                udescTextView.setText(appData.getUserBean().getInfo());
                Picasso.get().load(appData.getUserBean().getAvatarUrl()).into(uheadImageView);
            }
        } else {
            uheadImageView.setImageResource(R.drawable.default_head);
            unameTextView.setVisibility(View.GONE);
            udescTextView.setVisibility(View.GONE);
            loginRegView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Logs the action through NetInterface; callers log before they navigate.
     */
    private void onProfileEvent(UserActionType actionType) {
        NetInterface.userActionLog(getContext(),actionType);
    }

    @Override
    public void onClick(View v) {
        // A new Intent is built on every click, but only the setting branch uses it.
        int vid = v.getId();
        AppData appData = AppData.getAppdata(getContext());
        Intent intent = new Intent();
        // Header tap: a logged in user goes to the user info page; otherwise PROFILE_LOGIN is
        // logged and the login page opens.
        if(vid == R.id.profile_headlayout) {
            if(appData.isUserLogin()){
                JumpUtil.openUserInfoPage(getContext());
            } else {
                onProfileEvent(UserActionType.PROFILE_LOGIN);
                JumpUtil.openLoginPage(getContext());
            }
        } else if(vid == R.id.profile_mypano) {
            // The user center page needs the user id, so a logged out user is sent to login
            // instead; this row logs no action.
            if(appData.isUserLogin()) {
                int userId = appData.getUserBean().getId();
                JumpUtil.openUsercenterPage(getContext(), userId);
            } else {
                JumpUtil.openLoginPage(getContext());
            }
        } else if(vid == R.id.profile_setting) {
            onProfileEvent(UserActionType.PROFILE_SETTING);
            intent.setClass(getContext(), SettingActivity.class);
            getContext().startActivity(intent);
        } else if(vid == R.id.profile_feedback) {
            JumpUtil.openFeedbackPage(getContext());
        } else if(vid == R.id.profile_shareapp) {
            onProfileEvent(UserActionType.PROFILE_SHARE);
            shareApp();
        } else if(vid == R.id.profile_updateapp) {
            onProfileEvent(UserActionType.PROFILE_CHECK_UPDATE);
            manualCheckUpdate();
        } else if(vid == R.id.profile_about) {
            JumpUtil.openAboutPage(getContext());
        }
    }

    /**
     * Fallback share: the share label, a space and the app URL sent as plain text.
     */
    private void shareAppWithLink(){
        String text = getContext().getString(R.string.shareapp_text)+" " + NetInterface.getQjxAppUrl(getContext());
        WsUtil.shareText(getContext(),text);
    }

    /**
     * Prefers sharing a cached image file and falls back to the link text when FileUtil returns no
     * file.
     */
    void shareApp() {
        File shareImageFile = FileUtil.getAppShareImageFile(getContext());
        if(shareImageFile == null) {
            shareAppWithLink();
            return;
        }
        // The image is downloaded again when missing or at least 86400 seconds old; modified 30
        // hours ago gives 108000 seconds and is refetched, 10 hours ago gives 36000 and is shared
        // as it is.
        if(!shareImageFile.exists() ||
                (Calendar.getInstance().getTimeInMillis()-shareImageFile.lastModified())/1000>=24*60*60) {
            String appShareImageUrl = NetInterface.getQjxAppShareImageUrl(getContext());
            DialogUtil.getInstant(getContext()).showWait();
            NetInterface.downloadFile(getContext(), appShareImageUrl, shareImageFile, new DefaultAsyncStringHandler(getContext()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String result) {
                    DialogUtil.getInstant(ProfileFrag.this.getContext()).dismissWait();
                    // Existence is checked again after the download, so a request that left no
                    // file still shares the link.
                    if(shareImageFile.exists()) {
                        WsUtil.shareImage(ProfileFrag.this.getContext(),shareImageFile);
                    } else {
                        ProfileFrag.this.shareAppWithLink();
                    }
                }
            });
        } else {
            WsUtil.shareImage(getContext(),shareImageFile);
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreateView.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Runs on the main thread because setViewByUserData changes views.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onMessageEvent(EventNotification.UserInfoChangeEvent event) {
        setViewByUserData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page analytics start here and end in onPause under the same name, so each visit is
        // counted as one span.
        MobclickAgent.onPageStart("ProfileFrag");
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ProfileFrag");
    }
}
