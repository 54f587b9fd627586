/*
 * Builds the three upload addresses from the manifest's GLOG_SERVER; init must run before they are
 * read, and GLogStarter.start runs it first. A server value S gives S/glog/record,
 * S/glog/error?appid= and S/glog/anr?appid=.
 */
package com.tellanix.glog;

import android.content.Context;

import com.tellanix.glog.util.Utils;

/**
 * The log server's addresses, from the manifest meta-data GLOG_SERVER. The error and ANR ones are
 * followed by the app id.
 */
public class GLogConfig {
	public static String UPLOAD_URL;
	public static String UPLOAD_ERROR_URL_PREFIX;
	public static String UPLOAD_URL_ANR;

	static void init(Context context) {
		String server = Utils.getMetaData(context, "GLOG_SERVER");
		UPLOAD_URL = server + "/glog/record";
		UPLOAD_ERROR_URL_PREFIX = server + "/glog/error?appid=";
		UPLOAD_URL_ANR = server + "/glog/anr?appid=";
	}
}
