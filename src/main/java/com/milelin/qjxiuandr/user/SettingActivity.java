/*
 * Builds the settings screen from the UserSetting held by AppData and writes every change back to
 * that shared object. It then saves the whole bean with FileUtil.saveSettingBeanToFile. Checkboxes
 * and radio groups get their saved state before their listeners can act on it. Choosing the high
 * resolution first asks the server for VIP status, and any answer other than a confirmed VIP puts
 * the radio group back to the saved value. Clearing the cache deletes the app cache directory and
 * the WebView cache, then shows the recalculated size.
 */
package com.milelin.qjxiuandr.user;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.milelin.comm.DefaultAsyncStringHandler;
import com.milelin.comm.dialog.DialogUtil;
import com.milelin.comm.utils.FileUtil;
import com.milelin.comm.utils.JsonUtil;
import com.milelin.comm.utils.WsUtil;
import com.milelin.qjxiuandr.QTitleBaseActivity;
import com.milelin.qjxiuandr.R;
import com.milelin.qjxiuandr.beans.AppData;
import com.milelin.qjxiuandr.beans.UserSetting;
import com.milelin.qjxiuandr.beans.UserVipInfo;
import com.milelin.qjxiuandr.net.NetInterface;
import com.milelin.qjxiuandr.net.NetResult;
import com.milelin.qjxiuandr.view.NameCheckLineHelper;
import com.milelin.qjxiuandr.view.NameDescLineHelper;

import java.lang.reflect.Type;
import java.util.Objects;

import org.apache.http.Header;

