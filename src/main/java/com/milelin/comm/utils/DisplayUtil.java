package com.milelin.comm.utils;

import android.content.Context;

/**
 * Screen size in pixels, in the current orientation.
 */
public class DisplayUtil {

    public static int getDisplayWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeightPixels(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
