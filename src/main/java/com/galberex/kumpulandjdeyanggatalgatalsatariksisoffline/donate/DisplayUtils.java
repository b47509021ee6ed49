package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for layout decisions.
 */
public final class DisplayUtils
{
	// A large or xlarge screen layout counts as a tablet
	public static boolean isTablet(Context context)
	{
		int screenLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	// Display width in pixels
	public static int getScreenWidth(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
