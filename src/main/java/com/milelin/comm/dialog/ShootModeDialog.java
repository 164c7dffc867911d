/*
 * Asks the user to pick a 360 or 720 shooting mode in a dialog that back press and outside touches
 * cannot cancel. The view is built in onCreate rather than in the constructor. Each mode button
 * first notifies the optional OnShootModeSelectedListener and then dismisses; with no listener the
 * buttons only close the dialog.
 */
package com.milelin.comm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.milelin.qjxiuandr.R;

public class ShootModeDialog extends Dialog {

    public interface OnShootModeSelectedListener {
        void onShoot360Selected();
        void onShoot720Selected();
    }

    /**
     * May be null, since the one-argument constructor passes null; each use checks it before
     * calling.
     */
    private final OnShootModeSelectedListener mListener;

    public ShootModeDialog(Context context) {
        this(context, null);
    }

    public ShootModeDialog(Context context, OnShootModeSelectedListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_shoot_mode);
        
        // 确保 Dialog 窗口宽度
        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets the layout's own shape and margins show instead
            // of the default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // 透明背景
            // Width is 85% of the screen's pixel width: a 1080 px wide display gives (int)(1080 ×
            // 0.85) = 918 px, and the height wraps the content.
            window.setLayout((int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.85f), 
                             WindowManager.LayoutParams.WRAP_CONTENT);
        }

        TextView btn360 = findViewById(R.id.btn_shoot_360);
        TextView btn720 = findViewById(R.id.btn_shoot_720);

        btn360.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onShoot360Selected();
            }
            dismiss();
        });

        btn720.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onShoot720Selected();
            }
            dismiss();
        });
        
        // Without cancel, the two mode buttons are the only way the dialog closes.
        setCancelable(false); // 强制用户必须做出选择
    }
}
