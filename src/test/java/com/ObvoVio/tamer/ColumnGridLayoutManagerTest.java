package com.ObvoVio.tamer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
	/**
	 * Shows a RecyclerView asking for two columns; it is attached before its first layout, at
	 * width 0, and returns the span count before and after that layout, and after it is attached
	 * again.
	 */
	private static int[] spanCounts()
	{
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final RecyclerView view = new RecyclerView(activity);
		final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
		view.setLayoutManager(layoutManager);
		activity.setContentView(view);
		final int beforeLayout = layoutManager.getSpanCount();
		Broadcasts.idle();
		final int afterLayout = layoutManager.getSpanCount();
		activity.setContentView(new View(activity));
		activity.setContentView(view);
		Broadcasts.idle();
		return new int[] {beforeLayout, afterLayout, layoutManager.getSpanCount()};
	}

	@Test
	@Config(qualifiers = "w1280dp-h640dp-land-mdpi")
	public void aViewTwiceTheNarrowerSideGetsMoreColumns()
	{
		// 640 / 2 = 320 per column is asked for: 1280 / 4 gives it exactly.
		final int[] counts = spanCounts();
		assertEquals(2, counts[0]);
		assertEquals(4, counts[1]);
		assertEquals(4, counts[2]);
	}

	@Test
	@Config(qualifiers = "w640dp-h1280dp-port-mdpi")
	public void aPortraitScreenKeepsTheRequestedColumns()
	{
		assertEquals(2, spanCounts()[1]);
	}
}
