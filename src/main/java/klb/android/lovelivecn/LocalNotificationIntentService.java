/*
 * Handles one alarm intent: it reports the notification id to PFInterface as expired, builds the
 * local notification from the intent's tag, message and sound name, then releases the wake lock.
 */
package klb.android.lovelivecn;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import klb.android.GameEngine.PFInterface;

public class LocalNotificationIntentService extends IntentService {
	public LocalNotificationIntentService() {
		super(null);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		
		int id = bundle.getInt("id");
		
		PFInterface.onNotificationExpired(getApplicationContext(), id);
		
		String tag = bundle.getString("tag");
		String msg = bundle.getString("msg");
		String soundName = bundle.getString("soundName");
		
		// 알림 생성
		NotificationBuilder.getInstance().buildLocalNotification(this, tag, msg, soundName, id);

		// Must come last, because the wake lock taken by AlarmBroadcastReceiver keeps the device
		// awake until this call.
		AlarmBroadcastReceiver.completeWakefulIntent(intent); 
	}
}
