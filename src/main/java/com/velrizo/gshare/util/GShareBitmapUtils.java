/*
 * Writes a bitmap to a file as a JPEG at quality 100, replacing any file at that path; write
 * failures are logged through GShareLogUtils, not thrown.
 */
package com.velrizo.gshare.util;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class GShareBitmapUtils {
	/**
	 * Saves the bitmap as a JPEG at path; nothing is written for no bitmap.
	 */
	public static void saveBitmapFile(Bitmap bitmap, String path) {
		if (bitmap == null)
			return;
		try {
			FileOutputStream out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (IOException e) {
			GShareLogUtils.e("save bitmap to " + path + " failed: " + e.getMessage());
		}
	}
}
