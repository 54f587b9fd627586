/*
 * Runs one upgrade in two steps that share static state. A check (InitUpgrade or InitUpgradeAsync)
 * stores the server's version, address, MD5 and size, and startUpdate then downloads that package,
 * verifies it and opens the installer. Network work runs on new threads, and every callback is
 * posted to the UI thread of the activity given to setMainActivity. install can stop to ask for
 * the install permission, and onActivityResult resumes it once that permission is granted.
 */
package com.ralbelio.gameplus.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Asks the upgrade server (the manifest meta-data UPGRADE_SERVER) whether a newer package exists,
 * downloads it into the app's external files folder, checks its MD5 and opens the installer.
 * Check results: 0 no update, 1 forced, 2 optional, 4 the server can't be reached, 5 its answer
 * is not the JSON expected, 6 the package information can't be read, 7 external storage is not
 * mounted.
 */
public class UpgradeUtility {
	/**
	 * Request code of the permission screen, matched again in onActivityResult; 0x7570 is 30064 in
	 * decimal.
	 */
	private static final int INSTALL_PERMISSION_REQUEST_CODE = 0x7570;

	/** the package size in bytes from the last check */
	public static long m_pakSize = 0;
	/**
	 * Target of every posted callback and the activity that install starts from, so it must be set
	 * before InitUpgradeAsync or startUpdate.
	 */
	private static Activity sm_mainActivity = null;
	/**
	 * These three are filled by a check that reports an update and read by startUpdate; a check
	 * answering type 0 leaves the previous values in place.
	 */
	private static String sm_version = null;
	private static String sm_downloadUrl = null;
	private static String sm_md5 = null;

	public static void setMainActivity(Activity activity) {
		sm_mainActivity = activity;
	}

