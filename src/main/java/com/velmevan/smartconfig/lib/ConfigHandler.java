/*
 * Turns each DEVICE_FOUND message into at most one onSuccess call per device and run, with
 * seenDevices keeping the answers already counted. In single-device mode the first new answer also
 * cancels the pending timeout and stops the sender, so the run ends there.
 */
package com.velmevan.smartconfig.lib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Receives DEVICE_FOUND from ConfigSender, with the answering device's "ip" and "mac" in the data
 * bundle, fills configStatus and reports it through onSuccess.
 */
final class ConfigHandler extends Handler {
	static final int DEVICE_FOUND = 1;
	private final SmartConfigActivity activity;

	ConfigHandler(SmartConfigActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		// Messages with any other code are ignored.
		if (msg.what != DEVICE_FOUND)
			return;
		Bundle bundle = msg.getData();
		String ip = bundle.getString("ip");
		String mac = bundle.getString("mac");
		// A device may answer more than once; each one is reported once per run.
		if (!activity.seenDevices.add(mac.length() > 0 ? mac : ip))
			return;
		// configStatus is one object that is overwritten for every device, so each onSuccess call
		// gets the same instance with the newest values.
		activity.configStatus.ip = ip;
		activity.configStatus.mac = mac;
		if (activity.deviceCountMode == SmartConfigActivity.DEVICE_COUNT_ONE) {
			// Removing the timeout keeps onSingleConfigTimeout from firing after a device has
			// already answered; in other modes the run goes on until TimeoutTask stops it.
			removeCallbacks(activity.timeoutTask);
			activity.configSender.stop();
		}
		activity.onSuccess(activity.configStatus);
	}
}
