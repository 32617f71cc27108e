/*
 * Edits the switch rule in config.sw_newrule: enable flag, start and end time, weekdays and, on
 * multi-port devices, which of six ports it covers. onCreate copies the rule into local fields,
 * ShowInterface draws them, and the click handlers change only those copies. OnRuleSave validates
 * the result, writes it back, stores it in config.sw_rulelist and notifies config.swHandler. A
 * time of "FF:FF" marks a start or end that is switched off, tied to the checkbox beside it.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

public class sw_RuleEditActivity extends Activity {
	
	private boolean isEdit = false;
	private boolean isEnable = false;
	private ToggleButton enBtn;
	private TextView startview,endview;
	private CheckBox checkstart,checkend;
	private RelativeLayout portlayout;
	
	private String startTime = "06:00";
	private String endTime = "18:00";
	/**
	 * isDay and isPort mirror weekday and port: 1 maps to true, and any other value to false.
	 */
	private boolean[] isDay = new boolean[7];
	private boolean[] isPort = {true,true,true,true,true,true};
	
    private CheckBox[] checkday=new CheckBox[7];
    private ImageView[] imageframe=new ImageView[6],sImage=new ImageView[6];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sw_ruleedit);
		
		enBtn=(ToggleButton) findViewById(R.id.enablebtn);
		startview=(TextView) findViewById(R.id.rulestart);
		endview=(TextView) findViewById(R.id.ruleend);
		checkstart=(CheckBox) findViewById(R.id.checkon);
		checkend=(CheckBox) findViewById(R.id.checkoff);
		portlayout=(RelativeLayout) findViewById(R.id.portlayout);
		
		imageframe[0]=(ImageView) findViewById(R.id.imageframe1);
		imageframe[1]=(ImageView) findViewById(R.id.imageframe2);
		imageframe[2]=(ImageView) findViewById(R.id.imageframe3);
		imageframe[3]=(ImageView) findViewById(R.id.imageframe4);
		imageframe[4]=(ImageView) findViewById(R.id.imageframe5);
		imageframe[5]=(ImageView) findViewById(R.id.imageframe6);
		sImage[0]=(ImageView) findViewById(R.id.sImage1);
		sImage[1]=(ImageView) findViewById(R.id.sImage2);
		sImage[2]=(ImageView) findViewById(R.id.sImage3);
		sImage[3]=(ImageView) findViewById(R.id.sImage4);
		sImage[4]=(ImageView) findViewById(R.id.sImage5);
		sImage[5]=(ImageView) findViewById(R.id.sImage6);
		checkday[0]=(CheckBox) findViewById(R.id.checkday0);
		checkday[1]=(CheckBox) findViewById(R.id.checkday1);
		checkday[2]=(CheckBox) findViewById(R.id.checkday2);
		checkday[3]=(CheckBox) findViewById(R.id.checkday3);
		checkday[4]=(CheckBox) findViewById(R.id.checkday4);
		checkday[5]=(CheckBox) findViewById(R.id.checkday5);
		checkday[6]=(CheckBox) findViewById(R.id.checkday6);
		
		isEdit=getIntent().getBooleanExtra("ISEDIT", false);
		isEnable = config.sw_newrule.isenable == 1;
		startTime = config.sw_newrule.starttime;
		endTime = config.sw_newrule.endtime;
		for(int i = 0;i<7;i++)
			isDay[i]= config.sw_newrule.weekday[i]==1;
		for(int i = 0;i<6;i++)
			isPort[i]= config.sw_newrule.port[i]==1;
		ShowInterface();
	}
	
	private void ShowInterface(){
		// A single-port device hides the port row. OnRuleSave still writes the six port flags as
		// loaded.
		if(config.curdev.m_num==1){
			portlayout.setVisibility(View.GONE);
		}else{
			portlayout.setVisibility(View.VISIBLE);
			for(int i = 0;i<6;i++){
				// The string "null" means no picture was set for the socket, so a built-in
				// drawable is used: one set for modes 0, 1, 2 and 9 and another for the rest.
				// Otherwise the bitmap is loaded from the stored path.
				if(config.SocketPic[i].equals("null")){
					if(config.curdev.m_mode == 0)
						imageframe[i].setImageResource(R.drawable.menu_pic1+i*3);
		    		else if(config.curdev.m_mode == 1 || config.curdev.m_mode == 2 || config.curdev.m_mode == 9)
		    			imageframe[i].setImageResource(R.drawable.menu_pic1+i*3);
		    		else
		    			imageframe[i].setImageResource(R.drawable.menu_pic2+i*3);
				}else{
    				Bitmap bitmap = config.getLoacalBitmap(config.SocketPic[i]); 
    				imageframe[i].setImageBitmap(bitmap); 
    			}
				// sImage is the marker shown over a selected port.
				if(isPort[i])
					sImage[i].setVisibility(View.VISIBLE);
				else
					sImage[i].setVisibility(View.INVISIBLE);
			}
		}
		for(int i=0;i<7;i++)
			checkday[i].setChecked(isDay[i]);
		enBtn.setChecked(isEnable);
		// "FF:FF" shows the start as off: the text is greyed and disabled, the checkbox is
		// cleared, and the view keeps the text it already has.
		if(startTime.equals("FF:FF")){
			startview.setEnabled(false);
			startview.setTextColor(Color.GRAY);
			checkstart.setChecked(false);
		}
		else{
			startview.setText(startTime);
			checkstart.setChecked(true);
		}
		if(endTime.equals("FF:FF")){
			endview.setEnabled(false);
			endview.setTextColor(Color.GRAY);
			checkend.setChecked(false);
		}
		else{
			endview.setText(endTime);
			checkend.setChecked(true);
		}
	}
	
	public void OnPort(View v){
		int np=(v.getId()-R.id.imageframe1)/4;
		isPort[np] = !isPort[np];
		if(isPort[np])
			sImage[np].setVisibility(View.VISIBLE);
		else
			sImage[np].setVisibility(View.INVISIBLE);
	}
	
	public void OnStartTime(View v){
		// An "FF:FF" time opens the picker at 00:00. The chosen time is written with two digits
		// each, so 7:05 becomes "07:05". Picking a time does not tick checkstart.
		String[] s=startTime.split(":");
		if(s[0].equals("FF")){
			s[1] = "0";s[0]="0";
		}
	    new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener(){
	    	public void onTimeSet(TimePicker view,int hourOfDay,int minute){
	    		startTime = String.format("%02d:%02d",hourOfDay,minute);
	    		startview.setText(startTime);
	    	}
	    },Integer.parseInt(s[0]) , Integer.parseInt(s[1]),true).show();
	}
	
	public void OnEndTime(View v){
		String[] s=endTime.split(":");
		if(s[0].equals("FF")){
			s[1] = "0";s[0]="0";
		}
	    new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener(){
	    	public void onTimeSet(TimePicker view,int hourOfDay,int minute){
	    		endTime = String.format("%02d:%02d",hourOfDay,minute);
	    		endview.setText(endTime);
	    	}
	    },Integer.parseInt(s[0]) , Integer.parseInt(s[1]),true).show();
	}
	
	public void OnBack(View v){
		finish();
	}
	
	public void OnSwitchBtn(View v){
		// Flips a local flag instead of reading enBtn, so the two stay in step only while every
		// toggle goes through this handler.
		isEnable = !isEnable;
	}
	
	public void OnCheckOn(View v){
		// The checkbox alone decides whether the time is active. Start text turns blue when on and
		// end text turns red, and both turn grey when off.
		startview.setEnabled(checkstart.isChecked());
		if(checkstart.isChecked())
			startview.setTextColor(Color.BLUE);
		else
			startview.setTextColor(Color.GRAY);
	}
	
	public void OnCheckOff(View v){
		endview.setEnabled(checkend.isChecked());
		if(checkend.isChecked())
			endview.setTextColor(Color.RED);
		else
			endview.setTextColor(Color.GRAY);
	}
	
	public void OnCheckDay(View v){
		// The day index is the id offset from checkday0, so the seven ids must follow it in order
		// for p to fall in 0 to 6.
		int p=v.getId()-R.id.checkday0;
		isDay[p] = checkday[p].isChecked();
	}
	
	public void OnRuleSave(View v){
		// At least one of start and end must be on. Otherwise a toast is shown and nothing is
		// saved.
		if(!checkstart.isChecked() && !checkend.isChecked()){
			Toast toast= Toast.makeText(this, getString(R.string.opmsg), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		config.sw_newrule.isenable = isEnable?1:0;
		if(checkstart.isChecked()){
			// The saved time is taken from the view's text, so whatever is displayed is what gets
			// stored.
			startTime = startview.getText().toString();
			config.sw_newrule.starttime = startTime;
		}else{
			startTime = "FF:FF";
			config.sw_newrule.starttime = "FF:FF";
		}
		if(checkend.isChecked()){
			endTime = endview.getText().toString();
			config.sw_newrule.endtime = endTime;
		}else{
			endTime = "FF:FF";
			config.sw_newrule.endtime = "FF:FF";
		}
		for(int i = 0;i<7;i++)
			config.sw_newrule.weekday[i] = isDay[i]?1:0;
		for(int i = 0;i<6;i++)
			config.sw_newrule.port[i] = isPort[i]?1:0;
		// An edit replaces the entry at config.cur_rule; a new rule is appended. config.swHandler
		// is then sent STATE_SETRULE.
		if(isEdit)
			config.sw_rulelist.set(config.cur_rule,config.sw_newrule);
		else
			config.sw_rulelist.add(config.sw_newrule);
		// The handler is messaged after the list is updated, so it sees the saved rule.
		config.swHandler.sendEmptyMessage(config.STATE_SETRULE);
		finish();
	}

}
