/*
 * Passes each broadcast it receives, with its context and intent unchanged, straight to
 * KLBExtensionRuntime.onReceive.
 */
package klb.android.GameEngine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the install referrer broadcast to the extension runtime, which keeps it until the
 * application is created.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		KLBExtensionRuntime.getInstance().onReceive(context, intent);
	}
}
