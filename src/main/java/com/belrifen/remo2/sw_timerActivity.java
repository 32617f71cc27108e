/*
 * Shows and sets the countdown after which the device switches a port off. On resume it asks the
 * device for the seconds left. The reply sets remain, and StartCount runs CountDown once a second,
 * lowering remain locally until it reaches 0 or onPause stops it. Setting or cancelling sends the
 * new delay, staged in newdelay, and restarts the count only when the device accepts it.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Countdown of one port of config.curdev: when it runs out the device switches that port off. A
 * switch is timed by config.cur_port (1-based); a speaker, opened from sp_deviceActivity, as a
 * whole with port 0, and it switches itself off.
 */
public class sw_timerActivity extends Activity {
	private TextView portname, timetext;
	/**
	 * 0 addresses the whole device; otherwise it is the 1-based port sent in every request.
	 */
	private int port = 0;
	/**
	 * Seconds left, as last read from the device and counted down here between reads. newdelay is
	 * the value asked for, applied when the device accepts it.
	 */
	private int remain = 0, newdelay = 0;

	Runnable CountDown = new Runnable() {
		public void run() {
			if (remain > 0) {
				remain--;
				ShowTime();
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sw_timer);
		portname = (TextView) findViewById(R.id.portname);
		timetext = (TextView) findViewById(R.id.timetext);
		// The port is taken from config.cur_port only when isDevice returns 0; any other result
		// keeps port 0.
		if (config.isDevice(config.curdev.m_id) == 0)
			port = config.cur_port;
		if (port == 0 || config.curdev.m_num == 1)
			portname.setText(config.curdev.m_name);
		else
			portname.setText(config.curdev.pname[port - 1]);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shows the last value of remain at once, then replaces it with the device's value when
		// the reply arrives.
		ShowTime();
		GetTimer();
	}

	@Override
	protected void onPause() {
		mHandler.removeCallbacks(CountDown);
		super.onPause();
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case config.cmd.GET_TIMER:
				AnalyTimer(msg.getData().getInt("code"), msg.getData().getString("response"));
				break;
			case config.cmd.CTRL_DELAY:
				AnalyDelay(msg.getData().getInt("code"));
				break;
			default:
				break;
			}
		}
	};

	private void ShowTime() {
		// Example: remain 3725 shows 01:02:05.
		timetext.setText(String.format("%02d:%02d:%02d", remain / 3600, remain % 3600 / 60, remain % 60));
	}

	private void StartCount() {
		// Removing first keeps a single one-second chain, since a new reply can arrive while a
		// chain is running.
		mHandler.removeCallbacks(CountDown);
		ShowTime();
		if (remain > 0)
			mHandler.postDelayed(CountDown, 1000);
	}

	private void ShowFailed() {
		Toast toast = Toast.makeText(this, getString(R.string.failed), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private void GetTimer() {
		String str = String.format("{\"sn\":\"%s\",\"port\":%d}", config.curdev.m_id, port);
		config.SendHttp(mHandler, config.cmd.GET_TIMER, str, config.curdev.m_url);
	}

	/**
	 * The reply's "delay" is the seconds left, 0 when no countdown runs.
	 */
	private void AnalyTimer(int code, String m_Array) {
		if (code != config.RESULT_OK) {
			ShowFailed();
			return;
		}
		try {
			// A parse error keeps the previous remain, which is then counted down as before.
			remain = new JSONObject(m_Array).getInt("delay");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StartCount();
	}

	/**
	 * A delay of 0 cancels the countdown.
	 */
	private void SetDelay(int second) {
		newdelay = second;
		String str = String.format("{\"sn\":\"%s\",\"port\":%d,\"delay\":%d}", config.curdev.m_id, port, second);
		config.SendHttp(mHandler, config.cmd.CTRL_DELAY, str, config.curdev.m_url);
	}

	private void AnalyDelay(int code) {
		if (code != config.RESULT_OK) {
			ShowFailed();
			return;
		}
		remain = newdelay;
		StartCount();
	}

	/**
	 * The picker's hours and minutes are the length of the countdown; 00:00 cancels it.
	 */
	public void OnSetTimer(View v) {
		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Example: a picked 01:30 sends 5400 seconds.
				SetDelay(hourOfDay * 3600 + minute * 60);
			}
		}, remain / 3600, remain % 3600 / 60, true).show();
	}

	public void OnCancelTimer(View v) {
		SetDelay(0);
	}

	public void OnBack(View v) {
		finish();
	}
}
