/*
 * At process start, pre-initialises UMConfigure with the key and channel constants, then calls
 * initSetWxPay on the WXApiSingle instance with this application.
 */
package com.milelin.qjxiuandr;

import android.app.Application;

import com.umeng.commonsdk.UMConfigure;
import com.milelin.qjxiuandr.wxapi.WXApiSingle;

public class QjxApplication extends Application {
    public static final String UMENG_APP_KEY = "YOUR_UMENG_APP_KEY";
    public static final String UMENG_CHANNEL = "main";

    @Override
    public void onCreate() {
        super.onCreate();

        UMConfigure.preInit(getApplicationContext(), UMENG_APP_KEY, UMENG_CHANNEL);

        // 微信付款
        WXApiSingle.getInstance().initSetWxPay(this);
    }
}
