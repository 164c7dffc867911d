/*
 * A custom title bar: the constructor inflates title_layout into this LinearLayout, then
 * onFinishInflate looks up the child views by id and stores them in public fields. The setters
 * below use those fields to show the right-side text or image slots, to choose which view shows in
 * the middle frame, and to stretch the bar to cover the status bar.
 */
package com.milelin.comm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milelin.qjxiuandr.R;

public class TitleView extends LinearLayout {
	public RelativeLayout titleLayout;
	public FrameLayout titleMiddleLayout;
	public LinearLayout titleRightLayout;
	public TextView titleRightTextView;
	public TextView titleTextView;
	public ImageView titleLeftImageView;
	public ImageView titleRightImageView;
	public ImageView titleRightImageView0;
	public ImageView titleRightImageView2;

	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Passing this as the root attaches the layout's children directly under this view, so the
		// findViewById calls below can find them.
		LayoutInflater.from(context).inflate(R.layout.title_layout, this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The setters all read these fields, so they depend on this lookup having run first.
		titleLayout = (RelativeLayout) this.findViewById(R.id.top_title_layout);
		titleMiddleLayout = (FrameLayout) this.findViewById(R.id.title_middle_layout);
		titleLeftImageView = (ImageView) this.findViewById(R.id.title_left_bt);
		titleTextView = (TextView) this.findViewById(R.id.title_text);
		titleRightTextView = (TextView) this.findViewById(R.id.title_right_tv);
		titleRightImageView0 = (ImageView) this.findViewById(R.id.title_right_iv0);
		titleRightImageView = (ImageView) this.findViewById(R.id.title_right_iv);
		titleRightImageView2 = (ImageView) this.findViewById(R.id.title_right_iv2);
		titleRightLayout = (LinearLayout) this.findViewById(R.id.title_right_layout);
	}

	public void setRightText(String rightText) {
		// Each right-side setter makes its slot visible before setting its content, so setting a
		// value is enough to make it appear.
		titleRightTextView.setVisibility(View.VISIBLE);
		titleRightTextView.setText(rightText);
	}

	public void setRightImage0(int imgId) {
		titleRightImageView0.setVisibility(View.VISIBLE);
		titleRightImageView0.setImageResource(imgId);
	}

	public void setRightImage(int imgId) {
		titleRightImageView.setVisibility(View.VISIBLE);
		titleRightImageView.setImageResource(imgId);
	}

	public void setRightImage2(int imgId) {
		titleRightImageView2.setVisibility(View.VISIBLE);
		titleRightImageView2.setImageResource(imgId);
	}

	// title一般情况下就是显示TextView即可，特殊情况可以设置自定义View
	public void setCustomTitleView(View customView) {
		// Walks every child of the middle frame, showing the given view if it is already there and
		// hiding all the others. Only a view that isn't found gets added, so repeated calls never
		// add it twice.
		int middleChildCount = titleMiddleLayout.getChildCount();
		boolean isContainCustomView = false;
		//首先判断自定义View是否在之前就被添加
		for (int i = 0; i < middleChildCount; i++) {
			View childView = titleMiddleLayout.getChildAt(i);
			if (customView == childView) {
				childView.setVisibility(View.VISIBLE);
				isContainCustomView = true;
			} else {
				childView.setVisibility(View.GONE);
			}
		}
		//如果没有添加过就添加到中间titleLayout中
		if (!isContainCustomView) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			titleMiddleLayout.addView(customView, params);
		}
	}

	//显示titleTextView
	public void showTitleTextView() {
		// Every middle child is hidden first, so any custom view set earlier stops showing.
		int middleChildCount = titleMiddleLayout.getChildCount();
		for (int i = 0; i < middleChildCount; i++) {
			titleMiddleLayout.getChildAt(i).setVisibility(View.GONE);
		}
		titleTextView.setVisibility(View.VISIBLE);
	}

	// 设置沉浸式状态栏时，对TitleLayout要增加statusBarHeight的高度
	public void setStatusBarTopInsert(int statusBarHeight) {
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
		// The height is rebuilt from the base dimension each time, so repeated calls don't add up.
		// For example, 48px plus a 24px status bar gives 72px.
		int topTitleHeight = getResources().getDimensionPixelSize(R.dimen.title_height);
		layoutParams.height = (topTitleHeight + statusBarHeight);
		titleLayout.setLayoutParams(layoutParams);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
}
