/*
 * Reads the current Wi-Fi connection through the system manager and builds a /24 broadcast address
 * from the phone's own IPv4 address.
 */
package com.velmevan.smartconfig.lib;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Reads the Wi-Fi state the setup screen needs: whether Wi-Fi is on, the joined network and the
 * broadcast address of its /24 subnet.
 */
final class WifiHelper {
	private final WifiManager wifiManager;

	WifiHelper(Activity activity) {
		// The application context is used, so the manager keeps no reference to the activity.
		wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	WifiManager getWifiManager() {
		return wifiManager;
	}

	WifiInfo getWifiInfo() {
		return wifiManager.getConnectionInfo();
	}

	/**
	 * The address is little-endian, so 192.168.1.23 gives "192.168.1.255".
	 */
	String getBroadcastIp() {
		int ipAddress = getWifiInfo().getIpAddress();
		return String.format("%d.%d.%d.255", (ipAddress & 0xff),
				(ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff));
	}
}
