/*
 * Runs GameEngineActivity once through its whole lifecycle with external storage reported as
 * mounted; the test passes if no callback throws.
 */
package klb.android.GameEngine;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start (README): Robolectric, standing in for the device, launches the launcher activity and
 * takes it through create, start, resume, pause, stop and destroy. Run with
 * -Drobolectric.logging=stdout to see the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	@Test
	public void launch() {
		// Set before the build, so that code reading the storage state during create sees it
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<GameEngineActivity> controller = Robolectric.buildActivity(GameEngineActivity.class);
		controller.create().start().resume().pause().stop().destroy();
	}
}
