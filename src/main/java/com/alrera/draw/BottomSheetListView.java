/*
 * A ListView that asks its parent not to intercept touches while the list is scrolled away from
 * its top, so gestures scroll the list rather than the parent. The intercept path and the touch
 * path both run the same check before passing the event on to ListView.
 */
package com.alrera.draw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class BottomSheetListView extends ListView {
    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (canScrollVertically(this)) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * True exactly when the first row is not flush with the top of the list. A null or empty list
     * gives false, which also keeps getChildAt(0) from being reached.
     */
    public boolean canScrollVertically(BottomSheetListView listView) {
        boolean canScroll = false;
        if (!(listView == null || listView.getChildCount() <= 0)) {
            boolean ableToScrollUp;
            if (listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() == 0) {
                ableToScrollUp = false;
            } else {
                ableToScrollUp = true;
            }
            boolean ableToScrollDown = ableToScrollUp && listView.getLastVisiblePosition() == listView.getChildCount();
            if (ableToScrollUp || ableToScrollDown) {
                canScroll = true;
            }
        }
        return canScroll;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        if (canScrollVertically(this)) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(ev);
    }
}
