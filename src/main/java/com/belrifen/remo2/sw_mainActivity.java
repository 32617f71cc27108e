/*
 * Hosts the device screens in five tabs and handles rule pushes and device-list rebuilds for them.
 * onCreate puts mHandler into config.swHandler, and onDestroy clears it. onCreate also picks the
 * current device by its saved id, sets chart and picture sizes from config.reslevel, builds the
 * device list rows and adds the tabs. Other screens post STATE_SETRULE or INITDEVLIST to
 * swHandler. SetRule turns config.sw_rulelist into JSON and sends it through config.SendHttp, and
 * the CTRL_RULE reply goes to AnalySetRule.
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

public class sw_mainActivity extends TabActivity  {
    TabHost tabHost = null;
    
    Handler handler = new Handler();  
    @Override
	protected void onDestroy() 
    {
	  // Clearing the shared reference stops messages from reaching the handler of this destroyed
	  // activity.
	  config.swHandler = null;
      super.onDestroy();
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
       super.onCreate(savedInstanceState);
       
       setContentView(R.layout.sw_main); 
       
       // The handler is set here so the child tabs can post STATE_SETRULE and INITDEVLIST to it.
       config.swHandler = mHandler;
       
       System.out.printf("size=%d\n", config.sw.size());
       //查找默认选中的设备
       FindCurDev();
       config.curdev= config.sw.get(config.cur_sw);
       
       // Level 2 and level 1 each get their own sizes, and any other value gets the smallest set.
       // For example, level 1 gives PicFix 140, end_y 480, chart width 60 and interval 30.
       if(config.reslevel == 2)
       {
           config.PicFix=150;
           config.end_y=720;
           config.chart_width=90;
           config.chart_interval=45;
       }
       else if(config.reslevel == 1)
       {
           config.PicFix=140;
           config.end_y=480;
           config.chart_width=60;
           config.chart_interval=30;
       }
       else
       {
           config.PicFix=92;
           config.end_y=360;
           config.chart_width=40;
           config.chart_interval=20;
       }
       
       updateDevList();
       initTabHost();
    }
    
  //找到当前选中的设备
    private void FindCurDev()
    {
    	for(int i=0;i<config.sw.size();i++)
    	{
    		// The first device whose m_id equals the saved swid wins, and swid must not be null.
    		if(config.swid.equals(config.sw.get(i).m_id))
    		{
        		config.cur_sw=i;
        		return;
    		}
    	}
    	//没找到，就选0
    		config.cur_sw=0;
    }
    
    private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// STATE_SETRULE pushes config.sw_rulelist to the device, INITDEVLIST rebuilds the
			// device list, and CTRL_RULE is the reply to the push.
			case config.STATE_SETRULE:
				SetRule();
				break;
			case config.INITDEVLIST:
				updateDevList();
				break;
			case config.cmd.CTRL_RULE:
				AnalySetRule(msg.getData().getInt("code"),msg.getData().getString("response"));
				break;
			default:
				break;
			}
		}
	};
	
	public void updateDevList()
	{
	    // The rows are rebuilt inside the same shared list, so the adapter that was created once
	    // keeps showing current data.
	    config.sw_listItem.clear();
		for(int i=0; i<config.sw.size(); i++)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			//根据不同的设备设置图标
			if(config.sw.get(i).m_num == 1)
			{
				if(config.sw.get(i).m_mode == 0)
					map.put("ItemIcon", R.drawable.oneporteu);
				else if(config.sw.get(i).m_mode == 1 || config.sw.get(i).m_mode == 9)
					map.put("ItemIcon", R.drawable.oneportam);
				else if(config.sw.get(i).m_mode == 2)
					map.put("ItemIcon", R.drawable.oneportch);
				else if(config.sw.get(i).m_mode == 3)
					map.put("ItemIcon", R.drawable.oneportsw);
				else
					map.put("ItemIcon", R.drawable.oneporteu);
			}
			else
			{
				if(config.sw.get(i).m_mode == 0)
					map.put("ItemIcon", R.drawable.stripiconeu);
				else if(config.sw.get(i).m_mode == 1 || config.sw.get(i).m_mode == 9)
					map.put("ItemIcon", R.drawable.stripiconam);
				else if(config.sw.get(i).m_mode == 2)
					map.put("ItemIcon", R.drawable.stripiconch);
				else if(config.sw.get(i).m_mode == 3)
					map.put("ItemIcon", R.drawable.stripiconsw);
				else
					map.put("ItemIcon", R.drawable.stripiconeu);
			}
			
			//本地还是远程
			if(config.sw.get(i).isLocal == true)
				map.put("ItemLocal", R.drawable.localicon);
			else
				map.put("ItemLocal", R.drawable.remoteicon);
			
			map.put("ItemTitle", config.sw.get(i).m_name);
			 config.sw_listItem.add(map);
		}
		
		// The adapter is created only on the first call. Later calls reuse it and only notify it
		// of the change.
		if(config.sw_listItemAdapter == null)
			config.sw_listItemAdapter = new MySimpleAdapter(this,
				            config.sw_listItem,// 数据源
				            R.layout.list_item,//ListItem的XML布局实现
				            new String[] {"ItemIcon","ItemTitle", "ItemLocal"},
				            new int[] {R.id.SelectIcon,R.id.devname, R.id.postionicon},
				            0
				            );
		
		config.sw_listItemAdapter.notifyDataSetChanged();
	}
	
	public void SetRule()
	{
		StringBuffer strMsg=new StringBuffer();
        // With device id X and two rules, the body is {"sn":"X","rule":[{...},{...}]}. An empty
        // list gives {"sn":"X","rule":[]}.
        strMsg.append(String.format("{\"sn\":\"%s\",\"rule\":[", config.curdev.m_id));

        for (int i=0;i<config.sw_rulelist.size();i++)
        {
    			// escape quotes and backslashes so the rule name stays a valid JSON string
    			String rname=config.sw_rulelist.get(i).name.replace("\\", "\\\\").replace("\"", "\\\"");
    			// Each rule always writes six port values (indexes 0 to 5) and seven day values
    			// (indexes 0 to 6).
    			String cmd=String.format("{\"en\":%d,\"port\":[%d,%d,%d,%d,%d,%d],\"time\":[\"%s\",\"%s\"],\"day\":[%d,%d,%d,%d,%d,%d,%d],\"rname\":\"%s\"}", 
    				config.sw_rulelist.get(i).isenable,config.sw_rulelist.get(i).port[0],config.sw_rulelist.get(i).port[1],config.sw_rulelist.get(i).port[2],config.sw_rulelist.get(i).port[3],
    				config.sw_rulelist.get(i).port[4],config.sw_rulelist.get(i).port[5],config.sw_rulelist.get(i).starttime,config.sw_rulelist.get(i).endtime,
    				config.sw_rulelist.get(i).weekday[0],config.sw_rulelist.get(i).weekday[1],config.sw_rulelist.get(i).weekday[2],config.sw_rulelist.get(i).weekday[3],config.sw_rulelist.get(i).weekday[4],config.sw_rulelist.get(i).weekday[5],config.sw_rulelist.get(i).weekday[6],
    				rname);
    			// A comma goes between entries but not after the last one, which keeps the array
    			// valid JSON.
    			if(i!=config.sw_rulelist.size()-1)
				{
    				cmd +=",";
				}
    			strMsg.append(cmd);
        }
        
        strMsg.append("]}");
    	String str=strMsg.toString();		
		String url=config.curdev.m_url;
		
		config.SendHttp(mHandler,config.cmd.CTRL_RULE, str, url);
	}
	
	
	public void initTabHost()
	{
	  
		// The guard makes sure the tabs are added only once, even if initTabHost is called again.
		if(tabHost==null)
		{
			tabHost = getTabHost();
			tabHost  .addTab(tabHost.newTabSpec("tab1")
					.setIndicator(getString(R.string.socket),getResources().getDrawable(R.drawable.swctrl))
					.setContent(new Intent(this, sw_socketActivity.class)));  
			
			tabHost  .addTab(tabHost.newTabSpec("tab2")  
					.setIndicator(getString(R.string.power),getResources().getDrawable(R.drawable.now))  
					.setContent(new Intent(this, sw_powerActivity.class))); 
			
			tabHost  .addTab(tabHost.newTabSpec("tab3")  
					.setIndicator(getString(R.string.energy),getResources().getDrawable(R.drawable.history))  
					.setContent(new Intent(this, sw_wattActivity.class)));
			
			tabHost  .addTab(tabHost.newTabSpec("tab4")  
					 .setIndicator(getString(R.string.rule),getResources().getDrawable(R.drawable.timer))  
					.setContent(new Intent(this, sw_RuleListActivity.class)));
			
			tabHost  .addTab(tabHost.newTabSpec("tab5")  
					.setIndicator(getString(R.string.system),getResources().getDrawable(R.drawable.system))  
					.setContent(new Intent(this, setActivity.class)));
		}
		
	}


public void AnalySetRule(int code,String m_Array)
{
	// Only failure is reported. A successful reply is ignored, and its response text is not used.
	if(code != config.RESULT_OK)
	{
		Toast toast;
		toast=Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.failed), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
}
