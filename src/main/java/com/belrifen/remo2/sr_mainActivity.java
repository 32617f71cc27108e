/*
 * Hosts a sensor device's screens as three tabs (monitor, rules, system) and prepares the shared
 * list data those screens use. onCreate selects the first sensor in config.sr as the current
 * device, derives config.chart_interval from the resolution level, and builds the sensor list
 * adapter; onResume rebuilds the target list from the switch and plug lists. mHandler, published
 * as config.srHandler, serializes config.sr_rulelist into one JSON command on STATE_SETRULE, sends
 * it over HTTP, and reports only a failed reply.
 */
package com.belrifen.remo2;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.TabHost;
import android.widget.Toast;

import java.util.HashMap;

public class sr_mainActivity extends TabActivity {

	private TabHost tabHost = null;
	Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sw_main);
		// Other screens post STATE_SETRULE to this handler to upload the rules.
		config.srHandler = mHandler;
		// Assumes config.sr holds at least one entry, since the first one becomes the current
		// device.
		config.cur_sr = 0;
		config.curdev = config.sr.get(config.cur_sr);
		// Resolution level 2 gives 120, level 1 gives 90, and anything else gives 60; the history
		// chart is chart_interval times its point count wide.
		if(config.reslevel == 2)
	    	config.chart_interval = 120;
	    else if(config.reslevel == 1)
	    	config.chart_interval = 90;
	    else
	    	config.chart_interval = 60;
		initDevList();
		initTabHost();
	}
	protected void onResume() {
		 // Runs before super.onResume, so the target list is rebuilt from config.sw and config.sp
		 // each time this screen returns.
		 initTagList();
		 super.onResume();
	 }
	 public void initTagList(){
			config.tagdev.clear();
			for(int i = 0; i<config.sw.size(); i++)
				config.tagdev.add(config.sw.get(i));
			for(int i = 0; i<config.sp.size(); i++)
				config.tagdev.add(config.sp.get(i));
			config.tag_listItem.clear();
			for(int i = 0; i<config.tagdev.size(); i++)
			{
				HashMap<String, Object> map = new HashMap<String, Object>();
				// The first two characters of m_id choose the icon family. "SW" devices use strip
				// icons when m_num is 6 and single-port icons otherwise, picked by m_mode, where
				// modes 1 and 9 share one icon and unknown modes fall back to mode 0's icon. "SP"
				// devices use the light icon, and other ids get no ItemIcon.
				if(config.tagdev.get(i).m_id.substring(0, 2).equalsIgnoreCase("SW"))
				{
					if(config.tagdev.get(i).m_num == 6)
					{
						if(config.tagdev.get(i).m_mode == 0)
						   map.put("ItemIcon", R.drawable.stripiconeu);
						else if(config.tagdev.get(i).m_mode == 1 || config.tagdev.get(i).m_mode == 9)
						   map.put("ItemIcon", R.drawable.stripiconam);
						else if(config.tagdev.get(i).m_mode == 2)
						   map.put("ItemIcon", R.drawable.stripiconch);
						else if(config.tagdev.get(i).m_mode == 3)
						   map.put("ItemIcon", R.drawable.stripiconsw);
						else
						   map.put("ItemIcon", R.drawable.stripiconeu);
					}else
					{
						if(config.tagdev.get(i).m_mode == 0)
							   map.put("ItemIcon", R.drawable.oneporteu);
							else if(config.tagdev.get(i).m_mode == 1 || config.tagdev.get(i).m_mode == 9)
							   map.put("ItemIcon", R.drawable.oneportam);
							else if(config.tagdev.get(i).m_mode == 2)
							   map.put("ItemIcon", R.drawable.oneportch);
							else if(config.tagdev.get(i).m_mode == 3)
							   map.put("ItemIcon", R.drawable.oneportsw);
							else
							   map.put("ItemIcon", R.drawable.oneporteu);
					}
				}else if(config.tagdev.get(i).m_id.substring(0, 2).equalsIgnoreCase("SP"))
				{
					map.put("ItemIcon", R.drawable.lighticon);
				}
				if(config.tagdev.get(i).isLocal)
				   map.put("ItemLocal", R.drawable.localicon);
				else
				   map.put("ItemLocal", R.drawable.remoteicon);
				map.put("ItemTitle", config.tagdev.get(i).m_name);
				config.tag_listItem.add(map);
			}
			config.tag_listItemAdapter = new MySimpleAdapter(this, config.tag_listItem,// 数据源
					R.layout.list_item,// ListItem的XML实现
					// 动态数组与ImageItem对应的子项
					new String[] { "ItemIcon", "ItemTitle", "ItemLocal" }, new int[] { R.id.SelectIcon,
							R.id.devname, R.id.postionicon },1);

			config.tag_listItemAdapter.notifyDataSetChanged();

		}
	 public void initDevList(){
			// Cleared first so repeated calls do not add duplicate rows.
			config.sr_listItem.clear();
			for(int i = 0; i<config.sr.size(); i++)
			{
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ItemIcon", R.drawable.sensoricon);
				if(config.sr.get(i).isLocal)
				   map.put("ItemLocal", R.drawable.localicon);
				else
				   map.put("ItemLocal", R.drawable.remoteicon);
				map.put("ItemTitle", config.sr.get(i).m_name);
				config.sr_listItem.add(map);
			}
			config.sr_listItemAdapter = new MySimpleAdapter(this, config.sr_listItem,// 数据源
					R.layout.list_item,// ListItem的XML实现
					// 动态数组与ImageItem对应的子项
					new String[] { "ItemIcon", "ItemTitle", "ItemLocal" }, new int[] { R.id.SelectIcon,
							R.id.devname, R.id.postionicon },0);

			config.sr_listItemAdapter.notifyDataSetChanged();
		}
	 public void initTabHost(){
		 // The null check makes the three tabs get added only once.
		 if (tabHost == null) {
		        	tabHost = getTabHost();
		        	tabHost.addTab(tabHost
		                    .newTabSpec("tab1")
		                    .setIndicator(getString(R.string.sensor),
		                            getResources().getDrawable(R.drawable.monitor_icon))
		                    .setContent(new Intent(this,
		                            sr_monitorActivity.class)));
		            tabHost.addTab(tabHost
		                    .newTabSpec("tab2")
		                    .setIndicator(getString(R.string.rule),
		                            getResources().getDrawable(R.drawable.rules_icon))
		                    .setContent(new Intent(this,
		                            sr_rulelistActivity.class)));
		            tabHost.addTab(tabHost
		                    .newTabSpec("tab3")
		                    .setIndicator(getString(R.string.system),
		                            getResources().getDrawable(R.drawable.system))
		                    .setContent(new Intent(this,
		                            setActivity.class)));
		 }
	 }
	 public void SetRule()
	 {
		 // Example result: {"sn":"<device id>","rule":[{...},{...}]}; an empty rule list yields
		 // "rule":[].
		 String Command = String.format("{\"sn\":\"%s\",\"rule\":[",config.curdev.m_id);
		 int i;
		 String sportt;
		 for(i=0; i < config.sr_rulelist.size(); i++)
		 {
			// When the fourth character of tagid is the digit 6, all six tagport values are sent;
			// otherwise only tagport[0] is sent.
			if(config.sr_rulelist.get(i).tagid.charAt(3)-0x30 == 6)
			{
			   sportt = String.format("%d,%d,%d,%d,%d,%d",config.sr_rulelist.get(i).tagport[0],config.sr_rulelist.get(i).tagport[1],config.sr_rulelist.get(i).tagport[2],
				   config.sr_rulelist.get(i).tagport[3],config.sr_rulelist.get(i).tagport[4],config.sr_rulelist.get(i).tagport[5]);
			}else
			{
			   sportt = String.format("%d",config.sr_rulelist.get(i).tagport[0]);
		    }
			// Each rule is written with a leading comma; starttime and endtime go in as quoted
			// strings, and the seven weekday flags as numbers.
			String Command1 = String.format(",{\"en\":%d,\"trig\":[{\"id\":\"%s\",\"cond\":%d,\"data\":%d}],\"tagsn\":\"%s\"" +
					",\"port\":[%s],\"delay\":%d,\"op\":%d,\"spk\":%d,\"day\":[%d,%d,%d,%d,%d,%d,%d],\"time\":[\"%s\",\"%s\"]}",
					config.sr_rulelist.get(i).isenable,config.sr_rulelist.get(i).op.id ,config.sr_rulelist.get(i).op.condition,
					config.sr_rulelist.get(i).op.data,config.sr_rulelist.get(i).tagid,sportt,config.sr_rulelist.get(i).delaytime,
					config.sr_rulelist.get(i).operation,config.sr_rulelist.get(i).spk,config.sr_rulelist.get(i).weekday[0],
					config.sr_rulelist.get(i).weekday[1],config.sr_rulelist.get(i).weekday[2],config.sr_rulelist.get(i).weekday[3],
					config.sr_rulelist.get(i).weekday[4],config.sr_rulelist.get(i).weekday[5],config.sr_rulelist.get(i).weekday[6],
					config.sr_rulelist.get(i).starttime,config.sr_rulelist.get(i).endtime);
			if(i==0)
			{
			   // Dropping the first rule's leading comma keeps the array valid JSON.
			   Command1 = Command1.substring(1);
			   Command += Command1;

			}else
			{
			   Command += Command1;
			}
		 }
         Command += "]}";
		 System.out.println(Command);
		 // CTRL_SENSOR routes the reply to AnalySetRule.
		 config.SendHttp(mHandler, config.cmd.CTRL_SENSOR, Command,config.curdev.m_url);
	 }
	 private Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// STATE_SETRULE comes from other screens through config.srHandler; CTRL_SENSOR is
				// the HTTP reply to SetRule.
				case config.STATE_SETRULE:
					SetRule();
					break;
				case config.cmd.CTRL_SENSOR:
					AnalySetRule(msg.getData().getInt("code"), msg.getData().getString(
                            "response"));
					break;
				}
			}
		};
	 public void AnalySetRule(int ret, String m_Array) {
			// Only a failure produces feedback, a centred toast; a successful reply is ignored.
			if(ret != config.RESULT_OK){
				Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.failed),Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
	        	return;
	        }
		}
}
