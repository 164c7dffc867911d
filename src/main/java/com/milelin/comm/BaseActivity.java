/*
 * Base activity that shows one fragment at a time inside a container, hiding the previous fragment
 * instead of removing it, and can require a second back press within two seconds before leaving.
 * currentFragName links successive setContentFrag calls, and a runnable posted on the decor view
 * clears the back-press timer.
 */
package com.milelin.comm;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.milelin.qjxiuandr.R;

public class BaseActivity extends FragmentActivity {
    /**
     * Tag of the fragment shown last. It is empty until the first non-null frag is set, so that
     * first call hides nothing.
     */
    protected String currentFragName;
    private boolean enableBackConfirm = false;
    			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_NoTitleBar);
	}

	/**
	 * 设置内容区域显示指定的fragment
	 */
	public void setContentFrag(Fragment frag, int contentRsdId, String tag) {
		FragmentManager fm = getSupportFragmentManager();
		Fragment oldFrag = null;
		if (!TextUtils.isEmpty(currentFragName))
			oldFrag = fm.findFragmentByTag(currentFragName);
		if (frag != null) {
			currentFragName = tag;
			FragmentTransaction ft = fm.beginTransaction();
			if (null != oldFrag) {
				// hide() does not pause the fragment, so onPause is called by hand here; onResume
				// is called the same way when a fragment is shown again.
				oldFrag.onPause();
				ft.hide(oldFrag);
			}
			if (!frag.isAdded()) {
				ft.add(contentRsdId, frag, tag);
			} else {
				frag.onResume();
				ft.show(frag);
			}
			ft.commit();
			// Running pending transactions right away lets the next call find this fragment by its
			// tag.
			fm.executePendingTransactions();
		}
	}

	public void enableBackConfirm(boolean enable) {
		enableBackConfirm = enable;
	}
	
    private long firstBackPressTime;
	
	@Override
	public void onBackPressed() {
		// The first press only arms the timer. A second press while firstBackPressTime is still
		// non-zero falls through to the normal back handling.
		if(enableBackConfirm && firstBackPressTime <= 0){
            firstBackPressTime = System.currentTimeMillis();
            Toast.makeText(this,getString(R.string.press_again_to_exit),Toast.LENGTH_LONG).show();
            getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    firstBackPressTime = 0L;
                }
            },2000);
            return;
        }
		super.onBackPressed();
	}
}
