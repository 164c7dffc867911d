/*
 * Sets up a WebView with JavaScript, file and content access, a custom user agent, and a
 * JavaScript bridge named LocalJs that points back at this view. JavaScript results come back
 * through runJscodeGetResult, which has the page call jsResultLoaded; that call is moved onto the
 * main thread and handed to the single JsResultListener. File chooser requests go to the hosting
 * WebActivity when there is one. While attached to a window, the view listens on the default
 * EventBus and reloads on user-info change and refresh events.
 */
package com.milelin.comm.web;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.common.base.Strings;
import com.milelin.comm.BaseActivity;
import com.milelin.comm.utils.WsUtil;
import com.milelin.qjxiuandr.EventNotification;
import com.milelin.qjxiuandr.WebActivity;
import com.milelin.qjxiuandr.beans.AppData;
import com.milelin.qjxiuandr.beans.UserSetting;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

public class BaseWebView extends WebView {
    /**
     * Name under which this object is exposed to page scripts; runJscodeGetResult builds its call
     * with it.
     */
    public static final String LocalJsScheme = "LocalJs";

    public interface JsResultListener{
        void onJsResultCall(String id, String result);
    }
    public void setJsResultListener(JsResultListener listener){ jsListener = listener;}
    public JsResultListener getJsResultListener(){return jsListener;}
    /**
     * Holds one listener at a time; setting a new one replaces the old.
     */
    protected JsResultListener jsListener;

    /**
     * Client created in initJsSet. The listener add and remove methods below act on this object,
     * whichever client is currently set on the view.
     */
    public BaseWebViewClient wsWebViewClient;
    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initJsSet();
    }
    public BaseWebView(Context context) {
        super(context);
        initJsSet();
    }
    public void addWsWebClientListener(BaseWebViewClient.BaseWebClientListener listener){
        wsWebViewClient.addWebclientListener(listener);
    }
    public void removeWebclientListener(BaseWebViewClient.BaseWebClientListener listener){
        wsWebViewClient.removeWebclientListener(listener);
    }


    public void initJsSet(){
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setAllowContentAccess(true);
        getSettings().setAllowFileAccessFromFileURLs(false);
        getSettings().setAllowUniversalAccessFromFileURLs(false);
        getSettings().setDefaultTextEncodingName("utf-8");
        addJavascriptInterface(this,LocalJsScheme);

        WebChromeClient client = new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
            }

            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // An exception from the activity's chooser is reported as false; any other context
                // gets the default WebChromeClient behaviour.
                try {
                    if (getContext() instanceof WebActivity) {
                        return ((WebActivity) getContext()).onShowFileChooser(webView, filePathCallback, fileChooserParams);
                    }
                } catch (Exception e) {
                    return false;
                }

                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);

            }
        };
        setWebChromeClient(client);
        wsWebViewClient = new BaseWebViewClient((BaseActivity) getContext());
        setWebViewClient(wsWebViewClient);
        setUserAgent();
    }

    /**
     * Cuts the current agent at the version marker, so calling this again replaces the marker,
     * version, language and device tokens instead of appending a second set.
     */
    public void setUserAgent(){
        String userAgent = getSettings().getUserAgentString();
        int qjIndex = userAgent.indexOf("QJXWebView");
        String originUserAgent = qjIndex >= 0 ? userAgent.substring(0,qjIndex) : userAgent;
        AppData appData = AppData.getAppdata(getContext());
        String language = getResources().getConfiguration().locale.getLanguage();
        String newUserAgent =  originUserAgent + " QJXWebView/" +
                WsUtil.getVersionName(getContext()) + " Language/" + language;

        // Missing app data, a missing user setting or a missing device id each end in null, which
        // leaves the device-id token out.
        String deviceId = Optional.ofNullable(appData)
                .map(AppData::getUserSetting)
                .map(UserSetting::getDeviceId)
                .orElse(null);
        if(!Strings.isNullOrEmpty(deviceId)){
            newUserAgent += " QJXDeviceId/" + deviceId;
        }

        String deviceInfo = WsUtil.getDeviceInfo();
        if(!Strings.isNullOrEmpty(deviceInfo)){
            newUserAgent += " QJXDeviceInfo/" + deviceInfo;
        }

        getSettings().setUserAgentString(newUserAgent);
    }

    @JavascriptInterface
    synchronized public void jsResultLoaded(String idstr,String result){
        Handler jsHandler = new Handler(Looper.getMainLooper());
        jsHandler.post(new Runnable() {
            @Override
            public void run() {
                if(jsListener != null){
                    jsListener.onJsResultCall(idstr,result);
                }
            }
        });
    }

    public void runJscode(String code){
        loadUrl("javascript:"+code);
    }
    /**
     * Wraps code as the second argument of a LocalJs.jsResultLoaded call, so code must be a
     * JavaScript expression. The id is placed between single quotes without escaping and must not
     * contain one. For id "t" and code document.title, the page runs
     * LocalJs.jsResultLoaded('t',document.title).
     */
    public void runJscodeGetResult(String id,String code){
        loadUrl("javascript:"+LocalJsScheme+".jsResultLoaded('"+id+"',"+code+")");
    }

    /**
     * 通过反射调用内部 BrowserFrame 同步执行 JS 并返回结果，失败时返回 null
     */
    public String stringByEvaluatingJavaScriptFromString(String str) {
        try {
            // The lookup walks private fields, so a missing field or method, or a failed
            // invocation, lands in the catch blocks and gives null.
            Field field = WebView.class.getDeclaredField("mWebViewCore");
            field.setAccessible(true);

            Object webviewcore = field.get(this);
            Field bkField = webviewcore.getClass().getDeclaredField(
                    "mBrowserFrame");
            bkField.setAccessible(true);
            Object bkObject = bkField.get(webviewcore);

            Method m = bkObject.getClass().getMethod(
                    "stringByEvaluatingJavaScriptFromString", String.class);
            return (String) m.invoke(bkObject, str);

        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is paired with unregistration on detach, so only views currently in a
        // window receive the reload events.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MainThread mode delivers the event on the UI thread, where WebView calls such as reload must
     * run.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onUserInfoChangeEvent(EventNotification.UserInfoChangeEvent event){
        reload();
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onRefreshWebViewEvent(EventNotification.RefreshWebViewEvent event){
        reload();
    }
}
