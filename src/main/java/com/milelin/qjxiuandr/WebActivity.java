/*
 * Shows one web page in a fragment under the inherited title bar, taking the start url and title
 * from the launching intent and replacing the title whenever the page reports its own. A back-exit
 * guard flag, switched by enablePageBackExit, is read by onBackPressed, which then shows a toast
 * instead of leaving, and by updateBackViewShow, which hides the title bar's left image. File
 * chooser requests are passed to another activity, and the result is handed back through the
 * stored callback in onActivityResult. Resume and pause report page start and end to the analytics
 * agent.
 */
package com.milelin.qjxiuandr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.common.base.Strings;
import com.umeng.analytics.MobclickAgent;
import com.milelin.comm.web.BaseWebFragment;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class WebActivity extends AbsSingleFragWithTitleActivity implements BaseWebFragment.WebFragmentListener {

    protected String loadUrl;
    protected String initTitle;

    protected BaseWebFragment webFragment;

    /**
     * When true, back presses are swallowed and the title bar's left image is hidden; it starts
     * false, so back works by default.
     */
    protected boolean disableBackPressExit = false;
    protected String disableTip;

    @Override
    public Fragment initFragment() {
        BaseWebFragment frag = new BaseWebFragment();
        frag.setWebListener(this);

        // A missing url extra leaves loadUrl null, and that null is handed to the fragment
        // unchanged.
        loadUrl = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        initTitle = title;
        // An empty or absent title keeps the title bar's current text until onGetPageTitle
        // replaces it.
        if(!TextUtils.isEmpty(title)){
            titleFrag.titleTextView.setText(title);
        }
        frag.setInitLoadUrl(loadUrl);

        webFragment = frag;
        return frag;
    }

    @Override
    public void onBackPressed() {
        // Returning without calling super keeps the activity open; the toast shows disableTip, or
        // the default wait message when that tip is null or empty.
        if(disableBackPressExit) {
            if(Strings.isNullOrEmpty(disableTip)) {
                //如果无tips 默认弹出操作中请等待
                Toast.makeText(this, getString(R.string.sth_doing_please_wait), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, disableTip, Toast.LENGTH_LONG).show();
            }
            return;
        }
        super.onBackPressed();
    }

    /**
     * 回调函数
     * 0 - 启用退出防御，隐藏返回按钮
     * 其他 - 解除退出防御，显示返回按钮
     *
     * @param args [cmd, tip]
     */
    public void enablePageBackExit(JSONArray args) {
        try{
            // getInt throws JSONException for a missing or non-numeric first element, which is
            // rethrown as a RuntimeException; optString does not throw when the tip is absent.
            int cmd = args.getInt(0);
            String tip = args.optString(1);

            // Only a command of 0 enables the guard; e.g. [0, "tip"] blocks back and shows "tip",
            // while [1] lifts the guard.
            this.disableBackPressExit = Objects.equals(cmd, 0);
            this.disableTip = tip;

            // Brings the title bar's left image in line with the flag just set.
            updateBackViewShow();
        }catch(JSONException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * 更新显示，显隐返回按钮
     */
    public void updateBackViewShow() {
        if(disableBackPressExit) {
            // INVISIBLE keeps the image's layout space, so the title does not shift when the guard
            // toggles.
            titleFrag.titleLeftImageView.setVisibility(View.INVISIBLE);
        } else {
            titleFrag.titleLeftImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onGetPageTitle(WebView webView, String webTitle) {
        // Overwrites the intent-supplied title each time the page reports one.
        titleFrag.titleTextView.setText(webTitle);
    }

    /**
     * Request code that lets onActivityResult recognize the chooser launch.
     */
    private static final int REQUEST_CODE_SHOW_FILE = 11345;
    /**
     * Pending chooser callback, set by onShowFileChooser and cleared after it is answered once.
     */
    ValueCallback<Uri[]> filePathCallback;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

    }

    @Override
    public void onPageFinished(WebView view, String url) {

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

    }

    /**
     * The callback is stored before launching so onActivityResult can answer it, and the method
     * returns true to report the request as taken.
     */
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        this.filePathCallback = filePathCallback;

        Intent intent = fileChooserParams.createIntent();
        startActivityForResult(intent, REQUEST_CODE_SHOW_FILE);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQUEST_CODE_SHOW_FILE){
            if(filePathCallback == null) {
                return;
            }
            // Stays null unless the result is OK and carries a data uri; e.g. RESULT_CANCELED or
            // an intent without data passes null, which reports the pick as cancelled.
            Uri[] uris = null;
            if(resultCode == RESULT_OK) {
                if(data != null) {
                    String dataString = data.getDataString();
                    if(dataString != null) {
                        uris = new Uri[] {Uri.parse(dataString)};
                    }
                }
            }
            filePathCallback.onReceiveValue(uris);
            // Cleared so a later result with the same request code returns early instead of
            // calling an already answered callback.
            filePathCallback = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with onPageEnd in onPause to time this screen under the name WebActivity.
        MobclickAgent.onPageStart("WebActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd("WebActivity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
