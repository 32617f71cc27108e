/*
 * Runs once in the background and must follow a fixed order: the location is stored first, and
 * both the place lookup and the weather request read config.latitude and config.longitude back
 * from that shared static state. Each network step can fail on its own. GET_GPS is still sent when
 * the place lookup finds nothing, and the place fields then keep whatever they held before.
 * isInterrupted is checked between steps, so an interrupted thread sends no further message and
 * writes no weather fields once the check has been passed.
 */
package com.belrifen.remo2;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Finds where the phone is and the weather there: fills the config weather fields, then tells
 * config.AppHandler with GET_GPS (place names) and GET_WEATHER (weather). Stops quietly when
 * interrupted or when a step fails.
 */
public class weathThread extends Thread {
	/**
	 * units=metric makes the service return Celsius values, which the ℃ suffix added in GetWeather
	 * relies on; the position is appended for each request.
	 */
	private static final String WEATHER_URL = "http://api.openweathermap.org/data/2.5/weather?units=metric";
	private Context context;

	public weathThread(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		// Only a fix the system already holds is used; no new fix is requested, so a phone with
		// none ends the thread here with no message sent.
		Location loc = GetLocation();
		if (loc == null || isInterrupted())
			return;
		config.latitude = loc.getLatitude();
		config.longitude = loc.getLongitude();
		GetAddress();
		if (isInterrupted())
			return;
		// Sent whether or not GetAddress filled the place fields, because a geocoder failure is
		// caught and ignored.
		config.AppHandler.sendEmptyMessage(config.GET_GPS);
		if (GetWeather() && !isInterrupted())
			config.AppHandler.sendEmptyMessage(config.GET_WEATHER);
	}

	private Location GetLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// The first provider with a non-null last fix wins, even if another provider holds a newer
		// fix; SecurityException or IllegalArgumentException for a missing or forbidden provider
		// only moves on to the next one.
		String[] providers = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER,
				LocationManager.PASSIVE_PROVIDER};
		for (int i = 0; i < providers.length; i++) {
			try {
				Location loc = lm.getLastKnownLocation(providers[i]);
				if (loc != null)
					return loc;
			} catch (Exception e) {
				// provider missing or not allowed: try the next one
			}
		}
		return null;
	}

	private void GetAddress() {
		try {
			// Asks for at most one result; the geocoder throws IOException when its service can't
			// be reached, and the catch below keeps the old place fields.
			List<Address> list = new Geocoder(context).getFromLocation(config.latitude, config.longitude, 1);
			if (list != null && list.size() > 0) {
				Address addr = list.get(0);
				config.location = (addr.getLocality() != null) ? addr.getLocality() : "";
				config.sublocation = (addr.getSubLocality() != null) ? addr.getSubLocality() : "";
				// getMaxAddressLineIndex is -1 when the address has no lines, so the check keeps
				// getAddressLine(0) from being asked for a missing line.
				config.address = (addr.getMaxAddressLineIndex() >= 0) ? addr.getAddressLine(0) : "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean GetWeather() {
		// Locale.US forces a dot as the decimal mark, so latitude 31.2 gives "&lat=31.200000" on
		// any phone; %f always prints six decimals.
		String url = WEATHER_URL + String.format(Locale.US, "&lat=%f&lon=%f", config.latitude, config.longitude);
		if (config.DEBUG)
			System.out.printf("weather url=[%s]\n", url);
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			// Both the connect and the read limits are 10000 ms, so a stalled server ends this
			// thread with false after about ten seconds per phase.
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
			HttpResponse httpResponse = client.execute(new HttpGet(url));
			// The body is read before the status is checked, which consumes the response; a
			// non-200 answer returns false and leaves every weather field as it was.
			String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			if (httpResponse.getStatusLine().getStatusCode() != 200 || isInterrupted())
				return false;
			JSONObject jobj = new JSONObject(result);
			JSONObject weather = jobj.getJSONArray("weather").getJSONObject(0);
			JSONObject main = jobj.getJSONObject("main");
			// A key missing from "main" throws after weatherid and weathericon are already set, so
			// a failed parse can leave those two fields updated and the rest old.
			config.weatherid = weather.getInt("id");
			config.weathericon = weather.getString("icon");
			// Math.round gives a long, which %d accepts: 21.6 becomes "22℃" and -0.4 becomes "0℃".
			config.temp = String.format("%d℃", Math.round(main.getDouble("temp")));
			config.temp_min = String.format("%d℃", Math.round(main.getDouble("temp_min")));
			config.temp_max = String.format("%d℃", Math.round(main.getDouble("temp_max")));
			// %% writes a literal percent sign, so a humidity of 64.0 becomes "64%".
			config.humidity = String.format("%d%%", Math.round(main.getDouble("humidity")));
			config.pressure = String.format("%d", Math.round(main.getDouble("pressure")));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
