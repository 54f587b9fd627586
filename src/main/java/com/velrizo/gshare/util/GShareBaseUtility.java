/*
 * Debug logging under the GShare tag, and the MD5 of the app's signing certificate as 32 lowercase
 * hex digits.
 */
package com.velrizo.gshare.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;

public class GShareBaseUtility {
	public static void doLogger(String message) {
		Log.d("GShare", message);
	}

	/**
	 * @return the hex MD5 of the app's signing certificate, "" when there is none
	 */
	public static String getSignatureMD5(Context context) {
		try {
			// Only the first signature is hashed, and any failure, such as an unknown package,
			// gives "".
			Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (signatures == null || signatures.length == 0)
				return "";
			byte[] digest = MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray());
			// %032x restores the leading zeros that BigInteger drops, so the result is always 32
			// digits long.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			return "";
		}
	}
}
