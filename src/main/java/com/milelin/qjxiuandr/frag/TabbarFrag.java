/*
 * Draws a five-cell tab bar: three parallel arrays give each cell's view id, title string and
 * icon, and onCreateView binds cellViews and applies them. setSelectedIdx marks one cell selected,
 * clears the rest and records the index for getCurrentSelectIdx. Badges are BadgeView children
 * added to a cell's view and found again by scanning its children.
 */
package com.milelin.qjxiuandr.frag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.milelin.comm.views.BadgeView;
import com.milelin.qjxiuandr.R;

public class TabbarFrag extends Fragment {
    /**
     * The three arrays are indexed together by cell, so they must stay the same length; a title of
     * 0 means no title, which leaves the middle cell with an icon only.
     */
    public final int[] cellids = {R.id.tabbar_cell1,R.id.tabbar_cell2,R.id.tabbar_cell3,R.id.tabbar_cell4,R.id.tabbar_cell5};
    public final int[] cellTitles = {R.string.tabbar_title1,R.string.tabbar_title2,0,R.string.tabbar_title3,R.string.tabbar_title4};
    public final int[] cellImgReses = {R.drawable.tabbar1,R.drawable.tabbar2,R.drawable.tabbar3_select,R.drawable.tabbar4,R.drawable.tabbar5};
    /**
     * Sized from cellids and filled in onCreateView; entries are null before that.
     */
    public View[] cellViews = new View[cellids.length];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.tabbar_layout, container);
        for(int i=0;i<cellids.length;i++){
            cellViews[i] = contentView.findViewById(cellids[i]);
        }
        for(int i=0;i<cellViews.length;i++){
            setCellViewByIdx(cellTitles[i],cellImgReses[i],i);
        }
        return contentView;
    }

    public View getCellViewByIdx(int idx){
        // Out of range gives null, for example idx 5 or -1, and the setters then do nothing.
        if(idx<0||idx>=cellViews.length) return null;
        return cellViews[idx];
    }

    /**
     * Holds the last idx passed to setSelectedIdx.
     */
    protected int currentIndex;

    public int getCurrentSelectIdx() {
        return currentIndex;
    }

    public void setCellViewByIdx(String title, int iconRes, int idx){
        View currentTabView = getCellViewByIdx(idx);
        if(currentTabView!=null){
            TextView titleTv = (TextView)currentTabView.findViewById(R.id.tabbar_cell_tv);
            ImageView iconIv = (ImageView)currentTabView.findViewById(R.id.tabbar_cell_iv);

            // A null title hides the text view; a later non-null title sets the text but does not
            // make the view visible again.
            if(title==null)titleTv.setVisibility(View.GONE);
            else titleTv.setText(title);

            iconIv.setImageResource(iconRes);
        }
    }

    public void setCellViewByIdx(int titleRes, int iconRes, int idx){
        String title = null;
        // Resource id 0 becomes a null title, which hides the text view.
        if(titleRes != 0) title = getString(titleRes);
        setCellViewByIdx(title,iconRes,idx);
    }

    protected void setCellSelectState(int idx,boolean isSelect){
        View cellView = getCellViewByIdx(idx);
        if(cellView!=null) {
            TextView titleTv = (TextView)cellView.findViewById(R.id.tabbar_cell_tv);
            ImageView iconIv = (ImageView)cellView.findViewById(R.id.tabbar_cell_iv);
            titleTv.setSelected(isSelect);
            iconIv.setSelected(isSelect);
            // Text, icon and cell all get the selected state so selector drawables on each of them
            // switch together.
            cellView.setSelected(isSelect);
        }
    }

    public void setSelectedIdx(int idx) {
        // Stored even when out of range; every cell is cleared first, so an out-of-range idx
        // leaves no cell selected.
        currentIndex = idx;
        for(int i=0;i<cellViews.length;i++){
            setCellSelectState(i,false);
        }
        setCellSelectState(idx,true);
    }

    /**
     * An existing badge is reused, so repeat calls update the text instead of stacking badges; a
     * non-null animation takes precedence over the animate flag.
     */
    private void showBadgetView(int idx, String text, boolean animate, Animation animation) {
       ViewGroup cellContentView = (ViewGroup) getCellViewByIdx(idx);
       BadgeView badge = getBadgeView(idx);
       if(badge==null) {
           badge = new BadgeView(getActivity());
           cellContentView.addView(badge);
       }
       badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
       badge.setText(text);
       if (animation != null)
       {
           badge.show(animation);
       } else {
           badge.show(animate);
       }
    }

    /**
     * Shows the badge using the default animation.
     */
    public void showBadgetView(int idx, String text) {
        showBadgetView(idx,text,true,null);
    }

    /**
     * Returns the first BadgeView among the cell's direct children; idx must be in range because
     * the cell is used without a null check.
     */
    public BadgeView getBadgeView(int idx) {
        ViewGroup cellContentView = (ViewGroup) getCellViewByIdx(idx);
        int count = cellContentView.getChildCount();
        for(int i=0;i<count;i++) {
            if(cellContentView.getChildAt(i) instanceof  BadgeView) return (BadgeView) cellContentView.getChildAt(i);
        }
        return null;
    }

    public void hideBadgetView(int idx){
        BadgeView badge = getBadgeView(idx);
        if(badge!=null) {
            // Hides without animation; the badge stays a child of the cell and is reused by the
            // next show.
            badge.hide(false);
        }
    }
}
