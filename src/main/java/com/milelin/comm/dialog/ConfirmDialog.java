/*
 * Shows a title and a message with confirm and cancel buttons. The constructor stores both strings
 * in the arguments bundle, and onCreateView reads them back into the text views. Cancel dismisses
 * the dialog. confirmBt gets no listener here, so a caller attaches one through the public field
 * once onCreateView has filled it. onCreateDialog stops the back key and outside taps from closing
 * the dialog, which leaves closing to the buttons or to a caller's dismiss.
 */
package com.milelin.comm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.milelin.qjxiuandr.R;

@Deprecated
public class ConfirmDialog extends AbsDialog {

    public Button confirmBt;
    public Button cancelBt;
    public TextView titleView;
    public TextView detailMsgView;
    protected String title;
    protected String msg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.dlg_confirm, container);
        // If either string is null, TextView.setText shows it as empty text.
        title = getArguments().getString("title");
        msg = getArguments().getString("msg");
        titleView = (TextView) view.findViewById(R.id.dlg_confirm_title);
        detailMsgView = (TextView) view.findViewById(R.id.dlg_confirm_msg);
        titleView.setText(title);

        confirmBt = (Button) view.findViewById(R.id.dlg_confirm_bt);
        cancelBt = (Button) view.findViewById(R.id.dlg_confirm_cancel_bt);

        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        detailMsgView.setText(msg);

        return view;
    }

    /**
     * title and msg are kept in the arguments, which the framework restores with the fragment, and
     * are applied in onCreateView. The context argument is not kept.
     */
    public ConfirmDialog(Context context, String title, String msg) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("msg", msg);
        setArguments(args);
    }

    /** Used by the framework when it recreates the dialog. */
    public ConfirmDialog() {
    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dlg = super.onCreateDialog(savedInstanceState);

        // With these two settings, neither a tap outside the window nor the back key cancels the
        // dialog.
        dlg.setCanceledOnTouchOutside(false);
        setCancelable(false);

        return dlg;
    }
}
