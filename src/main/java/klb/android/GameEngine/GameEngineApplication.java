/*
 * On application start, hands the context to RClassReference, runs the extensions' application
 * hook, then starts GLog's background uploads.
 */
package klb.android.GameEngine;

import android.app.Application;

import com.tellanix.glog.GLogStarter;

public class GameEngineApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// before KLBExtensionRuntime is first touched: its static initializer reads the extension list
		RClassReference.setApplicationContext(this);
		KLBExtensionRuntime.getInstance().afterOnApplicationCreate(this);
		GLogStarter.start(this);
	}
}
