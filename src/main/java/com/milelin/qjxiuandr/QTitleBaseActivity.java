/*
 * Base for screens that share the title fragment. A subclass calls initViews once its layout
 * holding R.id.title_frag is set, and the title then shows the IntentParam_Title extra, or the app
 * name when that extra is absent.
 */
package com.milelin.qjxiuandr;

import androidx.fragment.app.FragmentManager;

import com.milelin.qjxiuandr.frag.TitleFrag;

public class QTitleBaseActivity extends QBaseActivity {

    protected TitleFrag titleFrag;

    protected void initViews() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        titleFrag = (TitleFrag) fragmentManager.findFragmentById(R.id.title_frag);

        String title = getIntent().getStringExtra("IntentParam_Title");
        if (title == null) {
            titleFrag.titleTextView.setText(R.string.app_name);
        } else {
            titleFrag.titleTextView.setText(title);

        }
    }
}
