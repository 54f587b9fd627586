/*
 * Covers the game activity's wiring under Robolectric. It checks lifecycle forwarding to
 * PFInterface and the GHome SDK, the back key going to the engine, and the install-referrer
 * hand-off in KLBExtensionRuntime. It also covers the MovieTextureWrapper playback state on a
 * shadowed MediaPlayer and SkuDetails price formatting. KLBExtensionRuntime keeps static flags, so
 * tests set those they rely on before acting. Engine and SDK calls are checked as log lines
 * through Logs.of.
 */
package klb.android.GameEngine;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import extension.ShengQu.GHomeExtension;
import klb.android.GameEngine.billing.util.SkuDetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@Test
	public void launchReachesGHomeThroughTheExtensionRuntime() {
		ActivityController<GameEngineActivity> controller = Robolectric.buildActivity(GameEngineActivity.class).setup();
		// The activity registers itself with PFInterface during setup and counts as active until
		// pause.
		assertSame(controller.get(), PFInterface.getActivity());
		assertTrue(PFInterface.getInstance().getActive());
		assertTrue(GHomeExtension.getInstance().IsGhomeInited());
		controller.pause();
		assertFalse(PFInterface.getInstance().getActive());
		controller.stop().restart().destroy();
		// The privacy agreement and initialize follow create, then each lifecycle step adds one
		// line; restart is followed by a second start.
		assertEquals(Arrays.asList("create", "doPrivacyAgreement 0 {}", "initialize 0 {}", "start", "resume", "pause", "stop", "restart", "start", "destroy"), Logs.of("GHome"));
	}

	@Test
	public void backKeyGoesToTheEngineAndDoesNotFinish() {
		GameEngineActivity activity = Robolectric.buildActivity(GameEngineActivity.class).setup().get();
		// The down event is consumed, and the down-up pair gives one engine line only.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(Arrays.asList("inputDeviceKey 1 3"), Logs.of("GameEngine"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void installReferrerIsKeptUntilTheApplicationIsCreated() {
		KLBExtensionRuntime runtime = KLBExtensionRuntime.getInstance();
		// Marks the application as not created yet, so the broadcast must be kept.
		KLBExtensionRuntime.isApplicationCreated = false;
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test"));
		// Idling delivers the broadcast to the runtime's receiver.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(KLBExtensionRuntime.isNeedInstallReferrer);
		assertEquals("utm_source=test", runtime.intent_.getStringExtra("referrer"));
		runtime.afterOnApplicationCreate(RuntimeEnvironment.getApplication());
		assertTrue(KLBExtensionRuntime.isApplicationCreated);
		// afterOnApplicationCreate hands the kept referrer on and clears the flag.
		assertFalse("handed on once", KLBExtensionRuntime.isNeedInstallReferrer);
	}

	@Test
	public void anEmptyExtensionSettingReachesNoExtensionAndStillEndsTheReferrerWait() {
		final Application app = RuntimeEnvironment.getApplication();
		// Every string resource reads as empty, and the wrapper returns itself as application
		// context, so RClassReference only ever sees these resources.
		final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
			@Override
			public String getString(int id) {
				return "";
			}
		};
		RClassReference.setApplicationContext(new ContextWrapper(app) {
			@Override
			public Context getApplicationContext() {
				return this;
			}

			@Override
			public Resources getResources() {
				return resources;
			}
		});
		// A runtime made through its constructor, so it reads the empty setting instead of being
		// the shared instance.
		KLBExtensionRuntime runtime = ReflectionHelpers.callConstructor(KLBExtensionRuntime.class);
		KLBExtensionRuntime.isApplicationCreated = false;
		runtime.onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER"));
		runtime.afterOnApplicationCreate(app);
		runtime.afterOnPause();
		assertTrue(KLBExtensionRuntime.isApplicationCreated);
		assertFalse(KLBExtensionRuntime.isNeedInstallReferrer);
		// No extension is reached, so the SDK logs nothing, yet the referrer wait still ends.
		assertTrue(Logs.of("GHome").isEmpty());
	}

	@Test
	public void movieWaitsPausedThenPlaysPausesAndEnds() {
		String path = "/sdcard/opening.mp4";
		// Gives the shadow player a 1000 ms length for this path, so it can prepare and play to
		// its end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		MovieTextureWrapper movie = new MovieTextureWrapper();
		// With width 640 and height 360, getInfo(0) and getInfo(1) return those values, while 4
		// reads 1 and 6 reads 0 before any play.
		assertTrue(movie.createMovie(path, 1, 640, 360));
		assertEquals(640f, movie.getInfo(0), 0f);
		assertEquals(360f, movie.getInfo(1), 0f);
		assertEquals(1f, movie.getInfo(4), 0f);
		assertEquals(0f, movie.getInfo(6), 0f);
		movie.resetLoop();
		// Two seconds pass without setPlay, and the movie stays unfinished.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertFalse("held paused after the first seek", movie.m_finished);
		movie.setPlay();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		movie.setPause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertFalse(movie.m_finished);
		movie.setPlay();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// 500 ms played, a 2 s pause adds nothing, then 600 ms more gives 1100 ms, past the 1000
		// ms length.
		assertTrue(movie.m_finished);
		// a decoded frame's transform flips it upside down: top is t=1, bottom t=0
		movie.m_renderTexture = new SurfaceTexture(1) {
			@Override
			public void updateTexImage() {
			}

			@Override
			public void getTransformMatrix(float[] mtx) {
				// With m[5] = -1 and m[13] = 1, y maps to 1 - y, so getInfo(2) to getInfo(5) read
				// 0, 1, 1, 0.
				System.arraycopy(new float[]{1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1}, 0, mtx, 0, 16);
			}
		};
		movie.updateTexture();
		assertEquals(Arrays.asList(0f, 1f, 1f, 0f), Arrays.asList(movie.getInfo(2), movie.getInfo(3), movie.getInfo(4), movie.getInfo(5)));
		movie.close();
		// After close, getInfo(0) reads 1 and movieID is -1.
		assertEquals(1f, movie.getInfo(0), 0f);
		assertEquals(-1, movie.movieID);
	}

	@Test
	public void movieAskedToPlayBeforeItsFirstSeekCompletesPlays() {
		String path = "/sdcard/event.mp4";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		MovieTextureWrapper movie = new MovieTextureWrapper();
		// Play is asked for right after resetLoop, before the first seek completes, and the movie
		// must still play to its end within 2 s.
		assertTrue(movie.createMovie(path, 2, -1, -1));
		movie.resetLoop();
		movie.setPlay();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(movie.m_finished);
	}

	@Test
	public void skuPriceFromMicros() throws Exception {
		// Micros divided by one million with six decimals: 1990000 gives 1.990000 and 990000 gives
		// 0.990000.
		assertEquals("1.990000", new SkuDetails("{\"productId\":\"gem\",\"price_amount_micros\":\"1990000\"}").getPriceAmount());
		assertEquals("0.990000", new SkuDetails("{\"productId\":\"gem\",\"price_amount_micros\":\"990000\"}").getPriceAmount());
	}
}
