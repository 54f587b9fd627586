/*
 * Stand-in for the Tencent QQ SDK's entry (the SDK is served by no registry). A share starts the
 * QQ app (a host program, not rebuilt) for a result, with the share's params as extras; the
 * result, handed back through onActivityResultData, reaches the listener kept for that request.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class Tencent {
	private static final String QQ_PACKAGE = "com.tencent.mobileqq";
	private static final int REQUEST_QQ_SHARE = 10103;
	private static final int REQUEST_QZONE_SHARE = 10104;
	private static final Map<Integer, IUiListener> listeners = new HashMap<Integer, IUiListener>();
	private static boolean isPermissionGranted = false;
	private final String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	/**
	 * The user's consent to the SDK; no instance is made without it.
	 */
	public static void setIsPermissionGranted(boolean granted) {
		isPermissionGranted = granted;
	}

	public static Tencent createInstance(String appId, Context context, String authority) {
		if (!isPermissionGranted || TextUtils.isEmpty(appId))
			return null;
		return new Tencent(appId);
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		share(activity, params, listener, REQUEST_QQ_SHARE);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		share(activity, params, listener, REQUEST_QZONE_SHARE);
	}

	private void share(Activity activity, Bundle params, IUiListener listener, int requestCode) {
		listeners.put(requestCode, listener);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage(QQ_PACKAGE);
		intent.putExtras(params);
		intent.putExtra("appid", appId);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Answers the given listener, or when it is null the one kept for the request: onComplete on
	 * RESULT_OK, onCancel otherwise.
	 */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		IUiListener target = listener != null ? listener : listeners.remove(requestCode);
		if (target == null)
			return false;
		if (resultCode == Activity.RESULT_OK)
			target.onComplete(data);
		else
			target.onCancel();
		return true;
	}
}
