/*
 * Shows config.cm through My_CamListItem and takes taps back through mHandler, which makes the
 * tapped camera config.curdev before starting cm_videoActivity.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Camera tab of cm_mainActivity: lists config.cm, and a tap opens the video of that camera.
 */
public class cm_camlistActivity extends Activity {
	private ListView camlist;
	private BaseAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cm_camlist);
		camlist = (ListView) findViewById(R.id.camlist);
		adapter = new My_CamListItem(this, mHandler);
		camlist.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		// Refreshes on every return to the tab so changes to config.cm made while it was hidden
		// appear.
		adapter.notifyDataSetChanged();
		super.onResume();
	}

	/**
	 * SEL_CM comes from My_CamListItem after it has stored the row in config.cur_cm.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case config.SEL_CM:
				// config.curdev must be set before cm_videoActivity starts, as that screen is
				// opened with no extras.
				config.curdev = config.cm.get(config.cur_cm);
				Intent intent = new Intent();
				intent.setClass(cm_camlistActivity.this, cm_videoActivity.class);
				startActivity(intent);
				break;
			}
		}
	};
}
