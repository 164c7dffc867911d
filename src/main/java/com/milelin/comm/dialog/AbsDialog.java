/*
 * Supplies a DialogFragment base whose onCreateDialog builds a titleless dialog in the
 * windowDialog style. The dialog holds only an empty RelativeLayout and is sized to full width,
 * with height wrapping its content; subclasses inherit this as is, since the class declares no
 * abstract methods.
 */
package com.milelin.comm.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.milelin.qjxiuandr.R;

public abstract class AbsDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        RelativeLayout layout = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(param);

        Dialog dialog = new Dialog(getActivity(), R.style.windowDialog);

        // remove the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Content is set only after the no-title feature is requested, because Android rejects
        // feature requests once content exists.
        dialog.setContentView(layout);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        return dialog;
    }


}
