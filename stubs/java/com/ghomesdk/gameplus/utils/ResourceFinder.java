/*
 * Stand-in for the GHome SDK's resource lookup (the SDK is served by no registry).
 */
package com.ghomesdk.gameplus.utils;

import android.content.Context;

public class ResourceFinder {
	/**
	 * @return the id of the named drawable in the app's package, 0 when there is none
	 */
	public static int getDrawableId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
