/*
 * Lets a ListView grow to the full height of all its rows and take vertical drags away from its
 * children once they move far enough.
 */
package com.alrera.draw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**A list view that expands to fit it's contents */
public class ExpandedListView extends ListView {
	public ExpandedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ExpandedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandedListView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Shifted right by two because MeasureSpec keeps the mode in the top two bits, so the size
		// must fit in the other 30.
		final int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				View.MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	float startY;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Every event also goes through the list's own touch handling before the intercept
		// decision.
		onTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			startY = ev.getY();
		}
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// Intercepts once the finger moves more than 50 pixels vertically from the down point;
			// for example, down at 100 and move at 160.
			if (Math.abs(startY - ev.getY()) > 50)
				return true;
		}
		return false;
	}
}
