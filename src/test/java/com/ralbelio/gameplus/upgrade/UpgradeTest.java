/*
 * Robolectric tests of the upgrade flow from end to end. Each test serves an upgrade answer and a
 * package from a local TestServer, launches GameEngineActivity, whose launch runs the check
 * through the extensions, and checks the dialogs, toasts and started activities. It also checks
 * what AutoUpgradeCallback passes to the custom callback recorded in told. Downloads run on real
 * threads, so the tests poll with await, which idles the main looper where results are posted.
 */
package com.ralbelio.gameplus.upgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import extension.ShengQu.GHomeExtension;
import klb.android.GameEngine.GameEngineActivity;
import klb.android.GameEngine.Logs;
import klb.android.GameEngine.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	private static final String PACKAGE = "stand-in upgrade package\n";
	private static final String PACKAGE_MD5 = "fa5207e3e90958a8fc5d2d15439aa2d1";
	private static final String PACKAGE_URL = "http://localhost:8765/upgrade/game.apk";
	private TestServer server;
	/**
	 * Each custom callback event as text, e.g. "update <address> 10" or "error 4 unreachable".
	 */
	private final List<String> told = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		network(ConnectivityManager.TYPE_WIFI);
		// GHomeExtension is a singleton kept across tests, so its bUpgadeFinished flag is reset to
		// give each launch a fresh start.
		ReflectionHelpers.setField(GHomeExtension.getInstance(), "bUpgadeFinished", false);
		// FileProvider keeps its roots for good, and each test has a new files folder
		ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<Object, Object>());
		server = new TestServer();
		// The package is served under the path of PACKAGE_URL.
		server.files.put("/upgrade/game.apk", PACKAGE.getBytes(StandardCharsets.UTF_8));
		AutoUpgradeCallback.setCustomCallback(new GApkUpdateCustomCallback() {
			@Override
			public void onNotNeedUpate() {
				told.add("no update");
			}

			@Override
			public void onNeedUpate(String url, int sizeInM) {
				told.add("update " + url + " " + sizeInM);
			}

			@Override
			public void onUpdateError(int code, String message) {
				told.add("error " + code + " " + message);
			}
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void network(int type) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes the given type the connected active network that checkNetworkStatus reads.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private void answer(String json) {
		// This is the path checkUpgrade asks for with the package klb.android.lovelivecn; the
		// versionCode query is not part of the path.
		server.files.put("/upgrade/klb.android.lovelivecn.json", json.getBytes(StandardCharsets.UTF_8));
	}

	private void answer(int type, String md5, long size) {
		// Holds every key checkUpgrade reads for a non-zero type; PACKAGE.length() equals its byte
		// count because the text is ASCII.
		answer("{\"type\":" + type + ",\"version\":\"9.7.2\",\"url\":\"" + PACKAGE_URL + "\",\"size\":" + size + ",\"md5\":\"" + md5 + "\"}");
	}

	private static GameEngineActivity launch() {
		// setup runs create, start and resume, and the tests expect the launch-time check to have
		// run by the time it returns.
		return Robolectric.buildActivity(GameEngineActivity.class).setup().get();
	}

	/** runs the main looper, where the download thread tells its callback, until the condition holds */
	private static void await(Callable<Boolean> condition) throws Exception {
		// At most 100 rounds of 50 ms, about 5 s. It returns without failing when time runs out
		// and leaves the failure to the assertion that follows.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** waits for a dialog with that title other than the one given */
	private static void awaitDialog(final String title, final AlertDialog notThis) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// notThis lets a caller wait for a second dialog with the same title, as after a
				// retry.
				return dialog != null && dialog != notThis && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
			}
		});
		assertEquals(title, String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
	}

	private static Intent awaitInstaller(final GameEngineActivity activity) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// peek leaves the intent queued, and get below then removes it.
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void clickOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the click posted before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void noUpdateFinishesTheUpgradeAtLaunch() {
		// Type 0 means no update.
		answer(0, "", 0);
		launch();
		assertTrue(GHomeExtension.getInstance().IsUpgadeFinished());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void forcedUpdateOnWifiDownloadsChecksAndInstalls() throws Exception {
		// Type 1, with the package's byte count as the size.
		answer(1, PACKAGE_MD5, PACKAGE.length());
		GameEngineActivity activity = launch();
		assertEquals("发现新版本，请更新。", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		clickOk();
		// The wait covers the download thread, the MD5 check and the posted install.
		Intent installer = awaitInstaller(activity);
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals("klb.android.lovelivecn.gshare.fileprovider", installer.getData().getAuthority());
		// The download result toast carries the file path, which is onDownloadFinish's success
		// message.
		assertEquals("下载结果[true],信息[" + activity.getExternalFilesDir(null) + "/upgrade.apk]", ShadowToast.getTextOfLatestToast());
		// The upgrade is not marked finished once an install has started.
		assertFalse(GHomeExtension.getInstance().IsUpgadeFinished());
	}

	@Test
	public void md5MismatchDoesNotInstall() throws Exception {
		answer(1, "00000000000000000000000000000000", PACKAGE.length());
		GameEngineActivity activity = launch();
		clickOk();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("下载结果[true]");
			}
		});
		// The MD5 result is posted after the download toast, so the test waits a little longer and
		// idles again before checking that no installer started.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).peekNextStartedActivity());
	}

	@Test
	public void serverDownOrBadAnswerIsToldAndTheUpgradeIsOver() throws Exception {
		// With the server stopped the connection fails, so the check gives 4 and the upgrade is
		// marked finished.
		server.stop();
		launch();
		assertEquals("内部错误（访问升级接口网络出错）", ShadowToast.getTextOfLatestToast());
		assertTrue(GHomeExtension.getInstance().IsUpgadeFinished());
		// A new server replaces the stopped one; its answer is not JSON, so the check gives 5.
		server = new TestServer();
		answer("not json");
		launch();
		assertEquals("内部错误（JSON格式转换出错）", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autoCallbackOnWifiTellsTheGameAndInstalls() throws Exception {
		// No update at launch, so the launch shows no dialog and the async check below runs alone.
		answer(0, "", 0);
		GameEngineActivity activity = launch();
		// The answer becomes forced after launch, for InitUpgradeAsync's own check.
		answer(1, PACKAGE_MD5, PACKAGE.length());
		UpgradeUtility utility = new UpgradeUtility();
		utility.InitUpgradeAsync(activity, new AutoUpgradeCallback(activity, utility, 1));
		awaitDialog("更新结果检测：", null);
		assertEquals("发现新版本，请点击确定更新。", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		clickOk();
		// A package of a few bytes is 0 whole megabytes.
		assertEquals(Arrays.asList("update " + PACKAGE_URL + " 0"), told);
		assertEquals(Intent.ACTION_VIEW, awaitInstaller(activity).getAction());
	}

	@Test
	public void autoCallbackOnMobileOverTheThresholdAsksThenRetriesAFailedDownload() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE);
		GameEngineActivity activity = launch();
		UpgradeUtility utility = new UpgradeUtility();
		// a package of a gigabyte or more is counted in M too
		UpgradeUtility.m_pakSize = 1536L * 1024 * 1024;
		// Called directly with result 1 and no check, so the size used is the m_pakSize set above.
		new AutoUpgradeCallback(activity, utility, 2).onUpgradeInfoResult(1, "9.7.2:" + PACKAGE_URL);
		assertEquals("当前您处于移动网络，更新内容大于10M,请确认处于WiFi环境下或点击下载", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// Exactly 10 MiB, 10485760 bytes, still brings up the dialog and is reported as 10.
		UpgradeUtility.m_pakSize = 10 * 1024 * 1024;
		// With the package no longer served, the download fails.
		server.files.remove("/upgrade/game.apk");
		new AutoUpgradeCallback(activity, utility, 2).onUpgradeInfoResult(1, "9.7.2:" + PACKAGE_URL);
		assertEquals("当前您处于移动网络，更新内容大于10M,请确认处于WiFi环境下或点击下载", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		clickOk();
		assertEquals(Arrays.asList("update " + PACKAGE_URL + " 10"), told);
		awaitDialog("文件下载出错", null);
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		// OK on the failure dialog downloads again, and the second failure shows a new dialog.
		clickOk();
		awaitDialog("文件下载出错", failed);
	}

	@Test
	public void autoCallbackErrorResultTellsTheGame() {
		GameEngineActivity activity = launch();
		// Result 4 and its message go to the dialog and, after OK, unchanged to onUpdateError.
		new AutoUpgradeCallback(activity, new UpgradeUtility(), 1).onUpgradeInfoResult(4, "unreachable");
		assertEquals("错误类型：[4],错误消息[unreachable]", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		clickOk();
		assertEquals(Arrays.asList("error 4 unreachable"), told);
	}

	@Test
	public void installWaitsForTheUnknownAppsGrantThatComesBackThroughTheActivity() throws Exception {
		answer(1, PACKAGE_MD5, PACKAGE.length());
		GameEngineActivity activity = launch();
		// Targeting O makes install ask for the unknown-apps permission first; the settings intent
		// also needs the runner's SDK to be O or later.
		activity.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.O;
		clickOk();
		Intent ask = awaitInstaller(activity);
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
		// Granting before the result comes back lets onActivityResult resume the install.
		shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
		shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		// The logged request code 30064 is 0x7570, and -1 is RESULT_OK.
		assertTrue(Logs.of("GHome").contains("onActivityResult 30064 -1"));
	}

	@Test
	public void versionResultOnWifiAsksOnce() {
		GameEngineActivity activity = launch();
		new AutoUpgradeCallback(activity, new UpgradeUtility(), 1).onUpgradeInfoResultWithVersion(1, "9.7.2:" + PACKAGE_URL, 2112171395);
		// Only the number of shown dialogs is checked, not their text.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void versionResultOnMobileBelowTheThresholdUpdatesWithoutAsking() throws Exception {
		answer(1, PACKAGE_MD5, PACKAGE.length());
		GameEngineActivity activity = launch();
		// With 2 and a package of a few bytes, under the threshold, the update is reported and
		// installed without any dialog.
		new AutoUpgradeCallback(activity, new UpgradeUtility(), 2).onUpgradeInfoResultWithVersion(1, "9.7.2:" + PACKAGE_URL, 2112171395);
		assertEquals(Arrays.asList("update " + PACKAGE_URL + " 0"), told);
		assertEquals(Intent.ACTION_VIEW, awaitInstaller(activity).getAction());
	}
}
