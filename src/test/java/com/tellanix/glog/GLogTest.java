/*
 * Exercises the log uploader end to end under Robolectric. Record files are written into the
 * record, error and ANR directories, then posted to a local TestServer either by GLogStarter.start
 * or by UploadManager. Each test checks the post's path, its records, and whether the file was
 * removed afterwards. All tests share the UploadManager singleton, which setUp resets so it binds
 * to this test's application. They also share a background thread named GLog, whose work
 * awaitStart waits out before any assertion on server.posts. tearDown stops the server and deletes
 * the traces file, so one test's ANR data cannot reach the next.
 */
package com.tellanix.glog;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import klb.android.GameEngine.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GLogTest {
	/**
	 * The tests expect the ANR code to read this file: writeTraces fills it before each ANR test
	 * and tearDown deletes it after every test.
	 */
	private static final File TRACES = new File("/data/anr/traces.txt");
	/**
	 * The only block whose command line names this app's package; the ANR tests expect it, and
	 * nothing from the other process's block, to be reported.
	 */
	private static final String APP_BLOCK = "----- pid 200 at 2026-12-15 10:00:05 -----\n"
			+ "Cmd line: klb.android.lovelivecn\n"
			+ "\"main\" prio=5 tid=1 Blocked\n"
			+ "----- end 200 -----\n";
	private final Application app = RuntimeEnvironment.getApplication();
	private TestServer server;
	private UploadManager manager;

	@Before
	public void setUp() throws Exception {
		// Lets any GLog thread from the application's own start finish first, so its posts or file
		// removals do not land in this test's counts.
		awaitStart();
		// UploadManager keeps the first context it is given, and each test has a new application
		ReflectionHelpers.setStaticField(UploadManager.class, "instance", null);
		manager = UploadManager.getInstance(app);
		server = new TestServer();
	}

	@After
	public void tearDown() {
		server.stop();
		TRACES.delete();
	}

	/** waits for GLog's start, the app's own included */
	private static void awaitStart() throws InterruptedException {
		// Joins every live thread named GLog, with a ten-second cap on each; with no such thread
		// the loop does nothing.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("GLog"))
				thread.join(10000);
	}

	/**
	 * Writes each record as a line starting with a comma, so two records give ",{a}\n,{b}\n"; the
	 * tests expect these to come back as the elements of one JSON array.
	 */
	private static File record(File dir, String name, String... records) throws IOException {
		StringBuilder content = new StringBuilder();
		for (String record : records)
			content.append(',').append(record).append('\n');
		File file = new File(dir, name);
		Files.write(file.toPath(), content.toString().getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static void writeTraces() throws IOException {
		// Creates the missing parent directories first, since Files.write does not create them and
		// would throw.
		TRACES.getParentFile().mkdirs();
		Files.write(TRACES.toPath(), ("----- pid 100 at 2026-12-15 10:00:00 -----\n"
				+ "Cmd line: com.other.app\n"
				+ "\"main\" prio=5 tid=1 Blocked\n"
				+ "----- end 100 -----\n\n" + APP_BLOCK).getBytes(StandardCharsets.UTF_8));
	}

	/** the records of a post to that path, each checked for its 32-character local_timestamp */
	private static JSONArray posted(String post, String path) throws JSONException {
		// The server keeps each post as the request path, one space and the body, which is why the
		// body starts at path.length() + 1.
		assertTrue(post, post.startsWith(path + " "));
		JSONArray records = new JSONArray(post.substring(path.length() + 1));
		for (int i = 0; i < records.length(); i++)
			assertEquals(32, records.getJSONObject(i).getString("local_timestamp").length());
		return records;
	}

	@Test
	public void startPostsTheRecordFilesOfEachKindAndRemovesThemOn200() throws Exception {
		File plain = record(FileHelper.getRecordDir(app), "r1.log", "{\"event\":\"login\"}", "{\"event\":\"live\"}");
		File error = record(FileHelper.getErrorRecordDir(app), "e1.log", "{\"error\":\"npe\"}");
		File anr = record(FileHelper.getAnrRecordDir(app), "a1.log", "{\"anr\":\"blocked\"}");
		GLogStarter.start(app);
		awaitStart();
		// One post per directory, in the order record, error, ANR; the indexes below rely on that
		// order.
		assertEquals(3, server.posts.size());
		JSONArray records = posted(server.posts.get(0), "/glog/record");
		assertEquals("login", records.getJSONObject(0).getString("event"));
		assertEquals("live", records.getJSONObject(1).getString("event"));
		assertEquals("npe", posted(server.posts.get(1), "/glog/error?appid=lovelivecn").getJSONObject(0).getString("error"));
		assertEquals("blocked", posted(server.posts.get(2), "/glog/anr?appid=lovelivecn").getJSONObject(0).getString("anr"));
		// Every file is gone once its post was accepted.
		assertFalse(plain.exists() || error.exists() || anr.exists());
	}

	@Test
	public void recordIsKeptWhenRefusedAndNothingIsPostedOffline() throws Exception {
		File plain = record(FileHelper.getRecordDir(app), "r2.log", "{\"event\":\"login\"}");
		// With the server refusing, the record is posted once but its file stays.
		server.postStatus = 500;
		manager.uploadRecordsIfNeeded();
		assertEquals(1, server.posts.size());
		assertTrue(plain.exists());
		// With no active network, uploadRecordsIfNeeded posts nothing, so the count stays at one.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		manager.uploadRecordsIfNeeded();
		assertEquals(1, server.posts.size());
	}

	@Test
	public void refusedDirectUploadIsRetriedInTheBackgroundUntilAccepted() throws Exception {
		File anr = record(FileHelper.getAnrRecordDir(app), "a2.log", "{\"anr\":\"blocked\"}");
		server.postStatus = 500;
		// The file name and kind 2 are how the accepted retry finds a2.log in the ANR directory.
		manager.doUpload("http://localhost:8765/glog/retry", 2, "a2.log", "{\"anr\":\"blocked\"}");
		// Two posts: the direct one and one background retry, both refused.
		server.awaitPosts(2);
		assertTrue(anr.exists());
		// a retry posts the content as it was given
		assertEquals("/glog/retry [{\"anr\":\"blocked\"}]", server.posts.get(1));
		server.postStatus = 200;
		// The retry after the switch to 200 carries the same body as the refused one.
		server.awaitPosts(3);
		assertEquals(server.posts.get(1), server.posts.get(2));
		// the accepted retry removes the record
		for (int i = 0; i < 50 && anr.exists(); i++)
			Thread.sleep(100);
		// The loop above waits up to 50 × 100 ms = 5 s for the background thread to remove the
		// file.
		assertFalse(anr.exists());
	}

	@Test
	public void anrReportHoldsTheAppsBlockOnlyAndOnlyOnce() throws Exception {
		writeTraces();
		ReportAnrFile report = new ReportAnrFile(app, app.getPackageName());
		// Expected text is a leading CRLF plus the trimmed block with its newlines turned into
		// CRLF.
		assertEquals("\r\n" + APP_BLOCK.trim().replace("\n", "\r\n"), report.getAnrContent());
		// A second read of unchanged traces gives an empty string, so a block is reported once
		// only.
		assertEquals("", report.getAnrContent());
	}

	@Test
	public void startPostsANewAnrBlockAtOnce() throws Exception {
		writeTraces();
		GLogStarter.start(app);
		awaitStart();
		assertEquals(1, server.posts.size());
		String block = posted(server.posts.get(0), "/glog/anr?appid=lovelivecn").getJSONObject(0).getString("anr");
		assertTrue(block, block.contains("Cmd line: klb.android.lovelivecn") && !block.contains("com.other.app"));
		// The block was posted at once, so no ANR record file is left waiting for upload.
		assertEquals(0, FileHelper.getCanUploadExistsFile(app, 2).size());
	}
}
