package com.milelin.qjxiuandr;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * A title bar over one content fragment. titleFrag is ready when initFragment runs.
 */
public abstract class AbsSingleFragWithTitleActivity extends QTitleBaseActivity {

    private static final String SINGLE_FRAG_NAME = "singleFrag";

    public abstract Fragment initFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_frag_with_title);
        initViews();
        setContentFrag(initFragment(), R.id.single_frag_container, SINGLE_FRAG_NAME);
    }
}
