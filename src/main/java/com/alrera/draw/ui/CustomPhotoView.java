/*
 * Draws the image through PhotoView's normal drawing and then paints on top of it a circle of
 * radius 50, centred at (200, 200) canvas pixels, with a default Paint.
 */
package com.alrera.draw.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.chrisbanes.photoview.PhotoView;

public class CustomPhotoView extends PhotoView {
    public CustomPhotoView(Context context) {
        super(context);
    }

    public CustomPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawCircle(200,200,50,new Paint());
    }
}
