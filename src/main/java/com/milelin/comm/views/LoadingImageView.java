/*
 * Spins the image about its own center as a loading indicator, and swaps in a final image once
 * loading ends. startLoadingAnim creates a new linear rotation each time it is called and keeps it
 * in operatingAnim. stopLoadingAnim cancels that rotation. Both show methods stop the spin before
 * setting their image.
 */
package com.milelin.comm.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class LoadingImageView extends ImageView {



    public LoadingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LoadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingImageView(Context context) {
        super(context);
    }

    Animation operatingAnim;

    public void startLoadingAnim(){
        operatingAnim = new RotateAnimation(0.0f, 359f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);

        // With 60 repeats of 2000 ms each, the animation plays 61 times, about 122 seconds, and
        // then stops on its own if nobody cancels it.
        operatingAnim.setRepeatCount(60);
        operatingAnim.setDuration(2000);

        this.startAnimation(operatingAnim);
    }
    public void stopLoadingAnim(){
        // operatingAnim stays null until startLoadingAnim first runs, so stopping before any start
        // does nothing.
        if(operatingAnim!=null){
            operatingAnim.setRepeatCount(0);
            operatingAnim.cancel();
        }
    }
    public void showNormalResId(int resId){
        stopLoadingAnim();
        this.setImageResource(resId);
    }
    public void showNormalImageDrawable(Drawable drawable){
        stopLoadingAnim();
        this.setImageDrawable(drawable);
    }
}
