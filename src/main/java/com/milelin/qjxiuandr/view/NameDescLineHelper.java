/*
 * Keeps a row's name, description and arrow views, found by id in the given view. Three overloads
 * set the name and description from strings or resource ids.
 */
package com.milelin.qjxiuandr.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.milelin.qjxiuandr.R;

public class NameDescLineHelper {
    public TextView descTextView;
    public ImageView moreImageView;
    public TextView nameTextView;
    public NameDescLineHelper(View lineView){
        nameTextView = (TextView) lineView.findViewById(R.id.namedesc_nameview);
        descTextView = (TextView) lineView.findViewById(R.id.namedesc_descview);
        moreImageView = (ImageView) lineView.findViewById(R.id.namedesc_moreview);
    }
    public void setNameAndDesc(String name, String desc){
        nameTextView.setText(name);
        descTextView.setText(desc);
    }
    /**
     * The name comes from a string resource while the description is literal text, such as the
     * cache size string.
     */
    public void setNameAndDesc(int nameResId, String desc){
        nameTextView.setText(nameResId);
        descTextView.setText(desc);
    }
    /**
     * Both ints are resource ids; to show a number as text, pass it through a String overload
     * instead.
     */
    public void setNameAndDesc(int nameResId, int descResId){
        nameTextView.setText(nameResId);
        descTextView.setText(descResId);
    }
}
