/*
 * Shows push notifications through JobScheduler. buildJob packs a string map into a persisted
 * job's extras, and onStartJob unpacks it and builds the notification on a background thread. If
 * the game is active when the job runs, no notification is shown and setRetryNotification
 * reschedules the job with one fewer retry.
 */
package klb.android.lovelivecn;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import java.util.HashMap;
import java.util.Map;

import klb.android.GameEngine.PFInterface;

public class NotificationJobService extends JobService {
	static final int NOTIFICATION_JOB_ID = 255;

	static JobInfo buildJob(Context context, Map<String, String> receive, int terms) {
		// Every job uses id 255, so scheduling a new one replaces any pending notification job.
		JobInfo.Builder builder = new JobInfo.Builder(NOTIFICATION_JOB_ID, new ComponentName(context, NotificationJobService.class.getName()));
		// terms is in seconds, so 30 becomes 30000 ms.
		builder.setMinimumLatency(terms * 1000); // in millis

		builder.setPersisted(true);

		// Map 복사
		PersistableBundle bundle = new PersistableBundle();
		for (String key : receive.keySet())
			bundle.putString(key, receive.get(key));
		builder.setExtras(bundle);

		return builder.build();
	}

	static void setRetryNotification(Context context, Map<String, String> extras) {
		try {
			// A missing or non-numeric retryInterval or retryCounter throws and is swallowed
			// below, so no retry is scheduled.
			int retryInterval = Integer.parseInt(extras.get("retryInterval"));
			if (retryInterval <= 0)
				return;

			int retryCounter = Integer.parseInt(extras.get("retryCounter"));
			if (retryCounter <= 0)
				return;

			// With retryCounter 2 the job is rescheduled carrying 1, then 0. A run that sees 0
			// stops, which gives two retries in all.
			--retryCounter;
			// 카운트 감소
			extras.put("retryCounter", String.valueOf(retryCounter));

			JobInfo jobInfo = buildJob(context, extras, retryInterval);
			JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
			jobScheduler.schedule(jobInfo);
		} catch (Exception e) {
			//NOOP
		}
	}

	@Override
	public boolean onStartJob(final JobParameters params) {
		PersistableBundle bundle = params.getExtras();

		final Map<String, String> extras = new HashMap<>();
		for (String key : bundle.keySet())
			extras.put(key, bundle.getString(key));

		if (PFInterface.getInstance().getActive()) {
			jobFinished(params, false);

			setRetryNotification(this, extras);
			return false;
		}

		// The image is downloaded off the main thread, and the job goes on until the notification is built.
		new Thread(new Runnable() {
			@Override
			public void run() {
				NotificationBuilder.getInstance().buildPushNotification(NotificationJobService.this, extras);
				jobFinished(params, false);
			}
		}).start();

		// Returning true keeps the job running until the thread calls jobFinished.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// Asks the scheduler to reschedule the job if it is stopped early.
		return true;
	}
}
