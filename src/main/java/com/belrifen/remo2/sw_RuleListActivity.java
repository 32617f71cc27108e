/*
 * Shows and edits the switching rules of the current device. onResume and a device pick both show
 * a progress dialog, then post a delayed GetRuleList. The reply comes back to mHandler as
 * GET_RULE. AnalyRule then rebuilds config.sw_rulelist from the JSON, hides the add button once
 * five or more rules exist, and refreshes the list. Adding and editing hand a rule to
 * sw_RuleEditActivity through config.sw_newrule, with the ISEDIT flag telling which case applies.
 * Deleting shortens the shared list here and lets sw_mainActivity push it to the device.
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
import android.view.LayoutInflater;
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

/**
 * Rule tab for the current device. config.sw_rulelist is the shared list that this screen fills
 * from the device reply, and sw_mainActivity sends it back on STATE_SETRULE.
 */
public class sw_RuleListActivity extends Activity 
{
	private ListView myList;
	private TextView devname;
	private Button addBtn;
	private BaseAdapter adapter=null;
	private Dialog showdialog;
	
	/**
	 * UpdateRuleList is posted with a delay from onResume and OnSelDev, so the request goes out
	 * after the progress dialog has been shown.
	 */
	Handler handler = new Handler();  
    Runnable UpdateRuleList = new Runnable()
    {   
        public void run() 
        {   
           GetRuleList();
        }     
    }; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		 setContentView(R.layout.rulelist);
		 myList=(ListView)findViewById(R.id.listrule); 
		 devname=(TextView)findViewById(R.id.choosedev); 
		 addBtn=(Button)findViewById(R.id.addrule);
		 // The progress dialog is shown before each rule fetch, and AnalyRule dismisses it whether
		 // the reply succeeds or fails.
		 showdialog= new Dialog(this,R.style.NoBorderDialog);
		 showdialog.setContentView(R.layout.dialog_progress);
		 // The adapter receives mHandler, the same handler that gets the GET_RULE reply and the
		 // CONFIG_RULE and CONFIG_EDITRULE messages.
		 adapter = new My_SwRuleItem(this,mHandler);
		 myList.setAdapter(adapter);
	}
	
	/**
	 * GET_RULE is the reply to GetRuleList and carries "code" and "response" in its data bundle.
	 * CONFIG_RULE opens the editor for config.cur_rule and CONFIG_EDITRULE opens the edit/delete
	 * menu.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case config.cmd.GET_RULE:
				AnalyRule(msg.getData().getInt("code"),msg.getData().getString("response"));
				break;
			case config.CONFIG_RULE:
				AnalyConfigRule();
				break;
			case config.CONFIG_EDITRULE:
				AnalyMenu();
				break;
			default:
				break;
			}
		}
	};
	
	private void AnalyMenu()
	{
		
	    new AlertDialog.Builder(this)
	     .setTitle(getString(R.string.edit))
	     .setItems(new String[] {getString(R.string.edit), getString(R.string.delete)}, new DialogInterface.OnClickListener() {
	      @Override
	      public void onClick(DialogInterface dialog,
	        int which) {
	     
	    	  // Index 0 is Edit and index 1 is Delete, matching the order of the items array
	    	  // above.
	    	  if(which == 0)
	    	  {
	    		  AnalyConfigRule();
	    	  }
	    	  else
	    	  {
	    		  // The selected rule leaves the shared list before the list is pushed, so the
	    		  // device gets the list without it.
	    		  config.sw_rulelist.remove(config.cur_rule);
	    		  // Sends the shortened list to the device through sw_mainActivity, whose handler
	    		  // maps STATE_SETRULE to SetRule.
	    		  config.swHandler.sendEmptyMessage(config.STATE_SETRULE);
	    		  // This is the same five-rule cap as in AnalyRule. For example, deleting one of
	    		  // five rules leaves four, and the add button shows again.
	    		  if(config.sw_rulelist.size()>=5)
	    			{
	    				addBtn.setVisibility(View.GONE);
	    			}
	    			else
	    			{
	    				addBtn.setVisibility(View.VISIBLE);
	    			}	    	
			 		adapter.notifyDataSetChanged();
	    	  }
	      
	       dialog.dismiss();
	      }
	     }).setNegativeButton(getString(R.string.cancel), null).show();
	}
	
	private void AnalyConfigRule()
	{
		Intent intent=new Intent();
		intent.setClass(this, sw_RuleEditActivity.class);
		intent.putExtra("ISEDIT", true);
		//保存规则结构
		config.sw_newrule= config.sw_rulelist.get(config.cur_rule);
		startActivity(intent);
	}
	
	public void GetRuleList()
	{
		String url=config.curdev.m_url;
		// With a device id of X, the body is {"sn":"X"}.
		String StrCmd=String.format("{\"sn\":\"%s\"}", config.curdev.m_id);
		config.SendHttp(mHandler,config.cmd.GET_RULE, StrCmd, url);
	}
	
	public void AnalyRule(int code,String m_Array)
	{
		// The dialog is dismissed first so it also closes when the request failed.
		showdialog.dismiss();	
		if(code != config.RESULT_OK)
		{
			Toast toast;
			toast=Toast.makeText(this, getString(R.string.failed), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		else
		{	
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(m_Array);
				JSONArray jsonRule = jsonObject.getJSONArray("rule");
				// The list is cleared only after the "rule" array has been read. A reply without
				// that array throws before this line and keeps the old list. An error later in the
				// loop leaves only the rules parsed so far.
				config.sw_rulelist.clear();
				for(int i = 0; i < jsonRule.length(); i++) 
				{
					JSONObject jsonobj = jsonRule.getJSONObject(i);
					config.swrule newrule = new config.swrule(); 
					newrule.name=jsonobj.getString("rname");
					// Names longer than 21 characters are cut to their first 21. For example, a
					// 25-character name keeps 21.
					if(newrule.name.length()>21)
		 				{
		 					newrule.name=newrule.name.substring(0, 21);
		 				}
					newrule.isenable=jsonobj.getInt("en");	
					JSONArray array = jsonobj.getJSONArray("time");
					//规则时间解析
					newrule.starttime=array.getString(0);
					newrule.endtime=array.getString(1);
					//规则Port解析
					JSONArray jsonport = jsonobj.getJSONArray("port");
					for(int j = 0; j < jsonport.length(); j++) 
					{
						// Ports and days are copied by position. Any slot the reply does not cover
						// keeps the value the new rule was created with.
						newrule.port[j]=jsonport.getInt(j);
					}
					//规则Day解析
					JSONArray jsonday = jsonobj.getJSONArray("day");
					for(int j = 0; j < jsonday.length(); j++) 
					{
						newrule.weekday[j]=jsonday.getInt(j);
					}
					//已全部接受,保存规则
					config.sw_rulelist.add(newrule);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// This check runs after the try block, so the button state and the list also refresh
			// after a parse error.
			if(config.sw_rulelist.size()>=5)
			{
				addBtn.setVisibility(View.GONE);
			}
			else
			{
				addBtn.setVisibility(View.VISIBLE);
			}	    	
			adapter.notifyDataSetChanged();
		}
	}
	
	public void OnRuleAdd(View v)
	{
		// A fresh rule and ISEDIT false make the editor start a new rule instead of changing one
		// in the list.
		config.sw_newrule= new config.swrule();
		Intent intent=new Intent();
		intent.setClass(this, sw_RuleEditActivity.class);
		intent.putExtra("ISEDIT", false);
		startActivity(intent);
	}
	
	public void OnRuleBack(View v)
	{
		finish();
	}
	
	public void OnSelDev(View v)
	{
		AlertDialog.Builder listDlg = new AlertDialog.Builder(this);
		 final LayoutInflater factory = getLayoutInflater();
		 final View listview=factory.inflate(R.layout.devlist,null);
		 ListView myListView=(ListView)listview.findViewById(R.id.devlistview);
		 //设置自定义的adapter
		 myListView.setAdapter(config.sw_listItemAdapter);
		 listDlg.setView(listview);
		 final AlertDialog dlg=listDlg.show();
		 myListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		 {
		  public void onItemClick(AdapterView<?> parent, View view, int position,
		    long id) {
		   // Picking a device updates cur_sw and curdev and saves the device id through saveswid.
		   // It then reloads this device's rules after 200 ms.
		   config.cur_sw=position;
		   config.curdev = config.sw.get(config.cur_sw);
		   dlg.dismiss();
		   config.saveswid(config.sw.get(config.cur_sw).m_id);
		   devname.setText(config.curdev.m_name);
		   showdialog.show();
		   handler.postDelayed(UpdateRuleList, 200); 
		  }
		 });
	 
	}
	
	@Override
    protected void onResume() 
    {
    	super.onResume();
    	// Nothing is fetched when there are no devices, because curdev would not point at any
    	// device.
    	if(config.sw.size() != 0)
    	{
        	devname.setText(config.curdev.m_name);
    		showdialog.show();
    		handler.postDelayed(UpdateRuleList, 800); 
    	}
    }	
	
	public void OnHome(View v)
	{
		finish();
	}
}
