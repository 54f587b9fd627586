/*
 * Forwards an alarm broadcast, with its extras, to LocalNotificationIntentService under a wake
 * lock that the service releases once it has posted the notification.
 */
package klb.android.lovelivecn;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class AlarmBroadcastReceiver extends WakefulBroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// 알림 서비스 동작
		ComponentName comp = new ComponentName(context.getPackageName(), LocalNotificationIntentService.class.getName());
		startWakefulService(context, intent.setComponent(comp));
		
		setResultCode(Activity.RESULT_OK);
	}
}
