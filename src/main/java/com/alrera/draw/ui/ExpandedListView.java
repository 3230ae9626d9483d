/*
 * A ListView that measures to the full height of its rows and takes over vertical drags of more
 * than 50 pixels.
 */
package com.alrera.draw.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class ExpandedListView extends ListView {

    float startY;

    public ExpandedListView(Context context, AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ExpandedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandedListView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec holds, since its top two bits
        // store the mode. AT_MOST with this size lets the list report the height of all its rows.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every intercepted event also goes to the list's own touch handling. Once a move is more
        // than 50 px from the down point, returning true takes the gesture from the child.
        onTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            startY = ev.getY();
        }
        if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(startY - ev.getY()) > 50) {
            return true;
        }

        return false;
    }
}
