/*
 * Shows a single-field rename dialog prefilled with the given name, with confirm and cancel
 * buttons. The constructor wires confirm to the caller's listener and cancel to dismiss. The two
 * setters can later replace either handler; a replacement cancel handler no longer dismisses
 * unless it calls dismiss itself.
 */
package com.milelin.comm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.milelin.qjxiuandr.R;

public class ChangeNameDialog extends Dialog {
    public EditText nameEdit;
    protected String panoName;

    public Button confirmBt;
    public Button cancelBt;


    /**
     * @param context 上下文
     */
    public ChangeNameDialog(final Context context, final String panoName, final View.OnClickListener listener) {
        super(context, R.style.windowDialog);

        // Inflated with a null parent, so the layout's root params are ignored and the window
        // layout set below decides the size.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_changename, null);
        nameEdit = (EditText) view.findViewById(R.id.change_name_edit_text);
        this.panoName = panoName;
        nameEdit.setText(panoName);
        confirmBt = (Button) view.findViewById(R.id.dialog_confirm_bt);
        cancelBt = (Button) view.findViewById(R.id.dialog_confirm_cancel_bt);

        // Cancel only closes the dialog; the confirm listener gets no signal from it.
        cancelBt.setOnClickListener(v -> {
            dismiss();
        });

        confirmBt.setOnClickListener(listener);
        setContentView(view);
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        this.getWindow().setGravity(Gravity.CENTER);
    }

    /**
     * Replaces the confirm listener set by the constructor; when confirmBt is null the call does
     * nothing.
     */
    public void setConfirmOnClickListener(View.OnClickListener listener){
        if (confirmBt!=null){
            confirmBt.setOnClickListener(listener);
        }
    }

    /**
     * Replaces the dismissing cancel listener, so the new listener must dismiss the dialog itself
     * if it should close.
     */
    public void setCancelOnClickListener(View.OnClickListener listener){
        if (cancelBt!=null){
            cancelBt.setOnClickListener(listener);
        }
    }
}
