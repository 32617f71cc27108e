/*
 * Shared setup and helpers for the Robolectric tests. phone() prepares each test: it starts the
 * two Python servers once per JVM, makes an empty database folder, sets Wi-Fi and a last known
 * location, fills GeocoderHost's address list and clears the app's static config. During a test,
 * get and cloud call the servers over HTTP, until pumps the main looper while it polls a
 * condition, and text and toast read what the screens show.
 */
package com.belrifen.remo2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's part of a run: the stand-ins of stubs/ up, the app's data folder as the installer
 * makes it, Wi-Fi on 127.0.0.1 (so discovery goes to 127.0.0.255) and a last known location.
 */
public class Host {
	/**
	 * Both stay null until startStandIns runs, and cloud doubles as the flag that both processes
	 * were started.
	 */
	static Process cloud, devices;

	/** Starts stubs/cloud.py and stubs/devices.py once for the whole JVM. */
	static synchronized void startStandIns() throws Exception {
		// The check runs inside a synchronized method, so concurrent callers never start a second
		// pair of processes.
		if (cloud == null) {
			cloud = standIn("cloud.py");
			devices = standIn("devices.py");
			// Nothing else stops the Python processes, so this hook kills both when the JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				cloud.destroy();
				devices.destroy();
			}));
			// Polls TCP port 80 on both addresses every 100 ms. If both are not answering after 10
			// s, it throws instead of letting tests hit closed ports.
			long end = System.currentTimeMillis() + 10000;
			while (!listening("127.0.0.1") || !listening("127.0.0.2")) {
				if (System.currentTimeMillis() > end)
					throw new IllegalStateException("stand-ins did not start");
				Thread.sleep(100);
			}
		}
	}

	/** Devices whose firmware the cloud announces with a wrong checksum (SwitchTest: the plug). */
	static final String BAD_CHECKSUM = "SWW1011000000003";

	private static Process standIn(String name) throws Exception {
		// The script paths are relative to the JVM's working directory, and python3 must be on the
		// PATH. Only cloud.py gets the certificate and the BAD_CHECKSUM id.
		ProcessBuilder run = name.equals("devices.py") ? new ProcessBuilder("python3", "stubs/" + name, "--extra")
				: new ProcessBuilder("python3", "stubs/" + name, "--wait=0.5", "--cert", "stubs/cloud.pem",
						"--bad-checksum", BAD_CHECKSUM);
		// inheritIO sends the servers' output to the test console.
		return run.inheritIO().start();
	}

	private static boolean listening(String ip) {
		// A plain connect and close. Any failure, refused or unreachable, counts as not listening
		// yet.
		try (Socket s = new Socket(ip, 80)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Sets up the phone for one test: stand-ins, data folder, Wi-Fi, location, fresh app state. */
	static Application phone() throws Exception {
		startStandIns();
		// Creates the folder if it is absent and removes the database file, so every test opens a
		// fresh database.
		new File(DBManager.DB_PATH).mkdirs();
		new File(DBManager.DB_PATH, DBManager.DB_NAME).delete();
		Application app = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		// The SSID keeps the quotes Android puts around it.
		shadowOf(info).setSSID("\"HomeNet\"");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// A network-provider fix in central London. The weather test expects the geocoder answer
		// set below for it.
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(51.5085);
		here.setLongitude(-0.1257);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		Address place = new Address(Locale.UK);
		place.setLocality("London");
		place.setSubLocality("Westminster");
		place.setAddressLine(0, "Parliament Square, London");
		// Replaces the list as a whole, so no address from an earlier test lingers.
		GeocoderHost.places = Arrays.asList(place);
		resetApp();
		return app;
	}

	/** The app's statics outlive an Activity within one JVM; a new start begins from these. */
	static void resetApp() {
		// Clears the device lists, their list rows and the detectors, resets the current device
		// and indexes to 0, and drops handlers and cookies. Any config static that keeps state
		// between starts has to be reset here too.
		config.sw.clear();
		config.sr.clear();
		config.sp.clear();
		config.cm.clear();
		config.sw_listItem.clear();
		config.sr_listItem.clear();
		config.sp_listItem.clear();
		config.cm_listItem.clear();
		config.detector.clear();
		config.curdev = new config.hswitch();
		config.cur_sw = config.cur_sr = config.cur_sp = config.cur_cm = 0;
		config.isServer = false;
		config.isAp = false;
		config.slave_url = "";
		config.mCookieStore.clear();
		config.logHandler = config.swHandler = config.srHandler = config.spHandler = null;
		config.PROGRAM = 1;
	}

	/** A test's own call to a stand-in: GET url, the body as text. */
	static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// A 4xx or 5xx body is read from the error stream, so a test gets the server's error text
		// instead of an IOException.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A request to the cloud stand-in, as the app makes it. */
	static JSONObject cloud(int cmd, String json) throws Exception {
		// The JSON is URL-encoded into the json query parameter on config.main_url.
		return new JSONObject(get(config.main_url + "?cmd=" + cmd + "&json=" + URLEncoder.encode(json, "UTF-8")));
	}

	/** Saves what the login screen saves, so the next start logs in by itself. */
	static void savedLogin(String account, String password) {
		// commit writes synchronously, so the values are stored before the next Activity reads
		// them.
		RuntimeEnvironment.getApplication().getSharedPreferences("parameter", Context.MODE_PRIVATE).edit()
				.putString("log_username", account).putString("log_password", password)
				.putInt("loginmode", 1).commit();
	}

	/** The text of the TextView with this id in a screen or a list row. */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		// Searches the whole window through the decor view.
		return text(a.getWindow().getDecorView(), id);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Runs the main looper until cond holds, as the phone's main thread would. */
	static void until(BooleanSupplier cond, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// Idling first runs posted main-thread work, including results that background threads
			// posted. The condition is checked at least once, even when ms is 0.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			// The real sleep gives background threads time to finish their network calls before
			// the next idle.
			Thread.sleep(50);
		}
	}
}