public class SettingActivity extends QTitleBaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * These values are stored as view tags so that onCheckedChanged can tell which checkbox fired.
     * Each one must stay distinct.
     */
    public static final int CheckBoxIdentify_HighQuality = 1009;
    public static final int CheckBoxIdentify_AutoDelete = 1010;
    public static final int CheckBoxIdentify_ManualShoot = 1011;

    NameCheckLineHelper manualShootModeLine;
    NameCheckLineHelper deleteAfterUploadLine;
    NameDescLineHelper clearCacheLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_layout);
        // initViews must run after setContentView, because every findViewById lookup in it needs
        // the inflated layout.
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleFrag.titleTextView.setText(R.string.setting);

        UserSetting userSetting = AppData.getAppdata(this).getUserSetting();
        View view;

        //手动拍摄模式
        view = findViewById(R.id.setting_manualshootmode);
        manualShootModeLine = new NameCheckLineHelper(view);
        manualShootModeLine.checkView.setOnCheckedChangeListener(this);
        // The tag is set before setNameAndDesc for a reason. When the saved value is true,
        // setChecked(true) changes the box from its unchecked default and fires onCheckedChanged
        // at once. That handler casts the tag, and a missing tag would throw.
        manualShootModeLine.checkView.setTag(CheckBoxIdentify_ManualShoot);
        manualShootModeLine.setNameAndDesc(R.string.manualshoot_mode, userSetting.isManualShootMode());

        //上传完成后删除本地视频选项
        view = findViewById(R.id.setting_delete_after_upload);
        deleteAfterUploadLine = new NameCheckLineHelper(view);
        deleteAfterUploadLine.checkView.setOnCheckedChangeListener(this);
        deleteAfterUploadLine.checkView.setTag(CheckBoxIdentify_AutoDelete);
        deleteAfterUploadLine.setNameAndDesc(R.string.delete_file_after_upload, userSetting.isAutoDeleteLocalWhileUploaded());

        //清除缓存选项
        view = findViewById(R.id.setting_clear_cache);
        view.setOnClickListener(this);
        clearCacheLine = new NameDescLineHelper(view);
        clearCacheLine.setNameAndDesc(R.string.clear_cache, getCacheSizeString());

        //全景拍摄像素选项
        final RadioGroup group = (RadioGroup) findViewById(R.id.setting_pano_shoot_pixel);
        RadioButton radio_auto = (RadioButton) findViewById(R.id.radio_auto);
        RadioButton radio_high = (RadioButton) findViewById(R.id.radio_high);
        RadioButton radio_normal = (RadioButton) findViewById(R.id.radio_normal);
        // Maps 1 to the high radio and 2 to the normal radio; 0 or any other value selects auto.
        int resolution = userSetting.getCameraResolution();
        if (resolution == 1) {
            radio_high.setChecked(true);
        } else if (resolution == 2) {
            radio_normal.setChecked(true);
        } else {
            radio_auto.setChecked(true);
        }
        // The listener is attached after the initial check, so showing the saved value neither
        // starts the VIP request nor saves anything.
        group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            if (checkedId == R.id.radio_high) {
                // The wait dialog stays up until the request returns; both onSuccess and onFailure
                // dismiss it.
                DialogUtil.getInstant(this).showWait();
                NetInterface.userVipInfo(this, new DefaultAsyncStringHandler(this) {
                    @Override
                    public void onSuccess(int i, Header[] headers, String s) {
                        DialogUtil.getInstant(SettingActivity.this).dismissWait();
                        Type type = new TypeToken<NetResult<UserVipInfo>>() {
                        }.getType();
                        NetResult<UserVipInfo> netResult = (NetResult<UserVipInfo>) JsonUtil.getBeanFromJson(s, type);
                        // The value 1 is saved only when the response parses, reports success, has
                        // data and has isVip equal to true. Objects.equals gives false for a null
                        // isVip instead of throwing.
                        if (netResult != null && netResult.isSuccess() &&
                                netResult.getData() != null &&
                                Objects.equals(netResult.getData().isVip, true)) {
                            saveCameraResolution(1);
                        } else {
                            WsUtil.toastUser(SettingActivity.this, R.string.set_resolution_not_get_vip);
                            // Re-checking the saved radio fires this listener again. For saved
                            // value 0 or 2 it just rewrites the same value.
                            setBackSavedResolution(group);
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                        DialogUtil.getInstant(SettingActivity.this).dismissWait();
                        WsUtil.toastUser(SettingActivity.this, R.string.set_resolution_not_get_vip);
                        setBackSavedResolution(group);
                    }
                });
            } else if (checkedId == R.id.radio_normal) {
                saveCameraResolution(2);
            } else if (checkedId == R.id.radio_auto) {
                saveCameraResolution(0);
            }
        });

        //全景拍摄是否关闭拼接曝光
        final RadioGroup exposureGroup = (RadioGroup) findViewById(R.id.setting_pano_exposure);
        RadioButton radio_open = (RadioButton) findViewById(R.id.radio_open);
        RadioButton radio_close = (RadioButton) findViewById(R.id.radio_close);

        // 1 means stitching exposure is closed; any other value shows it as open.
        if (userSetting.getCloseStitchExposure() == 1) {
            radio_close.setChecked(true);
        } else {
            radio_open.setChecked(true);
        }
        exposureGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            // Reads the group's current selection rather than checkedId; both give the same button
            // here.
            boolean isCLose = exposureGroup.getCheckedRadioButtonId() == R.id.radio_close;
            AppData appData = AppData.getAppdata(SettingActivity.this);
            appData.getUserSetting().setCloseStitchExposure(isCLose ? 1 : 0);
            FileUtil.saveSettingBeanToFile(appData.getUserSetting(), SettingActivity.this);
        });


    }

    /**
     * Changes the shared in-memory setting first, then saves the whole setting bean, so both stay
     * in step.
     */
    void saveCameraResolution(int resolution) {
        AppData appData = AppData.getAppdata(this);
        appData.getUserSetting().setCameraResolution(resolution);
        FileUtil.saveSettingBeanToFile(appData.getUserSetting(), this);
    }

    void setBackSavedResolution(RadioGroup group) {
        AppData appData = AppData.getAppdata(this);
        int resolution = appData.getUserSetting().getCameraResolution();
        // Uses the same mapping as initViews: 1 is high, 2 is normal, anything else is auto.
        int rid = resolution == 1 ? R.id.radio_high : (resolution == 2 ? R.id.radio_normal : R.id.radio_auto);
        group.check(rid);
    }

    String getCacheSizeString() {
        return WsUtil.calcuCacheSize(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.setting_clear_cache) {
            DialogUtil.getInstant(this).showWait();
            // Posting to the view puts the work on the UI thread queue after this click returns,
            // so the wait dialog can appear first. The deletion itself still runs on the main
            // thread.
            clearCacheLine.descTextView.post(() -> {
                WsUtil.deleteFile(SettingActivity.this.getCacheDir());
                clearAllWebViewCache(SettingActivity.this);
                // The size is recalculated only after both caches are cleared, so the line shows
                // the new size.
                clearCacheLine.setNameAndDesc(R.string.clear_cache, getCacheSizeString());
                DialogUtil.getInstant(this).dismissWait();
                WsUtil.toastUser(SettingActivity.this, R.string.clear_cache_success);
            });
        }
    }

    public static void clearAllWebViewCache(Context context) {
        // WebView's cache is per-application, so clearing it through one temporary WebView clears
        // it for all of them. clearCache(true) also removes disk files, and destroy releases the
        // temporary view.
        WebView webView = new WebView(context.getApplicationContext());
        webView.clearCache(true); // 清除资源缓存
        webView.destroy();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unboxes the Integer tag that initViews set; a checkbox without a tag would throw
        // NullPointerException here.
        int id = (int) buttonView.getTag();

        UserSetting userSetting = AppData.getAppdata(this).getUserSetting();
        if (id == CheckBoxIdentify_HighQuality) {
            userSetting.setHighQualityMode(isChecked);
        } else if (id == CheckBoxIdentify_AutoDelete) {
            userSetting.setAutoDeleteLocalWhileUploaded(isChecked);
        } else if (id == CheckBoxIdentify_ManualShoot) {
            userSetting.setManualShootMode(isChecked);
        }
        // Saves after every change, including a tag that matches no branch, in which case the
        // unchanged setting is written.
        FileUtil.saveSettingBeanToFile(userSetting, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPageStart and onPageEnd use the same page name so the two calls pair up.
        MobclickAgent.onPageStart("SettingActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SettingActivity");
    }
}
