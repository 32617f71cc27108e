/*
 * Fetches the Wi-Fi networks visible to the current device at config.curdev.m_url, lists them, and
 * sends the chosen network and a typed password back to that device. onCreate shows the progress
 * dialog and calls GetSignal. mHandler routes each reply by command: GET_SIGNAL goes to
 * AnalySignal, which fills listItem, and SET_WIFI goes to AnalyMode. Tapping a row stores its
 * position in curSignal and opens a password prompt whose OK button calls SetWiFi. On success the
 * current device entry is removed from the shared config list for the active program and the
 * screen closes.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class netActivity extends Activity {
	private ListView netlist;
	private Dialog showdialog;
	private ArrayList<HashMap<String, Object>> listItem;
	private SimpleAdapter listItemAdapter;
	/**
	 * Display names indexed by the numeric security code the device reports, so code 5 is shown as
	 * "WPA2-AES".
	 */
	private String[] txtsecurity = {"Free","WEP","WPA-TKIP","WPA2-TKIP","WPA-AES","WPA2-AES",
			"WPA-TKIP-AES","WPA2-TKIP-AES","WPA/WPA2-TKIP","WPA/WPA2-AES","WPA/WPA2-TKIP/AES"};
	/**
	 * Position of the tapped row; SetWiFi reads listItem at this index, so the list must not be
	 * reloaded between the tap and OK.
	 */
	private int curSignal=0;
	private String curPassword="";
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.netconfig);
		netlist = (ListView) findViewById(R.id.netlist);
		showdialog=new Dialog(netActivity.this, R.style.NoBorderDialog);
		showdialog.setContentView(R.layout.dialog_progress);
		GetSignal();
		listItem = new ArrayList<HashMap<String, Object>>();
		listItemAdapter = new SimpleAdapter(this, listItem, R.layout.net_item, new String[] { "netname", "secmode" },
				new int[] {R.id.netname,R.id.secmode });
		netlist.setAdapter(listItemAdapter);
		netlist.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				curSignal=position; 
				AlertDialog.Builder builder = new AlertDialog.Builder(netActivity.this)
				.setTitle(netActivity.this.getString(R.string.enterpassword))
				.setIcon(android.R.drawable.ic_dialog_info);
				final EditText lv=new EditText(netActivity.this);
				builder.setView(lv)
				.setPositiveButton(netActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						curPassword=lv.getText().toString();
						SetWiFi();
					}
				}).setNegativeButton(netActivity.this.getString(R.string.cancel), null)
				.show();
				// Set after show(), so the typed password is masked.
				lv.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		});
	}
	private void SetWiFi(){
		// Takes the network name and its numeric security code from the selected map. For example,
		// ssid My"Net, password abc and security 5 give
		// {"mode":1,"ssid":"My\"Net","password":"abc","security":5}.
		String m_pass=String.format("{\"mode\":1,\"ssid\":\"%s\",\"password\":\"%s\",\"security\":%d}",
				escapeJson(listItem.get(curSignal).get("netname").toString()),escapeJson(curPassword),listItem.get(curSignal).get("security"));
		config.SendHttp(mHandler, config.cmd.SET_WIFI, m_pass, config.curdev.m_url);
	}
	// Escapes backslashes and quotes so the value stays inside its JSON string
	private static String escapeJson(String value){
		// Backslashes are doubled first so the backslashes added before quotes are not doubled
		// again.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	/**
	 * Only RESULT_OK gets a response; any other code is ignored without a message.
	 */
	private void AnalyMode(int code){
		if(code==config.RESULT_OK){
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.netchanged))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// PROGRAM selects which shared list holds the current device, and the entry at
					// its cur_ index is removed from both the data list and the displayed items.
					// The size check skips removal when that list is already empty.
					if(config.PROGRAM==1 && config.sw.size()>0){
						config.sw.remove(config.cur_sw);
						config.sw_listItem.remove(config.cur_sw);
						config.sw_listItemAdapter.notifyDataSetChanged();
					}else if(config.PROGRAM==2 && config.sr.size()>0){
						config.sr.remove(config.cur_sr);
						config.sr_listItem.remove(config.cur_sr);
						config.sr_listItemAdapter.notifyDataSetChanged();
					}else if(config.PROGRAM==3 && config.sp.size()>0){
						config.sp.remove(config.cur_sp);
						config.sp_listItem.remove(config.cur_sp);
						config.sp_listItemAdapter.notifyDataSetChanged();
					}
					// Runs whichever branch matched, so confirming always closes the screen.
					finish();
				}
			}).show();
		}
	}
	public void GetSignal(){
		showdialog.show();
		config.SendHttp(mHandler, config.cmd.GET_SIGNAL,"{}", config.curdev.m_url);
	}
	public void AnalySignal(int code,String m_Array){
		showdialog.dismiss();
		if(code != config.RESULT_OK){
        	Toast toast=Toast.makeText(this, getString(R.string.failed), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}else{
			try {
				JSONArray m_signal=new JSONObject(m_Array).getJSONArray("signal");
				// Cleared before refilling, so a repeated scan replaces the list instead of
				// appending to it.
				listItem.clear();
				for(int i=0;i<m_signal.length();i++){
					HashMap<String, Object> map = new HashMap<String, Object>();
					JSONObject m_obj=m_signal.getJSONObject(i);
					map.put("netname", m_obj.getString("ssid"));
					map.put("security", m_obj.getInt("security"));
					// The same security code that is sent back in SetWiFi also picks the label
					// shown in the row.
					map.put("secmode", txtsecurity[m_obj.getInt("security")]);
					listItem.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} 
			// Also runs after a parse error, showing whatever entries were added before the
			// exception.
			listItemAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Replies arrive as messages whose what is the command id and whose data carries "code" and
	 * "response".
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case config.cmd.SET_WIFI:
				AnalyMode(msg.getData().getInt("code"));
				break;
			case config.cmd.GET_SIGNAL:
				AnalySignal(msg.getData().getInt("code"),msg.getData().getString("response"));
				break;
			}
		}
	};
	public void OnBack(View v){
		finish();
	}
}
