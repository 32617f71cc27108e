/*
 * Picks the target device for the rule being built in config.sr_newrule and, for a six-port
 * device, which of its ports the rule drives. onCreate finds the device the rule already names and
 * seeds isPort from the rule's stored ports, so the checkboxes start as saved. A tap on another
 * row resets isPort to all ports and redraws through ShowPorts. OnRuleDevNext writes the device id
 * and a six-entry port array back into the rule: each chosen port gets the rule's isopen value and
 * every other port stays 2.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Rule step choosing the target device of config.sr_newrule from config.tagdev (row config.curTag)
 * and, on a six-port device, its ports. Ports left out are stored as 2.
 */
public class sr_ruledevActivity extends Activity {

	/**
	 * True when opened from sr_ruleeditActivity to change an existing rule; then Next only writes
	 * the rule and closes instead of opening the action step.
	 */
	private boolean isEdit = false;
	private LinearLayout portlayout;
	private CheckBox[] portcheck = new CheckBox[6];
	/**
	 * Checkbox state applied by ShowPorts, kept apart from the views so it holds while the port
	 * layout is hidden.
	 */
	private boolean[] isPort = new boolean[6];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sr_ruledev);
		ListView tagList = (ListView) findViewById(R.id.taglist);
		portlayout = (LinearLayout) findViewById(R.id.tagportlayout);
		TextView nextbtn = (TextView) findViewById(R.id.ruledevnext);
		portcheck[0] = (CheckBox) findViewById(R.id.tagport0);
		portcheck[1] = (CheckBox) findViewById(R.id.tagport1);
		portcheck[2] = (CheckBox) findViewById(R.id.tagport2);
		portcheck[3] = (CheckBox) findViewById(R.id.tagport3);
		portcheck[4] = (CheckBox) findViewById(R.id.tagport4);
		portcheck[5] = (CheckBox) findViewById(R.id.tagport5);
		isEdit = getIntent().getBooleanExtra("ISEDIT", false);
		nextbtn.setText(isEdit ? R.string.ok : R.string.next);
		// -1 (no row marked) until a device is picked, unless the rule already has one.
		config.curTag = -1;
		for (int i = 0; i < config.tagdev.size(); i++) {
			if (config.tagdev.get(i).m_id.equals(config.sr_newrule.tagid)) {
				config.curTag = i;
				break;
			}
		}
		// Example: stored ports {1,2,2,1,2,2} give isPort {true,false,false,true,false,false}, so
		// ports 1 and 4 start checked.
		for (int i = 0; i < 6; i++)
			isPort[i] = config.sr_newrule.tagport[i] != 2;
		tagList.setAdapter(config.tag_listItemAdapter);
		config.tag_listItemAdapter.notifyDataSetChanged();
		tagList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// A tap on the row already chosen does nothing, so the user's port choices are
				// kept.
				if (arg2 != config.curTag) {
					// A newly picked device starts with all its ports.
					config.curTag = arg2;
					for (int i = 0; i < 6; i++)
						isPort[i] = true;
					config.tag_listItemAdapter.notifyDataSetChanged();
					ShowPorts();
				}
			}
		});
		// Draws the ports of the device found above, or hides them when none matched.
		ShowPorts();
	}

	/**
	 * Shows the port checkboxes only for a six-port device, each labelled with its port name, or
	 * with its 1-based number when the name is empty, and checked from isPort.
	 */
	private void ShowPorts() {
		if (config.curTag < 0 || config.tagdev.get(config.curTag).m_num != 6) {
			portlayout.setVisibility(View.GONE);
			return;
		}
		portlayout.setVisibility(View.VISIBLE);
		config.hswitch dev = config.tagdev.get(config.curTag);
		for (int i = 0; i < 6; i++) {
			portcheck[i].setText(dev.pname[i].equals("") ? Integer.toString(i + 1) : dev.pname[i]);
			portcheck[i].setChecked(isPort[i]);
		}
	}

	private void NoTagDev() {
		Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.notagdev), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public void OnRuleDevNext(View v) {
		// Rejects both no selection and an index past the end of config.tagdev.
		if (config.curTag < 0 || config.curTag >= config.tagdev.size()) {
			NoTagDev();
			return;
		}
		config.hswitch dev = config.tagdev.get(config.curTag);
		// 2 marks a port the rule leaves alone; only chosen ports take the rule's isopen value.
		int[] port = {2, 2, 2, 2, 2, 2};
		// A device with any other port count is driven through port[0] alone.
		if (dev.m_num == 6) {
			boolean any = false;
			for (int i = 0; i < 6; i++) {
				if (portcheck[i].isChecked()) {
					port[i] = config.sr_newrule.isopen;
					any = true;
				}
			}
			// A six-port device with no port checked is treated like no device chosen.
			if (!any) {
				NoTagDev();
				return;
			}
		} else
			port[0] = config.sr_newrule.isopen;
		config.sr_newrule.tagid = dev.m_id;
		config.sr_newrule.tagport = port;
		// An edit returns to sr_ruleeditActivity; a new rule goes on to the action step.
		if (!isEdit) {
			Intent intent = new Intent();
			intent.setClass(this, sr_ruleopActivity.class);
			intent.putExtra("ISEDIT", false);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * On a new rule the trigger step finished when it opened this screen, so it is started again.
	 * In edit mode the edit screen is still underneath, so finishing is enough.
	 */
	public void OnRuleDevBack(View v) {
		if (!isEdit) {
			Intent intent = new Intent();
			intent.setClass(this, sr_ruleeditActivity.class);
			intent.putExtra("ISEDIT", false);
			startActivity(intent);
		}
		finish();
	}
}
