/*
 * Gives ViewPager2 two fixed pages, Stream at position 0 and Rooms at position 1, and caches the
 * instances it creates. The getters first search the activity's FragmentManager, because after
 * recreation it can hold restored fragments while these fields are null. They fall back to the
 * cached instance or to a new one.
 */
package com.alrera.draw.ui.adapter;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.alrera.draw.ui.fragments.Rooms;
import com.alrera.draw.ui.fragments.Stream;

/**
 * A pager adapter with two pages: the {@link Stream} fragment and the {@link Rooms} fragment.
 */
public class ScreenSlidePagerAdapter extends FragmentStateAdapter

{

	Stream streamFragment;
	Rooms roomFragment;

	public Stream getStreamFragment(AppCompatActivity activity)
	{
		// Only the first two fragments are checked, and a Stream at index 1 overrides one found at
		// index 0.
		if (activity.getSupportFragmentManager().getFragments().size()>0){
			if (activity.getSupportFragmentManager().getFragments().get(0) instanceof Stream)
			{
				streamFragment = (Stream) activity.getSupportFragmentManager().getFragments().get(0);
			}
			if (activity.getSupportFragmentManager().getFragments().size()>1
					&& activity.getSupportFragmentManager().getFragments().get(1) instanceof Stream)
			{
				streamFragment = (Stream) activity.getSupportFragmentManager().getFragments().get(1);
			}
		}

		// A fallback new Stream is not stored, so each call without a match returns a separate
		// instance.
		return streamFragment!=null?streamFragment:new Stream();
	}

	public Rooms getRoomFragment(AppCompatActivity activity)
	{
		if (activity.getSupportFragmentManager().getFragments().size()>0) {
			if (activity.getSupportFragmentManager().getFragments().size()>1
					&& activity.getSupportFragmentManager().getFragments().get(1) instanceof Rooms) {
				roomFragment = (Rooms) activity.getSupportFragmentManager().getFragments().get(1);
			}
			// Index 0 is checked last here, so it wins over index 1, which is the reverse of the
			// order in getStreamFragment.
			if (activity.getSupportFragmentManager().getFragments().get(0) instanceof Rooms) {
				roomFragment = (Rooms) activity.getSupportFragmentManager().getFragments().get(0);
			}

		}

		return roomFragment!=null?roomFragment:new Rooms();
	}

    /**
     * Constructor for the ScreenSlidePagerAdapter.
     *
     * @param fragmentActivity         The activity that hosts the fragments.
     */
    public ScreenSlidePagerAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @Override
    public Fragment createFragment(int position) {
		// Positions other than 0 and 1 return null; getItemCount keeps ViewPager2 within those
		// two.
		if (position == 0)
		{
			Log.d("drawp", "Created streamFragment");
			if (streamFragment == null)
				streamFragment = new Stream();
			return streamFragment;
		}
		else if (position == 1)
		{
			Log.d("drawp", "Created roomFragment");
			if (roomFragment==null)
				roomFragment = new Rooms();
			return roomFragment;
		}
		return null;
    }

    @Override
    public int getItemCount() {
        // Must match the positions that createFragment handles.
        return 2;
    }
}
