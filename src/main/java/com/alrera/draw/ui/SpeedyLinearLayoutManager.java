/*
 * A linear layout manager whose smooth scrolls run far faster, by replacing the scroller's time
 * per pixel with a very small value.
 */
package com.alrera.draw.ui;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SpeedyLinearLayoutManager extends LinearLayoutManager
{

	/**
	 * Milliseconds to scroll one inch. At 480 dpi, 2/480 is about 0.0042 ms per pixel, so 1000 px
	 * takes about 4 ms.
	 */
	private static final float MILLISECONDS_PER_INCH = 2f;

	public SpeedyLinearLayoutManager(Context context)
	{
		super(context);
	}

	public SpeedyLinearLayoutManager(Context context, int orientation, boolean reverseLayout)
	{
		super(context, orientation, reverseLayout);
	}

	public SpeedyLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position)
	{
		LinearSmoothScroller linearSmoothScroller =
				new LinearSmoothScroller(recyclerView.getContext())
				{
					@Override
					public PointF computeScrollVectorForPosition(int targetPosition)
					{
						// Direction comes from the layout manager, so orientation and
						// reverseLayout are respected.
						return SpeedyLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
					}

					@Override
					protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics)
					{
						return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
					}

				};
		linearSmoothScroller.setTargetPosition(position);
		startSmoothScroll(linearSmoothScroller);
	}
}
