/*
 * Robolectric tests of the first-run guide and the main screen. Each starts from Host.phone(), so
 * the servers, Wi-Fi, location and app statics are fresh. Most tests open the main screen through
 * mainScreen, which waits for the first discovery, and then read config's static device lists or
 * the views. Tests that change server state restore it in finally blocks, so later tests see the
 * usual devices.
 */
package com.belrifen.remo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The guide and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void setUp() throws Exception {
		Host.phone();
	}

	/** A finger moving from fromX to toX across the screen, as the touch screen reports it. */
	static void swipe(Activity activity, float fromX, float toX) {
		// Sends one down event, three moves at quarter steps, and one up event 40 ms later, all at
		// y 300. For 400 to 100 the step is -75, so the moves land at 325, 250 and 175.
		long t = SystemClock.uptimeMillis();
		float step = (toX - fromX) / 4;
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		for (int i = 1; i <= 3; i++) {
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
					fromX + step * i, 300, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	@Test
	public void guideSwipesFourPagesAndStartOpensMainScreenOnce() {
		Activity guide = Robolectric.buildActivity(StartPageActivity.class).setup().get();
		ViewFlipper flipper = guide.findViewById(R.id.ViewFlipper01);
		swipe(guide, 100, 400);
		// A rightward swipe on the first page stays on page 0.
		assertEquals("no page before the first", 0, flipper.getDisplayedChild());
		// Four leftward swipes expect pages 1, 2, 3 and then 3 again, because Math.min caps the
		// expected index at the last page.
		for (int i = 1; i <= 4; i++) {
			swipe(guide, 400, 100);
			assertEquals(Math.min(i, 3), flipper.getDisplayedChild());
		}
		swipe(guide, 400, 100);
		assertEquals("no page after the last", 3, flipper.getDisplayedChild());
		// A 10-pixel move, in steps of -2.5, must not turn the page.
		swipe(guide, 400, 390);
		assertEquals("a short move is no swipe", 3, flipper.getDisplayedChild());
		swipe(guide, 100, 400);
		assertEquals(2, flipper.getDisplayedChild());
		// Page 2 has a start button, but it is hidden. Only the last page's button is shown and
		// clickable.
		assertFalse(flipper.getChildAt(2).findViewById(R.id.startbtn).isShown());
		swipe(guide, 400, 100);

		// performClick returns true only when a listener handled the click.
		assertTrue(flipper.getChildAt(3).findViewById(R.id.startbtn).performClick());
		Intent next = shadowOf(guide).getNextStartedActivity();
		assertEquals(AppCtrlActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(guide.isFinishing());

		// A second launch skips the guide: it forwards to the main screen and finishes at once. So
		// the first Start was remembered beyond the Activity that received it.
		Activity again = Robolectric.buildActivity(StartPageActivity.class).setup().get();
		assertEquals(AppCtrlActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	/** Starts the main screen and lets the first discovery finish. */
	static AppCtrlActivity mainScreen() throws InterruptedException {
		AppCtrlActivity main = Robolectric.buildActivity(AppCtrlActivity.class).setup().get();
		// mainpage becoming visible marks the end of discovery. The 20 s limit covers the real
		// network calls to the servers.
		Host.until(() -> main.findViewById(R.id.mainpage).getVisibility() == View.VISIBLE, 20000);
		return main;
	}

	@Test
	public void weatherAndPlaceOfTheLastKnownLocation() throws Exception {
		AppCtrlActivity main = mainScreen();
		TextView temp = main.findViewById(R.id.texttemp);
		// Waits until the weather request fills in the current temperature. The range and the
		// place are asserted only after that.
		Host.until(() -> temp.getText().toString().equals("11℃"), 15000);
		assertEquals("10℃~13℃", ((TextView) main.findViewById(R.id.texttemprange)).getText().toString());
		assertEquals("London", ((TextView) main.findViewById(R.id.textlocation)).getText().toString());
		assertEquals("Westminster", ((TextView) main.findViewById(R.id.sublocation)).getText().toString());
		// Weather id 500 must select the w10d icon, and the weather thread field must be null once
		// the update is done.
		assertEquals(500, config.weatherid);
		assertEquals(R.drawable.w10d,
				shadowOf(((ImageView) main.findViewById(R.id.imageweather)).getDrawable()).getCreatedFromResId());
		assertEquals(null, config.weathThread);
	}

	@Test
	public void backAsksBeforeQuitting() throws Exception {
		AppCtrlActivity main = mainScreen();
		// onKeyDown consumes Back by returning true, and shows a quit dialog instead of finishing.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(main.getString(R.string.quitapp), shadowOf(ask).getMessage().toString());
		// The negative button keeps the app open. After the positive button the Activity finishes,
		// possibly later, hence the wait.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until(main::isFinishing, 2000);
	}

	@Test
	public void settingsLanguageFeedbackAndSmartLink() throws Exception {
		AppCtrlActivity main = mainScreen();
		main.OnConfig(null);
		Intent open = shadowOf(main).getNextStartedActivity();
		configActivity settings = (configActivity) Robolectric.buildActivity(configActivity.class, open).setup().get();

		// Without a login, feedback only shows the needlogin toast and opens nothing.
		settings.OnFeedToUs(null);
		assertEquals(settings.getString(R.string.needlogin), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(settings).getNextStartedActivity());

		settings.OnSmartLink(null);
		assertEquals(SmartConfigActivityDemo.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		settings.OnLanguage(null);
		AlertDialog choose = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The language dialog offers five choices. Item 2 gives German, and confirming it finishes
		// the main screen.
		assertEquals(5, choose.getListView().getAdapter().getCount());
		shadowOf(choose).clickOnItem(2);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until(main::isFinishing, 2000);

		// A new main screen shows the chosen language in its configuration and its strings.
		AppCtrlActivity next = Robolectric.buildActivity(AppCtrlActivity.class).setup().get();
		assertEquals("de", next.getResources().getConfiguration().locale.getLanguage());
		assertEquals("App beenden?", next.getString(R.string.quitapp));
	}

	/**
	 * Linear search by m_id that returns null when no device has that id. Callers check for null
	 * inside waits before dereferencing.
	 */
	static config.hswitch find(java.util.List<config.hswitch> list, String id) {
		for (config.hswitch dev : list)
			if (dev.m_id.equals(id))
				return dev;
		return null;
	}

	@Test
	public void discoveryEnablesTheFourKindsAndKeepsForeignIdsOut() throws Exception {
		AppCtrlActivity main = mainScreen();
		// All four device-kind buttons are enabled after discovery.
		for (int id : new int[] {R.id.swbtn, R.id.spbtn, R.id.srbtn, R.id.ipcbtn})
			assertTrue(main.findViewById(id).isEnabled());
		// Expects two switches with their own URLs and m_num values of 6 and 1, plus one device
		// each in sr, sp and cm, with the ids the devices server reports.
		assertEquals(2, config.sw.size());
		assertEquals("http://127.0.0.2/", find(config.sw, "SWP6010000000002").m_url);
		assertEquals(6, find(config.sw, "SWP6010000000002").m_num);
		assertEquals(1, find(config.sw, "SWW1011000000003").m_num);
		assertEquals("SRW1010000000004", config.sr.get(0).m_id);
		assertEquals("SPW1010000000005", config.sp.get(0).m_id);
		assertEquals("CMW1010000000006", config.cm.get(0).m_id);
		assertEquals(View.VISIBLE, main.findViewById(R.id.sensorlayout).getVisibility());
	}

	/**
	 * Ids of the devices other than the two switches, used to check which device got registered.
	 */
	static final String[] NO_SWITCHES = {"SRW1010000000004", "SPW1010000000005", "CMW1010000000006"};

	/**
	 * Reads each device's status page and returns true on the first whose register field is 1.
	 * Exceptions become AssertionErrors, so the method fits a BooleanSupplier.
	 */
	static boolean anyRegistered(String... sns) {
		for (String sn : sns)
			try {
				if (new org.json.JSONObject(Host.get(AccountTest.ip(sn) + "status")).getInt("register") == 1)
					return true;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		return false;
	}

	@Test
	public void researchTurnsASwitchGoneFromTheLanRemoteAndRegistersAnotherDevice() throws Exception {
		AccountTest.freeSwitches();
		AccountTest.free(NO_SWITCHES);
		// Sends command 110 with a new account, then saves that account as the login, so the main
		// screen starts logged in.
		Host.cloud(110, "{\"username\":\"away@home.example\",\"password\":\"pw1\",\"name\":\"\",\"oem\":1}");
		Host.savedLogin("away@home.example", "pw1");
		AppCtrlActivity main = mainScreen();
		// Waits until the plug is found and isList is set, before taking it off the network.
		Host.until(() -> find(config.sw, "SWW1011000000003") != null && find(config.sw, "SWW1011000000003").isList, 15000);
		Host.get("http://127.0.0.3/control?discovery=0");
		try {
			// Runs up to three rounds and stops early once the plug is no longer local. In each
			// round, 30 s of looper time fires the periodic search, the real 7 s sleep lets its
			// network calls finish, and idle delivers their results.
			for (int i = 0; i < 3 && find(config.sw, "SWW1011000000003").isLocal; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
				Thread.sleep(7000);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// A search while logged in registers an unregistered device it finds, and the device
			// takes the registration that names its own sn.
			Host.until(() -> anyRegistered(NO_SWITCHES), 15000);
		} finally {
			// Restores discovery and frees the devices even on failure, so later tests find the
			// usual network.
			Host.get("http://127.0.0.3/control?discovery=1");
			AccountTest.freeSwitches();
			AccountTest.free(NO_SWITCHES);
		}
		config.hswitch plug = find(config.sw, "SWW1011000000003");
		// A switch gone from the LAN stays listed but becomes remote and uses the cloud's
		// slave_url. The strip, still on the LAN, stays local.
		assertFalse(plug.isLocal);
		assertEquals(config.slave_url, plug.m_url);
		assertTrue(find(config.sw, "SWP6010000000002").isLocal);
		assertTrue(main.findViewById(R.id.swbtn).isEnabled());
	}

	@Test
	public void sensorSummaryOfTheFirstHubEveryTenSeconds() throws Exception {
		AppCtrlActivity main = mainScreen();
		JSONObject values = new JSONObject(Host.get("http://127.0.0.4/status")).getJSONObject("values");
		String temp = null;
		for (java.util.Iterator<String> it = values.keys(); it.hasNext();) {
			String id = it.next();
			int data = id.startsWith("02") ? 1235 : id.startsWith("03") ? 45 : id.startsWith("08") ? 101325 : 1;
			Host.get("http://127.0.0.4/control?sensor=" + id + "&data=" + data);
			if (id.startsWith("02"))
				temp = id;
		}
		TextView shown = main.findViewById(R.id.sensortemp);
		// 10 s of looper time fires the periodic summary refresh, and until waits for its network
		// result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Host.until(() -> shown.getText().toString().equals("23.5℃"), 10000);
		assertEquals("45 %", ((TextView) main.findViewById(R.id.sensorhumidity)).getText().toString());
		assertEquals("1013 mBar", ((TextView) main.findViewById(R.id.sensorpre)).getText().toString());
		assertEquals(config.sr.get(0).m_name, ((TextView) main.findViewById(R.id.textsensor1)).getText().toString());

		// A temperature of 1300 must reach the summary on the next 10-second refresh as 30.0℃.
		Host.get("http://127.0.0.4/control?sensor=" + temp + "&data=1300");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Host.until(() -> shown.getText().toString().equals("30.0℃"), 10000);
	}
}
