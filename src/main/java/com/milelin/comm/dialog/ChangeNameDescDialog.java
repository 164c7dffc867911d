/*
 * Builds an edit dialog with two fields, prefilled with a name and a description, plus confirm and
 * cancel buttons. The caller's listener goes on confirm and receives only the button view, so it
 * must read nameEdit and descEdit itself. The dialog stays open unless that listener dismisses it;
 * cancel only dismisses. The fields and buttons are public so callers can reach them after
 * construction.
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

public class ChangeNameDescDialog extends Dialog {
    protected String panoName;
    protected String panoDesc;

    public EditText nameEdit;
    public EditText descEdit;
    public Button confirmBt;
    public Button cancelBt;


    /**
     * @param context 上下文
     */
    public ChangeNameDescDialog(final Context context, final String panoName, final String panoDesc, final View.OnClickListener listener) {
        super(context, R.style.windowDialog);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_changenamedesc, null);
        nameEdit = (EditText) view.findViewById(R.id.change_name_edit);
        descEdit = (EditText) view.findViewById(R.id.change_desc_edit);

        // The passed-in values are kept in panoName and panoDesc, apart from whatever the user
        // later types into the fields.
        this.panoName = panoName;
        this.panoDesc = panoDesc;

        nameEdit.setText(panoName);
        descEdit.setText(this.panoDesc);
        confirmBt = (Button) view.findViewById(R.id.dlg_confirm_bt);
        cancelBt = (Button) view.findViewById(R.id.dlg_confirm_cancel_bt);

        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        confirmBt.setOnClickListener(listener);
        setContentView(view);
        // Window sizing follows setContentView: full screen width, height wrapping the inflated
        // layout, centred on screen.
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        this.getWindow().setGravity(Gravity.CENTER);
    }
}
