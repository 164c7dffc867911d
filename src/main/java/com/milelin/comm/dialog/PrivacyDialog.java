/*
 * Builds a full-width, centred dialog from privacy_dialog. The confirm button dismisses it and
 * then calls the caller's listener, which may be null. The cancel button ends the whole process
 * with System.exit(0). The third button opens the privacy URL from NetInterface in a web activity.
 */
package com.milelin.comm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.milelin.qjxiuandr.JumpUtil;
import com.milelin.qjxiuandr.R;
import com.milelin.qjxiuandr.net.NetInterface;

public class PrivacyDialog extends Dialog {


	public PrivacyDialog(final Context context, final View.OnClickListener listener) {
		super(context, R.style.windowDialog);

		LayoutInflater inflater = LayoutInflater.from(context);
		// The view is inflated with no parent, so its root layout params are not applied; the
		// window size is set further down instead.
		View view = inflater.inflate(R.layout.privacy_dialog, null);

        View confirmBt = view.findViewById(R.id.privacy_confirm_bt);
        confirmBt.setOnClickListener(v -> {
            // dismiss runs before the listener, so the listener runs with the dialog already
            // closed.
            dismiss();
            if (listener != null) {
                listener.onClick(confirmBt);
            }
        });

        View cancelBt = view.findViewById(R.id.privacy_cancel_bt);
        cancelBt.setOnClickListener(v -> System.exit(0));

        view.findViewById(R.id.show_privacy_bt).setOnClickListener(v -> {
            JumpUtil.openWebActivity(context, NetInterface.qjxPrivacyUrl(context));
        });

		setContentView(view);
		Window dialogWindow = getWindow();
		// A width of MATCH_PARENT makes the dialog span the window, and its height follows the
		// content.
		dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogWindow.setGravity(Gravity.CENTER);
	}

}
