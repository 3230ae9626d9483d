/*
 * Receives bitmaps that Picasso loads for a post card and styles the card around them.
 * onBitmapLoaded shows the image at once, then builds the Drawing's header and footer backgrounds
 * on a new thread and applies them on the UI thread. The static helpers decide whether a color is
 * dark and recolor the text, icons and images inside a view tree.
 */
package com.alrera.draw;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class PicassoDrawingTarget implements Target {
    ImageView target;
    CardView backgroundView;
    ViewGroup post_header;
    ViewGroup post_footer;
    Drawing drawing;

    /**
     * Upper bound of perceived brightness, on a 0 to 255 scale, at or below which isDark reports a
     * color as dark.
     */
    private static final int BRIGHTNESS_THRESHOLD = 130;
    Activity activity;

    public PicassoDrawingTarget(ImageView target, CardView backgroundView, Drawing drawing, Activity activity) {
        this.target = target;
        this.backgroundView = backgroundView;
        this.drawing = drawing;
        this.activity = activity;

        post_header = backgroundView.findViewById(R.id.post_header);
        post_footer = backgroundView.findViewById(R.id.post_footer);
    }

    @Override
    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
        target.setImageBitmap(bitmap);
        if (Properties.DEBUG)
            Log.d("draw", "onBitmapLoaded " + drawing.person.name);
        // generateHeaderAndFooter runs off the UI thread, and only setting the backgrounds is
        // posted back, because views may be changed only on the UI thread. A null header or footer
        // leaves that view's background unchanged.
        Runnable action = new Runnable() {
            @Override
            public void run() {
                drawing.textColor = activity.getResources().getColor(R.color.black_transparent);

                drawing.tmpDrawingBitmap = bitmap;
                drawing.generateHeaderAndFooter(backgroundView, activity);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (drawing.getHeaderBitmap() != null)
                            post_header.setBackground(drawing.getHeaderBitmap());
                        if (drawing.getFooterBitmap() != null)
                            post_footer.setBackground(drawing.getFooterBitmap());
                    }
                });
            }


        };
        // start your thread
        new Thread(action).start();

    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        e.printStackTrace();
        Log.d("draw", "onBitmapFailed " + drawing.person.name);
    }

    @Override
    public void onPrepareLoad(final Drawable placeHolderDrawable) {
        if (Properties.DEBUG)
            Log.d("draw", "onPrepareLoad " + drawing.getPostName());
        target.setImageDrawable(placeHolderDrawable);
    }

    /**
     * Two targets for the same card view compare equal, whatever their image view or drawing.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof PicassoDrawingTarget) {
            PicassoDrawingTarget that = (PicassoDrawingTarget) o;
            return that.backgroundView.equals(this.backgroundView);
        } else {
            return super.equals(o);
        }
    }

    /**
     * The hash is based on backgroundView, as equals is.
     */
    @Override
    public int hashCode() {
        return backgroundView.hashCode();
    }

    /**
     * Weights red, green and blue by 30, 59 and 11 percent with integer division. Pure red gives
     * 7650 / 100 = 76, so it is dark; white gives 25500 / 100 = 255, so it is light; gray 130
     * gives exactly 130 and still counts as dark.
     */
    public static boolean isDark(int color) {
        return ((Color.red(color) * 30 + Color.green(color) * 59 + Color.blue(color) * 11) / 100 <= BRIGHTNESS_THRESHOLD);
    }

    public static void colorizeView(ViewGroup vg, int color) {
        // SRC_IN keeps each icon's shape and alpha but paints it entirely in the given color.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);

        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);

            doColorizing(v, colorFilter, color);
        }
    }

    /**
     * Views with these four ids keep their own colors, and when they are groups, so do their
     * children.
     */
    public static void doColorizing(View v, ColorFilter cf, int c) {
        if (v.getId() == R.id.ad_app_icon) return;
        if (v.getId() == R.id.gal_item_profile_image) return;
        if (v.getId() == R.id.gal_item_drawing) return;
        if (v.getId() == R.id.contrib_title) return;

        // The rendered drawing is left out of the color filter, so the artwork keeps its own
        // colors.
        if (v instanceof ImageView && v.getId() != R.id.rendered_drawing) {
            ((ImageView) v).setColorFilter(cf);
        } else if (v instanceof TextView) {
            TextView tv = ((TextView) v);
            tv.setTextColor(c);
            tv.setHintTextColor(c);
            // getCompoundDrawables gives the left, top, right and bottom drawables; empty slots
            // are null and are skipped.
            for (int i = 0, n = tv.getCompoundDrawables().length; i < n; i++) {
                if (tv.getCompoundDrawables()[i] != null)
                    tv.getCompoundDrawables()[i].setColorFilter(cf);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View vv = ((ViewGroup) v).getChildAt(i);
                // Inside the view with id swiperefresh, the first child is skipped and only the
                // rest are recolored.
                if (v.getId() == R.id.swiperefresh) {
                    if (i == 0) continue;
                }

                doColorizing(vv, cf, c);
            }
        } else {
            Log.d("CustomToolbar", "Unknown class: " + v.getClass().getSimpleName());
        }
    }
}
