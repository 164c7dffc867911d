/*
 * Shows a web page inside a fragment. It builds the web view layout from R.layout.web_frag and
 * sends page events from one BaseWebViewClient both to itself and to the layout, then on to an
 * optional WebFragmentListener. Half a second after the view is created, it sets a login-token
 * cookie for the mobile host and loads the URL given through setInitLoadUrl. When a page finishes,
 * it reads the page title, cuts it to MaxTitleLength characters and passes it to the listener.
 * onDestroy detaches the client and drops the view references.
 */
package com.milelin.comm.web;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.common.base.Strings;
import com.milelin.comm.utils.WsUtil;
import com.milelin.qjxiuandr.R;
import com.milelin.qjxiuandr.beans.AppData;
import com.milelin.qjxiuandr.beans.UserBean;
import com.milelin.qjxiuandr.net.NetInterface;

public class BaseWebFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, BaseWebViewClient.BaseWebClientListener{

    protected BaseWebViewLayout webviewLayout;
    BaseWebViewClient webViewClient;
    protected String initUrl;
    WebFragmentListener webListener;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Longest title handed to onGetPageTitle; a longer title is cut so that it ends in ".." and
     * comes out exactly this long.
     */
    public static final int MaxTitleLength = 15;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.web_frag,container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    protected void initViews(View rootView){
        webViewClient = new BaseWebViewClient(getActivity());
        webViewClient.addWebclientListener(this);
        webviewLayout = (BaseWebViewLayout)rootView.findViewById(R.id.weblayout);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_widget);
        // The spinner runs from creation until the first onPageFinished or onReceivedError. The
        // pull gesture is disabled, so onRefresh is not reached unless something enables the
        // layout again.
        mSwipeRefreshLayout.setRefreshing(true);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setEnabled(false);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_refrsh_color1, R.color.swipe_refrsh_color2,
                R.color.swipe_refrsh_color3, R.color.swipe_refrsh_color4);

        //添加代理
        webviewLayout.webview.setWebViewClient(webViewClient);
        // The layout listens on the same client, so one page load drives both the spinner here and
        // the layout's loading and failure overlays. This client replaces the one BaseWebView
        // installed for itself in initJsSet.
        webViewClient.addWebclientListener(webviewLayout);

        // initUrl is read when the runnable runs, not when it is posted. A setInitLoadUrl call
        // made within 500 ms of view creation is still used. If the URL is empty, nothing is
        // loaded and the spinner keeps running; a fragment destroyed by then loads nothing.
        webviewLayout.postDelayed(() -> {
            WsUtil.err("BaseWebFragment initViews: "+initUrl);
            if(webviewLayout != null && !TextUtils.isEmpty(initUrl)){
                initTokenCookie();
                webviewLayout.webview.loadUrl(initUrl);
            }
        },500);
    }

    /**
     * Runs just before the first load so that the request already carries the token. If there is
     * no user, or the token is null or empty, no cookie is written and any existing one is left as
     * it is.
     */
    private void initTokenCookie(){
        UserBean info = AppData.getAppdata(getContext()).getUserBean();
        if(info != null && !Strings.isNullOrEmpty(info.getToken())){
            String token = info.getToken();
            String host = NetInterface.mobileHost();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webviewLayout.webview, true);
            // path=/ makes the cookie apply to every path on the mobile host; flush writes it to
            // persistent storage.
            cookieManager.setCookie(host, "corp-user-login-token-133="+token+"; path=/");
            cookieManager.flush();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching the client and clearing its listeners stops page callbacks from reaching this
        // fragment and its discarded layout after destruction.
        if (webviewLayout != null && webviewLayout.webview != null) {
            webviewLayout.webview.setWebViewClient(null);
        }
        if(webViewClient != null){
            webViewClient.clearWebclientListener();
        }

        webviewLayout = null;
        webViewClient = null;
    }

    /**
     * Only the value held when the delayed load runs is used; calling this later does not start a
     * load.
     */
    public void setInitLoadUrl(String initLoadUrl){
        initUrl = initLoadUrl;
    }

    public void setWebListener(WebFragmentListener listener){
        webListener = listener;
    }

    @Override
    public void onRefresh() {
        // The reload fires onPageStarted, which turns the spinner back on.
        webviewLayout.webview.reload();
    }

    /**
     * Cuts str to at most len characters with a ".." suffix. For example, a 20-character title
     * with len 15 gives its first 13 characters plus "..". Null or empty input, and input already
     * within len, come back unchanged. A len below 3 gives "..." whatever the text.
     */
    public static String maxLenString(String str, int len){
        if(TextUtils.isEmpty(str)){
            return  str;
        }
        if(str.length() <= len)
            return str;
        if(len < 3)
            return "...";
        return  str.substring(0,len-2) + "..";
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        mSwipeRefreshLayout.setRefreshing(false);
        if (webListener != null) {
            webListener.onPageFinished(view, url);
        }
        // Tries a synchronous read first. It returns null when the reflective lookup fails, and a
        // null or empty result falls through to the asynchronous JavaScript path below.
        String title = webviewLayout.webview.stringByEvaluatingJavaScriptFromString("document.title");
        if (!TextUtils.isEmpty(title)) {
            title = maxLenString(title, MaxTitleLength);
            if (webListener != null) {
                webListener.onGetPageTitle(view, title);
            }
            return;
        }
        // This replaces any result listener already set on the view. The id argument is ignored,
        // so any result arriving here is treated as the title.
        webviewLayout.webview.setJsResultListener((id,result)->{
            if (!TextUtils.isEmpty(result)) {
                String gettitle = maxLenString(result, MaxTitleLength);
                if (webListener != null) {
                    webListener.onGetPageTitle(view, gettitle);
                }
            }
        });
        webviewLayout.webview.runJscodeGetResult("document.title","document.title");
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        mSwipeRefreshLayout.setRefreshing(true);
        if (webListener != null) {
            webListener.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        mSwipeRefreshLayout.setRefreshing(false);
        if (webListener != null) {
            webListener.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Adds the trimmed page title to the client events that the fragment forwards.
     */
    public interface WebFragmentListener extends BaseWebViewClient.BaseWebClientListener {

        void onGetPageTitle(WebView view, String title);

    }
}
