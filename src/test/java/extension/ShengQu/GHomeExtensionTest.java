/*
 * Checks how the GHomeExtension singleton turns SDK events into calls on the game engine and on
 * the GHome SDK object. Both sides are read back as log lines through Logs.of under the tags
 * GameEngine and GHome. launch builds a fresh activity, resets the login flag and the paid state
 * on the two singletons, and clears the shadow log, since both singletons outlive each test. Tests
 * either call the extension's static entry points or set its login fields by hand and run
 * doGhomeLoginCallBack, then compare the whole list of logged lines.
 */
package extension.ShengQu;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.velrizo.sdk.GHome;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import klb.android.GameEngine.GameEngineActivity;
import klb.android.GameEngine.Logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GHomeExtensionTest {
	/**
	 * The same instance in every test, so any field a test sets must be reset in launch.
	 */
	private final GHomeExtension extension = GHomeExtension.getInstance();
	private GameEngineActivity activity;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(GameEngineActivity.class).setup().get();
		extension.b_Logined = false;
		GHome.getInstance().setPaid(false);
		ShadowLog.clear();
	}

	private void grantPhoneState() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	@Test
	public void loginReachesTheEngineWithTicketAndUserId() {
		// Login only stores the result; the engine hears of it when doGhomeLoginCallBack runs,
		// which also clears the pending flag.
		GHomeExtension.Login();
		assertTrue(extension.IsGhomeLoginCallBack());
		extension.doGhomeLoginCallBack();
		assertFalse(extension.IsGhomeLoginCallBack());
		assertTrue(extension.b_Logined);
		// The line holds the code, an empty field, the ticket from the login data and the user id
		// 10001.
		assertEquals(Arrays.asList("logined 0  " + extension.ghomeLoginData.get("ticket") + " 10001"), Logs.of("GameEngine"));
		List<String> ghome = Logs.of("GHome");
		// subList(1, ...) skips the first GHome line, which this test leaves unchecked.
		assertEquals(Arrays.asList("loginArea 1", "showFloatIcon true", "doExtend 1008 {} 0 {}"), ghome.subList(1, ghome.size()));
	}

	@Test
	public void loginCanceledOrNeedingReinit() {
		extension.ghomeLoginMsg = "failed";
		extension.ghomeLoginData = new HashMap<String, String>();
		extension.ghomeLoginCode = -100;
		// Code -100 only tells the engine; -10869611 also initializes the SDK again. Neither sets
		// b_Logined.
		extension.doGhomeLoginCallBack();
		assertEquals(Collections.emptyList(), Logs.of("GHome"));
		extension.ghomeLoginCode = -10869611;
		extension.doGhomeLoginCallBack();
		assertEquals(Arrays.asList("initialize 0 {}"), Logs.of("GHome"));
		// With empty login data every field after the code is blank, hence three trailing spaces.
		assertEquals(Arrays.asList("logined -100   ", "logined -10869611   "), Logs.of("GameEngine"));
		assertFalse(extension.b_Logined);
	}

	@Test
	public void logoutAndWrittenOffTellTheEngine() {
		extension.b_Logined = true;
		GHomeExtension.Logout();
		assertFalse(extension.b_Logined);
		extension.b_Logined = true;
		GHomeExtension.WrittenOff();
		assertFalse(extension.b_Logined);
		assertEquals(Arrays.asList("logouted", "logouted"), Logs.of("GameEngine"));
	}

	@Test
	public void productsOfTypes0And2GoToTheEngineByPrice() throws Exception {
		GHome.getInstance().setProducts(new JSONArray("[{\"product_code\":\"p30\",\"item_name\":\"30 gems\",\"money\":\"30\",\"type\":0},"
				+ "{\"product_code\":\"pass\",\"item_name\":\"pass\",\"money\":\"12\",\"type\":1},"
				+ "{\"product_code\":\"p6\",\"item_name\":\"6 gems\",\"money\":\"6\",\"type\":2},"
				+ "{\"product_code\":\"p12\",\"item_name\":\"12 gems\",\"money\":\"12\",\"type\":0}]"));
		// Type 1 is dropped and the rest are sorted numerically by money, giving 6, 12, 30; the
		// description repeats the item name.
		GHomeExtension.GetProducts("");
		assertEquals(Arrays.asList("clientControlEvent 1 0 ["
				+ "{\"id\":\"p6\",\"title\":\"6 gems\",\"description\":\"6 gems\",\"price\":\"6\"},"
				+ "{\"id\":\"p12\",\"title\":\"12 gems\",\"description\":\"12 gems\",\"price\":\"12\"},"
				+ "{\"id\":\"p30\",\"title\":\"30 gems\",\"description\":\"30 gems\",\"price\":\"30\"}] "), Logs.of("GameEngine"));
	}

	@Test
	public void buyItemNeedsPhoneStateAndTellsPaidOrNot() {
		// Without the phone-state permission the first call only requests it and tells the engine
		// nothing.
		GHomeExtension.BuyItem("gem60", "pond1");
		assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		grantPhoneState();
		GHomeExtension.BuyItem("gem60", "pond1");
		GHome.getInstance().setPaid(true);
		GHomeExtension.BuyItem("gem60", "pond1");
		List<String> engine = Logs.of("GameEngine");
		// Both unpaid calls tell the engine event 5 with the product id; once paid, event 3
		// carries response_data instead.
		assertEquals(Arrays.asList("clientControlEvent 5 0 gem60 0", "clientControlEvent 5 0 gem60 0"), engine.subList(0, 2));
		assertTrue(engine.get(2).startsWith("clientControlEvent 3 0 gem60 { \"response_data\""));
		assertEquals(3, engine.size());
	}

	@Test
	public void roleDataGoesToExtend1003() {
		GHomeExtension.GHomeExData("{\"roleId\":\"r1\"}");
		String extend = Logs.of("GHome").get(0);
		// The role JSON is passed as the data field together with the loginGameRole action.
		assertTrue(extend, extend.startsWith("doExtend 1003 ") && extend.contains("data={\"roleId\":\"r1\"}") && extend.contains("ucAction=loginGameRole"));
	}

	@Test
	public void permissionCheckAsksForPhoneStateThenInitializesGHome() {
		PermissionCheck.Start(activity);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(PermissionCheck.basePermission, request.requestCode);
		// Nothing is initialized until the permission answer arrives.
		assertEquals(Collections.emptyList(), Logs.of("GHome"));
		// the answer comes back through the activity; GHome initializes whatever it is
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals(Arrays.asList("onRequestPermissionsResult 74563695", "initialize 0 {}"), Logs.of("GHome"));
		ShadowLog.clear();
		grantPhoneState();
		PermissionCheck.Start(activity);
		// With the permission already granted, no request or result line appears, only the
		// initialization.
		assertEquals(Arrays.asList("initialize 0 {}"), Logs.of("GHome"));
	}

	@Test
	public void activityFinisherClickFinishesTheActivity() {
		// Null works as the dialog argument for this click.
		new ActivityFinisher(activity).onClick(null, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}
}
