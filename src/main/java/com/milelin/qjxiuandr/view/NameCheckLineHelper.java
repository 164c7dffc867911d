/*
 * Keeps a row's name label, checkbox and arrow views, found by id in the given view. Both
 * overloads set the name and the checked state. setChecked fires any attached listener when the
 * state actually changes, which SettingActivity depends on when it loads saved values.
 */
package com.milelin.qjxiuandr.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.milelin.qjxiuandr.R;

public class NameCheckLineHelper {
    public CheckBox checkView;
    public ImageView moreImageView;
    public TextView nameTextView;
    public NameCheckLineHelper(View lineView){
        nameTextView = (TextView) lineView.findViewById(R.id.namecheck_nameview);
        checkView = (CheckBox) lineView.findViewById(R.id.namecheck_checkview);
        moreImageView = (ImageView) lineView.findViewById(R.id.namecheck_moreview);
    }
    public void setNameAndDesc(String name, boolean checked){
        nameTextView.setText(name);
        checkView.setChecked(checked);
    }
    /**
     * The int is treated as a string resource id, not as text to display.
     */
    public void setNameAndDesc(int nameResId, boolean checked){
        nameTextView.setText(nameResId);
        checkView.setChecked(checked);
    }
}
