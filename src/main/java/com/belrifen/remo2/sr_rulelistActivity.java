/*
 * Lists the sensor rules of the chosen sensor device, loads them from that device over HTTP, and
 * lets the user switch device, add a rule, or edit or delete one. Shared state lives in static
 * fields of config. cur_sr and curdev pick the device, sr_rulelist holds the parsed rules the
 * adapter shows, and sr_newrule carries the rule handed to sr_ruleeditActivity. A load shows the
 * progress dialog, posts UpdateRuleList after a delay, and sends the request through
 * GetSensorRule. mHandler then passes the reply to AnalyRule, which closes the dialog, rebuilds
 * sr_rulelist and refreshes the list.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class sr_rulelistActivity extends Activity {

	private ListView myList;
	private TextView devname;
	private Button addBtn;
	/**
	 * notifyDataSetChanged is called on this after AnalyRule rebuilds config.sr_rulelist and after
	 * a rule is deleted, so the rows follow the list.
	 */
	private BaseAdapter adapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rulelist);
		myList=(ListView) findViewById(R.id.listrule);
		devname=(TextView) findViewById(R.id.choosedev);
		addBtn=(Button) findViewById(R.id.addrule);
		// Reads the entry at config.cur_sr with no size check, unlike onResume, so config.sr must
		// already hold that index when the activity is created.
		devname.setText(config.sr.get(config.cur_sr).m_name);
		// One progress dialog is built here and reused. It is shown before each load and dismissed
		// in AnalyRule.
		showdialog=new Dialog(this,R.style.NoBorderDialog);
		showdialog.setContentView(R.layout.dialog_progress);
		// The adapter gets mHandler, so the CONFIG_RULE and CONFIG_EDITRULE messages it may send
		// reach this activity's switch.
		adapter=new MySensorRuleItem(this,mHandler);
		myList.setAdapter(adapter);
	}
	
	private Dialog showdialog;
	Handler handler = new Handler();
    /**
     * Posted through handler after a delay: 300 ms after a device is picked, 500 ms on resume.
     */
    Runnable UpdateRuleList = new Runnable() {  
        public void run() { 
        	GetSensorRule();
        }  
    };  
	
    public void OnRuleAdd(View v){
    	// With five or more rules already listed, the tap does nothing and shows no message.
    	if(config.sr_rulelist.size()<5){
    		// Both a trigger sensor and a target device must exist. The first missing one shows
    		// its toast and stops the add.
    		if(config.trigdetector.size() == 0){
    			Toast toast= Toast.makeText(getApplicationContext(), getString(R.string.notrigsensor), Toast.LENGTH_LONG);
    			toast.setGravity(Gravity.CENTER, 0, 0);
    			toast.show();
    			return;
    		}else if(config.tagdev.size() == 0){
    			Toast toast= Toast.makeText(getApplicationContext(), getString(R.string.notagdev), Toast.LENGTH_LONG);
    			toast.setGravity(Gravity.CENTER, 0, 0);
    			toast.show();
    			return;
    		}
    		config.sr_newrule=new config.ruledata();//新建
    		Intent intent=new Intent();intent.setClass(this,sr_ruleeditActivity.class);
    		intent.putExtra("ISEDIT", false);
    		startActivity(intent);
    	}
    }
    
    public void OnSelDev(View v){
    	AlertDialog.Builder listDlg = new AlertDialog.Builder(this);
    	final View listview = getLayoutInflater().inflate(R.layout.devlist, null);
    	ListView myListView = (ListView) listview.findViewById(R.id.devlistview);
    	// The clicked position is used directly as an index into config.sr, so this shared adapter
    	// must list devices in the same order as config.sr.
    	myListView.setAdapter(config.sr_listItemAdapter);
		listDlg.setView(listview);
		final AlertDialog dlg = listDlg.show();
    	myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick (AdapterView<?> parent, View view, int position, long id){
				// config.curdev is updated before the reload is posted because GetSensorRule reads
				// its m_id and m_url.
				config.cur_sr=position;
				dlg.dismiss();
				config.curdev=config.sr.get(config.cur_sr);
				devname.setText(config.curdev.m_name);
				showdialog.show();
				handler.postDelayed(UpdateRuleList, 300);
			}
		});
    }  
    
    @Override
	protected void onResume() {
    	// Reloads every time the screen comes to the front, such as on return from the editor, but
    	// only when config.sr has entries. This path does not update config.curdev, so it must
    	// already point at the device being shown.
    	if(config.sr.size()!=0){
    		devname.setText(config.sr.get(config.cur_sr).m_name);
	    	showdialog.show();
	    	handler.postDelayed(UpdateRuleList, 500); 
    	}
		super.onResume();
	}
    
	public void OnHome(View v){
		finish();
	}
	
	/**
	 * Called with the reply to GET_SENSOR_RULE; it always closes the progress dialog that was
	 * opened before the request.
	 */
	public void AnalyRule(int code,String m_Array){
		showdialog.dismiss();
		if(code != config.RESULT_OK){
			Toast toast= Toast.makeText(sr_rulelistActivity.this, getString(R.string.failed), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}else{
			// The old list is cleared first. If a JSONException occurs, the rules parsed before it
			// stay in the list and the adapter is still notified.
			config.sr_rulelist.clear();
			try {
				// Expected shape:
				// {"rule":[{"en":1,"tagsn":"...","delay":30,"op":0,"spk":0,"time":["06:00","18:00"],"day":[1,1,1,1,1,0,0],"port":[...],"trig":[{"id":"...","cond":0,"data":0}]}]}.
				JSONObject jsb = new JSONObject(m_Array);
				JSONArray jsonRule=jsb.getJSONArray("rule");
				for(int i=0;i<jsonRule.length();i++){
					
					JSONObject jsonDetail=jsonRule.getJSONObject(i);
					config.ruledata newdata=new config.ruledata();	

					newdata.isenable=jsonDetail.getInt("en");
					newdata.tagid=jsonDetail.getString("tagsn");
					newdata.delaytime=jsonDetail.getInt("delay");
					newdata.operation=jsonDetail.getInt("op");
					newdata.spk=jsonDetail.getInt("spk");
				
					JSONArray jsontime=jsonDetail.getJSONArray("time");
					newdata.starttime=jsontime.getString(0);
					newdata.endtime=jsontime.getString(1);
				
					JSONArray jsonday=jsonDetail.getJSONArray("day");
					// Exactly seven day entries are read. A shorter "day" array throws and ends
					// the parse.
					for(int j=0;j<7;j++)
						newdata.weekday[j]=jsonday.getInt(j);
					
					JSONArray jsonport=jsonDetail.getJSONArray("port");
					for(int j=0;j<jsonport.length();j++){
						newdata.tagport[j]=jsonport.getInt(j);
						// Port values of 2 are skipped and the last other value becomes isopen.
						// For [2,1,2,0], isopen ends as 0. If every value is 2, isopen keeps its
						// starting value from ruledata.
						if(newdata.tagport[j]!=2) 
							newdata.isopen=newdata.tagport[j];
					}
					
					JSONArray jsontrig=jsonDetail.getJSONArray("trig");
					// Only the first entry of "trig" is read.
					JSONObject jsontemp=jsontrig.getJSONObject(0);
					newdata.op.id=jsontemp.getString("id");
					newdata.op.condition=jsontemp.getInt("cond");
					newdata.op.data=jsontemp.getInt("data");
			
					config.sr_rulelist.add(newdata);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	public void GetSensorRule(){
		// For an m_id of "abc" the body is {"sn":"abc"}.
		String str=String.format("{\"sn\":\"%s\"}",config.curdev.m_id);
		// The reply comes back to mHandler under the same code, GET_SENSOR_RULE, which routes it to
		// AnalyRule.
		config.SendHttp(mHandler, config.cmd.GET_SENSOR_RULE, str, config.curdev.m_url);
	}
	
	/**
	 * Maps a mode from 0 to 3 to its sensor-type string. Any other mode returns an empty string.
	 */
	public String getsensorname(int mode){
		String name="";
    	switch(mode){
    	case 0:
    		name=getResources().getString(R.string.rfsensor);
    		break;
    	case 1:
    		name=getResources().getString(R.string.temphumity);
    		break;
    	case 2:
    		name=getResources().getString(R.string.airquality);
    		break;
    	case 3:
    		name=getResources().getString(R.string.lightsensor);
    		break;
    	}
    	return name;
    }
	
	/**
	 * Created as a field on the thread that builds the activity, so its messages are handled on
	 * the main thread where views can be touched.
	 */
	private Handler mHandler=new Handler(){
		   public void handleMessage(Message msg){
		        switch(msg.what){
		        case config.cmd.GET_SENSOR_RULE:
		        	AnalyRule(msg.getData().getInt("code"),msg.getData().getString("response"));
		        	break;
		        case config.CONFIG_RULE:
		        	AnalyConfigRule();
		        	break;
		        case config.CONFIG_EDITRULE:
		        	AnalyMenu();
		        	break;
		        }
		   }
	};
	
	public void cprule2new(int cur) {
		// Assigns the same object rather than a copy, so changes made through sr_newrule also
		// change the list entry.
		config.sr_newrule = config.sr_rulelist.get(cur);
	}
	
	private void AnalyMenu() {
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.edit))
		.setItems(new String[]{getString(R.string.edit),getString(R.string.delete)}, new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog,int which){
			// which is the item index: 0 is edit and 1 is delete.
			if(which==0){//编辑规则
				AnalyConfigRule();  
			}else{
				// On delete, STATE_SETRULE is posted to config.srHandler and the rule at
				// config.cur_rule is then removed from the local list.
				config.srHandler.sendEmptyMessage(config.STATE_SETRULE);
				config.sr_rulelist.remove(config.cur_rule);
				// Refreshes the rows so the removed rule disappears at once.
				adapter.notifyDataSetChanged(); 
			}
			dialog.dismiss();
		}
		})
		.setNegativeButton(getString(R.string.cancel), null)
		.show();
	}

	private void AnalyConfigRule() {
		Intent intent=new Intent();
		intent.setClass(this,sr_ruleeditActivity.class);
		intent.putExtra("ISEDIT", true);
		// As in cprule2new, the editor works on the list's own object, not a copy.
		config.sr_newrule = config.sr_rulelist.get(config.cur_rule);
		startActivity(intent);
	}
}
