/*
 * Footer view for paged lists that inflates a progress bar and a text label, then switches between
 * a spinner with loading text, loading text alone, a blank state and a no-more-data message.
 */
package com.milelin.comm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milelin.qjxiuandr.R;

public class PageAdapterLoadingView extends LinearLayout {
	public ProgressBar mProgressBar;
	public TextView mTextView;
	
	public PageAdapterLoadingView(Context context) {
		super(context);
		
		// The layout is inflated with a null parent, so its root layout params are ignored;
		// explicit full-width, wrap-height params are given when it is added.
		View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.page_adapter_loading, null);
		mProgressBar = (ProgressBar)view.findViewById(R.id.page_adapter_loading_progress);
		mTextView = (TextView)view.findViewById(R.id.page_adapter_loading_text);
		
		addView(view,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));
	
	}
	
	public void loading(){
		mProgressBar.setVisibility(View.VISIBLE);
		mTextView.setText(R.string.loading);
		invalidate();
	}
	
	public void loadMore(){
		mProgressBar.setVisibility(View.GONE);
		mTextView.setText(R.string.loading);
		invalidate();
	}
	
	/**
	 * The view stays in place, and only its spinner and text are blanked.
	 */
	public void hide(){
		mProgressBar.setVisibility(View.GONE);
		mTextView.setText("");
		invalidate();
	}
	
	public void loadFinished(){
		mProgressBar.setVisibility(View.GONE);
		mTextView.setText(R.string.no_more_data);
		invalidate();
	}
	
}
