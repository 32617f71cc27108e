/*
 * Ends a run by stopping the sender, and reports a timeout only when no device answered during it.
 */
package com.velmevan.smartconfig.lib;

/**
 * Posted by ConnectClickListener for SMART_CONFIG_TIMEOUT ms. It ends the run: sending stops, and
 * if no device has answered the screen is told through onSingleConfigTimeout. ConfigHandler
 * removes it when a single device has answered.
 */
final class TimeoutTask implements Runnable {
	private final SmartConfigActivity activity;

	TimeoutTask(SmartConfigActivity activity) {
		this.activity = activity;
	}

	public void run() {
		activity.configSender.stop();
		// In multi-device mode this task always runs, and devices that have answered only suppress
		// the timeout report.
		if (activity.seenDevices.isEmpty())
			activity.onSingleConfigTimeout();
	}
}
