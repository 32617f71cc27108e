/*
 * Each click starts a new run. The listener must be running before the sender thread begins,
 * because ConfigSender.send drops every packet while nothing is listening. Clearing seenDevices
 * lets devices found in an earlier run be reported again.
 */
package com.velmevan.smartconfig.lib;

import android.view.View;
import android.widget.Toast;

/**
 * Starts one run: reads the password, starts sending it and posts the timeout.
 */
final class ConnectClickListener implements View.OnClickListener {
	final SmartConfigActivity activity;
	private ConfigSenderThread senderThread;

	ConnectClickListener(SmartConfigActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		// One run at a time: two threads would mix their packet lengths.
		if (senderThread != null && senderThread.isAlive())
			return;
		activity.pwd = activity.pwdEt.getText().toString();
		// Clearing also resets the check TimeoutTask makes to decide whether nobody answered.
		activity.seenDevices.clear();
		// Started before the sender thread so its first packets aren't dropped by send.
		activity.configSender.start();
		senderThread = new ConfigSenderThread(this);
		senderThread.start();
		// Removing the earlier run's pending timeout first leaves exactly one timeout queued.
		activity.getHandler().removeCallbacks(activity.timeoutTask);
		activity.getHandler().postDelayed(activity.timeoutTask, activity.SMART_CONFIG_TIMEOUT);
		Toast.makeText(activity, activity.TIP_CONFIGURING_DEVICE, Toast.LENGTH_LONG).show();
	}
}
