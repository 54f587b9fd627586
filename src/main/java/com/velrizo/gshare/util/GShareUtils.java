/*
 * Checks whether an app is installed by asking PackageManager for its package. Only the
 * component's package name is used, and its class name plays no part.
 */
package com.velrizo.gshare.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class GShareUtils {
	/**
	 * @return whether the component's package is installed
	 */
	public static boolean isInstalled(Context context, ComponentName componentName) {
		try {
			context.getPackageManager().getPackageInfo(componentName.getPackageName(), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
