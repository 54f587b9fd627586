/*
 * Error logs go under the fixed GShare tag, info logs under the caller's tag.
 */
package com.velrizo.gshare.util;

import android.util.Log;

public class GShareLogUtils {
	public static void e(String message) {
		Log.e("GShare", message);
	}

	public static void i(String tag, String message) {
		Log.i(tag, message);
	}
}
