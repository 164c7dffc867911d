/*
 * Draws a bitmap scaled to the view's full height and pinned to its right edge, cropping the
 * bitmap's left side when the scaled width overflows. setImageBitmapWithPercent stores the bitmap
 * and percent and requests a redraw. onDraw uses ImageView's own drawing until a bitmap has been
 * stored.
 */
package com.milelin.comm.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ManualPreviewImageView  extends ImageView{


    public ManualPreviewImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ManualPreviewImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ManualPreviewImageView(Context context) {
        super(context);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Every call throws, so bitmaps reach this view only through setImageBitmapWithPercent.
        throw new IllegalAccessError("ManualPreviewImageView disable setImageBitmap,please call setImageBitmapWithPercent");
    }

    Bitmap imageBitmap;
    float showPercent;
    public void setImageBitmapWithPercent(Bitmap bitmap, float percent){
        imageBitmap = bitmap;
        showPercent = percent;
        // postInvalidate only schedules a redraw, so the new bitmap appears at the next onDraw,
        // and it may be called off the UI thread.
        postInvalidate();
    }
    Rect srcRect;
    Rect dstRect;
    @Override
    protected void onDraw(Canvas canvas) {
        if(imageBitmap==null){
            super.onDraw(canvas);
        }else {
            // The two rects are created once and reused, so repeated draws allocate nothing.
            if(srcRect==null){
                srcRect = new Rect();
            }
            if(dstRect==null){
                dstRect = new Rect();
            }
            srcRect.top = 0;
            dstRect.top = 0;
            srcRect.bottom = imageBitmap.getHeight();
            dstRect.bottom = getMeasuredHeight();

            srcRect.right = imageBitmap.getWidth();
            dstRect.right = getMeasuredWidth();

            // Scale to the view height; align right when narrower, otherwise crop the left side
            float ratio = 1.0f * getMeasuredHeight() / imageBitmap.getHeight();
            int showWidth = (int) (imageBitmap.getWidth()*ratio);
            // View 300x100, bitmap 400x200: ratio 0.5, showWidth 200, so dstRect spans 100..300
            // and the left 100 view pixels stay as drawn by the background.
            if(showWidth<=getMeasuredWidth()){
                srcRect.left = 0;
                dstRect.left = getMeasuredWidth() - showWidth;
            }else{
                // View 100x100, bitmap 400x200: ratio 0.5, showWidth 200, so (200-100)/0.5 = 200
                // source columns are skipped and source 200..400 fills view 0..100.
                int skippedSrcWidth = (int) ((showWidth-getMeasuredWidth())/ratio);
                srcRect.left = skippedSrcWidth;
                dstRect.left = 0;
            }
            canvas.drawBitmap(imageBitmap,srcRect,dstRect, null);
        }
    }
}
