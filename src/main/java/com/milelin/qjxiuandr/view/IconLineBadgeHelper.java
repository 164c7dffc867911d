/*
 * Finds the four child views of one row in the given view and keeps them in public fields.
 * setBadgeText shows or hides the badge depending on its text. A missing id leaves its field null,
 * and later calls on that field throw.
 */
package com.milelin.qjxiuandr.view;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.milelin.qjxiuandr.R;

//一行：icon、名称、角标气泡(角标文字为空时隐藏)
public class IconLineBadgeHelper {
    public ImageView iconImageView;
    public ImageView moreImageView;
    public TextView nameTextView;
    public TextView badgeTextView;
    public IconLineBadgeHelper(View lineView){
        iconImageView = (ImageView) lineView.findViewById(R.id.iconline_iconview);
        moreImageView = (ImageView) lineView.findViewById(R.id.iconline_moreview);
        nameTextView = (TextView) lineView.findViewById(R.id.iconline_nameview);
        badgeTextView = (TextView) lineView.findViewById(R.id.iconline_badgeview);
    }

    /**
     * The text is always set first, so a hidden badge still holds the latest value.
     * TextUtils.isEmpty hides the badge for both null and "".
     */
    public void setBadgeText(String badge){
        badgeTextView.setText(badge);
        if (TextUtils.isEmpty(badge)){
            badgeTextView.setVisibility(View.GONE);
        }else {
            badgeTextView.setVisibility(View.VISIBLE);
        }
    }
    public void setIconAndName(int iconResId, String name){
        iconImageView.setImageResource(iconResId);
        nameTextView.setText(name);
    }
}
