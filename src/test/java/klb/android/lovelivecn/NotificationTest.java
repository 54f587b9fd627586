/*
 * Checks the local and push notification paths under Robolectric. A local notification is set
 * through PFInterface.setLocalNotification, kept as an AlarmManager alarm, and shown by
 * LocalNotificationIntentService once the alarm's broadcast starts it. A push arrives as a
 * JobScheduler job that NotificationJobService turns into a notification. Each test first launches
 * GameEngineActivity, then either leaves it resumed (game active) or pauses it (game in
 * background), because both paths behave differently while the game is active. Reboots are
 * simulated by cancelling alarms and calling BootCompleteReceiver by hand, since nothing clears
 * the shadow alarms otherwise.
 */
package klb.android.lovelivecn;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.file.Files;
import java.nio.file.Paths;

import klb.android.GameEngine.GameEngineActivity;
import klb.android.GameEngine.PFInterface;
import klb.android.GameEngine.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	/**
	 * System services of the test application; Robolectric resets the environment for each test,
	 * so alarms, notifications and jobs start empty.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	private final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final JobScheduler jobScheduler = app.getSystemService(JobScheduler.class);

	/**
	 * setup() runs create, start, postCreate, resume and visible, so the activity comes back in
	 * the foreground; callers pause() it to put the game in the background.
	 */
	private ActivityController<GameEngineActivity> launch() {
		return Robolectric.buildActivity(GameEngineActivity.class).setup();
	}

	/** the alarm goes off: its broadcast reaches AlarmBroadcastReceiver, which starts the service */
	private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
		shadowOf(alarmManager).fireAlarm(alarm);
		// fireAlarm only queues the broadcast; the receiver runs when the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric records a started service instead of running it, so the recorded intent is
		// handed to a built IntentService.
		Intent started = shadowOf(app).getNextStartedService();
		// handleIntent runs onHandleIntent on this thread, so the notification exists once fire
		// returns.
		Robolectric.buildIntentService(LocalNotificationIntentService.class, started).create().handleIntent();
	}

	/**
	 * Takes alternating keys and values, so job("msg", "hi") gives the extras {msg=hi}; an odd
	 * count throws ArrayIndexOutOfBoundsException. The job id is 255, which the retry test looks
	 * up with getPendingJob.
	 */
	private static JobParameters job(String... keysAndValues) {
		PersistableBundle extras = new PersistableBundle();
		for (int i = 0; i < keysAndValues.length; i += 2)
			extras.putString(keysAndValues[i], keysAndValues[i + 1]);
		// The JobParameters constructor is hidden, so it is called by reflection; the argument
		// list must match the Android level Robolectric runs, or callConstructor fails.
		return ReflectionHelpers.callConstructor(JobParameters.class, ClassParameter.from(IBinder.class, null),
				ClassParameter.from(String.class, null), ClassParameter.from(int.class, 255), ClassParameter.from(PersistableBundle.class, extras),
				ClassParameter.from(Bundle.class, null), ClassParameter.from(ClipData.class, null), ClassParameter.from(int.class, 0),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
				ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null), ClassParameter.from(Network.class, null));
	}

	@Test
	public void localNotificationShowsWhenItsAlarmGoesOffAndIsNotSetAgainAtBoot() {
		launch().pause();
		// One minute ahead, so the alarm stays pending until it is fired by hand.
		long when = System.currentTimeMillis() + 60000;
		// "nosuchsound" names no sound; the assertion below shows the notification falls back to
		// the default notification sound.
		PFInterface.setLocalNotification(7, "stamina", "Stamina is full", "nosuchsound", when);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
		assertEquals(when, alarm.triggerAtTime);
		fire(alarm);
		// The notification is posted under the tag given to setLocalNotification, with the given
		// number as its id.
		Notification notification = shadowOf(notificationManager).getNotification("stamina", 7);
		assertEquals("Stamina is full", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
		// Cancelling stands for the alarm having been used up; the boot call must then find
		// nothing to re-arm for a notification already shown.
		alarmManager.cancel(alarm.operation);
		new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
		assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
	}

	@Test
	public void noLocalNotificationWhileTheGameIsActive() {
		launch();
		// Due now and fired at once; with the activity still resumed, the service must post
		// nothing.
		PFInterface.setLocalNotification(8, "event", "Event starts", null, System.currentTimeMillis());
		fire(shadowOf(alarmManager).peekNextScheduledAlarm());
		assertEquals(0, shadowOf(notificationManager).size());
	}

	@Test
	public void bootReArmsOnlyOnTheBootActionOfTheRunningVersion() {
		launch();
		// One hour ahead, so the entry is still in the future when the boot re-arms it.
		long when = System.currentTimeMillis() + 3600000;
		PFInterface.setLocalNotification(9, "daily", "Daily bonus", null, when);
		// a reboot clears the alarms
		alarmManager.cancel(shadowOf(alarmManager).peekNextScheduledAlarm().operation);
		new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull("plain BOOT_COMPLETED is not the boot action from Android N on", shadowOf(alarmManager).peekNextScheduledAlarm());
		new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
		ShadowAlarmManager.ScheduledAlarm rearmed = shadowOf(alarmManager).peekNextScheduledAlarm();
		// The re-armed alarm keeps the original trigger time rather than one counted from the
		// boot, and its intent still carries the message.
		assertEquals(when, rearmed.triggerAtTime);
		assertEquals("Daily bonus", shadowOf(rearmed.operation).getSavedIntent().getStringExtra("msg"));
	}

	@Test
	public void pushJobShowsABigPictureNotificationThatCarriesNid() throws Exception {
		launch().pause();
		TestServer server = new TestServer();
		try {
			// The path is relative to the working directory, so the test must run from the module
			// root; the launcher icon gives the download a real decodable image.
			server.files.put("/push.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png")));
			NotificationJobService service = Robolectric.buildService(NotificationJobService.class).create().get();
			// the image is fetched off the main thread, and the job goes on until it is finished
			assertTrue(service.onStartJob(job("msg", "New song", "title", "Live", "tag", "push", "nid", "n42", "imgUrl", "http://localhost:8765/push.png")));
			// Polls for up to five seconds (100 rounds of 50 ms) until the service calls
			// jobFinished.
			for (int i = 0; i < 100 && !shadowOf(service).getIsJobFinished(); i++)
				Thread.sleep(50);
			// A push is posted under the job's tag, with the app_name string resource id as its
			// notification id.
			Notification notification = shadowOf(notificationManager).getNotification("push", R.string.app_name);
			assertEquals("New song", notification.extras.getString(Notification.EXTRA_TEXT));
			assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
			// The nid from the job extras rides on the tap intent of the notification.
			assertEquals("n42", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("nid"));
			assertTrue(shadowOf(service).getIsJobFinished());
		} finally {
			server.stop();
		}
	}

	@Test
	public void pushWhileActiveIsRescheduledWithOneRetryLessUntilNoneIsLeft() {
		launch();
		NotificationJobService service = Robolectric.buildService(NotificationJobService.class).create().get();
		// retryInterval is in seconds: 30 becomes a minimum latency of 30000 ms, and retryCounter
		// 1 is rescheduled as "0".
		service.onStartJob(job("msg", "New song", "tag", "push", "retryInterval", "30", "retryCounter", "1"));
		JobInfo retry = jobScheduler.getPendingJob(255);
		assertEquals("0", retry.getExtras().getString("retryCounter"));
		assertEquals(30000, retry.getMinLatencyMillis());
		// Clears the rescheduled job so the final assertion sees only what the next two calls
		// schedule.
		jobScheduler.cancelAll();
		// A counter of 0 and a missing counter both leave no retries: neither schedules a job, and
		// since the game is still active nothing is shown.
		service.onStartJob(job("msg", "New song", "tag", "push", "retryInterval", "30", "retryCounter", "0"));
		service.onStartJob(job("msg", "New song", "tag", "push"));
		assertNull(jobScheduler.getPendingJob(255));
		assertEquals(0, shadowOf(notificationManager).size());
	}
}
