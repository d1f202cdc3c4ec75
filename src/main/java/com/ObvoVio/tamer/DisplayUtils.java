package com.ObvoVio.tamer;

import android.content.Context;
import android.util.DisplayMetrics;

final class DisplayUtils
{
	private DisplayUtils()
	{
	}

	/**
	 * Whether grids pick their column count from their width.
	 */
	static boolean useAdaptiveColumns(final Context context)
	{
		return context.getResources().getBoolean(R.bool.adaptive_columns);
	}

	/**
	 * The width in pixels that a requested column count is meant for: the display's narrower side.
	 */
	static int getReferenceWidth(final Context context)
	{
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
