/*
 * Shows the local panorama list as a web page loaded from the app's assets folder, reloads it on
 * each resume and pairs analytics page start and end with resume and pause.
 */
package com.milelin.qjxiuandr.frag;

import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.milelin.comm.utils.FileUtil;
import com.milelin.comm.web.BaseWebFragment;
import com.milelin.qjxiuandr.beans.AppData;

import java.io.File;

public class LocalGalleryWebFrag extends BaseWebFragment {

    @Override
    public void onResume() {
        super.onResume();
        //reload webview
        onRefresh();
        MobclickAgent.onPageStart("LocalGalleryWebFrag");
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("LocalGalleryWebFrag");
    }
    @Override
    protected void initViews(View v) {
        super.initViews(v);
        // The page is read from disk through a file scheme URL built by FileUtil; pull to refresh
        // is turned off, so onResume is what reloads it.
        File webFile = new File(AppData.getApplicationAssetsDir(getActivity()),"panorama-list.html");
        setInitLoadUrl(FileUtil.fileSchemaWarp(webFile.getAbsolutePath()));
        mSwipeRefreshLayout.setEnabled(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
