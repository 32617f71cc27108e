package com.velmevan.smartconfig.lib;

import android.view.View;
import android.widget.Toast;

/**
 * Starts one run: reads the password, starts sending it and posts the timeout.
 */
final class ConnectClickListener implements View.OnClickListener {
	final SmartConfigActivity host;
	private ConfigSenderThread senderThread;

	ConnectClickListener(SmartConfigActivity host) {
		this.host = host;
	}

	public void onClick(View v) {
		// One run at a time: two threads would mix their packet lengths.
		if (senderThread != null && senderThread.isAlive())
			return;
		SmartConfigActivity activity = host.activity;
		activity.pwd = activity.pwdEt.getText().toString();
		activity.seenDevices.clear();
		activity.configSender.start();
		senderThread = new ConfigSenderThread(this);
		senderThread.start();
		activity.getHandler().removeCallbacks(activity.timeoutTask);
		activity.getHandler().postDelayed(activity.timeoutTask, activity.SMART_CONFIG_TIMEOUT);
		Toast.makeText(activity, activity.TIP_CONFIGURING_DEVICE, Toast.LENGTH_LONG).show();
	}
}
