/*
 * Extends DrawerLayout to remember the last disallow-intercept request so dispatchTouchEvent can
 * check it. For events with more than one pointer while that request is on, the request is lifted
 * for that single dispatch and then put back.
 */
package com.alrera.draw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * A DrawerLayout that still receives multi-touch events while a child
 * has disallowed intercepting touch events.
 */
public class HackyDrawerLayout extends DrawerLayout {

    private boolean mIsDisallowIntercept = false;

    public HackyDrawerLayout(final Context context) {
        super(context);
    }

    public HackyDrawerLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public HackyDrawerLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(final boolean disallowIntercept) {
        // Also records the class's own calls made around a multi-touch dispatch.
        mIsDisallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent motionEvent) {
        if (motionEvent.getPointerCount() > 1 && mIsDisallowIntercept) {
            // Temporarily allow intercept while dispatching a multi-touch event,
            // then restore the disallow request.
            requestDisallowInterceptTouchEvent(false);
            final boolean handled = super.dispatchTouchEvent(motionEvent);
            // Restoring the request keeps the child's choice for later single-pointer events and
            // leaves the flag true again.
            requestDisallowInterceptTouchEvent(true);
            return handled;
        }
        return super.dispatchTouchEvent( motionEvent);
    }
}
