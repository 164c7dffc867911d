package com.milelin.qjxiuandr;

import com.milelin.comm.BaseActivity;

/**
 * Base of the app's own activities.
 */
public class QBaseActivity extends BaseActivity {
}