	/**
	 * @return 1 on Wi-Fi, 2 on a mobile network, 0 offline
	 */
	public int checkNetworkStatus(Activity activity, boolean isForce) {
		// Any connected network that is not Wi-Fi, such as mobile or Ethernet, counts as 2.
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return 0;
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	/**
	 * Checks off the calling thread and waits at most timeoutMillis for the answer.
	 */
	public int InitUpgrade(final Context context, int timeoutMillis) {
		// The check runs in a FutureTask on its own thread so that the caller can stop waiting
		// after the timeout.
		FutureTask<Integer> task = new FutureTask<Integer>(new Callable<Integer>() {
			@Override
			public Integer call() {
				return checkUpgrade(context);
			}
		});
		new Thread(task).start();
		int type;
		try {
			// A timeout, an interrupt or an exception thrown by the check all land in the catch
			// and read as 4, the unreachable code: with 3000 ms and a server that answers after 5
			// s, the result is 4.
			type = task.get(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			// cancel(true) interrupts the check's thread.
			task.cancel(true);
			type = 4;
		}
		Log.i("Upgrade", "upgrade check: " + type);
		return type;
	}

	public void InitUpgradeAsync(final Context context, final UpgradeCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The check runs off the UI thread, and only its result is posted back.
				final int type = checkUpgrade(context);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Types 1 and 2 both reach the callback as 1 with "version:url", e.g.
						// "9.7.2:" followed by the address; any code of 3 or more passes through
						// with a text naming it.
						if (type == 0)
							callback.onUpgradeInfoResult(0, "");
						else if (type < 3)
							callback.onUpgradeInfoResult(1, sm_version + ":" + sm_downloadUrl);
						else
							callback.onUpgradeInfoResult(type, "upgrade check failed with code " + type);
					}
				});
			}
		}).start();
	}

	private static int checkUpgrade(Context context) {
		// Storage is checked first, so with no mounted external storage the result is 7 and no
		// request is made; the package would be saved to the external files folder.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return 7;
		String server;
		int versionCode;
		try {
			PackageManager packageManager = context.getPackageManager();
			// A manifest with no meta-data bundle throws here as well and, like an unknown
			// package, gives 6.
			server = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("UPGRADE_SERVER");
			versionCode = packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 6;
		}
		String answer;
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// For a server value S the request is S/upgrade/<package>.json?versionCode=<code>, so
			// the server sees the installed version code. No callback is passed, so no progress is
			// posted while the answer downloads.
			download(server + "/upgrade/" + context.getPackageName() + ".json?versionCode=" + versionCode, body, null);
			// The whole answer is read as UTF-8 before parsing; a failed connection and a non-200
			// status both give 4.
			answer = body.toString("UTF-8");
		} catch (IOException e) {
			return 4;
		}
		try {
			JSONObject info = new JSONObject(answer);
			// A missing or non-numeric type throws JSONException and gives 5.
			int type = info.getInt("type");
			// For any non-zero type all four keys must be present. If one is missing the result is
			// 5, but the keys read before it are already stored.
			if (type != 0) {
				sm_version = info.getString("version");
				sm_downloadUrl = info.getString("url");
				sm_md5 = info.getString("md5");
				m_pakSize = info.getLong("size");
			}
			// The type is returned exactly as the server sent it.
			return type;
		} catch (JSONException e) {
			return 5;
		}
	}

	/**
	 * Copies the answer to url into out, telling the callback of the progress when one is given.
	 */
	private static void download(String url, OutputStream out, final UpgradeCallback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any status other than 200 becomes an IOException, which the check turns into 4 and
			// startUpdate into a failed download.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
			// getContentLength gives -1 when the length is unknown; the size from the check then
			// serves as the total, so progress still has a bound.
			final long total = connection.getContentLength() > 0 ? connection.getContentLength() : m_pakSize;
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[8192];
			long done = 0;
			int count;
			// Progress is posted once per read: a 20000-byte body read in full 8192-byte chunks
			// posts 8192, 16384 and 20000 against a total of 20000.
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
				done += count;
				if (callback != null) {
					// Copied into a final variable so that each posted Runnable reports the count
					// from its own read, not from a later one.
					final long complete = done;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onDownloadChange(complete, total);
						}
					});
				}
			}
			in.close();
		} finally {
			// out is closed here on both success and failure, so callers hand over the stream and
			// must not write to it afterwards.
			out.close();
			connection.disconnect();
		}
	}

	/**
	 * Downloads the package of the last check, checks its MD5 and, when it matches, opens the
	 * installer. The callback is told on the main activity's UI thread.
	 */
	public static void startUpdate(final UpgradeCallback callback) {
		// The file is chosen on the calling thread, from the activity given to setMainActivity;
		// every download overwrites the same upgrade.apk.
		final File file = packageFile(sm_mainActivity);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// All posts go to one UI looper in order, so the callback sees start, progress,
				// finish and the MD5 steps in that order.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onDownloadStart();
					}
				});
				String error = null;
				try {
					// Uses the address stored by the last check that reported an update, so a
					// check must come first.
					download(sm_downloadUrl, new FileOutputStream(file), callback);
				} catch (IOException e) {
					// The exception text becomes the failure message passed to onDownloadFinish.
					error = e.toString();
				}
				final String downloadError = error;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// On success the message is the file's path.
						callback.onDownloadFinish(downloadError == null, downloadError == null ? file.getPath() : downloadError);
						if (downloadError == null)
							callback.onMD5CheckStart();
					}
				});
				// A failed download ends here, with no MD5 check and no install.
				if (downloadError != null)
					return;
				// Hashing stays on this background thread; only the comparison and the install are
				// posted.
				final String md5 = md5Of(file);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Case is ignored, so an upper-case MD5 from the server matches the
						// lower-case hex that md5Of returns.
						boolean matches = md5.equalsIgnoreCase(sm_md5);
						callback.onMD5CheckFinish(matches, matches ? "" : "MD5 " + md5 + " is not " + sm_md5);
						if (matches)
							install(sm_mainActivity);
					}
				});
			}
		}).start();
	}

	/**
	 * The install resumes when the "install unknown apps" permission that install asked for has
	 * been granted.
	 */
	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Nothing happens for other request codes or while the permission is still refused, so a
		// refusal ends the install.
		if (requestCode == INSTALL_PERMISSION_REQUEST_CODE && activity.getPackageManager().canRequestPackageInstalls())
			install(activity);
	}

	private static void install(Activity activity) {
		// from Android O on, an app that targets O needs the user's leave to install packages
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O
				&& !activity.getPackageManager().canRequestPackageInstalls()) {
			// The settings screen opens on this app's own page, and its result returns with
			// INSTALL_PERMISSION_REQUEST_CODE.
			activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())), INSTALL_PERMISSION_REQUEST_CODE);
			return;
		}
		// The authority, the package name plus ".gshare.fileprovider", must belong to a
		// FileProvider of the app whose paths cover the external files folder; otherwise
		// getUriForFile throws.
		Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".gshare.fileprovider", packageFile(activity));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// The read grant lets the installer open the content URI, and NEW_TASK starts the
		// installer in a task apart from the game's.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	private static File packageFile(Context context) {
		// getExternalFilesDir(null) is the app's own folder on external storage, which
		// checkUpgrade requires to be mounted.
		return new File(context.getExternalFilesDir(null), "upgrade.apk");
	}

	private static String md5Of(File file) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0)
				digest.update(buffer, 0, count);
			in.close();
			// BigInteger drops leading zero bytes, so %032x pads back to 32 hex digits; a digest
			// starting with byte 0x0f would otherwise print only 31.
			return String.format("%032x", new BigInteger(1, digest.digest()));
		} catch (IOException | NoSuchAlgorithmException e) {
			// Any read failure gives "", which does not match a non-empty MD5 from the server, so
			// nothing is installed.
			return "";
		}
	}

	private static void runOnUiThread(Runnable runnable) {
		// Every callback of the async calls passes through here, on sm_mainActivity's UI thread.
		sm_mainActivity.runOnUiThread(runnable);
	}
}
