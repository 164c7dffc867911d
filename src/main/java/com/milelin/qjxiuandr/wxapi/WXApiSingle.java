/*
 * Keeps one shared WeChat SDK handle and the latest payment response. initSetWxPay must run first:
 * it creates and registers the handle, sets appContext, and re-registers the app when WeChat sends
 * its refresh broadcast. The response is also saved to a file, so getLatestWxPayData can reload it
 * after a restart once appContext is set.
 */
package com.milelin.qjxiuandr.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.milelin.comm.utils.FileUtil;
import com.milelin.comm.utils.WsUtil;
import com.milelin.qjxiuandr.net.WxPayResp;

public class WXApiSingle {

    private static final String WX_PAY_APP_ID = "YOUR_WX_APP_ID";// 微信支付appid
    private static WXApiSingle singleInstance;

    private IWXAPI wxPayApi;
    private Context appContext;
    private WxPayResp latestWxPayData;

    private WXApiSingle() {
    }

    /**
     * Creates the instance on the first call; later calls get the same one.
     */
    public static WXApiSingle getInstance() {
        if (null == singleInstance) {
            singleInstance = new WXApiSingle();
        }
        return singleInstance;
    }

    public IWXAPI getWxPayApi() {
        return wxPayApi;
    }

    public void initSetWxPay(Context context) {
        // Later calls return early, so the receiver is registered only once.
        if (wxPayApi != null) {
            return;
        }
        appContext = context.getApplicationContext();
        wxPayApi = WXAPIFactory.createWXAPI(appContext, WX_PAY_APP_ID, true);

        boolean isRegOK = wxPayApi.registerApp(WX_PAY_APP_ID);
        WsUtil.warn("wxPayApi.registerApp return " + isRegOK);
        BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 将该app注册到微信
                wxPayApi.registerApp(WX_PAY_APP_ID);
            }
        };
        IntentFilter filter = new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        // From API 33 a receiver needs an export flag; exported lets WeChat's broadcast arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            appContext.registerReceiver(mReceiver, filter);
        }
    }

    public void setLatestWxPayData(WxPayResp wxPayData) {
        this.latestWxPayData = wxPayData;
        // Null data clears only the in-memory copy; the saved file stays as it was.
        if (appContext != null && wxPayData != null) {
            FileUtil.saveWxPayRespToFile(wxPayData, appContext);
        }
    }

    public WxPayResp getLatestWxPayData() {
        // Reloads from the file when memory is empty, so a cleared value can come back as the
        // older saved response.
        if (latestWxPayData == null && appContext != null) {
            this.latestWxPayData = FileUtil.loadWxPayRespFromFile(appContext);
        }
        return latestWxPayData;
    }

}
