/*
 * Forwards a click on the span to the OnLinkClickListener given to the constructor, passing the
 * widget that was clicked. With a null listener, clicks are ignored.
 */
package com.milelin.qjxiuandr.view;

import android.text.style.ClickableSpan;
import android.view.View;

public class CustomClickUrlSpan extends ClickableSpan {
    private String url;

    public interface OnLinkClickListener {
        void onLinkClick(View tv);
    }

    private OnLinkClickListener mListener;

    public CustomClickUrlSpan(String url, OnLinkClickListener listener) {
        this.url = url;
        mListener = listener;
    }

    @Override
    public void onClick(View widget) { // 单击后的函数
        if (mListener != null) {
            mListener.onLinkClick(widget);
        }
    }
}
