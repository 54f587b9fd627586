/*
 * Maps the three record kinds to folders under the app's files folder and lists or deletes the
 * files in them. The int type picks the folder, and any value other than 1 or 2 falls back to the
 * plain record folder. Deleting a file also drops its entry, keyed by file name, from the
 * glog_records preferences.
 */
package com.tellanix.glog;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The record files, one folder a kind under the app's files: 666 plain records, 1 error records,
 * 2 ANR records. A record file holds one record a line, each a JSON object after one comma.
 */
class FileHelper {
	private static final String RECORD_PREFS = "glog_records";

	static File getRecordDir(Context context) {
		return getDir(context, "record");
	}

	static File getErrorRecordDir(Context context) {
		return getDir(context, "error");
	}

	static File getAnrRecordDir(Context context) {
		return getDir(context, "anr");
	}

	private static File getDir(Context context, String kind) {
		// Kind "anr" gives <files>/glog/anr. mkdirs runs on every call to keep the folder present
		// and does nothing when it already exists.
		File dir = new File(context.getFilesDir(), "glog/" + kind);
		dir.mkdirs();
		return dir;
	}

	private static File getDir(Context context, int fileType) {
		switch (fileType) {
			case 1:
				return getErrorRecordDir(context);
			case 2:
				return getAnrRecordDir(context);
			default:
				return getRecordDir(context);
		}
	}

	static List<String> getCanUploadExistsFile(Context context, int fileType) {
		String[] names = getDir(context, fileType).list();
		// Returns bare file names only, and an empty list when the folder can't be listed; the
		// list from Arrays.asList is fixed in size.
		return names == null ? new ArrayList<String>() : Arrays.asList(names);
	}

	static void removeRecordFilesAndClearSp(Context context, int fileType, String fileName) {
		new File(getDir(context, fileType), fileName).delete();
		// commit writes at once, so the entry is gone before the method returns.
		context.getSharedPreferences(RECORD_PREFS, Context.MODE_PRIVATE).edit().remove(fileName).commit();
	}
}
