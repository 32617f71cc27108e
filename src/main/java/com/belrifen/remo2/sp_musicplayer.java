/*
 * Shows and controls playback of either a local music track or a radio station, reading and
 * writing the shared state in config.music. onCreate binds the views and registers mHandler as
 * config.muHandler; when the ISNEW extra is set, it also resets the position and starts play.
 * Starting a track reads the whole file into config.buffer and derives a packet delay. It then
 * sends STOP_MUSIC to the control thread, starts MusicPlayThread instances one second later and
 * sends PLAY_MUSIC at four seconds. Each play start and each station change writes mode, item and
 * position to the main table of remodate.db through savemusictodb.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class sp_musicplayer extends Activity {
	/**
	 * Counts onProgressChanged calls since the last volume send, so a drag sends only on every
	 * fifth change; it is reset when a touch starts.
	 */
	private int sendtimes=0;
	/**
	 * Built anew in each onResume and cancelled and nulled in onPause, so delayed callbacks must
	 * check it for null before use.
	 */
	private Dialog showdialog=null;
	private boolean isNew=false;
	
	@Override
	protected void onResume() {
	
		// Mode 1 indexes musiclist and shows the progress area; mode 2 indexes radiolist and hides
		// it. musicitem must be a valid index into the matching list, or get throws.
		if(config.music.musicmode==1){
			musicLayout.setVisibility(View.VISIBLE);
			musicbar.setMax(config.music.musiclen);
			musicbar.setProgress(config.music.filesec);
			musicname.setText(config.musiclist.get(config.music.musicitem).name);
			artistname.setText(config.musiclist.get(config.music.musicitem).artist);
			SetCirclebtn();
		}else if(config.music.musicmode==2){
			musicname.setText(config.radiolist.get(config.music.musicitem).name);
			artistname.setText("--:--:--");	
			musicLayout.setVisibility(View.INVISIBLE);
		}
		// A fresh dialog is needed on every resume because onPause discards the previous one.
		showdialog=new Dialog(sp_musicplayer.this,R.style.NoBorderDialog);
		showdialog.setContentView(R.layout.dialog_progress);
		UpdateView();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		
		showdialog.cancel();
		showdialog=null;
		super.onPause();
	}
	/**
	 * Icon choice matches how OnPlayNext and OnPlayPre pick items: 0 steps in order, 1 picks at
	 * random, and any other value keeps the current item.
	 */
	private void SetCirclebtn(){
		if(config.circle_mode==0)
			circlebtn.setBackgroundResource(R.drawable.orderbtn);
		else if(config.circle_mode==1)
			circlebtn.setBackgroundResource(R.drawable.randombtn);
		else 
			circlebtn.setBackgroundResource(R.drawable.circlebtn);
	}
	/**
	 * Switches to radio mode, shows the station name, stores the state and matches the play icon
	 * to isPlaying; it sends no command to the device.
	 */
	private void muPlayerRadio(int music_item){
		musicname.setText(config.radiolist.get(music_item).name);
		config.music.musicmode=2;
		savemusictodb();
		if(config.isPlaying)
			playbtn.setBackgroundResource(R.drawable.musicpause);
		else
			playbtn.setBackgroundResource(R.drawable.musicplay);
		
	}
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sp_musicplayer);
        playbtn=(Button)findViewById(R.id.musicplaybtn);
        textduration=(TextView)findViewById(R.id.musicduration);
        textlen=(TextView)findViewById(R.id.musiclen);
        musicbar=(ProgressBar)findViewById(R.id.musicprogress);
        musicname=(TextView)findViewById(R.id.musicname);
        artistname=(TextView)findViewById(R.id.artistname);
        musicbg=(RelativeLayout)findViewById(R.id.musicbg);
        volumelayout=(RelativeLayout)findViewById(R.id.volumelayout);
        volumebar=(SeekBar)findViewById(R.id.volumebar);
        playtext=(TextView)findViewById(R.id.playtext);
        musicLayout=(RelativeLayout)findViewById(R.id.relativeLayout3);
        circlebtn=(Button)findViewById(R.id.circlebtn);
        // Other threads post their codes to this instance from now on; a later instance of this
        // screen replaces the registration.
        config.muHandler=mHandler;
        volumebar.setProgress(config.light.curVolume);
        if(config.music.musicmode==1){
        	musicbg.setBackgroundResource(R.drawable.musicpic);
        	playtext.setText(getResources().getString(R.string.music));
        }else if(config.music.musicmode==2){
        	musicbg.setBackgroundResource(R.drawable.radioplaybg);
        	// muPlayerRadio also writes the state to the database during creation.
        	muPlayerRadio(config.music.musicitem);
        	playtext.setText(getResources().getString(R.string.radio));
        }
        if(config.isPlaying)
			playbtn.setBackgroundResource(R.drawable.musicpause);
		else
			playbtn.setBackgroundResource(R.drawable.musicplay);
        Intent intent = getIntent();
        isNew=intent.getBooleanExtra("ISNEW", false);
        if(isNew){
        	// Zeroing the position and forcing isPlaying false makes OnPlayBtn take its start
        	// branch, so PlayFun(0) plays the item from its beginning.
        	config.music.filepos=config.music.filesec=0;
        	config.isPlaying=false;
        	OnPlayBtn(null);
        }
        // During a drag, the level is sent after every fifth change and once more on release. For
        // example, 12 changes send after the 5th and 10th, then at release.
        volumebar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				SetVolume();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				sendtimes=0;
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The volume message carries no value, so the level must already be in
				// config.light.curVolume when the control thread handles it.
				config.light.curVolume=progress;
				sendtimes++;
				if(sendtimes>=5){
					sendtimes=0;
					SetVolume();
				}
				
			}
		});
        
    }
    public void SetVolume(){
    	config.ctrlThread.getHandler().sendEmptyMessage(config.UDP_SETVOLUME);
    }
    private void UpdateInterface(){
    	musicname.setText(config.musiclist.get(config.music.musicitem).name);
		artistname.setText(config.musiclist.get(config.music.musicitem).artist);
		musicbar.setProgress(config.music.filesec);
    }
    /**
     * The mode selects where play starts: 0 resumes from the saved filepos, while 1 (previous) and
     * 2 (next) start from zero.
     */
    private void PlayFun(final int mode){
    	try {
			System.out.println(config.musiclist.get(config.music.musicitem).path);
			FileInputStream fin=new FileInputStream(config.musiclist.get(config.music.musicitem).path);  
			// Track length in whole seconds, the same unit musiclen uses and UpdateView formats.
			int lenms=config.musiclist.get(config.music.musicitem).duration/1000;
			// available() is taken as the file size, and the whole file lands in the shared
			// config.buffer, replacing any earlier contents.
			int length=fin.available();  
		   	config.buffer=null;
		    config.buffer=new byte[length];  
		    fin.read(config.buffer);  
		    fin.close();
		    System.out.printf("len=%d\n",length);
		    // length/(MAX_PACKET*lenms) is packets per second, and 1000 divided by it gives
		    // milliseconds per packet. At 10 per second this gives 100, lowered to 80; at 5 per
		    // second it gives 200, which is not below 200 and becomes 120. A zero divisor throws
		    // ArithmeticException, which is not caught here.
		    config.delaytime=1000/(length/(config.MAX_PACKET*lenms));
		    if(config.delaytime<200){
		    	config.delaytime-=20;
		    }else
		    	config.delaytime=120;
		    
	    } catch (FileNotFoundException e) {  
	    	// On a read failure the toast is shown and nothing is sent to the device or saved.
	    	e.printStackTrace();  
	    	AnalyPlayFailed();
	    	return;
	    } catch (IOException e) {  
	    	e.printStackTrace();  
	    	AnalyPlayFailed();
	    	return;
	    }
	    if(showdialog!=null)
	    	showdialog.show();
	    if(config.ctrlThread!=null)
			config.ctrlThread.getHandler().sendEmptyMessage(config.STOP_MUSIC);
		
	    // Play threads start one second after STOP_MUSIC is sent. Modes 1 and 2 (previous and next)
	    // restart from zero; mode 0 resumes from the saved filepos.
	    mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
	            if(mode==1||mode==2)
				   config.music.filepos=config.music.filesec=0;
				// With allplay set, each local speaker gets a thread stored at its own index in
				// config.sp, so playThread needs at least sp.size() slots. Otherwise a single
				// thread at slot 0 plays to curdev.
				if(config.allplay){
                    for(int i=0;i<config.sp.size();i++){
                    	if(config.sp.get(i).isLocal){
                    	   config.playThread[i]=new MusicPlayThread(i,config.sp.get(i).m_ip);
                    	   config.playThread[i].start();
                    	}
                    }
				}else{
					config.playThread[0]=new MusicPlayThread(0,config.curdev.m_ip);
					config.playThread[0].start();
				}
			}
		}, 1000);
		// The progress dialog stays up until PLAY_MUSIC is sent four seconds after the start. If
		// onPause has already nulled showdialog, nothing is dismissed.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				config.ctrlThread.getHandler().sendEmptyMessage(config.PLAY_MUSIC);
				if(showdialog!=null)
					showdialog.dismiss();
			}
		}, 4000);
		// This runs right away, before the delayed callbacks, so for modes 1 and 2 the stored
		// filepos is the value from before the reset.
		savemusictodb();
    }
    public void OnPlayBtn(View v){
    	
    	// When nothing is playing, the button shows the pause icon and resumes from the saved
    	// filepos.
    	if(!config.isPlaying){
    		playbtn.setBackgroundResource(R.drawable.musicpause);
    		PlayFun(0);
    	}
    	else{
    		// In radio mode, a press while playing only refreshes the title and icon, and nothing
    		// is sent. In music mode STOP_MUSIC is sent, the same code PlayFun sends before
    		// starting.
    		if(config.music.musicmode!=1)
    			muPlayerRadio(config.music.musicitem);
    		else{
                playbtn.setBackgroundResource(R.drawable.musicplay);
                config.ctrlThread.getHandler().sendEmptyMessage(config.STOP_MUSIC);
    		}
    	}
    }
    public void OnMusicPlayBack(View v){
    	finish();
    }
    /**
     * In order mode, stepping past the last item wraps to 0; with 4 items, item 3 becomes 0.
     * Random mode picks an index from 0 to size-1, since Math.random() is below 1. An empty list
     * makes the get below throw.
     */
    public void OnPlayNext(View v){
    	if(config.music.musicmode==1){
	    	if(config.circle_mode==0)
	    	    if(config.music.musicitem<config.musiclist.size()-1)
	    		    config.music.musicitem++;
	    	    else config.music.musicitem=0;
	    	else if(config.circle_mode==1)
	    		config.music.musicitem=(int)((Math.random()*config.musiclist.size()));
	        System.out.printf("play item = %d TOTLE=%d\n",config.music.musicitem,config.musiclist.size());
    	    // When not playing, only the labels change, and the new selection is neither played
    	    // nor saved.
    	    config.music.musiclen=config.musiclist.get(config.music.musicitem).duration/1000;
            UpdateInterface();
    		if(config.isPlaying)PlayFun(2);
    	}else if(config.music.musicmode==2){
    		// Radio stations do not wrap; the index stays on the last station.
    		if(config.music.musicitem<config.radiolist.size()-1)
    			config.music.musicitem++;
    		else config.music.musicitem=config.radiolist.size()-1;
    		muPlayerRadio(config.music.musicitem);	
    	}
	    
    }
    /**
     * In order mode, stepping back from item 0 wraps to the last item; radio mode stops at station
     * 0.
     */
    public void OnPlayPre(View v){
    		if(config.music.musicmode==1){
	    	if(config.circle_mode==0)
	    	   if(config.music.musicitem>0)
	    		  config.music.musicitem--;
	    	   else config.music.musicitem=config.musiclist.size()-1;
	    	else if(config.circle_mode==1)
	    		config.music.musicitem=(int)((Math.random()*config.musiclist.size()));
	    	config.music.musiclen=config.musiclist.get(config.music.musicitem).duration/1000;
	    	UpdateInterface();
	    	if(config.isPlaying)PlayFun(1);
    		}else if(config.music.musicmode==2){
    		if(config.music.musicitem>0)
    			config.music.musicitem--;
    		else config.music.musicitem=0;
    		muPlayerRadio(config.music.musicitem);
    		}
	    
    }
    public void OnVolume(View v){
    	if(volumelayout.getVisibility()==View.GONE){
    		volumelayout.setVisibility(View.VISIBLE);
    		volumebar.setProgress(config.light.curVolume);
    	}
    	else volumelayout.setVisibility(View.GONE);
    	
    }
    public void OnCircle(View v){
    	
    	// Cycles 0, 1, 2, then back to 0.
    	config.circle_mode++;
    	if(config.circle_mode==3)
    		config.circle_mode=0;
    	SetCirclebtn();
	    
    }
    /**
     * Times are in seconds, shown as hh:mm:ss; for example, 3725 gives 01:02:05. The bar maximum
     * is reset here, so it follows musiclen changes.
     */
    private void UpdateView(){
    	 	
    		String t=String.format("%02d:%02d:%02d",config.music.filesec/3600,
    				(config.music.filesec%3600)/60,(config.music.filesec%60)) ;
    		textduration.setText(t);
    		t=String.format("%02d:%02d:%02d",config.music.musiclen/3600,
    				(config.music.musiclen%3600)/60,(config.music.musiclen%60)) ;
    		textlen.setText(t);
    		musicbar.setMax(config.music.musiclen);
    		musicbar.setProgress(config.music.filesec);
    	
    }
    private RelativeLayout musicLayout;
    private Button playbtn,circlebtn;
    private TextView musicname,artistname;
    private TextView playtext;
    private TextView textduration;
    private TextView textlen;
    private ProgressBar musicbar;
    private RelativeLayout musicbg;
    private RelativeLayout volumelayout;
    private SeekBar volumebar;
    
    /**
     * Set as config.muHandler in onCreate, so other threads post codes here. PLAY_FAILED shows
     * the failure toast, PLAY_PLAYING the already-playing toast, REPLAY_MUSIC advances to the
     * next item, PLAY_STOP sends STOP_MUSIC and shows the play icon, and PLAY_SECOND refreshes
     * time and bar.
     */
    public Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
	    // Codes not listed here are ignored.
	    switch(msg.what){
	    case config.PLAY_FAILED:
	    	AnalyPlayFailed();
	    	break;
	    // The circle mode picks the next item, and PlayFun(2) restarts play only while isPlaying
	    // is set.
	    case config.REPLAY_MUSIC:
	    	OnPlayNext(null);
	    	 break;
	    case config.PLAY_PLAYING:
	    	 AnalyPlaying();
	    	 break;
	    case config.PLAY_STOP:
	    	System.out.println("333333333333333");
	    	config.ctrlThread.getHandler().sendEmptyMessage(config.STOP_MUSIC);
	    	playbtn.setBackgroundResource(R.drawable.musicplay);
	    	break;	    
	    case config.PLAY_SECOND:
	    	UpdateView();
	    	break;
	    }
		}
    };
   
    
    private void AnalyPlayFailed(){
    	Toast toast=Toast.makeText(sp_musicplayer.this, getString(R.string.failed), Toast.LENGTH_LONG);
    	toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    private void AnalyPlaying(){
    	Toast toast=Toast.makeText(sp_musicplayer.this, getString(R.string.isplay), Toast.LENGTH_LONG);
    	toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    /**
     * Opens the database by path on each call and updates the main table with no where clause, so
     * every row receives these values. config.cur_sp must index a speaker in config.sp.
     */
    public static void savemusictodb(){
    	SQLiteDatabase database=SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH + "/"
				+"remodate.db", null);
    	ContentValues values = new ContentValues();
    	values.put("musicmode", config.music.musicmode);
    	values.put("musicid", config.sp.get(config.cur_sp).m_id);
    	values.put("musicitem", config.music.musicitem);
    	values.put("musicpos", config.music.filepos);
        values.put("musicsec", config.music.filesec);
        database.update("main", values,null, null);
        database.close();
    }
}
