/*
 * Displays a centred confirmation dialog with a title, a confirm button whose label the caller
 * supplies, and a cancel button. Either button dismisses the dialog. Confirm then forwards the
 * click to the caller's listener, if there is one, passing the confirm button as the view. Only
 * cancelBt is exposed, so callers can restyle or rewire cancel.
 */
package com.milelin.comm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.milelin.qjxiuandr.R;

public class MiddleConfirmDialog extends Dialog {
    public Button cancelBt;


    /**
     * @param context 上下文
     */
    public MiddleConfirmDialog(final Context context, final String dialogTitle, final String buttonText, final View.OnClickListener listener) {
        super(context, R.style.windowDialog);

        View view = LayoutInflater.from(context).inflate(R.layout.confirm_middle_dialog, null);
        TextView dlgTitle = view.findViewById(R.id.mconfirm_dlg_title_tv);
        dlgTitle.setText(dialogTitle);
        // Declared final so the anonymous listener below can hand this same button to the caller's
        // listener.
        final Button confirmBt = (Button) view.findViewById(R.id.mconfirm_dlg_confirm_bt);
        confirmBt.setText(buttonText);
        confirmBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal comes before the callback, so the caller's listener runs after the
                // dialog is dismissed; with a null listener confirm behaves exactly like cancel.
                dismiss();
                if (listener!=null){
                    listener.onClick(confirmBt);
                }
            }
        });
        cancelBt = (Button) view.findViewById(R.id.mconfirm_dlg_cancel_bt);
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        setContentView(view);
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        this.getWindow().setGravity(Gravity.CENTER);
    }
}
