/*
 * Drives the currently selected device from one screen. It has seek bars for brightness and
 * volume, a paged grid of scene buttons, and an HTTP state poll every ten seconds. The activity
 * registers mHandler as config.device_handler, so scene buttons report taps, long presses and
 * swipes to it as CMD_* messages. HTTP replies come back to the same handler. All state is shared
 * through config: the current device, config.light, the scene list and the page counters curpage
 * and pagesize. Brightness and volume changes go to ctrlThread for local devices and over HTTP for
 * remote ones.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class sp_deviceActivity extends Activity implements GestureDetector.OnGestureListener{

    /**
     * True only while a seek bar is being dragged, so progress set from code in onResume or
     * AnalyState sends nothing.
     */
    private boolean isFling = false;
    
	private SeekBar seekbr;
	private SeekBar seekvolume;
	private TextView devname;
	private ImageView posicon;
	private ProgressBar poswait;
	public static GestureDetector detector;
    private ViewFlipper flipper;
    /** The six scene buttons of a page, by slot. */
    private static final int[] SCENE_BUTTONS = {R.id.spscenebtn1, R.id.spscenebtn2, R.id.spscenebtn3,
    		R.id.spscenebtn4, R.id.spscenebtn5, R.id.spscenebtn6};
	/**
	 * Reposts itself after each poll. onResume starts it and onPause removes it, so polling runs
	 * only while the screen is in front.
	 */
	Runnable UpdateLight = new Runnable(){
		@Override
		public void run() {
			GetState();
			mHandler.postDelayed(this, 10*1000);
		}
    };
    
	/**
	 * Serves both as the reply handler passed to config.SendHttp and as the target for commands
	 * from scene buttons.
	 */
	private Handler mHandler=new Handler(){
      	@Override 
          public void handleMessage(Message msg) {
      		Bundle bundle;

      		// CMD_EDIT, CMD_FLING and CMD_SCENE carry one byte under "id" or "val".
      		// GET_LIGHTSTATE carries the HTTP result code and response body.
      		switch (msg.what){

      		case config.lightcmd.CMD_EDIT:
      			bundle = msg.getData();
    			ShowEdit(bundle.getByte("id"));
      		break;
    			
            case config.lightcmd.CMD_FLING:
            	bundle = msg.getData();
            	fling(bundle.getByte("val"));
            	break;
                 
            case config.lightcmd.CMD_SCENE:
            	bundle = msg.getData();
            	OnClick(bundle.getByte("val"));
            	break;
            	
            case config.lightcmd.GET_LIGHTSTATE:
            	bundle = msg.getData();
        		int code = bundle.getInt("code");
        		String response = bundle.getString("response");
        		AnalyState(code, response);
        	break;
        	
            case config.lightcmd.CMD_SCENE_BR:
            	SetSceneBr();
            	break;
              
            }      
      	}
    };
	
	@Override
	protected void onPause() {
		mHandler.removeCallbacks(UpdateLight);
		super.onPause();
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    /**
     * The reply arrives at mHandler as GET_LIGHTSTATE and is handled by AnalyState.
     */
    private void GetState(){
		String str = String.format("{\"sn\":\"%s\"}",
				config.curdev.m_id);
		config.SendHttp(mHandler, config.lightcmd.GET_LIGHTSTATE, str, config.curdev.m_url);	
    }
    
	/**
	 * Type 0 is shown on resume, type 2 when the device reports RESULT_UNLINE, and type 1 for any
	 * other non-timeout reply. The icon's local or remote variant follows config.curdev.isLocal,
	 * and other types leave the icon unchanged.
	 */
	private void DisplayIcon(int type){
		switch(type){
			case 0:
				if (config.curdev.isLocal)
				posicon.setImageResource(R.drawable.localicon);
				else posicon.setImageResource(R.drawable.remoteicon);
				break;
			
			case 1:
				if (config.curdev.isLocal)
				posicon.setImageResource(R.drawable.localicon1);
				else posicon.setImageResource(R.drawable.remoteicon1);
				break;
				
			 case 2:
				if (config.curdev.isLocal)
				posicon.setImageResource(R.drawable.localicon2);
				else posicon.setImageResource(R.drawable.remoteicon2);
					break;
		
		}
	}
   
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sp_device);
        
        seekbr = (SeekBar) findViewById(R.id.seekbr);
        seekvolume=(SeekBar) findViewById(R.id.seekvolume);
        devname = (TextView) findViewById(R.id.devtext);
        posicon = (ImageView) findViewById(R.id.posicon);
        poswait = (ProgressBar) findViewById(R.id.poswait);
        detector = new GestureDetector(this); 
        flipper = (ViewFlipper) findViewById(R.id.ViewFlipper01);
        
        // isModify set to true makes the first UpdateScene after creation rebuild the scene pages.
        config.device_handler = mHandler;
    	config.isModify = true;
    	
    	seekvolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    		@Override
    		public void onStopTrackingTouch(SeekBar seekBar) {
    			isFling = false;
    			SetVolume();

    		}
    		@Override
    		public void onStartTrackingTouch(SeekBar seekBar) {
    			isFling = true;
    		}
    		@Override
    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    			config.light.curVolume = progress;
    			// During a drag, volume is sent at each multiple of 5 and once more on release.
    			// Example: dragging from 12 to 27 sends 15, 20 and 25, then 27.
    			if(isFling && config.light.curVolume%5 == 0)
    				SetVolume();
    		}
    	});
    	
    	seekbr.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    		@Override
    		public void onStopTrackingTouch(SeekBar seekBar) {

    			isFling = false;
    			SendHttpLight();

    		}
    		@Override
    		public void onStartTrackingTouch(SeekBar seekBar) {
    			
    			isFling = true;
    		}
    		@Override
    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    			
    			config.light.br = progress;
    			// Same pattern as volume, but drag updates go through SendUdpLight, while the
    			// final value on release is always sent over HTTP.
    			if (progress%5==0){
				if(isFling)         SendUdpLight();
    			}
    		}
    	});
	}
	
    /**
     * Rebuilds the pages only when config.isModify is set. Tags run in this order: 0 for on, 1 for
     * off, 2 to n+1 for the n stored scenes, and n+2 for the add button. A new page of six slots
     * is inflated whenever the tag reaches a multiple of 6. pagesize is (n+3)/6 rounded up, so n =
     * 4 gives 7 buttons on 2 pages, with the add button in slot 0 of page two. curpage is reset to
     * 0.
     */
    private void UpdateScene(){
        if(config.isModify){
    	config.isModify = false;
        int sce = 0;
        
        flipper.removeAllViews();
        LayoutInflater factory = getLayoutInflater(); //取得factory  
        View sceneView= factory.inflate(R.layout.sp_scenelayout, null);  
		flipper.addView(sceneView);
		
		sp_scenebtn im1;
		im1 =(sp_scenebtn) sceneView.findViewById(R.id.spscenebtn1);
		im1.setsrcid(R.drawable.sceneon, getResources().getString(R.string.open));
		im1.setTag(sce);
		im1.setVisibility(View.VISIBLE);
		sce++;
	    
		im1= (sp_scenebtn) sceneView.findViewById(R.id.spscenebtn2);
		im1.setsrcid(R.drawable.sceneoff, getResources().getString(R.string.close));
		im1.setTag(sce);
		im1.setVisibility(View.VISIBLE);
		sce++;
		
	    for (int scene_num = 0; scene_num < config.SceneList.size(); scene_num++) {
	    	if (sce % 6 == 0) {
	    		sceneView = factory.inflate(R.layout.sp_scenelayout, null);
	    		flipper.addView(sceneView);
	    	}
	    	
	    	final int resid = SCENE_BUTTONS[sce % 6];
	    	im1= (sp_scenebtn) sceneView.findViewById(resid);
			im1.setsrc(config.SceneList.get(scene_num).pic, config.SceneList.get(scene_num).name);
	    	im1.setTag(sce);
	    	im1.setVisibility(View.VISIBLE);
	    	sce++;
	    }
		
	    if (sce % 6 == 0) {
    		sceneView = factory.inflate(R.layout.sp_scenelayout, null);
    		flipper.addView(sceneView);
    	}
		
		
	    final int resid = SCENE_BUTTONS[sce % 6];
	    im1= (sp_scenebtn) sceneView.findViewById(resid);
	    im1.setsrcid(R.drawable.sceneadd, getResources().getString(R.string.addscene));
	    im1.setTag(sce);
		im1.setVisibility(View.VISIBLE);
		sce++;
	    int p = config.SceneList.size()+3;
		
		if(p % 6 == 0)
			config.pagesize = p/6; 			
		else config.pagesize = p/6+1;
		
		config.curpage = 0;
		
	    
        }
    }
    
	/**
	 * The on, off and add buttons have nothing to edit. For a scene, curScene is its index in
	 * SceneList, so tag 2 is scene 0. Delete passes that index to the database before removing it
	 * from the list, then rebuilds the pages.
	 */
	private void ShowEdit(byte tag){
		if (tag == 0||tag == 1 || tag == config.SceneList.size()+2)
			return;
		
		config.curScene = tag - 2;
		AlertDialog.Builder bundleBuilder = 
		new AlertDialog.Builder(sp_deviceActivity.this);
		bundleBuilder.setTitle(getResources().getString(R.string.edit));
		bundleBuilder.setIcon(android.R.drawable.ic_dialog_info); 
		
		String []items = {getString(R.string.edit_scene), 
				getString(R.string.delete)};
		
		bundleBuilder.setItems(items,
		new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
				if (which == 0){
		    		Intent intent = new Intent();
					intent.setClass(sp_deviceActivity.this, sp_colorscene.class);
					intent.putExtra("EDIT", true);
					startActivity(intent);
				}else{				
	    			DBManager.DeleteSceneFromDB(config.curScene);
	    			config.SceneList.remove(config.curScene);
	    			config.isModify = true;
	 				UpdateScene();
				}	
			}
		});
						
		bundleBuilder.show();
    }
    
    /**
     * The add button opens the scene editor in create mode unless the list already holds more than
     * 9 scenes. A scene button replays that scene's stored rule. The on and off buttons send the
     * current colour with br = tag + 254, which is 254 for on and 255 for off.
     */
    private void OnClick(byte tag){
    	
    	if (tag == config.SceneList.size()+2){
    		if (config.SceneList.size() > 9)
    			return;
    		
    		Intent intent = new Intent();
			intent.setClass(this, sp_colorscene.class);
			intent.putExtra("EDIT", false);
			startActivity(intent);	
			return;	
		}	

		 if(tag != 0&&tag != 1){
		 	SendSceneFromJson(config.SceneList.get(tag-2).rule);	
		 }else{
			 String str = String.format("{\"sn\":\"%s\",\"mode\":0," +
			 		"\"ledid\":\"%s\",\"r\":%d,\"g\":%d,\"b\":%d,\"br\":%d}",
			 		config.curdev.m_id,
			 		config.light.m_id,
			 		Color.red(config.light.color),
			 		Color.green(config.light.color),
			 		Color.blue(config.light.color),
			 		tag+255-1);	
		System.out.println(str);
			config.SendHttp(mHandler, config.lightcmd.SET_LIGHT, str, config.curdev.m_url);
		 }		
    }

    @Override
    public boolean onDown(MotionEvent e) {
    	    return false;
    	}
    
	/**
	 * With at least two pages, direct 2 moves to the next page unless the last page is showing.
	 * Any other value moves back unless the first page is showing.
	 */
	private void fling(int direct){
		if(flipper.getChildCount() >= 2)
		{
			if(direct == 2)
			{
				if(config.curpage<(config.pagesize-1)){
				config.curpage++;
			    flipper.setInAnimation(AnimationUtils.loadAnimation(
		    	this, R.anim.left_in));
			    flipper.setOutAnimation(AnimationUtils.loadAnimation(
		    	this, R.anim.left_out));
			   
			    flipper.showNext();
				}
			}
			else 
			{
				if(config.curpage == 0)return;
				config.curpage--;
			    flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.right_in));
			    flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.right_out));
			    flipper.showPrevious();
			}
		}

	}
	
    /**
     * A horizontal swipe longer than 60 pixels turns the page: leftwards for next, rightwards for
     * previous. The swipe is reported as consumed even when it is already at the first or last
     * page, so no other handling runs.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		    if(flipper.getChildCount() >= 2)
		    {
			    if((e1.getX()-e2.getX())>60)
			    {
			    	if (config.curpage>=(config.pagesize-1))return true;
			    	config.curpage++;
				    flipper.setInAnimation(AnimationUtils.loadAnimation(
			    	this, R.anim.left_in));
				    flipper.setOutAnimation(AnimationUtils.loadAnimation(
			    	this, R.anim.left_out));
			   
				    flipper.showNext();
				    return true;
			    }else if((e2.getX()-e1.getX())>60)
			    {
			    	if (config.curpage==0)return true;
			    	config.curpage--;
				    flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.right_in));
				    flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.right_out));
				    flipper.showPrevious();
				    return true;
			    }
		    }
		    
	        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
    return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        /* 单击 */
        return false;
    }
    
    /**
     * Choosing a different device changes cur_sp and curdev. It then calls onResume directly,
     * which refreshes the name, seek bars and icon and posts another poll for the new device.
     * Choosing the same entry only closes the dialog.
     */
    public void OnDevList(View v){
	    AlertDialog.Builder listDlg =new AlertDialog.Builder(this);
	    LayoutInflater inflater = this.getLayoutInflater();
		View listview = inflater.inflate(R.layout.devlist, null);
		ListView myListView = (ListView)listview.findViewById(R.id.devlistview);   
		//绑定Adapter
		myListView.setAdapter(config.sp_listItemAdapter);
		listDlg.setView(listview);
		final AlertDialog dlg = listDlg.show();
	
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			 @Override
			 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	
		    	dlg.dismiss();
				if (config.cur_sp == position ) return;
				config.cur_sp = position;
				config.curdev = config.sp.get(config.cur_sp);
				onResume();				
			}  		
		});
	}
    
    public void OnColorDisc(View v){
    	Intent intent = new Intent();
		intent.setClass(this, sp_colordisc.class);
		intent.putExtra("ISEDIT", false);
		startActivity(intent);  		
    }
    
    public void OnMusicRule(View v){
    	Intent intent = new Intent();
		intent.setClass(this, sp_RuleList.class);
		startActivity(intent);
    }
    
    public void OnMusicTimer(View v){
    	Intent intent = new Intent();
		intent.setClass(this, sw_timerActivity.class);
		startActivity(intent);    		
    }
    
    /**
     * Opens the player only when the music list is not empty and the current device is local.
     */
    public void OnMusicList(View v){
       	if (config.musiclist.size() == 0 )return;
       	if (config.sp.get(config.cur_sp).isLocal){
    		Intent intent = new Intent();

    		intent.setClass(this, sp_musicplayer.class);
    		intent.putExtra("SURFACE", true);
    		startActivity(intent);
    	}
    }
	
    /**
     * With no devices, it returns before any views are filled in or polling starts.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	if (config.sp.size() == 0)
    		return;
    	UpdateScene();
    	DisplayIcon(0);
    	mHandler.post(UpdateLight);  	
    	devname.setText(config.sp.get(config.cur_sp).m_name);
    	seekbr.setProgress(config.light.br);
    	seekvolume.setProgress(config.light.curVolume);
    }

    public void OnHome(View v){
    	finish();
    }
    
	/**
	 * The rule is a JSON array of objects with id, color and br. Each element overwrites
	 * config.light and sends at once, so a parse error part-way leaves the earlier elements
	 * already sent and stops the rest.
	 */
	private void SendSceneFromJson(String jsondata) {
		JSONArray sceneArray;

		try {
			sceneArray = new JSONArray(jsondata);
		
			
			for (int i = 0; i < sceneArray.length(); i++) {
				JSONObject ob = sceneArray.getJSONObject(i);
				config.light.m_id = ob.getString("id");
				
	    		config.light.color = ob.getInt("color");
	    		config.light.br = ob.getInt("br");
	    		SendHttpLight();
			}  
		} catch (JSONException e) {
			e.printStackTrace();
		}  
	}
	
	/**
	 * A timeout shows the spinner in place of the icon. Any other reply shows the icon, and apart
	 * from RESULT_UNLINE its body is read as volume, spkmode, r, g, b and br. A missing key stops
	 * parsing, leaving any fields set before it updated. Setting the seek bars here sends nothing,
	 * because isFling is false.
	 */
	private void AnalyState(int code, String response){
        
		if (code == config.RESULT_TIMEOUT){
    		poswait.setVisibility(View.VISIBLE);
    		posicon.setVisibility(View.GONE);	
    	}else{
    		
    		poswait.setVisibility(View.GONE);
    		posicon.setVisibility(View.VISIBLE);
    		
    		if (code == config.RESULT_UNLINE){
    			DisplayIcon(2);
    		}else {
    			DisplayIcon(1);
    			JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(response);
					
					config.light.curVolume = jsonObject.getInt("volume");

					// Prints the previous spkmode, before the reply overwrites it.
					System.out.printf("-------------------------spkmode=%d\n", config.light.spkmode);
					config.light.spkmode = jsonObject.getInt("spkmode");
					
	    			config.light.color = Color.rgb(
	    					jsonObject.getInt("r"),
	    					jsonObject.getInt("g"), 
	    					jsonObject.getInt("b"));
	    			config.light.br = jsonObject.getInt("br");
	    			seekbr.setProgress(config.light.br);	

	    			seekvolume.setProgress(config.light.curVolume);
				
				} catch (JSONException e) {
					e.printStackTrace();
				}	    			
    		}
    	}
	}
	
	/**
	 * A remote device gets a JSON body with its serial and config.light.curVolume.
	 */
	public void SetVolume(){
		
		if (config.curdev.isLocal){
			config.ctrlThread.getHandler().sendEmptyMessage(config.UDP_SETVOLUME);
		}else {
			String str = String.format("{\"sn\":\"%s\",\"volume\":%d}", 
					config.curdev.m_id, config.light.curVolume);
		
			config.SendHttp(mHandler, config.lightcmd.SET_VOLUME, str, config.curdev.m_url);
		}
	}
	
	public void SendHttpLight(){
		
		// The light is addressed by config.light.m_id, which a scene sets for each of its bulbs.
		String str = String.format("{\"sn\":\"%s\",\"mode\":0" +
				",\"ledid\":\"%s\",\"r\":%d,\"g\":%d,\"b\":%d,\"br\":%d}",
				config.curdev.m_id, config.light.m_id,
				Color.red(config.light.color),
				Color.green(config.light.color),
				Color.blue(config.light.color),
				config.light.br);
		
		config.SendHttp(mHandler, config.lightcmd.SET_LIGHT, str, config.curdev.m_url);

	}
	
	private void SendUdpLight(){
		
		// Local devices are driven through ctrlThread message SET_LIGHT. Remote ones go over HTTP.
		if (config.curdev.isLocal)
			config.ctrlThread.getHandler().sendEmptyMessage(config.lightcmd.SET_LIGHT);
		else SendHttpLight();
	}
	
	/**
	 * Calls SendUdpLight once for each entry in curSceneBulb. Nothing changes between passes, so
	 * every call sends the same config.light colour, brightness and m_id.
	 */
	private void SetSceneBr(){
		for (int i = 0; i < config.curSceneBulb.size(); i++) {
	    		SendUdpLight();
		}	
	}
}
