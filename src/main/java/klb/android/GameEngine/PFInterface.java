/*
 * A single shared instance plus static members link the engine and the activity.
 * GameEngineActivity sets the activity and the active flag, the engine is called through the
 * native methods, and local notifications are stored by id as JSON and scheduled as alarms that
 * AlarmBroadcastReceiver receives. onResetLocalNotification schedules every kept notification
 * again, and onNotificationExpired drops one.
 */
package klb.android.GameEngine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import klb.android.lovelivecn.AlarmBroadcastReceiver;

/**
 * The bridge between the engine and Android: the running activity, whether the game is active,
 * the calls into the engine, and local notifications, which are kept in SharedPreferences until
 * they expire so that a reboot can set their alarms again. They are kept in device-protected
 * storage: the boot action from Android N on comes before the user unlocks the device.
 */
public class PFInterface {
	private static final String LOCAL_NOTIFICATION_PREFS = "local_notification";
	private static PFInterface instance = new PFInterface();
	/**
	 * Static, so getActivity and the instance's getContext return the same activity; it stays null
	 * until GameEngineActivity.onCreate sets it.
	 */
	private static GameEngineActivity activity;
	private boolean active = false;

	public static PFInterface getInstance() {
		return instance;
	}

	static void setActivity(GameEngineActivity gameEngineActivity) {
		activity = gameEngineActivity;
	}

	public static GameEngineActivity getActivity() {
		return activity;
	}

	public GameEngineActivity getContext() {
		return activity;
	}

	void setActive(boolean isActive) {
		active = isActive;
	}

	public boolean getActive() {
		return active;
	}

	public native void clientControlEvent(int type, int code, String data, String extra);

	public native void inputDeviceKey(int type, char key);

	/**
	 * Called by the engine: shows a notification at triggerAtMillis (wall-clock time).
	 */
	public static void setLocalNotification(int id, String tag, String msg, String soundName, long triggerAtMillis) {
		// Needs the activity to be set first; the application context is used so that the
		// preferences and the alarm don't hold the activity.
		Context context = activity.getApplicationContext();
		try {
			// JSONObject.put with a null value stores nothing, so a null tag, message or sound is
			// simply absent, and optString later gives back null.
			JSONObject kept = new JSONObject().put("tag", tag).put("msg", msg).put("soundName", soundName).put("when", triggerAtMillis);
			// Keyed by the id as text, so setting the same id again replaces the kept entry, just
			// as it replaces the alarm.
			keptNotifications(context).edit().putString(String.valueOf(id), kept.toString()).commit();
		} catch (JSONException ignored) {}
		setAlarm(context, id, tag, msg, soundName, triggerAtMillis);
	}

	public static void onNotificationExpired(Context context, int id) {
		keptNotifications(context).edit().remove(String.valueOf(id)).commit();
	}

	public static void onResetLocalNotification(Context context) {
		SharedPreferences prefs = keptNotifications(context);
		for (String key : prefs.getAll().keySet()) {
			try {
				JSONObject kept = new JSONObject(prefs.getString(key, ""));
				// An entry without a when value is skipped. A trigger time already past makes
				// AlarmManager fire at once.
				setAlarm(context, Integer.parseInt(key), kept.optString("tag", null), kept.optString("msg", null), kept.optString("soundName", null), kept.getLong("when"));
			} catch (JSONException ignored) {}
		}
	}

	private static SharedPreferences keptNotifications(Context context) {
		return context.createDeviceProtectedStorageContext().getSharedPreferences(LOCAL_NOTIFICATION_PREFS, Context.MODE_PRIVATE);
	}

	private static void setAlarm(Context context, int id, String tag, String msg, String soundName, long triggerAtMillis) {
		Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
		intent.putExtra("id", id);
		intent.putExtra("tag", tag);
		intent.putExtra("msg", msg);
		intent.putExtra("soundName", soundName);
		// The id is the request code and FLAG_UPDATE_CURRENT refreshes the extras, so each id has
		// one pending alarm: setting id 3 twice leaves only the second time and text.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP counts in wall-clock time and wakes the device when the alarm fires.
		alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
	}
}
