/*
 * Forwards debug and warning messages to android.util.Log under the caller's tag.
 */
package com.tellanix.glog.util;

import android.util.Log;

public class GLog {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}
}
