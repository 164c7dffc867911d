/*
 * Holds the app-wide user and setting state in one lazily created instance. The first getAppdata
 * call loads both through FileUtil, falls back to a new UserSetting when none is stored, and gives
 * that setting a random device id if it lacks one. Later calls return the cached instance and
 * ignore their context.
 */
package com.milelin.qjxiuandr.beans;

import android.content.Context;

import com.google.common.base.Strings;
import com.milelin.comm.utils.FileUtil;

import java.io.File;
import java.io.Serializable;
import java.util.UUID;

public class AppData implements Serializable {

    /**
     * 根目录下的 assets 子目录名
     */
    public static final String AppDataExternal_SubAssetsDirName = ".qjxassets";

    private static AppData appdata;

    private UserBean userBean;

    private UserSetting userSetting;

    /**
     * Logged in only with a loaded user whose id is positive; a null user or an id of 0 means
     * logged out.
     */
    public boolean isUserLogin() {
        if(userBean != null && userBean.getId() > 0)
            return true;
        else
            return false;
    }

    public static AppData getAppdata(Context context) {
        if(appdata == null){
            appdata = new AppData();

            //load用户信息
            UserBean userBean = FileUtil.loadUserBeanFromFile(context);
            appdata.setUserBean(userBean);

            //load配置信息
            UserSetting setting = FileUtil.loadSettingBeanFromFile(context);
            if(setting == null) {
                setting = new UserSetting();
            }
            appdata.setUserSetting(setting);

            userSettingSupply(setting, context);
        }
        return appdata;
    }

    /**
     * 补齐数据
     */
    private static void userSettingSupply(UserSetting setting, Context context) {
        // The id is generated and saved only when missing, so once stored it is reused on later
        // loads.
        if(Strings.isNullOrEmpty(setting.getDeviceId())) {
            String devId = UUID.randomUUID().toString();
            setting.setDeviceId(devId);
            FileUtil.saveSettingBeanToFile(setting, context);
        }
    }

    public static File getApplicationAssetsDir(Context context) {
        File root = FileUtil.getApplicationSaveRootDir(context);
        File assetsDir = new File(root, AppDataExternal_SubAssetsDirName);
        // An existing directory is returned as is; null means it was absent and could not be
        // created.
        if(!assetsDir.exists()) {
            if(!assetsDir.mkdirs()) {
                return null;
            }
        }
        return assetsDir;
    }

    public void setUserBean(UserBean userBean) {
        this.userBean = userBean;
    }

    public UserBean getUserBean() {
        return userBean;
    }

    public UserSetting getUserSetting() {
        return userSetting;
    }

    public void setUserSetting(UserSetting userSetting) {
        this.userSetting = userSetting;
    }
}
