/*
 * Runs the tabbed main screen for the selected device, and only does so when config.sp holds at
 * least one device. On create it picks the current device and starts the shared control thread if
 * none is running. It then loads scenes, music, radio and saved playback state from SQLite into
 * config lists, sets layout sizes by reslevel, and publishes its handler as config.spHandler.
 * After that it builds the device list adapter and adds the three tabs. Other screens drive it by
 * posting STATE_TAB or STATE_SETRULE to that handler, and the rule upload's reply returns to the
 * same handler as SET_RULE.
 */
package com.belrifen.remo2;

import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TabHost;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;

public class sp_mainActivity extends TabActivity {
	/**
	 * Opened and closed inside GetDataFromDB, so it holds no open connection between calls.
	 */
	private SQLiteDatabase database;
	TabHost tabHost = null;
	Handler handler = new Handler();

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sw_main);
		System.out.printf("cur_sp=%d size=%d\n", config.cur_sp, config.sp.size());

		// Writes the never-sleep Wi-Fi policy into system settings and reads it back for the log.
		// getInt returns 0 when the setting is absent.
		Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
		int value = Settings.System.getInt(getContentResolver(),
				Settings.System.WIFI_SLEEP_POLICY, 0);
		System.out.println("---> 修改前的Wifi休眠策略值 WIFI_SLEEP_POLICY=" + value);
		Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
		value = Settings.System.getInt(getContentResolver(),
				Settings.System.WIFI_SLEEP_POLICY, 0);
		System.out.println("---> 修改后的Wifi休眠策略值 WIFI_SLEEP_POLICY=" + value);
		// With an empty device list nothing below runs, so there is no current device, no control
		// thread, no handler in config.spHandler and no tabs.
		if (config.sp.size() != 0) {

			// cur_sp must already be a valid index into config.sp.
			config.curdev = config.sp.get(config.cur_sp);
			// ctrlThread is a static in config, so it is started at most once while it stays set,
			// and a second onCreate reuses it.
			if (config.ctrlThread == null) {
				config.ctrlThread = new sp_MusicThread();
				config.ctrlThread.start();
			}
			GetDataFromDB();
			// reslevel 2 and 1 get their own size sets, and every other value falls into the
			// smallest set. The derived values follow one pattern. At level 2, clrX = (1000 - 830)
			// / 2 = 85 and Lay_Radius = 1000 / 2 - 35 = 465. layX centres the layout horizontally,
			// so a 1080 px wide screen gives (1080 - 1000) / 2 = 40.
			if (config.reslevel == 2) {
				config.clr_width = 830;
				config.clr_height = 830;
				config.lysize = 1000;
				config.RADIUS = 129;
				config.SIZE = 270;
				config.layX = (config.dm.widthPixels - config.lysize) / 2;
				config.layY = 309;
				config.clrX = (config.lysize - config.clr_width) / 2;
				config.clrY = (config.lysize - config.clr_height) / 2;
				config.Lay_Radius = (config.lysize) / 2 - 35;
				config.Rot_Radius = 414;
				config.Btn_Radius = 171;
				config.Br_Radius = 90;
				config.laySceneX = 270;
				config.laySceneY = 318;
				config.ptX = 60;
				config.ptY = 105;
				config.point_width = 120;
				config.point_height = 120;
				config.ploc = 75;
				config.flagwidth = 120;

			} else if (config.reslevel == 1) {
				config.clr_width = 554;
				config.clr_height = 554;
				config.lysize = 680;
				config.RADIUS = 86;
				config.SIZE = 180;
				config.layX = (config.dm.widthPixels - config.lysize) / 2;
				config.layY = 205;
				config.clrX = (config.lysize - config.clr_width) / 2;
				config.clrY = (config.lysize - config.clr_height) / 2;
				config.Lay_Radius = (config.lysize) / 2 - 25;
				config.Rot_Radius = 277;
				config.Btn_Radius = 114;
				config.Br_Radius = 60;
				config.laySceneX = 180;
				config.laySceneY = 212;
				config.ploc = 50;
				config.flagwidth = 80;
				config.ptX = 40;
				config.ptY = 70;
				config.point_width = 80;
				config.point_height = 80;
			} else {
				// Smallest set. Here clrX = (452 - 368) / 2 = 42 and Lay_Radius = 226 - 18 = 208.
				config.clr_width = 368;
				config.clr_height = 368;
				config.lysize = 452;
				config.RADIUS = 56;
				config.SIZE = 120;
				config.layX = (config.dm.widthPixels - config.lysize) / 2;
				config.layY = 136;
				config.clrX = (config.lysize - config.clr_width) / 2;
				config.clrY = (config.lysize - config.clr_height) / 2;
				config.Lay_Radius = (config.lysize) / 2 - 18;
				config.Rot_Radius = 184;
				config.Btn_Radius = 76;
				config.Br_Radius = 40;
				config.laySceneX = 120;
				config.laySceneY = 138;
				config.ploc = 35;
				config.flagwidth = 52;
				config.ptX = 28;
				config.ptY = 46;
				config.point_width = 46;
				config.point_height = 46;
			}
			// Lets other activities post STATE_TAB and STATE_SETRULE to this screen through
			// config.
			config.spHandler = mHandler;

			initDevList();
			initTabHost();
		}
	}

	/**
	 * Each list is cleared before it is refilled, so calling this again replaces the lists rather
	 * than appending to them. Columns are looked up by name, not by position.
	 */
	private void GetDataFromDB() {
		config.SceneList.clear();
		database = SQLiteDatabase
				.openOrCreateDatabase(DBManager.DB_PATH + "/" + "remodate.db",
						null);
		Cursor cur;
		// Each scene row becomes one scenestruct in SceneList, kept in the order the query
		// returns.
		cur = database.rawQuery("SELECT * FROM scene", null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				do {
					config.scenestruct tmpscene = new config.scenestruct();
					tmpscene.id = cur.getInt(cur.getColumnIndex("id"));
					tmpscene.name = cur.getString(cur.getColumnIndex("name"));
					tmpscene.pic = cur.getString(cur.getColumnIndex("pic"));
					tmpscene.rule = cur.getString(cur.getColumnIndex("rule"));
					config.SceneList.add(tmpscene);
				} while (cur.moveToNext());
			}
		}

		cur.close();
		config.musiclist.clear();
		cur = database.rawQuery("SELECT * FROM music", null);
		if (cur.moveToFirst()) {
			do {
				config.musicinfo curmusic = new config.musicinfo();
				curmusic.name = cur.getString(cur.getColumnIndex("name"));
				curmusic.artist = cur.getString(cur.getColumnIndex("artist"));
				curmusic.path = cur.getString(cur.getColumnIndex("path"));
				curmusic.duration = cur.getInt(cur.getColumnIndex("duration"));
				config.musiclist.add(curmusic);
			} while (cur.moveToNext());
		}
		cur.close();
		config.radiolist.clear();
		// The radio table's "title" column fills the name field.
		cur = database.rawQuery("SELECT * FROM radio", null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				do {
					config.radioinfo curradio = new config.radioinfo();
					curradio.name = cur.getString(cur.getColumnIndex("title"));
					curradio.url = cur.getString(cur.getColumnIndex("url"));
					config.radiolist.add(curradio);
				} while (cur.moveToNext());
			}

		}
		cur.close();
		// Only the first row of main is read. If main is empty, config.music keeps whatever values
		// it already held.
		cur = database.rawQuery("SELECT * FROM main", null);
		if (cur.moveToFirst()) {
			config.music.musicmode = cur.getInt(cur
					.getColumnIndex("musicmode"));
			config.music.musicitem = cur.getInt(cur
					.getColumnIndex("musicitem"));
			config.music.filepos = cur
					.getInt(cur.getColumnIndex("musicpos"));
			config.music.filesec = cur
					.getInt(cur.getColumnIndex("musicsec"));
		}
		cur.close();
		database.close();
	}

	/**
	 * Row i of sp_listItem describes device i of config.sp, so list positions map straight to
	 * device indices. Local devices get the local icon and all others get the remote icon.
	 */
	public void initDevList() {
		config.sp_listItem.clear();
		for (int i = 0; i < config.sp.size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemIcon", R.drawable.lighticon);
			if (config.sp.get(i).isLocal) {
				map.put("ItemLocal", R.drawable.localicon);
			} else {
				map.put("ItemLocal", R.drawable.remoteicon);
			}
			map.put("ItemTitle", config.sp.get(i).m_name);
			config.sp_listItem.add(map);

		}
		config.sp_listItemAdapter = new MySimpleAdapter(this,
				config.sp_listItem, R.layout.list_item, new String[] { "ItemIcon", "ItemTitle", "ItemLocal" }, new int[] {
		R.id.SelectIcon, R.id.devname, R.id.postionicon },0);
		config.sp_listItemAdapter.notifyDataSetChanged();

	}

	/**
	 * The null check keeps a second call from adding the tabs again. Tab order is device 0, music
	 * 1, system 2, and STATE_TAB relies on music being index 1.
	 */
	public void initTabHost() {
		if (tabHost == null) {
			tabHost = getTabHost();
			Intent push = new Intent(sp_mainActivity.this,
					sp_deviceActivity.class);
			tabHost.addTab(tabHost
					.newTabSpec("tab1")
					.setIndicator(
							getResources().getString(R.string.device),
							getResources().getDrawable(R.drawable.homeicon))
					.setContent(push));
			push = new Intent(sp_mainActivity.this, sp_musicActivity.class);
			tabHost.addTab(tabHost
					.newTabSpec("tab2")
					.setIndicator(
							getResources().getString(R.string.music),
							getResources().getDrawable(R.drawable.musicicon))
					.setContent(push));

			push = new Intent(sp_mainActivity.this, setActivity.class);
			tabHost.addTab(tabHost
					.newTabSpec("tab4")
					.setIndicator(
							getResources().getString(R.string.system),
							getResources().getDrawable(R.drawable.seticon))
					.setContent(push));
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Relies on sp_deviceActivity having already set its static detector.
		return sp_deviceActivity.detector.onTouchEvent(event);
	}
	/**
	 * Serialises every rule into one JSON body for the current device, such as
	 * {"sn":"...","rule":[{...},{...}]}. The color is split into r, g and b from 0 to 255, and
	 * weekday needs 7 entries. The reply comes back as SET_RULE.
	 */
	public void SetRule() {
		StringBuffer rule = new StringBuffer();
		// Every rule is formatted with a leading comma, and the first one has it stripped below.
		// With two rules the buffer becomes "{…}" after the first pass and "{…},{…}" after the
		// second. The name goes through JSONObject.quote, while the start and end times are placed
		// between quotes exactly as stored.
		for (int i = 0; i < config.sp_rulelist.size(); i++) {
			rule.append(String
					.format(",{\"rname\":%s,\"en\":%d,\"time\":[\"%s\",\"%s\"],\"delay\":[%d,%d],\"spk\":%d,\"day\":[%d,%d,%d,%d,%d,%d,%d],\"r\":%d,\"g\":%d,\"b\":%d,\"br\":%d}",
							JSONObject.quote(config.sp_rulelist.get(i).name),
							config.sp_rulelist.get(i).isenable,
							config.sp_rulelist.get(i).starttime,
							config.sp_rulelist.get(i).endtime,
							config.sp_rulelist.get(i).startdelay,
							config.sp_rulelist.get(i).stopdelay,
							config.sp_rulelist.get(i).spk,
							config.sp_rulelist.get(i).weekday[0],
							config.sp_rulelist.get(i).weekday[1],
							config.sp_rulelist.get(i).weekday[2],
							config.sp_rulelist.get(i).weekday[3],
							config.sp_rulelist.get(i).weekday[4],
							config.sp_rulelist.get(i).weekday[5],
							config.sp_rulelist.get(i).weekday[6],
							Color.red(config.sp_rulelist.get(i).color),
							Color.green(config.sp_rulelist.get(i).color),
							Color.blue(config.sp_rulelist.get(i).color),
							config.sp_rulelist.get(i).br));
			// the first rule must not start with a comma
			if(i==0){
				rule = new StringBuffer(rule.toString().substring(1));
			}
		}

		// An empty rule list yields {"sn":"…","rule":[]}. The serial comes from config.sp at
		// cur_sp, and the URL comes from curdev, which onCreate set from that same entry.
		String m_str = String.format("{\"sn\":\"%s\",\"rule\":[%s]}",
				config.sp.get(config.cur_sp).m_id, rule.toString());
		config.SendHttp(mHandler, config.lightcmd.SET_RULE, m_str, config.curdev.m_url);
	}

	/**
	 * Only a failure is shown. Any status other than RESULT_OK gives a toast, and success is
	 * silent.
	 */
	public void AnalySetRule(int code) {
		if (code != config.RESULT_OK) {
			Toast toast = Toast.makeText(
					getApplicationContext(),
					getResources().getString(R.string.failed),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	/**
	 * STATE_TAB shows the music tab, STATE_SETRULE uploads the rules, and SET_RULE carries that
	 * upload's status under "code".
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case config.STATE_TAB:
				tabHost.setCurrentTab(1);
				break;
			case config.STATE_SETRULE:
				SetRule();
				break;
			case config.lightcmd.SET_RULE:
				// A reply whose bundle lacks "code" reads as 0 here.
				AnalySetRule(msg.getData().getInt("code"));
				break;
			default:
				break;
			}
		}
	};
}
