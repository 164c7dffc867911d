/*
 * Builds a top-anchored tip dialog showing a title and a description, using the permission tip
 * layout. It has no buttons or listeners of its own, so the caller shows and dismisses it, and the
 * default Dialog cancel behaviour stays in place.
 */
package com.milelin.comm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.milelin.qjxiuandr.R;

public class TopTipDialog extends Dialog {

    /**
     * @param context 上下文
     */
    public TopTipDialog(final Context context, final String dialogTitle, final String tipContent) {
        super(context, R.style.windowDialog);

        View view = LayoutInflater.from(context).inflate(R.layout.permission_tip_dialog, null);
        TextView dlgTitle = (TextView) view.findViewById(R.id.permission_dlg_title_tv);
        dlgTitle.setText(dialogTitle);
        TextView dlgDesc = (TextView) view.findViewById(R.id.permission_dlg_desc_tv);
        dlgDesc.setText(tipContent);
        setContentView(view);
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Gravity TOP pins the full-width window to the top edge of the screen rather than the
        // centre.
        this.getWindow().setGravity(Gravity.TOP);
    }
}
