/*
 * Base activity for sending Wi-Fi credentials to devices. A subclass builds the screen in
 * renderView and must assign ssidEt, showPwd, deviceCountGroup and connectBtn there, because
 * onCreate uses them right after. onCreate then shows the current SSID, wires the password toggle
 * and the connect button, and creates the ConfigSender. onStart refreshes the SSID and starts the
 * sender again, and onStop stops and releases it.
 */
package com.velmevan.smartconfig.lib;

import android.app.Activity;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

public abstract class SmartConfigActivity extends Activity {
	
	protected final static int DEVICE_COUNT_ONE = 1;
	protected final static int DEVICE_COUNT_MULTIPLE = -1;
	
	
	protected int SMART_CONFIG_TIMEOUT =30000;
	protected int deviceCountMode=DEVICE_COUNT_ONE;
	
	protected String TIP_CONFIGURING_DEVICE ;
	protected String TIP_WIFI_NOT_CONNECTED;
	protected String TIP_DEVICE_CONFIG_SUCCESS;
	private WifiHelper wifiHelper;
	protected TextView ssidEt;
	private String ssid;
	protected EditText pwdEt;
	protected CheckBox showPwd;
	protected RadioGroup deviceCountGroup;
	protected Button connectBtn;
	protected ConfigStatus configStatus;

	private int checkedDeviceCountId;
	

	ConfigSender configSender;
	
	/**
	 * Returns a packet of the given length with every byte set to 5; only its length carries
	 * information for ConfigSenderThread. A negative length throws NegativeArraySizeException.
	 */
	static byte[] fillBytes(int length) {
		byte bs[] = new byte[length];
		for (int i = 0; i < length; i++) {
			bs[i] = 5;
		}
		return bs;
	}
	
	
	/**
	 * Send settings read by ConfigSenderThread: counts are repeats, and delays are milliseconds
	 * passed to Thread.sleep. With these values the preamble alone sleeps 200 × 10 = 2000 ms.
	 */
	int repeatCount = 200;
	int preambleDelay = 10;
	int preambleLength = 76;

	String pwd;
	int groupRepeats = 5;
	int gapDelay = 50;
	int groupDelay = 100;
	int checksumDelay = 500;

	
	String broadcastIp;

	final private String configName = "smart_config";
	String logTag = SmartConfigActivity.class.getSimpleName();
	Set seenDevices = new HashSet();


	private void refreshSsid() {
	
		configStatus = new ConfigStatus();
		wifiHelper = new WifiHelper(this);

		broadcastIp = wifiHelper.getBroadcastIp();
		Log.i(logTag, "broadcastIp: " + broadcastIp);

		WifiInfo wifiInfo = wifiHelper.getWifiInfo();
		ssid = wifiInfo.getSSID();
		if (!wifiHelper.getWifiManager().isWifiEnabled() || "0x".equals(ssid)
				|| "<none>".equals(wifiInfo.getBSSID())) {
			Toast.makeText(this, TIP_WIFI_NOT_CONNECTED,
					Toast.LENGTH_LONG).show();
			ssid = "";
		}
		ssidEt.setText(ssid);
		
	}

	Runnable timeoutTask = new TimeoutTask(this);
	
	Handler handler;
	/**
	 * Returns null until the end of onCreate assigns it.
	 */
	public final android.os.Handler getHandler() {
		return handler;
	}


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		renderView(savedInstanceState);
		
		refreshSsid();

		
		showPwd.setOnCheckedChangeListener(new ShowPwdListener(this));
		
		

		checkedDeviceCountId = deviceCountGroup.getCheckedRadioButtonId();
	

		configSender = new ConfigSender(this);
		configSender.init();
		configSender.start();


		
		connectBtn.setOnClickListener(new ConnectClickListener(this));

		handler= new ConfigHandler(this);
		

	}

	protected void onResume() {

		super.onResume();
	}

	protected abstract void renderView(Bundle savedInstanceState) ;

	protected abstract void onSuccess(ConfigStatus configStatus);
	protected abstract void onSingleConfigTimeout() ;

	protected void onStart() {
		super.onStart();
		refreshSsid();
		configSender.init();
		configSender.start();
	}

	protected void onStop() {
		super.onStop();
		configSender.stop();
		configSender.release();
	}
	
	
	
	
	
	
	

}
