/*
 * Loads config.sr_newrule into two time labels, their check boxes and seven day boxes, lets the
 * user change them, and writes them back only in OnRuleTimeOk. The rule object is shared: on an
 * edit config.sr_newrule itself is stored at config.cur_rule, and config.srHandler must exist
 * before OK is pressed, since the list is sent through it.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

/**
 * Last step of a sensor rule: the time window and days of config.sr_newrule. OK adds the rule to
 * config.sr_rulelist, or replaces entry config.cur_rule on an edit (ISEDIT), and has
 * config.srHandler send the list to the device. A time of "FF:FF" leaves that end open.
 */
public class RuleTimeActivity extends Activity {

	private boolean isEdit = false;
	private TextView startview, endview;
	private CheckBox checkstart, checkend;
	private CheckBox[] checkday = new CheckBox[7];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sr_ruletime);
		startview = (TextView) findViewById(R.id.rulestart);
		endview = (TextView) findViewById(R.id.ruleend);
		checkstart = (CheckBox) findViewById(R.id.checkon);
		checkend = (CheckBox) findViewById(R.id.checkoff);
		checkday[0] = (CheckBox) findViewById(R.id.checkday0);
		checkday[1] = (CheckBox) findViewById(R.id.checkday1);
		checkday[2] = (CheckBox) findViewById(R.id.checkday2);
		checkday[3] = (CheckBox) findViewById(R.id.checkday3);
		checkday[4] = (CheckBox) findViewById(R.id.checkday4);
		checkday[5] = (CheckBox) findViewById(R.id.checkday5);
		checkday[6] = (CheckBox) findViewById(R.id.checkday6);
		// ISEDIT decides both how OK stores the rule and which step OnRuleTimeBack returns to.
		isEdit = getIntent().getBooleanExtra("ISEDIT", false);
		for (int i = 0; i < 7; i++)
			checkday[i].setChecked(config.sr_newrule.weekday[i] == 1);
		ShowTime(startview, checkstart, config.sr_newrule.starttime, "06:00", Color.BLUE);
		ShowTime(endview, checkend, config.sr_newrule.endtime, "12:00", Color.RED);
	}

	private void ShowTime(TextView view, CheckBox check, String time, String unset, int color) {
		// An unset end still shows a default time ("06:00" or "12:00") in gray, so PickTime has a
		// parsable value if the box is checked later.
		boolean isSet = !time.equalsIgnoreCase("FF:FF");
		view.setText(isSet ? time : unset);
		check.setChecked(isSet);
		view.setEnabled(isSet);
		view.setTextColor(isSet ? color : Color.GRAY);
	}

	private void PickTime(final TextView view) {
		// Splits the label's "HH:mm" text; the label only ever holds a default or a value
		// formatted below, so both parts parse. Example: picking 7:05 writes "07:05".
		String[] s = view.getText().toString().split(":");
		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
				view.setText(String.format("%02d:%02d", hourOfDay, minute));
			}
		}, Integer.parseInt(s[0]), Integer.parseInt(s[1]), true).show();
	}

	public void OnStartTime(View v) {
		PickTime(startview);
	}

	public void OnEndTime(View v) {
		PickTime(endview);
	}

	public void OnCheckOn(View v) {
		// Enables the label along with the box, in the blue ShowTime gives a set start.
		startview.setEnabled(checkstart.isChecked());
		startview.setTextColor(checkstart.isChecked() ? Color.BLUE : Color.GRAY);
	}

	public void OnCheckOff(View v) {
		// Same as OnCheckOn for the end time, shown in red.
		endview.setEnabled(checkend.isChecked());
		endview.setTextColor(checkend.isChecked() ? Color.RED : Color.GRAY);
	}

	public void OnRuleTimeOk(View v) {
		// An unchecked box stores "FF:FF" whatever time the label shows.
		config.sr_newrule.starttime = checkstart.isChecked() ? startview.getText().toString() : "FF:FF";
		config.sr_newrule.endtime = checkend.isChecked() ? endview.getText().toString() : "FF:FF";
		for (int i = 0; i < 7; i++)
			config.sr_newrule.weekday[i] = checkday[i].isChecked() ? 1 : 0;
		// set replaces by index, so config.cur_rule must still point at the rule being edited.
		if (isEdit)
			config.sr_rulelist.set(config.cur_rule, config.sr_newrule);
		else
			config.sr_rulelist.add(config.sr_newrule);
		config.srHandler.sendEmptyMessage(config.STATE_SETRULE);
		finish();
	}

	public void OnRuleTimeBack(View v) {
		// Back to the step this one was opened from.
		Intent intent = new Intent();
		if (isEdit)
			intent.setClass(this, sr_ruleeditActivity.class);
		else
			intent.setClass(this, sr_ruleopActivity.class);
		// Changes made on this screen are dropped; ISEDIT is passed on so the earlier step keeps
		// the same mode.
		intent.putExtra("ISEDIT", isEdit);
		startActivity(intent);
		finish();
	}
}
