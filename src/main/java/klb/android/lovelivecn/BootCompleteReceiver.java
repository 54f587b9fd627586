/*
 * After the device boots, asks PFInterface to reset the app's local notifications.
 */
package klb.android.lovelivecn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import klb.android.GameEngine.PFInterface;

public class BootCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String bootAction = Intent.ACTION_BOOT_COMPLETED;
		// On Android N and later only the locked-boot action matches, so the ordinary boot
		// broadcast is ignored there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			bootAction = Intent.ACTION_LOCKED_BOOT_COMPLETED;
		}
		
		if (action.equals(bootAction)) {
			PFInterface.onResetLocalNotification(context);
		}
	}
}
