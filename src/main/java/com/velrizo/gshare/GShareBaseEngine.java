/*
 * Lifecycle of one sharing engine: onCreate receives the platform's settings, share sends one
 * media item and reports through the listener, and onActivityResult receives the activity results
 * passed on to it.
 */
package com.velrizo.gshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.velrizo.gshare.listener.GShareListener;
import com.velrizo.gshare.share_media.GShareBaseMedia;

/**
 * One sharing platform's engine.
 */
public abstract class GShareBaseEngine {
	public abstract void onCreate(Context context, GSharePlatformConfig.GSharePlatform platformConfig);

	public abstract void share(Activity activity, GShareBaseMedia media, GShareListener shareListener);

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
