/*
 * Reads settings from the manifest's meta-data, among them GLOG_APP_ID, which is appended to the
 * error and ANR addresses.
 */
package com.tellanix.glog.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {
	public static String getAppIdFromMetaData(Context context) {
		return getMetaData(context, "GLOG_APP_ID");
	}

	/**
	 * @return the manifest meta-data setting of that name, as text; "" when it can't be read
	 */
	public static String getMetaData(Context context, String name) {
		try {
			// A value of any type comes back as text through String.valueOf, so an integer setting
			// gives its digits.
			return String.valueOf(context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.get(name));
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
