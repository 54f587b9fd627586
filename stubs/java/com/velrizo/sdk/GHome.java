/*
 * Stand-in for the GHome SDK (the platform's sign-in, payment and account SDK, which no registry
 * serves and which is not rebuilt here). Each call answers at once through its callback, on the
 * calling thread, and writes one line to android.util.Log under the tag "GHome". Payment answers
 * not paid unless a test's own call to setPaid says otherwise; the product list is the one that a
 * caller gave with setProducts.
 */
package com.velrizo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velrizo.sdk.common.IGHomeApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GHome {
	private static final String TAG = "GHome";
	private static final GHome instance = new GHome();
	private boolean paid = false;
	private JSONArray products = new JSONArray();

	public static GHome getInstance() {
		return instance;
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	public void setProducts(JSONArray products) {
		this.products = products;
	}

	private void answer(String call, int code, String msg, Map<String, String> map, IGHomeApi.Callback callback) {
		Log.i(TAG, call + " " + code + " " + map);
		callback.callback(code, msg, map);
	}

	public void create(Activity activity) { Log.i(TAG, "create"); }

	public void destroy(Activity activity) { Log.i(TAG, "destroy"); }

	public void pause(Activity activity) { Log.i(TAG, "pause"); }

	public void resume(Activity activity) { Log.i(TAG, "resume"); }

	public void start(Activity activity) { Log.i(TAG, "start"); }

	public void stop(Activity activity) { Log.i(TAG, "stop"); }

	public void restart(Activity activity) { Log.i(TAG, "restart"); }

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
	}

	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		Log.i(TAG, "onRequestPermissionsResult " + requestCode);
	}

	public void loginArea(Context context, String areaId, String groupId) {
		Log.i(TAG, "loginArea " + areaId);
	}

	public void showFloatIcon(Context context, boolean show, int position) {
		Log.i(TAG, "showFloatIcon " + show);
	}

	public void doPrivacyAgreement(Activity activity, String appId, IGHomeApi.Callback callback) {
		answer("doPrivacyAgreement", 0, "", new HashMap<String, String>(), callback);
	}

	public void initialize(Activity activity, String appId, IGHomeApi.Callback callback) {
		answer("initialize", 0, "", new HashMap<String, String>(), callback);
	}

	public void login(Context context, IGHomeApi.Callback callback) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", "10001");
		map.put("ticket", UUID.randomUUID().toString().replace("-", ""));
		answer("login", 0, "", map, callback);
	}

	public void logout(Context context, IGHomeApi.Callback callback) {
		answer("logout", 0, "", new HashMap<String, String>(), callback);
	}

	public void writtenOff(Context context, IGHomeApi.Callback callback) {
		answer("writtenOff", 0, "", new HashMap<String, String>(), callback);
	}

	public void pay(Context context, String roleId, String areaId, String pondId, String productId, String count, IGHomeApi.Callback callback) {
		answer("pay " + productId, paid ? 0 : -1, paid ? "paid" : "not paid", new HashMap<String, String>(), callback);
	}

	public void getProductConfig(Context context, IGHomeApi.Callback callback) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			map.put("data", new JSONObject().put("message", products).toString());
		} catch (JSONException ignored) {}
		answer("getProductConfig", 0, "", map, callback);
	}

	public void doExtend(Context context, int id, Map<String, String> params, IGHomeApi.Callback callback) {
		if (id == 1005) {
			// no exit dialog of its own: the game handles the back key
			answer("doExtend 1005", -10869613, "no exit dialog of its own", new HashMap<String, String>(), callback);
			return;
		}
		answer("doExtend " + id + " " + params, 0, "", new HashMap<String, String>(), callback);
	}
}
