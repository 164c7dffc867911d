/*
 * Stacks three full-size children: the BaseWebView at the bottom, a failure overlay above it and a
 * white loading overlay on top, each later child drawn over the earlier ones. It receives page
 * events as a BaseWebClientListener and switches the overlays. Loading shows on page start and
 * hides on finish, while an error hides loading and shows the failure text, which reloads when
 * tapped. The loadingHaveShow flag keeps the loading animation from being restarted while it is
 * already running.
 */
package com.milelin.comm.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milelin.comm.utils.WsUtil;
import com.milelin.comm.views.LoadingImageView;
import com.milelin.qjxiuandr.R;

public class BaseWebViewLayout extends RelativeLayout implements BaseWebViewClient.BaseWebClientListener {
    public BaseWebView webview;
    public RelativeLayout failedLayout;
    public LinearLayout loadingLayout;
    public LoadingImageView loadingImageView;
    public TextView loadingTextView;
    public RelativeLayout loadingRootLayout;
    public TextView failedView;
    /**
     * Read by initSet during construction, after this field initializer has run, so the loading
     * overlay is always shown at creation; later changes affect only later page events.
     */
    public boolean enableShowLoading = true;

    /**
     * True while the loading overlay is up because of this class; onPageFinished clears it.
     */
    private boolean loadingHaveShow = false;
    public BaseWebViewLayout(Context context) {
        super(context);
        initSet();
    }

    public BaseWebViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSet();
    }

    public BaseWebViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSet();
    }

    protected void initSet(){
        webview = new BaseWebView(getContext());
        addView(webview, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        failedLayout = new RelativeLayout(getContext());
        // Translucent white at first; onloadfailed turns it opaque white.
        failedLayout.setBackgroundColor(0x66ffffff);
        addView(failedLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        loadingRootLayout = new RelativeLayout(getContext());
        loadingRootLayout.setBackgroundColor(Color.WHITE);

        addView(loadingRootLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        loadingLayout = new LinearLayout(getContext());
        loadingLayout.setOrientation(LinearLayout.HORIZONTAL);

        loadingImageView = new LoadingImageView(getContext());
        loadingImageView.setImageResource(R.drawable.loading);
        loadingLayout.addView(loadingImageView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        loadingTextView = new TextView(getContext());
        loadingTextView.setText(R.string.loading);
        loadingTextView.setGravity(Gravity.CENTER);
        loadingLayout.addView(loadingTextView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT));

        RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        loadingParams.addRule(CENTER_IN_PARENT);
        loadingRootLayout.addView(loadingLayout, loadingParams);
        // Hidden here, then shown again at the end of initSet when loading display is enabled.
        loadingRootLayout.setVisibility(GONE);

        failedView = new TextView(getContext());
        failedView.setGravity(Gravity.CENTER);
        failedView.setText(R.string.web_load_fail);
        failedView.setTextColor(0xff333333);

        loadingParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        loadingParams.addRule(CENTER_IN_PARENT);
        failedLayout.addView(failedView, loadingParams);

        // A tap hides the failure overlay before reloading; the loading overlay then returns
        // through onPageStarted.
        failedView.setOnClickListener(v->{
            WsUtil.err("failedView click");
            hideFailedView();
            webview.reload();
        });

        failedLayout.setVisibility(GONE);
        // Marking the overlay as shown keeps the first onPageStarted from starting the animation a
        // second time.
        if(enableShowLoading){
            onloadstart();
            loadingHaveShow = true;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Also checks loadingHaveShow, so an overlay shown before enableShowLoading was turned off
        // still gets hidden.
        if(enableShowLoading || loadingHaveShow){
            onloadend();
            loadingHaveShow = false;
        }

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if(enableShowLoading && !loadingHaveShow){
            onloadstart();
            loadingHaveShow = true;
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        onloadfailed();
    }

    void onloadstart(){
        WsUtil.err("wewebviewlayout=====onloadstart");
        loadingRootLayout.setVisibility(VISIBLE);
        loadingImageView.startLoadingAnim();
    }

    void onloadend(){
        WsUtil.err("wewebviewlayout=====onloadend");
        loadingImageView.stopLoadingAnim();
        loadingRootLayout.setVisibility(GONE);
    }

    public void hideFailedView(){
        failedLayout.setVisibility(GONE);
    }

    /**
     * The failure overlay stays up through later page starts until hideFailedView or the retry tap
     * hides it.
     */
    void onloadfailed(){
        WsUtil.err("wewebviewlayout=====onloadfailed");
        failedLayout.setBackgroundColor(Color.WHITE);
        failedLayout.setVisibility(VISIBLE);
        loadingImageView.stopLoadingAnim();
        loadingRootLayout.setVisibility(GONE);
    }
}
