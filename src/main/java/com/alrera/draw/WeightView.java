/*
 * Draws a live size preview centred in the view: a filled white circle for brush sizes, or the
 * text "Aa" in text mode, both scaled by DrawView.zoomness. setPointSize stores the size and
 * invalidates, so onDraw repaints with the new value.
 */
package com.alrera.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class WeightView extends View {

    Paint paint;
    int radius;
    boolean textMode;

    public WeightView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public WeightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WeightView(Context context) {
        super(context);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(Tools.numtodp(15, getContext()));
        paint.setStyle(Paint.Style.FILL);
    }

    public void setPointSize(int radius) {
        paint.setStrokeWidth(radius);
        this.radius = radius;
        invalidate();
    }


    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        // clear the previous preview
        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Sizes under 2 are raised to 2, so radius / 2 never rounds to zero; e.g. size 1 gives 1 /
        // 2 = 0 and is drawn as 2.
        if (radius / 2 <= 0) radius = 2;
        if (textMode) {
            paint.setTextSize(radius * DrawView.zoomness);

            // Shifting x left by half the text size puts the two glyphs roughly around the centre.
            c.drawText("Aa", (c.getWidth() / 2) - (radius * DrawView.zoomness) / 2.0f, c.getHeight() / 2, paint);
        } else {
            // Integer division runs first: size 7 gives a drawn radius of 3 times zoomness.
            c.drawCircle(c.getWidth() / 2, c.getHeight() / 2, radius / 2 * DrawView.zoomness, paint);
        }
        Log.d("paint", "drawing on weightview");
    }

}
