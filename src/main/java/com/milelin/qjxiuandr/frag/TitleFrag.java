/*
 * Holds a title bar whose views are public fields bound in onCreateView, so every method here must
 * be called after that. The left button calls the activity's onBackPressed, and the right side
 * text and icons appear only when a setter gives them content. The middle FrameLayout shows one
 * child at a time: setCustomTitleView shows or adds a given view and hides the others, while
 * showTitleTextView hides them all and shows titleTextView.
 */
package com.milelin.qjxiuandr.frag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.milelin.qjxiuandr.R;

public class TitleFrag extends Fragment{
    public TextView titleTextView;
    public RelativeLayout titleLayout;
    public FrameLayout titleMiddleLayout;
    public ImageView titleLeftImageView;
    public ImageView titleRightImageView;
    public ImageView titleRightImageView2;
    public LinearLayout titleRightLayout;
    public ImageView  titleRightImageView0;
    public TextView titleRightTextView;

    /**
     * Changes the visibility of the whole bar, not of single views.
     */
    public void setVisiable(int visiable) {
        titleLayout.setVisibility(visiable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.title_layout, container);
        titleLayout = (RelativeLayout) contentView.findViewById(R.id.top_title_layout);
        titleMiddleLayout = (FrameLayout) contentView.findViewById(R.id.title_middle_layout);
        titleLeftImageView = (ImageView) contentView.findViewById(R.id.title_left_bt);
        titleTextView = (TextView) contentView.findViewById(R.id.title_text);
        titleRightTextView = (TextView) contentView.findViewById(R.id.title_right_tv);
        titleRightImageView0 = (ImageView) contentView.findViewById(R.id.title_right_iv0);
        titleRightImageView = (ImageView) contentView.findViewById(R.id.title_right_iv);
        titleRightImageView2 = (ImageView) contentView.findViewById(R.id.title_right_iv2);
        titleRightLayout = (LinearLayout) contentView.findViewById(R.id.title_right_layout);
        // The left button is always bound to back navigation; a host wanting other behaviour must
        // set its own listener on titleLeftImageView.
        titleLeftImageView.setOnClickListener((v)->{getActivity().onBackPressed();});
        return contentView;
    }

    /**
     * Each right side setter only makes its view visible and sets content; nothing here hides one
     * again.
     */
    public void setRightText(String rightText) {
        titleRightTextView.setVisibility(View.VISIBLE);
        titleRightTextView.setText(rightText);
    }

    public void setRightImage0(int imgRes){
        titleRightImageView0.setVisibility(View.VISIBLE);
        titleRightImageView0.setImageResource(imgRes);
    }

    public void setRightImage(int imgRes){
        titleRightImageView.setVisibility(View.VISIBLE);
        titleRightImageView.setImageResource(imgRes);
    }
    public void setRightImage2(int imgRes){
        titleRightImageView2.setVisibility(View.VISIBLE);
        titleRightImageView2.setImageResource(imgRes);
    }
    /**
     * Children are matched by identity: a view already present is shown and all others hidden,
     * while an absent view is added with wrap width and full height after all existing children
     * were hidden, so repeat calls never add it twice.
     */
    public void setCustomTitleView(View view){
        boolean isContainView=false;
        int count = titleMiddleLayout.getChildCount();
        for(int i=0;i<count;i++){
            View childView = titleMiddleLayout.getChildAt(i);
            if(view == childView) {
                childView.setVisibility(View.VISIBLE);
                isContainView = true;
            } else {
                childView.setVisibility(View.GONE);
            }
        }

        if(!isContainView) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            titleMiddleLayout.addView(view, lp);
        }
    }

    /**
     * Children are hidden before titleTextView is shown, so it ends visible even if it is one of
     * the middle layout's children.
     */
    public void showTitleTextView(){
        int count = titleMiddleLayout.getChildCount();
        for(int i=0;i<count;i++){
            View childView = titleMiddleLayout.getChildAt(i);
            childView.setVisibility(View.GONE);
        }

        titleTextView.setVisibility(View.VISIBLE);
    }
}
