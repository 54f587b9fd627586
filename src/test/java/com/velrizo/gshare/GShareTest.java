/*
 * Drives the share engine and the screen-recording engine inside a Robolectric-built
 * GameEngineActivity. Share tests create a GShareQQEngine for each platform config, call share,
 * and read back the intents the activity was asked to start for a result. Both listeners append
 * every callback as a line to told, so a whole sequence of callbacks can be compared at once.
 * Recording tests control which permissions the shadow application grants. They then feed
 * permission answers and activity results back through the activity and read GRecordEngine's
 * static status, path and screen-size getters.
 */
package com.velrizo.gshare;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;

import com.velrizo.gshare.listener.GShareListener;
import com.velrizo.gshare.listener.GShareRecordListener;
import com.velrizo.gshare.qq.GShareQQEngine;
import com.velrizo.gshare.record.GRecordEngine;
import com.velrizo.gshare.record.RecordService;
import com.velrizo.gshare.share_media.GShareVendorSDKImageMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKMusicMedia;
import com.velrizo.gshare.share_media.GShareWebMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import klb.android.GameEngine.GameEngineActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GShareTest {
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private static final String AUDIO = Manifest.permission.RECORD_AUDIO;
	/**
	 * Every callback of both listeners appends one line here in call order; tests compare the
	 * whole list, so an extra or a missing callback fails them.
	 */
	private final List<String> told = new ArrayList<String>();
	/**
	 * Thumbnail for every media; the music share hands it on as a file, checked through
	 * imageLocalUrl.
	 */
	private final Bitmap thumb = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
	private GShareWebMedia web;
	private GameEngineActivity activity;

	private final GShareListener listener = new GShareListener() {
		@Override
		public void onOpen(GSharePlatformType platformType) {
			told.add("open " + platformType);
		}

		@Override
		public void onComplete(GSharePlatformType platformType) {
			told.add("complete " + platformType);
		}

		@Override
		public void onCancel(GSharePlatformType platformType) {
			told.add("cancel " + platformType);
		}

		@Override
		public void onError(GSharePlatformType platformType, String message) {
			told.add("error " + platformType + " " + message);
		}
	};

	private final GShareRecordListener recordListener = new GShareRecordListener() {
		@Override
		public void onStartRecordSuccess() {
			told.add("started");
		}

		@Override
		public void onStartRecordFailed(String message) {
			told.add("not started " + message);
		}

		@Override
		public void onEndRecordSuccess(String path) {
			told.add("ended " + path);
		}

		@Override
		public void onEndRecordFailed(String message) {
			told.add("not ended " + message);
		}
	};

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(GameEngineActivity.class).setup().get();
		// Registering this package with the shadow package manager makes the share app count as
		// installed; one test removes it to reach the not-installed error.
		PackageInfo qq = new PackageInfo();
		qq.packageName = "com.tencent.mobileqq";
		shadowOf(activity.getPackageManager()).installPackage(qq);
		web = new GShareWebMedia("Live", "Join us", "https://example.com/live", thumb);
	}

	/**
	 * A new engine per call, set up through onCreate with a config holding the platform type and
	 * app id; null and empty ids are tested as error cases.
	 */
	private GShareQQEngine engine(GSharePlatformType platformType, String appId) {
		GShareQQEngine engine = new GShareQQEngine();
		engine.onCreate(activity, new GSharePlatformConfig.GShareQQPlatform(platformType, appId));
		return engine;
	}

	/** the last activity started for a result since the last call (permission requests start one too) */
	private ShadowActivity.IntentForResult started() {
		// Each getNextStartedActivityForResult call consumes one entry, so draining leaves the
		// queue empty for the next call; with nothing queued the loop never runs and null comes
		// back.
		ShadowActivity.IntentForResult last = null;
		for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; )
			last = next;
		return last;
	}

	@Test
	public void webImageAndMusicGoToQQ() {
		GShareQQEngine engine = engine(GSharePlatformType.QQ_PLATFORM, "1101");
		engine.share(activity, web, listener);
		ShadowActivity.IntentForResult webShare = started();
		engine.share(activity, new GShareVendorSDKImageMedia(thumb), listener);
		ShadowActivity.IntentForResult imageShare = started();
		engine.share(activity, new GShareVendorSDKMusicMedia("Song", "New song", "https://example.com/song.mp3", thumb), listener);
		ShadowActivity.IntentForResult musicShare = started();
		assertEquals(10103, webShare.requestCode);
		assertEquals("com.tencent.mobileqq", webShare.intent.getPackage());
		assertEquals(1, webShare.intent.getIntExtra("req_type", 0));
		assertEquals("https://example.com/live", webShare.intent.getStringExtra("targetUrl"));
		assertEquals(5, imageShare.intent.getIntExtra("req_type", 0));
		assertEquals(2, musicShare.intent.getIntExtra("req_type", 0));
		assertEquals("https://example.com/song.mp3", musicShare.intent.getStringExtra("audio_url"));
		// The music thumbnail travels as a local file path, so the bitmap must be on disk when the
		// activity is started.
		assertTrue(new File(musicShare.intent.getStringExtra("imageLocalUrl")).isFile());
		// Each share tells onOpen once and nothing more, since no activity result is delivered
		// here.
		assertEquals(Arrays.asList("open QQ_PLATFORM", "open QQ_PLATFORM", "open QQ_PLATFORM"), told);
	}

	@Test
	public void qzoneTakesWebMediaOnly() {
		GShareQQEngine engine = engine(GSharePlatformType.QZONE_PLATFORM, "1101");
		engine.share(activity, web, listener);
		ShadowActivity.IntentForResult webShare = started();
		assertEquals(10104, webShare.requestCode);
		// On this platform the web thumbnail goes as a one-entry list under imageUrl.
		assertEquals(1, webShare.intent.getStringArrayListExtra("imageUrl").size());
		engine.share(activity, new GShareVendorSDKImageMedia(thumb), listener);
		// The unsupported image share starts nothing, yet told shows open before the error, so
		// onOpen comes before the media check.
		assertNull(started());
		assertEquals(Arrays.asList("open QZONE_PLATFORM", "open QZONE_PLATFORM", "error QZONE_PLATFORM 不支持的媒体类型。"), told);
	}

	@Test
	public void noAppIdNoTencentInstanceOrNoQQIsAnError() {
		// Null and empty app ids each give their own error message, and a valid id fails once the
		// package is removed below.
		engine(GSharePlatformType.QQ_PLATFORM, null).share(activity, web, listener);
		engine(GSharePlatformType.QQ_PLATFORM, "").share(activity, web, listener);
		shadowOf(activity.getPackageManager()).removePackage("com.tencent.mobileqq");
		engine(GSharePlatformType.QQ_PLATFORM, "1101").share(activity, web, listener);
		assertNull(started());
		// None of the three failures tells onOpen; each check ends the share before it is
		// announced.
		assertEquals(Arrays.asList("error QQ_PLATFORM QQ平台暂未设置其APPID相关信息，导致分享失败。",
				"error QQ_PLATFORM 创建Tencent实例失败，当前应用可能未在腾讯QQ接入平台审核通过。", "error QQ_PLATFORM 腾讯QQ未安装。"), told);
	}

	@Test
	public void qqResultsReachTheListener() {
		GShareQQEngine engine = engine(GSharePlatformType.QQ_PLATFORM, "1101");
		engine.share(activity, web, listener);
		// Results arrive through engine.onActivityResult with the share's request code: RESULT_OK
		// gives complete, while RESULT_CANCELED with a null intent gives cancel.
		engine.onActivityResult(10103, Activity.RESULT_OK, new Intent());
		engine.share(activity, web, listener);
		engine.onActivityResult(10103, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("open QQ_PLATFORM", "complete QQ_PLATFORM", "open QQ_PLATFORM", "cancel QQ_PLATFORM"), told);
	}

	@Test
	public void recordingAsksForTheMissingPermissionsAndFailsWithTheDeniedOnes() {
		// Both permissions are missing, so they are asked for together in one request.
		GRecordEngine.startRecord(recordListener);
		ShadowActivity.PermissionsRequest both = shadowOf(activity).getLastRequestedPermission();
		shadowOf(activity.getApplication()).grantPermissions(STORAGE);
		// With storage granted only audio is missing, and the request goes out under another
		// request code.
		GRecordEngine.startRecord(recordListener);
		ShadowActivity.PermissionsRequest audio = shadowOf(activity).getLastRequestedPermission();
		shadowOf(activity.getApplication()).denyPermissions(STORAGE);
		shadowOf(activity.getApplication()).grantPermissions(AUDIO);
		// With audio granted and storage denied, the request code changes again; each set of
		// missing permissions has its own code.
		GRecordEngine.startRecord(recordListener);
		assertEquals(Arrays.asList(STORAGE, AUDIO), Arrays.asList(both.requestedPermissions));
		assertEquals(0xab, both.requestCode);
		assertEquals(0xa9, audio.requestCode);
		assertEquals(0xa7, shadowOf(activity).getLastRequestedPermission().requestCode);
		// Drops the activities started so far, so the started() calls below only see what the
		// permission answers cause.
		started();
		// the answers come back through the activity
		activity.onRequestPermissionsResult(0xab, new String[]{STORAGE, AUDIO}, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		// Both denied: the start fails with one message naming both permissions, and no consent
		// activity is started.
		assertEquals(Arrays.asList("not started 存储权限、录音权限请求失败，录屏结束"), told);
		assertNull(started());
		activity.onRequestPermissionsResult(0xa9, new String[]{AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
		// Granting the one permission asked for moves on to the capture consent activity, which
		// has its own request code.
		assertEquals(0xa5, started().requestCode);
	}

	@Test
	public void grantedCaptureStartsTheForegroundServiceAndStopTellsTheResult() {
		shadowOf(activity.getApplication()).grantPermissions(STORAGE, AUDIO);
		// The service is built here and its binder registered for bindService, so a bind to
		// RecordService reaches this instance.
		RecordService service = Robolectric.buildService(RecordService.class).create().get();
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(activity, RecordService.class), service.onBind(null));
		GRecordEngine.startRecord(recordListener);
		ShadowActivity.IntentForResult consent = started();
		shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
		// Idling the main looper runs whatever accepting the consent queued there, before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("started"), told);
		// Status reads 1 while recording and 0 once stopped or never started.
		assertEquals(1, GRecordEngine.getRecordStatus());
		// The service is started with the file path and the screen size from GRecordEngine's
		// getters as extras.
		Intent recording = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(RecordService.class.getName(), recording.getComponent().getClassName());
		assertEquals(GRecordEngine.getRecordFilePath(), recording.getStringExtra("path"));
		assertTrue(recording.getStringExtra("path").endsWith(".mp4"));
		assertEquals(GRecordEngine.getScreenWidth(), recording.getIntExtra("width", 0));
		assertEquals(GRecordEngine.getScreenHeight(), recording.getIntExtra("height", 0));
		// this service never started recording: the device's media projection is not here
		GRecordEngine.stopRecord();
		assertEquals(Arrays.asList("started", "not ended 录屏结束失败"), told);
		// A failed stop still returns the status to 0.
		assertEquals(0, GRecordEngine.getRecordStatus());
	}

	@Test
	public void aResultForAnotherRequestTellsNothingAndARefusedCaptureFailsTheStart() {
		shadowOf(activity.getApplication()).grantPermissions(STORAGE, AUDIO);
		GRecordEngine.startRecord(recordListener);
		ShadowActivity.IntentForResult consent = started();
		// A result for the unrelated request code 4321 is delivered first and must reach neither
		// listener.
		activity.startActivityForResult(new Intent("other.REQUEST"), 4321);
		shadowOf(activity).receiveResult(started().intent, Activity.RESULT_CANCELED, null);
		assertTrue(told.isEmpty());
		shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
		// Refusing consent fails the start, and no "started" line is ever told.
		assertEquals(Arrays.asList("not started 录屏权限请求失败，录屏结束"), told);
		assertEquals("idle, never granted", 0, GRecordEngine.getRecordStatus());
	}
}
