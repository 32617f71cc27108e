/*
 * Shows the live power figures for config.curdev and lets the user set its master port and its
 * energy price. On resume it draws the cached values at once, asks the device for its master
 * settings, and starts UpdatePower, which reads the current draw right away and then every 10
 * seconds until onPause removes it. Every request goes through config.SendHttp with mHandler, and
 * each reply comes back as a message keyed by its command, carrying a code and a response. Changes
 * are staged in newmaster, newcash and newunit and copied into config only when the device replies
 * RESULT_OK.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Power tab of sw_mainActivity: what config.curdev draws now (config.czwatt in W, config.amp in A,
 * config.port_vol in V per port), read every 10 seconds while shown, its master port and its
 * energy price (config.cash per kWh in the currency config.unit).
 */
public class sw_powerActivity extends Activity {
	private TextView devname, watttext, amptext, cashtext;
	private LinearLayout portlist;
	private RadioGroup mastergroup;
	/**
	 * Currency symbols, indexed by config.unit.
	 */
	private final String[] units = { "\u00a5", "$", "\u20ac", "\u00a3" };
	/**
	 * Values asked for, applied when the device accepts them.
	 */
	private int[] newmaster = new int[6];
	private float newcash = 0f;
	private int newunit = 0;

	/**
	 * Sends one read and schedules its next run 10 seconds later. Replies come back through
	 * mHandler as GET_CUR_WAT.
	 */
	Runnable UpdatePower = new Runnable() {
		public void run() {
			GetCurWatt();
			mHandler.postDelayed(this, 10 * 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sw_power);
		devname = (TextView) findViewById(R.id.choosedev);
		watttext = (TextView) findViewById(R.id.watttext);
		amptext = (TextView) findViewById(R.id.amptext);
		cashtext = (TextView) findViewById(R.id.cashtext);
		portlist = (LinearLayout) findViewById(R.id.portlist);
		mastergroup = (RadioGroup) findViewById(R.id.mastergroup);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With no devices, config.curdev is not read and no polling starts.
		if (config.sw.size() == 0)
			return;
		devname.setText(config.curdev.m_name);
		ShowPower();
		ShowMaster();
		GetMaster();
		// Any earlier chain is removed before posting, so at most one polling chain runs.
		mHandler.removeCallbacks(UpdatePower);
		mHandler.post(UpdatePower);
	}

	@Override
	protected void onPause() {
		mHandler.removeCallbacks(UpdatePower);
		super.onPause();
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case config.cmd.GET_CUR_WAT:
				AnalyCurWatt(msg.getData().getInt("code"), msg.getData().getString("response"));
				break;
			case config.cmd.GET_MASTER:
				AnalyMaster(msg.getData().getInt("code"), msg.getData().getString("response"));
				break;
			case config.cmd.CTRL_MASTER:
				AnalySetMaster(msg.getData().getInt("code"));
				break;
			case config.cmd.CTRL_CASH:
				AnalyCash(msg.getData().getInt("code"));
				break;
			default:
				break;
			}
		}
	};

	private void ShowFailed() {
		Toast toast = Toast.makeText(this, getString(R.string.failed), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * i is 0-based. A single-port device shows the device name instead of a port name.
	 */
	private String PortName(int i) {
		return (config.curdev.m_num == 1) ? config.curdev.m_name : config.curdev.pname[i];
	}

	/**
	 * Redraws from config alone, so it can run before any reply arrives. Each port gets one line
	 * with its voltage, for example "Lamp  229.8 V".
	 */
	private void ShowPower() {
		watttext.setText(String.format("%d W", config.czwatt));
		amptext.setText(String.format("%.2f A", config.amp));
		portlist.removeAllViews();
		for (int i = 0; i < config.curdev.m_num; i++) {
			TextView text = new TextView(this);
			text.setText(String.format("%s  %.1f V", PortName(i), config.port_vol[i]));
			portlist.addView(text);
		}
		cashtext.setText(String.format("%.2f %s/kWh", config.cash, units[config.unit]));
	}

	/**
	 * config.master holds one value per port: 1 the master, 0 a port that follows the master, 2 a
	 * port on its own. The group offers no master (all 2) or one port as master (the others 0); a
	 * single-port device has no master to choose.
	 */
	private void ShowMaster() {
		mastergroup.removeAllViews();
		if (config.curdev.m_num == 1) {
			mastergroup.setVisibility(View.GONE);
			return;
		}
		mastergroup.setVisibility(View.VISIBLE);
		// checked stays 0, the "nothing" button, unless some port holds 1.
		int checked = 0;
		// Makes m_num+1 buttons: button 0 is "nothing" and button i is port i. Ids start at 1, so
		// check(checked + 1) selects the right one. Example: a master on port 3 (master[2] == 1)
		// gives checked = 3, and id 4 is checked.
		for (int i = 0; i <= config.curdev.m_num; i++) {
			RadioButton btn = new RadioButton(this);
			btn.setId(i + 1);
			btn.setText((i == 0) ? getString(R.string.nothing) : PortName(i - 1));
			final int port = i;
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SetMaster(port);
				}
			});
			mastergroup.addView(btn);
			if (i > 0 && config.master[i - 1] == 1)
				checked = i;
		}
		mastergroup.check(checked + 1);
	}

	private void GetCurWatt() {
		// The device is named by its id in "sn" and reached at its m_url.
		String str = String.format("{\"sn\":\"%s\"}", config.curdev.m_id);
		config.SendHttp(mHandler, config.cmd.GET_CUR_WAT, str, config.curdev.m_url);
	}

	/**
	 * Polled, so a failed read keeps the last values without a message.
	 */
	private void AnalyCurWatt(int code, String m_Array) {
		if (code != config.RESULT_OK)
			return;
		try {
			JSONObject obj = new JSONObject(m_Array);
			config.czwatt = obj.getInt("watt");
			config.amp = (float) obj.getDouble("amp");
			JSONArray array = obj.getJSONArray("vol");
			// Copies at most config.port_vol.length values. A shorter reply leaves the remaining
			// ports as they were.
			for (int i = 0; i < array.length() && i < config.port_vol.length; i++)
				config.port_vol[i] = (float) array.getDouble(i);
			config.cash = (float) obj.getDouble("cash");
			config.unit = obj.getInt("unit");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Redraws even after a parse error, showing whichever fields were read before it.
		ShowPower();
	}

	private void GetMaster() {
		String str = String.format("{\"sn\":\"%s\"}", config.curdev.m_id);
		config.SendHttp(mHandler, config.cmd.GET_MASTER, str, config.curdev.m_url);
	}

	/**
	 * Unlike a failed setting, a failed master read leaves the group as drawn and shows no
	 * message.
	 */
	private void AnalyMaster(int code, String m_Array) {
		if (code != config.RESULT_OK)
			return;
		try {
			JSONArray array = new JSONObject(m_Array).getJSONArray("master");
			for (int i = 0; i < array.length() && i < config.master.length; i++)
				config.master[i] = array.getInt(i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ShowMaster();
	}

	/**
	 * port is 1-based; 0 leaves every port on its own.
	 */
	private void SetMaster(int port) {
		// Always builds six values, whatever m_num is. Example: port 2 gives {0,1,0,0,0,0}; port 0
		// gives {2,2,2,2,2,2}.
		for (int i = 0; i < newmaster.length; i++)
			newmaster[i] = (port == 0) ? 2 : ((i == port - 1) ? 1 : 0);
		String str = String.format("{\"sn\":\"%s\",\"master\":[%d,%d,%d,%d,%d,%d]}", config.curdev.m_id,
				newmaster[0], newmaster[1], newmaster[2], newmaster[3], newmaster[4], newmaster[5]);
		config.SendHttp(mHandler, config.cmd.CTRL_MASTER, str, config.curdev.m_url);
	}

	private void AnalySetMaster(int code) {
		if (code == config.RESULT_OK)
			System.arraycopy(newmaster, 0, config.master, 0, newmaster.length);
		else
			ShowFailed();
		// Also redrawn on failure, so the group goes back to the device's master.
		ShowMaster();
	}

	/**
	 * Opens a dialog with a decimal field filled with the current price and a unit spinner set to
	 * config.unit.
	 */
	public void OnCash(View v) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText ledit = new EditText(this);
		ledit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		ledit.setText(Float.toString(config.cash));
		layout.addView(ledit);
		final Spinner unitspin = new Spinner(this);
		unitspin.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, units));
		unitspin.setSelection(config.unit);
		layout.addView(unitspin);
		new AlertDialog.Builder(this).setTitle(getString(R.string.energy)).setView(layout)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Empty or unparsable input shows the failure toast and sends nothing.
						try {
							SetCash(Float.parseFloat(ledit.getText().toString()),
									unitspin.getSelectedItemPosition());
						} catch (NumberFormatException e) {
							ShowFailed();
						}
					}
				}).setNegativeButton(getString(R.string.cancel), null).show();
	}

	/**
	 * Stages cash and unit so that AnalyCash applies them only after the device accepts.
	 */
	private void SetCash(float cash, int unit) {
		newcash = cash;
		newunit = unit;
		// Float.toString keeps a decimal point whatever the locale.
		String str = String.format("{\"sn\":\"%s\",\"cash\":%s,\"unit\":%d}", config.curdev.m_id,
				Float.toString(cash), unit);
		config.SendHttp(mHandler, config.cmd.CTRL_CASH, str, config.curdev.m_url);
	}

	private void AnalyCash(int code) {
		if (code != config.RESULT_OK) {
			ShowFailed();
			return;
		}
		config.cash = newcash;
		config.unit = newunit;
		ShowPower();
	}

	public void OnHome(View v) {
		finish();
	}
}
