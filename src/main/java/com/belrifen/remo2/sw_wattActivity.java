/*
 * Charts energy use for config.curdev by filling the shared chart fields in config (lineData, axis
 * ranges and units) and invalidating WattCoordinate and WattView. A range change from the radio
 * group or from onResume goes to ShowRange. ShowRange maps the range to one of three series and
 * either draws the cached copy or requests the series from the device. The reply is stored in
 * dWatt, mWatt or yWatt and then drawn. The caches are cleared on pause, and a progress dialog
 * stays up from each request until its reply.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Energy tab of sw_mainActivity: config.curdev's energy in kWh as a bar chart over 24 hours, 7
 * days, 30 days or 12 months. config.cur_history_wat is the range (0 day, 1 week, 2 month, 3 year,
 * as in sr_HistoryActivity); config.cur_type_wat is the series asked for (0 hourly, 1 daily, 2
 * monthly), and the week and month ranges share the daily one.
 */
public class sw_wattActivity extends Activity {
	private RadioGroup radiotimer;
	private final String[] weekText = new String[7];
	private TextView devname, cyctime;
	private WattView wview = null;
	private WattCoordinate wcoor = null;
	private HorizontalScrollView ScrollView;
	private Dialog showdialog;
	/**
	 * Start-of-axis label from sr_HistoryActivity.TimeAxis, shown in cyctime together with the
	 * unit.
	 */
	private String startTime = "";
	/**
	 * 24 hourly, 30 daily and 12 monthly values, newest last. "null" marks a series not loaded.
	 */
	private float dWatt[] = new float[24], mWatt[] = new float[30], yWatt[] = new float[12];
	/**
	 * Each holds the reply's date once its series is loaded.
	 */
	private String dTime = "null", mTime = "null", yTime = "null";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		weekText[0] = getString(R.string.sun);
		weekText[1] = getString(R.string.mon);
		weekText[2] = getString(R.string.tue);
		weekText[3] = getString(R.string.wed);
		weekText[4] = getString(R.string.thu);
		weekText[5] = getString(R.string.fri);
		weekText[6] = getString(R.string.sat);
		setContentView(R.layout.sw_watt);
		devname = (TextView) findViewById(R.id.choosedev);
		wview = (WattView) findViewById(R.id.wattview);
		wcoor = (WattCoordinate) findViewById(R.id.wattcor);
		radiotimer = (RadioGroup) findViewById(R.id.radiotimer);
		ScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView1);
		cyctime = (TextView) findViewById(R.id.cyctime);
		showdialog = new Dialog(this, R.style.NoBorderDialog);
		showdialog.setContentView(R.layout.dialog_progress);
		radiotimer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int range;
				if (checkedId == R.id.radio1)
					range = 0;
				else if (checkedId == R.id.radio2)
					range = 1;
				else if (checkedId == R.id.radio3)
					range = 2;
				else
					range = 3;
				// Only a real change redraws, so when onResume checks the stored range it does not
				// start a second load.
				if (range != config.cur_history_wat) {
					config.cur_history_wat = range;
					ShowRange();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (config.sw.size() == 0)
			return;
		devname.setText(config.curdev.m_name);
		// Puts the stored range back on the radio group before drawing.
		if (config.cur_history_wat == 0)
			radiotimer.check(R.id.radio1);
		else if (config.cur_history_wat == 1)
			radiotimer.check(R.id.radio2);
		else if (config.cur_history_wat == 2)
			radiotimer.check(R.id.radio3);
		else
			radiotimer.check(R.id.radio4);
		ShowRange();
	}

	@Override
	protected void onPause() {
		// Read again on the next resume: the data may be old, or of another device.
		dTime = "null";
		mTime = "null";
		yTime = "null";
		super.onPause();
	}

	/**
	 * Draws the range in config.cur_history_wat, asking the device first when its series is not
	 * loaded.
	 */
	private void ShowRange() {
		String[] unit = { getString(R.string.day), getString(R.string.week), getString(R.string.month),
				getString(R.string.year) };
		config.unit_x = unit[config.cur_history_wat];
		// Example: range 1 (week) and range 2 (month) both use series 1, so once it is loaded,
		// switching between them sends no request.
		if (config.cur_history_wat == 0)
			config.cur_type_wat = 0;
		else if (config.cur_history_wat == 3)
			config.cur_type_wat = 2;
		else
			config.cur_type_wat = 1;
		String[] time = { dTime, mTime, yTime };
		if (time[config.cur_type_wat].equals("null"))
			GetHistoryWatt();
		else
			updateview();
	}

	private void GetHistoryWatt() {
		showdialog.show();
		// type is the series number: 0 hourly, 1 daily, 2 monthly.
		String str = String.format("{\"sn\":\"%s\",\"type\":%d}", config.curdev.m_id, config.cur_type_wat);
		config.SendHttp(mHandler, config.cmd.GET_HISTORY_WAT, str, config.curdev.m_url);
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case config.cmd.GET_HISTORY_WAT:
				AnalyData(msg.getData().getInt("code"), msg.getData().getString("response"));
				break;
			}
		}
	};

	private void AnalyData(int ret, String m_Array) {
		// Dismissed before the result check, so a failed read does not leave the dialog up.
		showdialog.dismiss();
		if (ret != config.RESULT_OK) {
			Toast toast = Toast.makeText(this, getString(R.string.failed), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(m_Array);
			// The series is chosen by the type in the reply, not by the range shown now.
			int type = jsonObject.getInt("type");
			float[] dat = (type == 0) ? dWatt : ((type == 1) ? mWatt : yWatt);
			JSONArray jsonArray = jsonObject.getJSONArray("data");
			// Entries past the reply's length keep their old contents, and extra values are
			// dropped.
			for (int i = 0; i < jsonArray.length() && i < dat.length; i++)
				dat[i] = (float) jsonArray.getDouble(i);
			if (type == 0)
				dTime = jsonObject.getString("date");
			else if (type == 1)
				mTime = jsonObject.getString("date");
			else
				yTime = jsonObject.getString("date");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Redraws whichever range is selected at the time the reply arrives.
		updateview();
	}

	private void updateview() {
		// The week draws 7 points from the daily series; the month draws all 30.
		switch (config.cur_history_wat) {
		case 0:
			Caldata(24, dWatt);
			break;
		case 1:
			Caldata(7, mWatt);
			break;
		case 2:
			Caldata(30, mWatt);
			break;
		default:
			Caldata(12, yWatt);
			break;
		}
		cyctime.setText(startTime + "  (" + config.unit_y + ")");
		wcoor.invalidate();
		wview.invalidate();
	}

	private void Caldata(int maxpt, float[] dat) {
		// The week is the last 7 days of the 30-day series.
		int lv = (maxpt == 7) ? 23 : 0;
		float max = 0f;
		config.max_x = maxpt;
		config.sect_x = maxpt;
		config.sect_y = 5;
		config.unit_y = "kWh";
		for (int i = 0; i < maxpt; i++) {
			config.lineData[i] = dat[i + lv];
			if (config.lineData[i] > max)
				max = config.lineData[i];
		}
		// WattView draws bars up from zero, so the axis starts at 0. The top is the next whole
		// number above the largest value, or the next multiple of 10 from 10 up.
		config.min_y = 0;
		// Example: max 3.4 gives max_y 4, max 27 gives (2 + 1) * 10 = 30, and max 10 gives 20.
		if (max >= 10)
			config.max_y = ((int) (max / 10 + 1)) * 10;
		else
			config.max_y = (int) max + 1;

		// The chart grows with the point count, start_x plus one bar and one gap per point, so the
		// scroll view can pan it. The axis view is a narrow strip of the same height.
		LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(
				config.start_x + (config.chart_width + config.chart_interval) * maxpt, config.end_y + 70);
		wview.setLayoutParams(pa);
		LinearLayout.LayoutParams pa1 = new LinearLayout.LayoutParams(config.chart_width, config.end_y + 70);
		wcoor.setLayoutParams(pa1);
		// The newest value is at the right.
		ScrollView.post(new Runnable() {
			public void run() {
				ScrollView.fullScroll(View.FOCUS_RIGHT);
			}
		});

		// Passes the day names for TimeAxis to use with the point count.
		startTime = sr_HistoryActivity.TimeAxis(maxpt, weekText);
	}

	public void OnHome(View v) {
		finish();
	}
}
