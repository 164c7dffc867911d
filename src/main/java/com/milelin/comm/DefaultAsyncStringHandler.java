/*
 * Handler base whose failure path toasts a network-connection error and closes the DialogUtil wait
 * dialog, so subclasses only need to implement onSuccess.
 */
package com.milelin.comm;

import android.content.Context;

import com.milelin.comm.dialog.DialogUtil;
import com.milelin.comm.utils.WsUtil;
import com.milelin.qjxiuandr.R;

import org.apache.http.Header;

public abstract class DefaultAsyncStringHandler extends BaseNetInterface.AsyncStringHandler {
	protected Context mContext;
	public DefaultAsyncStringHandler(Context context) {
		mContext = context;
	}

	/**
	 * Subclasses that override this should call super so the wait dialog is still dismissed.
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers,
			String errorResponse, Throwable throwable) {
		WsUtil.toastUser(mContext, mContext.getString(R.string.network_connection_error));
		DialogUtil.getInstant(mContext).dismissWait();
	}
}
