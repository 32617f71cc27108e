/*
 * Lists the radio stations from config.radiolist by name and URL, and rebuilds the list in
 * onResume and on message 100. Clicking a station on a local speaker sets radio mode and that
 * station's index, then asks the device over HTTP whether it is already playing. The reply arrives
 * on mHandler as GET_ISPLAY, and AnalyIsPlay then either shows a toast or opens sp_musicplayer.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class sp_radioActivity extends Activity {
	private ListView myList;
	private SimpleAdapter listItemAdapter;
	private SQLiteDatabase database;
	/**
	 * The adapter keeps this same list, so it is cleared and refilled in place rather than
	 * replaced; notifyDataSetChanged only sees changes to this object.
	 */
	ArrayList<HashMap<String, Object>> listItem;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sp_radio);
        myList=(ListView)findViewById(R.id.listradio);
        //生成动态数组，加入数据  
        listItem = new ArrayList<HashMap<String, Object>>();
        // Row position equals the radiolist index, which the click handler uses directly as
        // musicitem.
        for(int i=0;i<config.radiolist.size();i++)  
        {  
        	HashMap<String, Object> map = new HashMap<String, Object>();  
            map.put("ItemTitle", config.radiolist.get(i).name);  
            map.put("ItemText", config.radiolist.get(i).url);  
            listItem.add(map);  
        }  
          
        //生成适配器的Item和动态数组对应的元素  
        listItemAdapter = new SimpleAdapter(this,listItem,// 数据源   
            R.layout.sp_ruleitem,//ListItem的XML实现  
            new String[] {"ItemTitle", "ItemText"},   
            new int[] {R.id.ruletitle,R.id.ruletext}  
        );  
        //添加并且显示  
        myList.setAdapter(listItemAdapter);
        myList.setOnItemClickListener(new AdapterView.OnItemClickListener(){  
            @Override  
            public void onItemClick(AdapterView<?> arg0, 
                    View v, int position, long id) {  
            	// For a remote speaker, only a toast is shown and config.music is left as it was.
            	if(!config.sp.get(config.cur_sp).isLocal){
             	   Toast toast=Toast.makeText(getApplicationContext(), getResources().getString(R.string.nosupportremote), Toast.LENGTH_LONG);
     			   toast.setGravity(Gravity.CENTER, 0, 0);
     	           toast.show();
             	}
             	else{
	    			// Mode and item are set before the reply arrives, so they keep the new station
	    			// even if the device answers that it is busy.
	    			config.music.musicmode=2;
	    			config.music.musicitem=position;
	    			 // GET_ISPLAY routes the reply to AnalyIsPlay.
	    			 String val=String.format("{\"sn\":\"%s\"}",config.curdev.m_id);
          			 config.SendHttp(mHandler, config.lightcmd.GET_ISPLAY, val, config.curdev.m_url);
             	}
                  
            }             
        });  
    }
    private Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
	    switch(msg.what){
	    // Code 100 rebuilds the rows from the current radiolist.
	    case 100:
	    	 UpdateList();
	    	 break;
	    case config.lightcmd.GET_ISPLAY:
	         // The HTTP result comes in the bundle as an int "code" and a string "response".
	         AnalyIsPlay(msg.getData().getInt("code"), msg.getData().getString("response"));
		     break;
	    }
	    }
	};
    public void AnalyIsPlay(int code,String m_Array){
    	
        if(code==config.RESULT_OK){
        	// A RESULT_OK reply whose body is "400" means something is already playing. Any other
        	// body opens the player without ISNEW, so the player does not restart play. Other
        	// replies are ignored.
        	if(m_Array.equals("400")){
        		Toast toast=Toast.makeText(getApplicationContext(), getResources().getString(R.string.isplay), Toast.LENGTH_LONG);
       			toast.setGravity(Gravity.CENTER, 0, 0);
       	        toast.show();
        	}else {
        		// With isPlaying set, the player shows the pause icon, and a press there in radio
        		// mode only refreshes the title.
        		config.isPlaying=true;
 			   Intent intent=new Intent();
     	       intent.setClass(sp_radioActivity.this, sp_musicplayer.class);
     	       startActivity(intent);
        	}
        }
    }
    private void UpdateList(){
    	listItem.clear();
    	for(int i=0;i<config.radiolist.size();i++)  
        {  
        	HashMap<String, Object> map = new HashMap<String, Object>();  
            map.put("ItemTitle", config.radiolist.get(i).name);  
            map.put("ItemText", config.radiolist.get(i).url);  
            listItem.add(map);  
        }  
    	listItemAdapter.notifyDataSetChanged(); 
    }
    public void OnHomeBtn(View v){
    	finish();
    }
    @Override
    protected void onResume() {
    	// Picks up any radiolist changes made while this screen was hidden.
    	UpdateList();
    	super.onResume();
    }
}
