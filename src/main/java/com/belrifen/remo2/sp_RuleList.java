/*
 * Each load shows a progress dialog and posts GetRuleList after a short delay; AnalyRule then
 * dismisses the dialog and rebuilds the list from the reply. Rows and the menu pick a rule by
 * index in config.cur_rule. Edits go through config.sp_newrule to sp_RuleEdit, and an add starts
 * from a fresh rule that is not yet in the list.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rule list of the current speaker. config.sp_rulelist is filled from the device reply to
 * GET_RULE; sp_RuleEdit and a delete here change it and post STATE_SETRULE to config.spHandler,
 * which sends the whole list back to the device.
 */
public class sp_RuleList extends Activity {
	private ListView myList;
	private TextView devname;
	private BaseAdapter adapter = null;
	private Dialog showdialog;

	/**
	 * Plain main-thread Handler, used only to delay UpdateRuleList.
	 */
	Handler handler = new Handler();
	Runnable UpdateRuleList = new Runnable() {
		public void run() {
			GetRuleList();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rulelist);
		myList = (ListView) findViewById(R.id.listrule);
		devname = (TextView) findViewById(R.id.choosedev);
		// Progress dialog shown while a rule list is being fetched; AnalyRule dismisses it on any
		// reply.
		showdialog = new Dialog(this, R.style.NoBorderDialog);
		showdialog.setContentView(R.layout.dialog_progress);
		adapter = new My_SpRuleItem(this, mHandler);
		myList.setAdapter(adapter);
	}

	/**
	 * GET_RULE is the reply to GetRuleList with "code" and "response" in its data bundle.
	 * CONFIG_RULE opens the editor for config.cur_rule and CONFIG_EDITRULE the edit/delete menu.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case config.lightcmd.GET_RULE:
				AnalyRule(msg.getData().getInt("code"), msg.getData().getString("response"));
				break;
			case config.CONFIG_RULE:
				AnalyConfigRule();
				break;
			case config.CONFIG_EDITRULE:
				AnalyMenu();
				break;
			}
		}
	};

	public void GetRuleList() {
		// Asks for the rules of config.curdev by its serial; the reply comes back to mHandler with
		// what GET_RULE.
		String str = String.format("{\"sn\":\"%s\"}", config.curdev.m_id);
		config.SendHttp(mHandler, config.lightcmd.GET_RULE, str, config.curdev.m_url);
	}

	/**
	 * Reads {"rule":[...]} with the keys sp_mainActivity.SetRule writes: rname, en, time,
	 * delay, spk, day, r, g, b and br.
	 */
	public void AnalyRule(int code, String m_Array) {
		// Dismissed before the code check, so a failed request also ends the wait.
		showdialog.dismiss();
		if (code != config.RESULT_OK) {
			Toast toast = Toast.makeText(this, getString(R.string.failed), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		try {
			JSONArray jsonRule = new JSONObject(m_Array).getJSONArray("rule");
			// Cleared only after "rule" has been read, so a reply without it keeps the old list; a
			// bad entry stops the loop and leaves the entries read so far.
			config.sp_rulelist.clear();
			for (int i = 0; i < jsonRule.length(); i++) {
				JSONObject jsonobj = jsonRule.getJSONObject(i);
				config.sprule newrule = new config.sprule();
				newrule.name = jsonobj.getString("rname");
				newrule.isenable = jsonobj.getInt("en");
				JSONArray array = jsonobj.getJSONArray("time");
				// time and delay are two-element arrays, start then end.
				newrule.starttime = array.getString(0);
				newrule.endtime = array.getString(1);
				array = jsonobj.getJSONArray("delay");
				newrule.startdelay = array.getInt(0);
				newrule.stopdelay = array.getInt(1);
				newrule.spk = jsonobj.getInt("spk");
				array = jsonobj.getJSONArray("day");
				for (int j = 0; j < 7; j++)
					newrule.weekday[j] = array.getInt(j);
				// Example: r 255, g 0, b 0 gives opaque red, 0xFFFF0000.
				newrule.color = Color.rgb(jsonobj.getInt("r"), jsonobj.getInt("g"), jsonobj.getInt("b"));
				newrule.br = jsonobj.getInt("br");
				config.sp_rulelist.add(newrule);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
	}

	private void AnalyMenu() {
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.edit))
		.setItems(new String[] {getString(R.string.edit), getString(R.string.delete)}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 is edit and item 1 is delete.
				if (which == 0) {
					AnalyConfigRule();
				} else {
					// remove(int) drops the entry at index config.cur_rule before the list is
					// sent, so the device gets the list without it.
					config.sp_rulelist.remove(config.cur_rule);
					// sp_mainActivity maps STATE_SETRULE to SetRule.
					config.spHandler.sendEmptyMessage(config.STATE_SETRULE);
					adapter.notifyDataSetChanged();
				}
				dialog.dismiss();
			}
		}).setNegativeButton(getString(R.string.cancel), null).show();
	}

	/**
	 * The editor works on the list entry itself.
	 */
	private void AnalyConfigRule() {
		config.sp_newrule = config.sp_rulelist.get(config.cur_rule);
		Intent intent = new Intent();
		intent.setClass(this, sp_RuleEdit.class);
		intent.putExtra("ISEDIT", true);
		startActivity(intent);
	}

	public void OnRuleAdd(View v) {
		// The new rule is not added to config.sp_rulelist here; sp_RuleEdit gets it with ISEDIT
		// false.
		config.sp_newrule = new config.sprule();
		Intent intent = new Intent();
		intent.setClass(this, sp_RuleEdit.class);
		intent.putExtra("ISEDIT", false);
		startActivity(intent);
	}

	public void OnSelDev(View v) {
		AlertDialog.Builder listDlg = new AlertDialog.Builder(this);
		final View listview = getLayoutInflater().inflate(R.layout.devlist, null);
		ListView myListView = (ListView) listview.findViewById(R.id.devlistview);
		// The dialog reuses the shared config.sp_listItemAdapter for the speaker rows.
		myListView.setAdapter(config.sp_listItemAdapter);
		listDlg.setView(listview);
		final AlertDialog dlg = listDlg.show();
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The chosen speaker becomes config.curdev for this screen and for the next
				// request; its rules are reloaded 300 ms later behind the progress dialog.
				config.cur_sp = position;
				config.curdev = config.sp.get(config.cur_sp);
				dlg.dismiss();
				devname.setText(config.curdev.m_name);
				showdialog.show();
				handler.postDelayed(UpdateRuleList, 300);
			}
		});
	}

	/**
	 * Shows the list as it stands, then reloads it from the device.
	 */
	@Override
	protected void onResume() {
		adapter.notifyDataSetChanged();
		// Without speakers there is no curdev to name or query.
		if (config.sp.size() != 0) {
			devname.setText(config.curdev.m_name);
			showdialog.show();
			// Runs on every return, so rules changed in sp_RuleEdit are reread from the device.
			handler.postDelayed(UpdateRuleList, 500);
		}
		super.onResume();
	}

	public void OnHome(View v) {
		finish();
	}
}
