/*
 * Sets up the addresses, then on a thread named GLog turns any ANR text found into a JSON record,
 * stores it in the ANR folder and uploads it. Last, it asks UploadManager to upload the plain,
 * error and ANR records still waiting, in that order.
 */
package com.tellanix.glog;

import android.content.Context;
import android.text.TextUtils;

import com.tellanix.glog.util.GLog;
import com.tellanix.glog.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Started once by the app: off the UI thread, reports a new ANR block at once, then uploads the
 * record files that are waiting.
 */
public class GLogStarter {
	public static void start(Context context) {
		// Only the application context reaches the thread, so the thread holds no activity.
		final Context appContext = context.getApplicationContext();
		GLogConfig.init(appContext);
		new Thread(new Runnable() {
			@Override
			public void run() {
				UploadManager manager = UploadManager.getInstance(appContext);
				String anr = new ReportAnrFile(appContext, appContext.getPackageName()).getAnrContent();
				if (!TextUtils.isEmpty(anr)) {
					try {
						String record = new JSONObject().put("anr", anr).toString();
						// Named after the current time in milliseconds, followed by .log.
						String fileName = System.currentTimeMillis() + ".log";
						FileWriter writer = new FileWriter(new File(FileHelper.getAnrRecordDir(appContext), fileName));
						// Uses the same line form as the other record files: a comma, the JSON
						// object, then a newline.
						writer.write("," + record + "\n");
						writer.close();
						// Type 2 is the ANR kind in FileHelper's numbering, and the file is
						// already on disk when the upload starts.
						manager.doUpload(GLogConfig.UPLOAD_URL_ANR + Utils.getAppIdFromMetaData(appContext), 2, fileName, record);
					} catch (JSONException | IOException e) {
						GLog.w("GLog", "ANR record not written: " + e);
					}
				}
				manager.uploadRecordsIfNeeded();
				manager.uploadErrorRecordsIfNeeded();
				manager.uploadAnrRecordsIfNeeded();
			}
		}, "GLog").start();
	}
}
