/*
 * Manages one shared, non-cancelable wait dialog through a lazily created singleton. getInstant
 * must be called first, since it stores the context that showWait uses to build the dialog. Each
 * showWait dismisses any wait dialog already showing and creates a fresh one; setWaitDialogText
 * edits the visible one and dismissWait closes it.
 */
package com.milelin.comm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.milelin.qjxiuandr.R;

/**
 * 等待对话框
 */
public class DialogUtil implements View.OnClickListener {

	private static Context mContext;

	public Dialog waitDialog;

	private static DialogUtil mDialogUtil;

	private DialogUtil(){

	}

	/**
	 * Creates the instance on the first call only; each call replaces the stored context, so later
	 * showWait calls use the context from the most recent call.
	 */
	public static DialogUtil getInstant(Context context){
		if (mDialogUtil == null){
			mDialogUtil = new DialogUtil();
		}
		mContext = context;
		return mDialogUtil;
	}

	public void showWait() {
       showWait("");
	}

	public void showWait(String text) {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		waitDialog = new Dialog(mContext, R.style.windowDialog);
		View waitView = LayoutInflater.from(mContext).inflate(R.layout.dialog_wait, null);
		TextView dialogWaitTv = waitView.findViewById(R.id.dialog_waiting_text);
		// A null or empty text falls back to the loading string resource, which is how showWait()
		// gets its default label.
		dialogWaitTv.setText(TextUtils.isEmpty(text)?mContext.getString(R.string.loading):text);
		waitDialog.setContentView(waitView);
		waitDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		waitDialog.setCancelable(false);
		tryShowDialog(waitDialog);
	}

	public void setWaitDialogText(String text) {
		if (waitDialog != null && waitDialog.isShowing()) {
			TextView dialogWaitTv = waitDialog.findViewById(R.id.dialog_waiting_text);
			dialogWaitTv.setText(text);
		}
	}

	public void dismissWait() {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Any exception thrown by show() is swallowed, so showWait returns normally even when the
	 * dialog could not be displayed.
	 */
	private void tryShowDialog(Dialog dialog) {
		try {
			dialog.show();
		} catch (Exception e) {
			// its ok,just try
		}
	}

}
