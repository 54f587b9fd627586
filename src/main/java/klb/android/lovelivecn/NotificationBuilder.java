/*
 * Builds and posts the game's status-bar notifications, either for local alarms or for push
 * messages given as a key-value map. Both paths share getBuilder for the icon, title, high
 * priority and a tap intent that opens GameEngineActivity. Each then attaches a sound found by
 * name among the app's raw resources, falls back to the default notification sound, and posts
 * through NotificationManager. Local notifications are dropped while PFInterface reports the game
 * as active, and push notifications may add a downloaded image.
 */
package klb.android.lovelivecn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import klb.android.GameEngine.GameEngineActivity;
import klb.android.GameEngine.PFInterface;
import klb.android.GameEngine.RClassReference;

public class NotificationBuilder {
	private static NotificationBuilder instance;
	/**
	 * Lazily creates the one shared instance on the first call.
	 */
	public static NotificationBuilder getInstance() {
		if (instance == null)
			instance = new NotificationBuilder();
		return instance;
	}
	
	private NotificationBuilder() {
	}
	
	/**
	 * Returns null, after logging, if opening the connection, reading or decoding throws.
	 * BitmapFactory also yields null for data it cannot decode.
	 */
	private Bitmap getBitmapFromURL(String urlStr) {
		Bitmap bitmap = null;
		
		try {
			URL url = new URL(urlStr);
			URLConnection conn = url.openConnection();
			InputStream is = conn.getInputStream();
			
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		}catch(Exception e) {
			Log.d("TEST_RICH", e.toString());
		}
		
		return bitmap;
	}
	
	private NotificationCompat.Builder getBuilder(Context context, int id, String nid) {
		String title = RClassReference.getAppName(context.getApplicationContext());
		int icLauncher = RClassReference.getICLauncher();
		
		Intent notificationIntent = new Intent(context, GameEngineActivity.class);
		if (id == 65535 && nid != null) {
			// 푸시 알림인 경우 65535 사용, nid 정보 전달
			notificationIntent.putExtra("nid", nid);
		}

		// The id doubles as the request code, and FLAG_UPDATE_CURRENT replaces the extras of an
		// existing PendingIntent with the same code, so each push (code 65535) carries the latest
		// nid.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		long when = System.currentTimeMillis();
		// 알림바 설정
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(icLauncher)
				.setContentTitle(title)
				.setWhen(when)
				.setPriority(Notification.PRIORITY_HIGH)
				.setAutoCancel(true)
				.setColor(0xf9639d);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			builder.setVibrate(new long[] {});
		builder.setVisibility(Notification.VISIBILITY_PUBLIC);
		builder.setContentIntent(contentIntent);
		
		return builder;
	}
	

	public void buildLocalNotification(Context context, String tag, String msg, String soundName, int id) {
		// While the game reports itself active, the local notification is not shown at all.
		if (PFInterface.getInstance().getActive())
			return;

		NotificationCompat.Builder builder = getBuilder(context, id, null);
		builder.setContentText(msg);

        Notification notification = builder.build();
        // Routes the sound through the music stream rather than the notification stream.
        notification.audioStreamType = AudioManager.STREAM_MUSIC;
        // 알림 소리 설정
		if (soundName != null) {
			Uri uri = null;

			boolean find = false;
			int resId = 0;
			try {
				// Looks up a static int field named after the sound in the app's generated R.raw
				// class, such as R.raw.alarm for "alarm". Its value is the resource id used in the
				// android.resource path below.
				Class<?> rClass = Class.forName(context.getApplicationContext().getPackageName() + ".R$raw");
				Field field = rClass.getField(soundName);
				
				resId = field.getInt(null);
				find = true;
			}catch(Exception e) {
				//NOOP
			}

			if (find) {
				String soundPath = "android.resource://" + context.getApplicationContext().getPackageName() + "/" + resId;
				Log.d("TEST_NOTIFICATION", "soundPath = " + soundPath);

				uri = Uri.parse(soundPath);
			}
			else {
				// An unknown name or any reflection failure falls back to the system's default
				// notification sound. A null soundName leaves the sound unset.
				uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			}

            notification.sound = uri;
		}

        // 알림 표시
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag and the id together identify the notification, so repeating both replaces the
        // one already shown.
        manager.notify(tag, id, notification);
	}
	
	public void buildPushNotification(Context context, Map<String, String> map) {
		// A null or empty payload posts nothing.
		if (map == null || map.size() <= 0)
			return;
		
		String nid = map.get("nid");

		// 65535 marks a push for getBuilder, which then puts nid into the tap intent's extras.
		NotificationCompat.Builder builder = getBuilder(context, 65535, nid);
		
		String msg = map.get("msg");
		String imgURL = map.get("imgUrl");
		String tag = map.get("tag");
		String snd = map.get("snd");
		String title = map.get("title");
		
		builder.setContentText(msg);
		// Downloads the image on the calling thread, which must not be the main thread. A null
		// result keeps the standard style.
		Bitmap bmp = getBitmapFromURL(imgURL);
				
		if (bmp != null) {			
			builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmp).setBigContentTitle(title).setSummaryText(msg));	
		}

        Notification notification = builder.build();
        notification.audioStreamType = AudioManager.STREAM_MUSIC;

        // Uses the same raw-resource lookup and default-sound fallback as local notifications,
        // keyed by the payload's snd value.
        if (snd != null) {
			Uri uri = null;

			boolean find = false;
			int resId = 0;
			try {
				Class<?> rClass = Class.forName(context.getApplicationContext().getPackageName() + ".R$raw");
				Field field = rClass.getField(snd);
				
				resId = field.getInt(null);
				find = true;
			}catch(Exception e) {
				//NOOP
			}

			if (find) {
				String soundPath = "android.resource://" + context.getApplicationContext().getPackageName() + "/" + resId;
				Log.d("TEST_NOTIFICATION", "soundPath = " + soundPath);

				uri = Uri.parse(soundPath);
			}
			else {
				uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			}

            notification.sound = uri;
		}

        // 알림 표시
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Unlike local notifications, the id passed here comes from RClassReference.getAppName().
        // 65535 was only the PendingIntent request code.
        manager.notify(tag, RClassReference.getAppName(), notification);
	}
}
