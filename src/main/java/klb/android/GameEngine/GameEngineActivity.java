/*
 * Hosts the game and forwards each lifecycle step to KLBExtensionRuntime, calling its before hooks
 * ahead of the framework method and its after hooks once that has run. It also keeps PFInterface
 * told of the current activity and whether the game is in front, starts and stops GRecordEngine,
 * and passes activity and permission results on.
 */
package klb.android.GameEngine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.velrizo.gshare.record.GRecordEngine;

import extension.ShengQu.PermissionCheck;

/**
 * The game's activity. It has no layout: the engine draws. Each lifecycle step reaches the
 * extensions through KLBExtensionRuntime.
 */
public class GameEngineActivity extends Activity {
	static {
		// Runs once when the class loads, so the native library is loaded before any lifecycle
		// method runs.
		System.loadLibrary("GameEngine");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the extensions' hook runs, so they can already reach this activity through
		// PFInterface.
		PFInterface.setActivity(this);
		GRecordEngine.initRecordService(this);
		KLBExtensionRuntime.getInstance().afterOnCreate(this, savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		KLBExtensionRuntime.getInstance().afterOnStart();
	}

	@Override
	protected void onRestart() {
		KLBExtensionRuntime.getInstance().beforeOnRestart();
		super.onRestart();
		KLBExtensionRuntime.getInstance().afterOnRestart();
	}

	@Override
	protected void onResume() {
		KLBExtensionRuntime.getInstance().beforeOnResume();
		super.onResume();
		// Set after super.onResume and cleared in onPause, so getActive is true only while the
		// activity is resumed.
		PFInterface.getInstance().setActive(true);
		KLBExtensionRuntime.getInstance().afterOnResume(this);
	}

	@Override
	protected void onPause() {
		KLBExtensionRuntime.getInstance().beforeOnPause();
		super.onPause();
		PFInterface.getInstance().setActive(false);
		KLBExtensionRuntime.getInstance().afterOnPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		KLBExtensionRuntime.getInstance().afterOnStop();
	}

	@Override
	protected void onDestroy() {
		KLBExtensionRuntime.getInstance().beforeOnDestroy();
		GRecordEngine.destroyRecordService();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An extension returning true takes the result for itself: GRecordEngine, the framework
		// and the after hook never see it.
		if (KLBExtensionRuntime.getInstance().beforeOnActivityResult(this, requestCode, resultCode, data))
			return;
		GRecordEngine.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
		KLBExtensionRuntime.getInstance().afterOnActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Every permission result goes to both GRecordEngine and PermissionCheck, whatever its
		// request code.
		GRecordEngine.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionCheck.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The before hook sees every key event, the back key included, before that key is
		// consumed; returning true covers both its down and up events.
		KLBExtensionRuntime.getInstance().beforeDispatchKeyEvent(event);
		// the back key is the extensions' to handle: the activity does not finish on it by itself
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			return true;
		return super.dispatchKeyEvent(event);
	}
}
