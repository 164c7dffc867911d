/*
 * A TextView drawn in white on red at text size 10 that starts GONE. show makes it visible, sets
 * its corner gravity when its parent uses FrameLayout params, and may fade it in; hide makes it
 * GONE again. setBadgePosition only stores the corner, so it takes effect on the next show.
 */
package com.milelin.comm.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small red count label laid over a view, hidden until shown.
 */
public class BadgeView extends TextView {

    /**
     * Corner codes read by show; a value that is none of these four lands in neither left nor top,
     * giving bottom-right.
     */
    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;

    private int badgePosition = POSITION_TOP_RIGHT;

    public BadgeView(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.RED);
        setTextSize(10);
        setVisibility(View.GONE);
    }

    public void setBadgePosition(int position) {
        badgePosition = position;
    }

    public void show(boolean animate) {
        show(animate ? new AlphaAnimation(0f, 1f) : null);
    }

    public void show(Animation animation) {
        // Corners are applied where the parent lays children out by gravity.
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp instanceof FrameLayout.LayoutParams) {
            // For example, POSITION_BOTTOM_LEFT (3) sets left true and top false, giving LEFT |
            // BOTTOM.
            boolean left = badgePosition == POSITION_TOP_LEFT || badgePosition == POSITION_BOTTOM_LEFT;
            boolean top = badgePosition == POSITION_TOP_LEFT || badgePosition == POSITION_TOP_RIGHT;
            ((FrameLayout.LayoutParams) lp).gravity = (left ? Gravity.LEFT : Gravity.RIGHT) | (top ? Gravity.TOP : Gravity.BOTTOM);
            setLayoutParams(lp);
        }
        setVisibility(View.VISIBLE);
        if (animation != null) {
            // An AlphaAnimation made by show(true) has no duration set and would end at once, so
            // it gets 200 ms instead.
            if (animation.getDuration() == 0) {
                animation.setDuration(200);
            }
            startAnimation(animation);
        }
    }

    public void hide(boolean animate) {
        // Stops any fade still running before the view is hidden.
        clearAnimation();
        setVisibility(View.GONE);
    }
}
