/*
 * Polls config.curdev for sensor data with a self-rescheduling Runnable on mHandler, started in
 * onResume and stopped in onPause, and rebuilds config.detector and config.trigdetector from each
 * reply. The same Handler takes the rename reply and the row messages, which find the chosen
 * sensor by index in config.cur_sensor.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sensor tab of sr_mainActivity: lists the detectors of config.curdev in config.detector and keeps
 * config.trigdetector, the ones a rule can be triggered by, rereading both every 10 s while shown.
 */
public class sr_monitorActivity extends Activity {

	private ListView sensorList;
	private TextView devname;
	private MySensorView adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sr_monitor);
		sensorList = (ListView) findViewById(R.id.sensorlist);
		devname = (TextView) findViewById(R.id.monitordev);
		adapter = new MySensorView(this, mHandler);
		sensorList.setAdapter(adapter);
	}

	Runnable GetSensor = new Runnable() {
		public void run() {
			String str = String.format("{\"sn\":\"%s\"}", config.curdev.m_id);
			config.SendHttp(mHandler, config.cmd.GET_SENSOR_DATA, str, config.curdev.m_url);
			// Reschedules itself, so one post keeps the poll going until removeCallbacks.
			mHandler.postDelayed(this, 10000);
		}
	};

	@Override
	protected void onResume() {
		devname.setText(config.curdev.m_name);
		// Removing first keeps a single polling chain if onResume runs again; the post fetches at
		// once rather than after 10 s.
		mHandler.removeCallbacks(GetSensor);
		mHandler.post(GetSensor);
		super.onResume();
	}

	@Override
	protected void onPause() {
		mHandler.removeCallbacks(GetSensor);
		super.onPause();
	}

	/**
	 * Reply to GET_SENSOR_DATA: {"sensor":[{"id","sname","data","batt"}]}. The first two digits
	 * of the id are the sensor type: 1 RF (infrared), 2 temperature, 3 humidity, 8 pressure.
	 */
	private void AnalySensor(int code, String m_Array) {
		// A failed reply keeps both lists as they were.
		if (code == config.RESULT_OK) {
			config.detector.clear();
			config.trigdetector.clear();
			try {
				JSONObject obj = new JSONObject(m_Array);
				JSONArray jsonarry = obj.getJSONArray("sensor");
				for (int i = 0; i < jsonarry.length(); i++) {
					config.detstruct curdet = new config.detstruct();
					JSONObject jsonobj = jsonarry.getJSONObject(i);
					curdet.id = jsonobj.getString("id");
					curdet.name = jsonobj.getString("sname");
					curdet.data = jsonobj.getString("data");
					curdet.battery = jsonobj.getInt("batt");
					// Example: an id starting "03" gives modid 3, which goes into both lists; "08"
					// goes only into config.detector.
					curdet.modid = Integer.parseInt(curdet.id.substring(0, 2));
					config.detector.add(curdet);
					// MyTrigSensorView can set a rule on RF, temperature and humidity sensors.
					if (curdet.modid >= 1 && curdet.modid <= 3)
						config.trigdetector.add(curdet);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Notified even after a JSONException, so the list shows the sensors read before the
			// bad entry.
			adapter.notifyDataSetChanged();
		}
	}

	private void ShowHistory() {
		// config.cur_sensor must already index config.detector when this message arrives; the type
		// is handed on through config.cur_sensor_type, since the intent carries no extras.
		config.cur_sensor_type = config.detector.get(config.cur_sensor).modid;
		Intent intent = new Intent();
		intent.setClass(this, sr_HistoryActivity.class);
		startActivity(intent);
	}

	private void RenameSensor() {
		final config.detstruct det = config.detector.get(config.cur_sensor);
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.name))
			.setIcon(android.R.drawable.ic_dialog_info);
		final EditText lv = new EditText(this);
		builder.setView(lv).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String name = lv.getText().toString();
				// An empty name only shows a toast; the dialog still closes and nothing is sent.
				if (name.length() == 0) {
					Toast toast = Toast.makeText(sr_monitorActivity.this, getString(R.string.nameisempty), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return;
				}
				// Backslashes are escaped before quotes so the backslashes added for quotes are
				// not doubled. Example: a"b is sent as a\"b.
				String str = String.format("{\"sn\":\"%s\",\"id\":\"%s\",\"name\":\"%s\"}", config.curdev.m_id, det.id,
						name.replace("\\", "\\\\").replace("\"", "\\\""));
				config.SendHttp(mHandler, config.cmd.CTRL_SENSOR_NAME, str, config.curdev.m_url);
			}
		}).setNegativeButton(getString(R.string.cancel), null).show();
		// Filled after show, with the cursor at the end of the current name.
		lv.setText(det.name);
		lv.setSelection(lv.getText().toString().length());
	}

	private void AnalySensorName(int code) {
		if (code == config.RESULT_OK) {
			// On success the poll restarts at once so the new name shows without waiting for the
			// next 10 s tick.
			mHandler.removeCallbacks(GetSensor);
			mHandler.post(GetSensor);
		} else {
			Toast toast = Toast.makeText(this, getString(R.string.failed), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case config.cmd.GET_SENSOR_DATA:
				AnalySensor(msg.getData().getInt("code"), msg.getData().getString("response"));
				break;
			case config.cmd.CTRL_SENSOR_NAME:
				AnalySensorName(msg.getData().getInt("code"));
				break;
			case config.GET_SENSOR_HISTORY:
				ShowHistory();
				break;
			case config.MSG_LONG_SENSOR:
				RenameSensor();
				break;
			}
		}
	};
}
