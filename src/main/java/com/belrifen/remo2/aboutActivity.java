/*
 * Shows version and identity details of config.curdev and lets the user upgrade a local device.
 * onCreate fills the text views, registers mHandler as config.aboutHandler and shows the upgrade
 * button only when a newer version is reported. OnUpgrade shows a progress dialog and asks
 * config.AppHandler to run CTRL_UPGRADE. The result code comes back to mHandler, and
 * AnalyUpgradeCode closes the dialog and reports the outcome in a centred toast.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class aboutActivity extends Activity {
	private TextView textmac;
	private TextView textpid;
	private TextView textsn;
	private TextView textver;
	private TextView textapp;
	private Button upbtn;
	private Dialog showdialog=null;
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what){
			case config.CTRL_UPGRADE:
				AnalyUpgradeCode(msg.getData().getInt("code"));
				break;
			}
		}
	};
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获取页面
		setContentView(R.layout.infor);
	
		textmac = (TextView) findViewById(R.id.textmac);
		textpid = (TextView) findViewById(R.id.textpid);
		textsn = (TextView) findViewById(R.id.textsn);
		upbtn = (Button) findViewById(R.id.update);
		textver = (TextView) findViewById(R.id.textver);
		textapp = (TextView) findViewById(R.id.appver);
		// Created once and reused, so OnUpgrade and AnalyUpgradeCode show and dismiss the same
		// progress dialog.
		showdialog=new Dialog(this,  R.style.NoBorderDialog);
	    showdialog.setContentView(R.layout.dialog_progress);
	    // Registered so the upgrade result, CTRL_UPGRADE, comes back to this screen.
	    config.aboutHandler = mHandler;
	    // Shown only for local devices whose newer version is greater, compared by config.isNewer.
	    if (config.curdev.isLocal == true 
	    		&& config.isNewer(config.curdev.m_nver, config.curdev.m_ver))
	    	upbtn.setVisibility(View.VISIBLE);
	    else
	    	upbtn.setVisibility(View.GONE);
		textapp.setText(config.appver);
		textmac.setText(config.curdev.m_mac);
		textpid.setText(config.curdev.m_id);
		// The sn view shows the device's m_sak, and the pid view shows its m_id.
		textsn.setText(config.curdev.m_sak);
		textver.setText(config.curdev.m_ver);
	}
	// 升级
	public void OnUpgrade(View v) {
		showdialog.show();
		config.AppHandler.sendEmptyMessage(config.CTRL_UPGRADE);
	}
	// 返回
	public void OnBack(View v) {
		finish();
	}
	private void AnalyUpgradeCode(int code) {
		// Dismissed first, whatever the code.
		showdialog.dismiss();
		Toast toast=null;
		// RESULT_OK means success, 450 bad data and 460 already newest; any other code is a
		// failure. Each branch sets toast, so it is never null at show().
		if (code==config.RESULT_OK) {
			toast = Toast.makeText(
					getApplicationContext(),
					getString(R.string.upgradesuccessful), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			if (config.PROGRAM==1) {
				// With PROGRAM 1, the new version is written to both curdev and the sw entry at
				// cur_sw before STATE_REBOOT is sent to AppHandler.
				config.curdev.m_ver = config.sw.get(config.cur_sw).m_ver = config.curdev.m_nver;
			} 
			config.AppHandler.sendEmptyMessage(config.STATE_REBOOT);
		} 
		else if (code==450) {
			toast = Toast.makeText(
					getApplicationContext(),
					getString(R.string.upgradedataerror), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		else if (code==460) {
			toast = Toast.makeText(
					getApplicationContext(),
					getString(R.string.isnewversion), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		else {
			toast = Toast.makeText(
					getApplicationContext(),
					getString(R.string.upgradefailed), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		toast.show();
	}
}
