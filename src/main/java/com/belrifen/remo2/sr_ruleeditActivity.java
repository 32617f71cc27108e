/*
 * Lets the user pick the trigger sensor for config.sr_newrule from a MyTrigSensorView list, and
 * redraws the list when the adapter posts CONFIG_SENSOR_ITEM to mHandler. In edit mode, extra
 * buttons show the rule's current target device and action. They are refreshed in onResume because
 * the device and action screens opened from here change config.sr_newrule and then return. Next
 * goes on only once the rule's sensor id is found in config.trigdetector.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

/**
 * First step of a sensor rule: the trigger sensor of config.sr_newrule and its threshold. A new
 * rule goes on to sr_ruledevActivity. An edit (ISEDIT) also opens the device and action screens in
 * edit mode, which return here, and goes on to RuleTimeActivity, which saves.
 */
public class sr_ruleeditActivity extends Activity {

	/**
	 * Read from the ISEDIT extra. It decides whether the edit buttons show and which screen Next
	 * opens.
	 */
	private boolean isEdit = false;
	private MyTrigSensorView adapter = null;
	private Button devbtn, opbtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sr_ruleedit);
		ListView trigList = (ListView) findViewById(R.id.triglist);
		LinearLayout editlayout = (LinearLayout) findViewById(R.id.editlayout);
		devbtn = (Button) findViewById(R.id.ruledevbtn);
		opbtn = (Button) findViewById(R.id.ruleopbtn);
		isEdit = getIntent().getBooleanExtra("ISEDIT", false);
		editlayout.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		adapter = new MyTrigSensorView(this, mHandler);
		trigList.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		if (isEdit) {
			// The target and action as they stand, possibly just changed by the screens opened
			// from here.
			String name = getString(R.string.device);
			// Falls back to the generic device label when the rule's tagid matches no device in
			// config.tagdev.
			for (int i = 0; i < config.tagdev.size(); i++) {
				if (config.tagdev.get(i).m_id.equals(config.sr_newrule.tagid)) {
					name = config.tagdev.get(i).m_name;
					break;
				}
			}
			devbtn.setText(name);
			opbtn.setText(config.sr_newrule.isopen == 1 ? R.string.open : R.string.close);
		}
		super.onResume();
	}

	/**
	 * True when config.sr_newrule.op.id names a sensor in config.trigdetector. Otherwise it shows
	 * a toast and returns false, so Next stays on this screen.
	 */
	private boolean hasTrigSensor() {
		for (int i = 0; i < config.trigdetector.size(); i++) {
			if (config.trigdetector.get(i).id.equals(config.sr_newrule.op.id))
				return true;
		}
		Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.notrigsensor), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		return false;
	}

	/**
	 * Finishes after starting the next screen, which is why Back from sr_ruledevActivity has to
	 * start this activity again.
	 */
	public void OnRuleEditNext(View v) {
		if (!hasTrigSensor())
			return;
		Intent intent = new Intent();
		if (isEdit)
			intent.setClass(this, RuleTimeActivity.class);
		else
			intent.setClass(this, sr_ruledevActivity.class);
		intent.putExtra("ISEDIT", isEdit);
		startActivity(intent);
		finish();
	}

	public void OnRuleEditBack(View v) {
		finish();
	}

	/**
	 * This activity is not finished here: the device screen in edit mode only finishes, which
	 * lands back in this activity's onResume.
	 */
	public void OnRuleDev(View v) {
		Intent intent = new Intent();
		intent.setClass(this, sr_ruledevActivity.class);
		intent.putExtra("ISEDIT", true);
		startActivity(intent);
	}

	public void OnRuleOp(View v) {
		Intent intent = new Intent();
		intent.setClass(this, sr_ruleopActivity.class);
		intent.putExtra("ISEDIT", true);
		startActivity(intent);
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case config.CONFIG_SENSOR_ITEM:
				// A row was picked: redraw so only its box stays checked.
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};
}
