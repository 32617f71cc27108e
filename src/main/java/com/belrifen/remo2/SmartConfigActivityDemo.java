/*
 * Fills in what the SmartConfigActivity base class leaves to subclasses: the layout, the tip texts
 * and the widget fields, plus the toasts shown on success and on timeout.
 */
package com.belrifen.remo2;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velmevan.smartconfig.lib.ConfigStatus;
import com.velmevan.smartconfig.lib.SmartConfigActivity;

/**
 * Wi-Fi setup screen: sends the password of the joined network to a device in setup mode and
 * reports the device that answers.
 */
public class SmartConfigActivityDemo extends SmartConfigActivity {

	@Override
	protected void renderView(Bundle savedInstanceState) {
		setContentView(R.layout.smartconfig);
		// These tip texts and widget fields are inherited; a Wi-Fi that is not connected is
		// reported with the same failed text as a timeout.
		TIP_CONFIGURING_DEVICE = getString(R.string.setupdevice);
		TIP_WIFI_NOT_CONNECTED = getString(R.string.failed);
		TIP_DEVICE_CONFIG_SUCCESS = getString(R.string.successful);
		ssidEt = (TextView) findViewById(R.id.smartssid);
		pwdEt = (EditText) findViewById(R.id.smartpwd);
		showPwd = (CheckBox) findViewById(R.id.smartshowpwd);
		deviceCountGroup = (RadioGroup) findViewById(R.id.smartcount);
		connectBtn = (Button) findViewById(R.id.smartconnect);
	}

	@Override
	protected void onSuccess(ConfigStatus configStatus) {
		// The device's IP address from ConfigStatus follows the success text, in a long toast
		// centered on screen.
		Toast toast = Toast.makeText(this, TIP_DEVICE_CONFIG_SUCCESS + " " + configStatus.ip, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	protected void onSingleConfigTimeout() {
		Toast toast = Toast.makeText(this, getString(R.string.failed), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
