/*
 * Hands out the app's resource ids and strings: the app name, the launcher icon and the
 * klb_extensions string. Only getKlbExtensionsString needs the stored context; the others use R
 * directly or the context passed in.
 */
package klb.android.GameEngine;

import android.content.Context;

import klb.android.lovelivecn.R;

/**
 * Gives the engine classes the app's resources. KLBExtensionRuntime reads the extension list from
 * its static initializer, so the Application hands its context over before the runtime is used.
 */
public class RClassReference {
	private static Context sContext;

	public static void setApplicationContext(Context context) {
		// Only the application context is kept, so this static field holds no activity.
		sContext = context.getApplicationContext();
	}

	public static String getAppName(Context context) {
		return context.getString(R.string.app_name);
	}

	public static int getAppName() {
		return R.string.app_name;
	}

	public static int getICLauncher() {
		return R.drawable.ic_launcher;
	}

	public static String getKlbExtensionsString() {
		return sContext.getString(R.string.klb_extensions);
	}
}
