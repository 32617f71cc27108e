/*
 * Edits the action part of the rule in config.sr_newrule: whether the target is switched on or
 * off, whether the opposite action follows after a delay, the delay in minutes and, for targets
 * whose id starts with "SP", a speaker tone. onCreate loads the values into curopen, curspk and
 * curdelaytime, the handlers change those fields, and OnRuleOpOk writes them back. With ISEDIT
 * false the screen is one step of the new-rule sequence: OK moves on to RuleTimeActivity and Back
 * returns to sr_ruledevActivity. When editing, both buttons just finish.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

public class sr_ruleopActivity extends Activity {
	
	private Boolean isedit = false;
	
	private RadioGroup opgroup,actiongroup;
	private RadioButton action;
	
	private TextView compbtn;
	private TimePicker delaypicker;
	private LinearLayout delayLayout,speaklayout;
	
	/**
	 * 1 when opradio0 is checked and 0 for opradio1. It is written to isopen and to every port not
	 * equal to 2.
	 */
	private int curopen = 1;
	/**
	 * Total minutes. The picker shows it as hours and minutes, so 90 appears as 1:30.
	 */
	private int curdelaytime = 0;
	private int curspk = 0;
	private TextView speakname;
	/**
	 * The stored spk value indexes this array, so it must be between 0 and 5 or the setText in
	 * onCreate throws.
	 */
	private String[] spknum = new String[] {"OFF","Bird ringing","Alarm tone 1","Alarm tone 2","Siren tone 1","Siren tone 2"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sr_ruleop);
		
    	opgroup=(RadioGroup) findViewById(R.id.opGroup);
    	actiongroup = (RadioGroup) findViewById(R.id.actionGroup);
    	action = (RadioButton) findViewById(R.id.afterradio0);
    	    	
    	compbtn=(TextView) findViewById(R.id.ruleopok);
    	speakname =(TextView) findViewById(R.id.speakname);
    	delaypicker=(TimePicker) findViewById(R.id.delayPicker);
    	delayLayout=(LinearLayout) findViewById(R.id.delaylayout);
    	speaklayout=(LinearLayout) findViewById(R.id.speaklayout);
		// Keeps the picker's inner fields from taking focus.
		delaypicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
    	// Compares the first two characters of tagid, so tagid must be at least two characters
    	// long.
    	if(config.sr_newrule.tagid.subSequence(0, 2).equals("SP"))
    		speaklayout.setVisibility(View.VISIBLE);
    	else 
    		speaklayout.setVisibility(View.GONE);
		delaypicker.setIs24HourView(true);
		isedit=getIntent().getBooleanExtra("ISEDIT", false);
		curspk = config.sr_newrule.spk;
		speakname.setText(spknum[curspk]);
		curdelaytime = config.sr_newrule.delaytime;
		curopen = config.sr_newrule.isopen;
		if(isedit)
			compbtn.setText(R.string.ok);
		else 
			compbtn.setText(R.string.next);
		// The after-action radio is labelled with the opposite of the chosen action: choosing on
		// labels it close, and choosing off labels it open.
		if(curopen==1){
			opgroup.check(R.id.opradio0);
			action.setText(getResources().getString(R.string.close));
		}else{
			opgroup.check(R.id.opradio1);
			action.setText(getResources().getString(R.string.open));
		}
		// operation 2 means nothing follows, so the delay row is hidden. Any other value selects
		// the timed after-action and shows the row.
		if(config.sr_newrule.operation == 2){
			actiongroup.check(R.id.afterradio1);
			delayLayout.setVisibility(View.GONE);
		}else{
			actiongroup.check(R.id.afterradio0);
			delayLayout.setVisibility(View.VISIBLE);
		}
		delaypicker.setCurrentHour(curdelaytime/60);
		delaypicker.setCurrentMinute(curdelaytime%60);
		// Only the on/off group listens here. The delay row's visibility for the after-action
		// group is set by OnDoNothing and OnOperation.
		opgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.opradio0){
					curopen = 1;
					action.setText(getResources().getString(R.string.close));
				}
				else{
					curopen = 0;
					action.setText(getResources().getString(R.string.open));
				}
			}
		});
	}
	
	public void OnRuleOpOk(View v){
		// Assumes tagport holds at least six entries. Ports equal to 2 are left as they are and
		// the rest take curopen, so [1,2,1,2,2,2] with curopen 0 becomes [0,2,0,2,2,2].
		for(int i=0;i<6;i++)
			if(config.sr_newrule.tagport[i]!=2) 
				config.sr_newrule.tagport[i]=curopen;
		config.sr_newrule.isopen = curopen;
		config.sr_newrule.spk = curspk;
		System.out.printf("isopen=%d %d-%d-%d-%d-%d-%d\n", config.sr_newrule.isopen,config.sr_newrule.tagport[0],config.sr_newrule.tagport[1],config.sr_newrule.tagport[2],config.sr_newrule.tagport[3],config.sr_newrule.tagport[4],config.sr_newrule.tagport[5]);
		// Encoding: after-action chosen with curopen 0 gives 1, with curopen 1 gives 0;
		// nothing-after gives 2.
		if(actiongroup.getCheckedRadioButtonId() == R.id.afterradio0){
			if(curopen == 0)
				config.sr_newrule.operation = 1;
			else
				config.sr_newrule.operation = 0;
		}else
			config.sr_newrule.operation = 2;
		// The delay is read from the picker even when nothing-after is chosen and the row is
		// hidden. For 1:15 it stores 75.
		curdelaytime = delaypicker.getCurrentHour()*60 + delaypicker.getCurrentMinute();
		config.sr_newrule.delaytime = curdelaytime;
		// The next step is started before finish, so this screen leaves the back stack either way.
		if(!isedit){
			Intent intent=new Intent();intent.setClass(this,RuleTimeActivity.class);
			intent.putExtra("ISEDIT", false);
			startActivity(intent);
		}
		finish();
	}
	
	public void OnDoNothing(View v){
		delayLayout.setVisibility(View.GONE);
	}
	
	public void OnOperation(View v){
		delayLayout.setVisibility(View.VISIBLE);
	}
	
	public void OnRuleOpBack(View v){
		if(!isedit){
			Intent intent=new Intent();intent.setClass(this,sr_ruledevActivity.class);
			intent.putExtra("ISEDIT", false);
			startActivity(intent);
		}
		finish();
	}
	
	public void OnSpeaker(View v){
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.speaker))
		.setSingleChoiceItems(spknum, curspk, new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog,int which){
			curspk = which;
			speakname.setText(spknum[curspk]);
			dialog.dismiss();
		}
		})
		.setNegativeButton(getString(R.string.cancel), null)
		.show();
	}

}
