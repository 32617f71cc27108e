/*
 * Edits the alarm-style speaker rule held in config.sp_newrule: onCreate binds the views, reads
 * the ISEDIT extra and fills the controls from the rule. Every later change is written straight
 * into that shared rule object, not into a local copy. OnRuleSave then puts the rule into
 * config.sp_rulelist, tells config.spHandler with STATE_SETRULE and closes. Colour is chosen on
 * the sp_colordisc screen and shown again in onResume, and the tone preview goes to
 * config.ctrlThread.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

public class sp_RuleEdit extends Activity  {

	private SeekBar barstartdelay,barstopdelay;
	private CheckBox checkend;
	private RelativeLayout coloron;
	private TextView textstartdelay,textstopdelay,ruletone;
	/**
	 * Slot i shows and writes config.sp_newrule.weekday[i].
	 */
	private CheckBox[] checkday = new CheckBox[7];
	ToggleButton rulebtn;
	private TextView startview,endview;

	/**
	 * True replaces the entry at config.cur_rule on save and keeps the rule's own colour; false
	 * appends a new rule.
	 */
	private boolean isEdit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.sp_ruleedit);
		rulebtn = (ToggleButton) findViewById(R.id.enablebtn);
		startview = (TextView) findViewById(R.id.rulestart);
		endview  = (TextView) findViewById(R.id.ruleend);
		checkend = (CheckBox)findViewById(R.id.checkoff);
		coloron = (RelativeLayout)findViewById(R.id.coloron);
		barstartdelay = (SeekBar) findViewById(R.id.barstartdelay);
		barstopdelay  = (SeekBar)findViewById(R.id.barstopdelay);

		textstartdelay = (TextView)findViewById(R.id.textstartdelay);
		textstopdelay  = (TextView)findViewById(R.id.textstopdelay);
		ruletone = (TextView)findViewById(R.id.ruletone);
	
		checkday[0] = (CheckBox)findViewById(R.id.checkday0);
		checkday[1] = (CheckBox)findViewById(R.id.checkday1);
		checkday[2] = (CheckBox)findViewById(R.id.checkday2);
		checkday[3] = (CheckBox)findViewById(R.id.checkday3);
		checkday[4] = (CheckBox)findViewById(R.id.checkday4);
		checkday[5] = (CheckBox)findViewById(R.id.checkday5);
		checkday[6] = (CheckBox)findViewById(R.id.checkday6);

		isEdit = getIntent().getBooleanExtra("ISEDIT", false);
		
		// Runs before the seek bar listeners are attached, so the setProgress calls in it write
		// nothing back to the rule.
		ShowInterface();

		barstartdelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				textstartdelay.setText(Integer.toString(progress));
				// Written at once, before any save; the range is 0–60, set in ShowInterface.
				config.sp_newrule.startdelay = progress;

			}
		});
		barstopdelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
              textstopdelay.setText(Integer.toString(progress));
				// Same as the start delay: written straight to the rule, range 0–60.
				config.sp_newrule.stopdelay = progress;

			}
		});
	}

	private void ShowInterface(){
		
		for(int i=0;i<7;i++){
			// A value of 1 checks the day box; any other value leaves it unchecked.
			checkday[i].setChecked(config.sp_newrule.weekday[i] == 1 ? true : false);
			
		}
		
		rulebtn.setChecked(config.sp_newrule.isenable == 1 ? true : false);
		
		// "FF:FF" marks a time that is not set: the view is disabled and greyed, and keeps its
		// layout text.
		if(config.sp_newrule.starttime.equals("FF:FF")) {
			startview.setEnabled(false);
			startview.setTextColor(Color.GRAY);
		}
		else startview.setText(config.sp_newrule.starttime);
		
		// An unset end time also clears the end checkbox, which OnRuleSave reads to decide whether
		// to keep the end time.
		if(config.sp_newrule.endtime.equals("FF:FF")) {
			endview.setEnabled(false);
			endview.setTextColor(Color.GRAY);
			checkend.setChecked(false);
		}
		else {
			
			endview.setText(config.sp_newrule.endtime);
			checkend.setChecked(true);
			
		}
		
		// Caps both delays at 60, so a stored delay above that shows as 60 until the bar is moved.
		barstartdelay.setMax(60);
		barstopdelay.setMax(60);
		barstartdelay.setProgress(config.sp_newrule.startdelay);
		barstopdelay.setProgress(config.sp_newrule.stopdelay);
		textstartdelay.setText(Integer.toString(config.sp_newrule.startdelay));
		textstopdelay.setText(Integer.toString(config.sp_newrule.stopdelay));
		// spk is an index into R.array.spklist and must be in range for that array.
		ruletone.setText(getResources().getStringArray(R.array.spklist)[config.sp_newrule.spk]);
		
		
	}
	
	@Override
	protected void onResume() {
		
		// Runs on every resume, so a colour picked on sp_colordisc shows on return.
		coloron.setBackgroundColor(config.sp_newrule.color);
		super.onResume();
	}


	public void OnStartTime(View v){


		// Expects "HH:MM" with decimal fields; ShowInterface disables this view when the value is
		// "FF:FF".
		String[] s = config.sp_newrule.starttime.split(":");
		new TimePickerDialog(this,new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

				// Zero-padded 24-hour format; for example, 7 and 5 give "07:05".
				config.sp_newrule.starttime = String .format("%02d:%02d", hourOfDay,minute);
				startview.setText(config.sp_newrule.starttime);

			}
		},
		Integer.parseInt(s[0]), Integer.parseInt(s[1]), true).show();
	}

	public void OnEndTime(View v) {

		

		String[] s = config.sp_newrule.endtime.split(":");
		
		// An unset end time opens the picker at 18:00.
		if(s[0].equals("FF"))
		{
			s[0] = "18";
			s[1] = "0";
		}
		
		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

				config.sp_newrule.endtime = String
						.format("%02d:%02d", hourOfDay, minute);
				endview.setText(config.sp_newrule.endtime);
			}
		},
		Integer.parseInt(s[0]), Integer.parseInt(s[1]), true).show();

	}


	public void OnCheckDay(View v){
        
		// Relies on the ids checkday0–checkday6 being consecutive; for example, checkday3 gives p
		// = 3.
		int p = v.getId() - R.id.checkday0;
		config.sp_newrule.weekday[p] = checkday[p] .isChecked() == true ? 1:0;
		
		
	}

	public void OnSwitchBtn(View v){

		// Stored as 1 or 0, the same encoding that ShowInterface reads.
		config.sp_newrule.isenable = rulebtn.isChecked() == true ? 1:0;
		
		
		
	}

	public void OnColorOn(View v ){

		Intent intent = new Intent();
		intent.setClass(this,sp_colordisc.class);
		intent.putExtra("ISEDIT", true);
		startActivity(intent);
	}
	
	public void OnCheckOff(View v){
		
		// Checking the box enables the end view and resets the end time to 18:00, as the view then
		// shows. Unchecking keeps the old value until save turns it into "FF:FF".
		endview.setEnabled(checkend.isChecked() ? true : false);
		
		if(checkend.isChecked()){
			endview.setTextColor(Color.RED);
			config.sp_newrule.endtime = "18:00"; 
			endview.setText(config.sp_newrule.endtime);
		}
		else {
	
			endview.setTextColor(Color.GRAY);
		}
	}
	
	
	public void OnTone(View v){
		
		// The dialog opens with the current tone selected; Cancel leaves spk unchanged.
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.tone)).setSingleChoiceItems(getResources().getStringArray(R.array.spklist), config.sp_newrule.spk, 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
				  
						config.sp_newrule.spk = which;
						ruletone.setText(getResources().getStringArray(R.array.spklist)[config.sp_newrule.spk]);
						dialog.dismiss();
						
					}
				}).setNegativeButton(getString(R.string.cancel), null).show();
	}
	
	public void OnPreview(View v){ 
		
		// In sp_MusicThread, PLAY_TONE sends config.sp_newrule.spk, so the preview plays the tone
		// chosen here even before it is saved.
		config.ctrlThread.getHandler().sendEmptyMessage(config.PLAY_TONE);
		
	}

	public void OnBack(View v) {

		// Only closes the screen; changes already written into config.sp_newrule are not undone.
		finish();
	}

	public void OnRuleSave(View v) {
		
		// A new rule takes the light's colour and brightness; an edited one keeps its own, which
		// the colour screen sets.
		if(!isEdit){
			config.sp_newrule.br = config.light.br;
			config.sp_newrule.color = config.light.color;
		}
		
		
		// An unchecked end box stores the "FF:FF" marker, whatever time was picked.
		if(checkend.isChecked() == false) config.sp_newrule.endtime = "FF:FF";
		
		if(isEdit){
			config.sp_rulelist.set(config.cur_rule, config.sp_newrule);
		}
		else {
			config.sp_rulelist.add(config.sp_newrule);
		}
        // Sent after the list has changed, so the receiver sees the saved rule.
        config.spHandler.sendEmptyMessage(config.STATE_SETRULE);
		finish();
	}

	public String showcycletime(int[] cy) {

		// Builds the names in Sunday-to-Saturday order, each with a leading comma; index 0 is
		// Sunday and only the value 1 counts as set.
		String sday = (cy[0] == 1 ? ","
				+ getResources().getString(R.string.sun) : "")
				+ (cy[1] == 1 ? "," + getResources().getString(R.string.mon)
						: "")
				+ (cy[2] == 1 ? "," + getResources().getString(R.string.tue)
						: "")
				+ (cy[3] == 1 ? "," + getResources().getString(R.string.wed)
						: "")
				+ (cy[4] == 1 ? "," + getResources().getString(R.string.thu)
						: "")
				+ (cy[5] == 1 ? "," + getResources().getString(R.string.fri)
						: "")
				+ (cy[6] == 1 ? "," + getResources().getString(R.string.sat)
						: "");
		
		// With no day set, the result is the "nothing" string.
		if(sday.equalsIgnoreCase(""))  return getResources().getString(R.string.nothing);

		// Drops the first comma; for example, {0,1,0,1,0,0,0} gives ",Mon,Wed" and then "Mon,Wed",
		// using the resource names.
		sday = sday.substring(1);

		// Each case compares the whole string, so only exactly Mon–Fri, exactly Sun and Sat, or
		// all seven days map to the workday, playday or everyday label; any other set is returned
		// as the list.
		if (sday.equals(""+getResources().getString(R.string.mon)+","
				+ getResources().getString(R.string.tue)
				+ "," + getResources().getString(R.string.wed)
				+ "," + getResources().getString(R.string.thu)
				+ "," + getResources().getString(R.string.fri)))
			return getResources().getString(R.string.workday);
		else if (sday.equals(""+getResources().getString(R.string.sun)+"," 
				+ getResources().getString(R.string.sat))) return getResources().getString(R.string.playday);
		else if (sday.equals(""+getResources().getString(R.string.sun)+","
				+ getResources().getString(R.string.mon)
				+ "," + getResources().getString(R.string.tue)
				+ "," + getResources().getString(R.string.wed)
				+ "," + getResources().getString(R.string.thu)
				+ "," + getResources().getString(R.string.fri)
				+ "," + getResources().getString(R.string.sat)))
			return getResources().getString(R.string.everyday);
		else
			return sday;
	}

}
