/*
 * Web tab fragment that loads the home page address from NetInterface, allows pull-to-reload, and
 * reports the page to analytics as visible between onResume and onPause.
 */
package com.milelin.qjxiuandr.frag;

import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.milelin.comm.web.BaseWebFragment;
import com.milelin.qjxiuandr.net.NetInterface;

/**
 * Shows the app's home page from the mobile host.
 */
public class HomeWebFrag extends BaseWebFragment {

    @Override
    public void onResume() {
        super.onResume();
        // Started here and ended in onPause, so each visible span is counted once.
        MobclickAgent.onPageStart("HomeWebFrag");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("HomeWebFrag");
    }

    @Override
    protected void initViews(View v) {
        super.initViews(v);
        setInitLoadUrl(NetInterface.homeUrl(getActivity()));
        // Pull to reload the page.
        mSwipeRefreshLayout.setEnabled(true);
    }
}
