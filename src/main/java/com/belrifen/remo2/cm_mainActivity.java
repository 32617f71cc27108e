/*
 * Shows a two-tab screen: a device list tab and a system settings tab. On create it puts its
 * handler in the shared config, selects the current device, sets the camera frame size and pixel
 * buffer from the resolution level, builds the device list rows and opens a UDP send socket. The
 * handler turns incoming messages into a device list refresh, a rule request or a rule result
 * toast. On destroy it removes the shared handler and closes the socket.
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

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.HashMap;

public class cm_mainActivity extends TabActivity
{
	TabHost tabHost = null;
	Handler handler = new Handler();
	
	/**
	 * Clearing config.cmHandler means the shared config no longer holds this destroyed activity's
	 * handler.
	 */
	protected void onDestroy() {
		config.cmHandler = null;
		if (config.sendSocket != null)
			config.sendSocket.close();
		super.onDestroy();
	}
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message message) 
		{
			switch (message.what)
			{		
				case config.STATE_SETRULE:
					SetRule();
					break;
				case config.cmd.CTRL_RULE:
					// CTRL_RULE carries its result code and response text in the data bundle.
					AnalySetRule(message.getData().getInt("code"),message.getData().getString("response"));
					break;
				case config.INITDEVLIST:
					updateDevList();
					break;
			}
		}
	};
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);        
		setContentView(R.layout.sw_main);
		
		config.cmHandler = mHandler;
		config.curdev = config.cm.get(config.cur_cm);
		int camwidth=0;
		// Frame height follows from width: level 2 gives 1280*9/16 = 720, level 1 gives 640*3/4 =
		// 480, and any other level gives 480*3/4 = 360.
		if (config.reslevel==2)
		{
			config.PicFix  = 150;
			camwidth = 1280;
			config.camwidth  = camwidth;
			config.camheight = camwidth*9/16;	
		}else
		if (config.reslevel==1)
		{
			config.PicFix  = 140;
			camwidth = 640;
			config.camwidth  = camwidth;
			config.camheight = camwidth*3/4;	
		}else         
		{
			config.PicFix  = 92;
			camwidth = 480;
			config.camwidth  = camwidth;
			config.camheight = camwidth*3/4;	
		}
		// The buffer holds two bytes per pixel, so level 1 needs 640*480*2 = 614400 bytes.
		config.camPixel = new byte[camwidth*config.camheight*2];
		
		updateDevList();
		initTabHost();             
			
		 try 
		 {
			 config.sendSocket = new DatagramSocket();
			 // The timeout is in milliseconds, so a receive blocks for at most 30 seconds. If
			 // socket creation fails, the exception is only printed.
			 config.sendSocket.setSoTimeout(30*1000);
		 } catch (SocketException e) 
		 {
			e.printStackTrace();
		 }
    }
	
	public void  updateDevList()
	{
		// The list is cleared first, so each call yields exactly one row per device in config.cm.
		config.cm_listItem.clear();
		for(int j=0;j<config.cm.size();j++)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemIcon", R.drawable.oneporteu);
			if(config.cm.get(j).isLocal)
			{
				map.put("ItemLocal",R.drawable.localicon);
			}else
			{
				map.put("ItemLocal",R.drawable.remoteicon);
			}
			map.put("ItemTitle", config.cm.get(j).m_name);
			config.cm_listItem.add(map);
		}
		// The adapter is built once, on the same cm_listItem list. Later calls refresh it with
		// notifyDataSetChanged.
		if(config.cm_listItemAdapter == null)
		{
			config.cm_listItemAdapter=new MySimpleAdapter(this, config.cm_listItem, R.layout.list_item,
					new String[] {"ItemIcon", "ItemTitle","ItemLocal" },
					new int[] {R.id.SelectIcon, R.id.devname,R.id.postionicon},0);
		}
		config.cm_listItemAdapter.notifyDataSetChanged();
	}
	
	public void SetRule()
	{
	}
	public void initTabHost()
	{
	   // The null check adds the two tabs only once.
	   if (tabHost == null){
	        tabHost = this.getTabHost();
	        tabHost.addTab(tabHost.newTabSpec("tab1")
	                .setIndicator(this.getString(R.string.socket), this.getResources().getDrawable(R.drawable.swctrl))
	                .setContent(new Intent(this, cm_camlistActivity.class)));
	        tabHost.addTab(tabHost.newTabSpec("tab2")
	                .setIndicator(this.getString(R.string.system), this.getResources().getDrawable(R.drawable.system))
	                .setContent(new Intent(this, setActivity.class)));
	    }
	}
	
	public void AnalySetRule(int code,String m_Array)
	{	
		if(code != config.RESULT_OK)
		{
		    Toast toast = Toast.makeText(getApplicationContext(),getResources().getString(R.string.failed), Toast.LENGTH_LONG);
		    toast.setGravity(Gravity.CENTER, 0, 0); 
		    toast.show();
		}
	}
}
