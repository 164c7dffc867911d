/*
 * Base response bean in which only a ret of "succ", in any case, counts as success. The tip shown
 * to the user falls back to the generic unknown-error string when the tip is empty.
 */
package com.milelin.comm;

import android.content.Context;
import android.text.TextUtils;

import com.milelin.comm.utils.WsUtil;
import com.milelin.qjxiuandr.R;
import com.milelin.qjxiuandr.net.NetResult;

import java.io.Serializable;

public class BaseBean implements Serializable {
	public String ret;
	public String tip;

	public boolean isResultSuccess() {
		return ret != null && ret.equalsIgnoreCase("succ");
	}

	public static String getDefaultShowTip(Context ctx){
		return ctx.getString(R.string.error_unknown);
	}
	
	public String getShowTip(Context ctx) {
		if (!TextUtils.isEmpty(tip)) {
			return tip;
		} else {
			return getDefaultShowTip(ctx);
		}
	}
	
	/**
	 * A null result toasts the generic unknown-error text instead.
	 */
	public static void showBeanToast(Context ctx,NetResult<?> net){
		if(net == null){
			WsUtil.toastUser(ctx,getDefaultShowTip(ctx));
		}else {
			WsUtil.toastUser(ctx,net.getMsg());
		}
	}
}
