/*
 * Drives the SmartLink screen from start to finish. Each test opens it from the settings screen,
 * types a password, presses connect, then reads the device at STRIP over HTTP to see whether the
 * password arrived. The first test checks the SSID shown, the show-password box and the success
 * toast naming the device. The second turns Wi-Fi off and checks the failure toasts and the
 * 30-second timeout. A password a test changes is put back in a finally block.
 */
package com.belrifen.remo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URLEncoder;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** SmartLink: sending the Wi-Fi password to a device in setup. */
@RunWith(RobolectricTestRunner.class)
public class SmartConfigTest {
	/** The stand-in's first device, which answers when none waits for setup. */
	static final String STRIP = "http://127.0.0.2/";
	/**
	 * The current test's screen, kept so tearDown can close it; it stays null when a test fails
	 * before smartLink builds it.
	 */
	ActivityController<SmartConfigActivityDemo> screen;

	@Before
	public void setUp() throws Exception {
		Host.phone();
	}

	@After
	public void tearDown() {
		// Goes through pause, stop and destroy in the platform's order, so no screen is left alive
		// into the next test.
		if (screen != null)
			screen.pause().stop().destroy();
	}

	/** Settings, then SmartLink. */
	SmartConfigActivityDemo smartLink() {
		configActivity settings = Robolectric.buildActivity(configActivity.class).setup().get();
		settings.OnSmartLink(null);
		// The intent the settings screen fired is replayed here, so the SmartLink screen gets
		// exactly the extras settings gave it.
		screen = Robolectric.buildActivity(SmartConfigActivityDemo.class, shadowOf(settings).getNextStartedActivity()).setup();
		return screen.get();
	}

	static String wifiPassword() throws Exception {
		// Reads wifi.password from the status JSON of the device at STRIP; the tests compare it
		// before and after a connect.
		return new JSONObject(Host.get(STRIP + "status")).getJSONObject("wifi").getString("password");
	}

	static WifiManager wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	@Test
	public void connectSendsThePasswordAndReportsTheDeviceThatJoined() throws Exception {
		SmartConfigActivityDemo smart = smartLink();
		assertEquals(wifi().getConnectionInfo().getSSID(), ((TextView) smart.findViewById(R.id.smartssid)).getText().toString());
		EditText pwd = smart.findViewById(R.id.smartpwd);
		CheckBox show = smart.findViewById(R.id.smartshowpwd);
		// Each click flips the field between plain text and dots, so two clicks leave it hidden
		// again.
		show.performClick();
		assertTrue(pwd.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		show.performClick();
		assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);

		// Saved first so the finally block can restore the device even when an assert fails.
		String before = wifiPassword();
		pwd.setText("Smart 8-pass");
		try {
			smart.findViewById(R.id.smartconnect).performClick();
			assertEquals(smart.getString(R.string.setupdevice), ShadowToast.getTextOfLatestToast());
			String joined = smart.getString(R.string.successful) + " 127.0.0.2";
			// Polls, with a limit of 30000, until the latest toast is the success text followed by
			// the device's address.
			Host.until(() -> joined.equals(ShadowToast.getTextOfLatestToast()), 30000);
			assertEquals("Smart 8-pass", wifiPassword());
		} finally {
			// The old password is URL-encoded so that spaces or symbols in it reach the device
			// unchanged.
			Host.get(STRIP + "control?wifi=" + URLEncoder.encode(before, "UTF-8"));
		}
	}

	@Test
	public void wifiOffIsToldAndConnectTimesOutWithoutAnswer() throws Exception {
		wifi().setWifiEnabled(false);
		// An empty connection info leaves the screen no SSID to show.
		shadowOf(wifi()).setConnectionInfo(ShadowWifiInfo.newInstance());
		String before = wifiPassword();
		SmartConfigActivityDemo smart = smartLink();
		String failed = smart.getString(R.string.failed);
		// Opening the screen without Wi-Fi already shows the failure toast.
		assertEquals(failed, ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) smart.findViewById(R.id.smartssid)).getText().toString());

		((EditText) smart.findViewById(R.id.smartpwd)).setText("unsent-8");
		smart.findViewById(R.id.smartconnect).performClick();
		assertEquals(smart.getString(R.string.setupdevice), ShadowToast.getTextOfLatestToast());
		// Only main-looper time passes: after 29 s the setup toast still stands, and the 30th
		// second replaces it with the failure.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertEquals(smart.getString(R.string.setupdevice), ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(failed, ShadowToast.getTextOfLatestToast());
		// No device answered, so the password must be unchanged.
		assertEquals(before, wifiPassword());
	}
}
