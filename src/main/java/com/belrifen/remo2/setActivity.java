/*
 * Settings screen for whichever device is current in config.curdev, laid out for one of three
 * product variants chosen by config.PROGRAM. Button handlers build small JSON strings keyed by the
 * device's "sn" and send them through config.SendHttp. Replies come back on mHandler, tagged with
 * the command constant, and are routed to a matching Analy method. Those methods show a toast and
 * update the shared device lists, list adapters and config.curdev. onCreate binds views and asks
 * for the dance and repeater state, while onResume redraws labels and visibility from
 * config.curdev and is also called directly after a device is picked.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import org.json.JSONException;
import org.json.JSONObject;

public class setActivity extends Activity 
{
	/**
	 * Title showing the current device name; AnalyDelDev, AnalyReset, AnalyCzName and onResume all
	 * rewrite it when the current device or its name changes.
	 */
	private TextView DevText;
	private Button setbtn;
	private RelativeLayout loc;
	private RelativeLayout netbtn;
	private ImageView imageabout;
	
	//set
	private TextView devName;
	private RelativeLayout namelayout;
	private ToggleButton dancebtn;
	private ToggleButton repbtn;
	private RelativeLayout dancelayout;
	private RelativeLayout replayout;
	
	/**
	 * Holds only the most recent requested name, so if two renames are sent before either reply
	 * arrives, both replies apply the later name.
	 */
	private String czname;
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise find
        // no views.
        setContentView(R.layout.set);
        DevText =  (TextView)findViewById(R.id.choosebtn);
        setbtn = (Button)findViewById(R.id.registbtn);
        loc = (RelativeLayout)findViewById(R.id.mylocationbtn);
        netbtn = (RelativeLayout)findViewById(R.id.netbtn);
        //set
        devName = (TextView)findViewById(R.id.sensorname);
        namelayout = (RelativeLayout)findViewById(R.id.namelayout);
        dancebtn = (ToggleButton)findViewById(R.id.dancebtn);
        repbtn = (ToggleButton)findViewById(R.id.repbtn);
        imageabout = (ImageView)findViewById(R.id.imageabout);
        dancelayout = (RelativeLayout)findViewById(R.id.dancelayout);
        replayout = (RelativeLayout)findViewById(R.id.replayout);
        
        // The reply (GET_DANCE) sets both toggle buttons through AnalyDance.
        GetDance();
    }

//事件响应
    public void OnAbout(View v)
    {
		Intent intent = new Intent();   
		intent.setClass(this, aboutActivity.class);   
		startActivity(intent);  
    }
    public void OnHelp(View v)
    {
		Uri u = null;
		// u stays null when PROGRAM is not 1, 2 or 3.
		if(config.PROGRAM==1)
        	 u = Uri.parse("http://help-server.example/help/power-control");
         else if(config.PROGRAM==2)
        	 u = Uri.parse("http://help-server.example/help/smart-sense");
         else if(config.PROGRAM==3)
        	 u = Uri.parse("http://help-server.example/help/light-music"); 
		Intent it = new Intent(Intent.ACTION_VIEW, u);
		startActivity(it);
    }
    
    public void OnRegistDev(View v)
    {
    	// Local devices get the setup dialog, which can register, delete or be hidden down to the
    	// reset button; remote devices get the reset dialog, whose second button always deletes.
    	if(config.curdev.isLocal)
    		OnSetup();
    	else
    		OnReset();
    }
    public void OnHome(View v)
    {
    	finish();
    }
    
    
	//注册，显示注册按钮
    public void displayRegBtn(boolean isReg)
    {
		View resetView = getLayoutInflater().inflate(R.layout.reset, null);

        AlertDialog.Builder resetdlg = new AlertDialog.Builder(this);
        resetdlg.setTitle(getString(R.string.setupdevice));
        resetdlg.setView(resetView);
        // show() is called before the buttons are wired so that the final dialog reference exists
        // for the listeners to dismiss.
        final Dialog dialog=resetdlg.show();
        Button resetbtn=(Button)resetView.findViewById(R.id.resetbtn);
        Button deldevbtn=(Button)resetView.findViewById(R.id.deletebtn);
        TextView textreg=(TextView)resetView.findViewById(R.id.textreg);
        // Example cases: unregistered device with isServer false shows only the reset button;
        // registered remote device with isServer false also hides the second button; registered
        // local device, or any registered device with isServer true, offers delete from server.
        if(!isReg)
        {
        	if(config.isServer)
        	{
        		textreg.setVisibility(View.VISIBLE);
        		deldevbtn.setVisibility(View.VISIBLE);
            	textreg.setText(getString(R.string.registerinfo));
            	deldevbtn.setText(getString(R.string.regtoserver));
        	}else
        	{
        		textreg.setVisibility(View.GONE);
        		deldevbtn.setVisibility(View.GONE);
        	}
        }else
        {
        	if(!config.isServer&&!config.curdev.isLocal)
        	{
        		textreg.setVisibility(View.GONE);
        		deldevbtn.setVisibility(View.GONE);
        	}else
        	{
        		textreg.setVisibility(View.VISIBLE);
        		deldevbtn.setVisibility(View.VISIBLE);
	        	textreg.setText(getString(R.string.deldevinfo));
	        	deldevbtn.setText(getString(R.string.delfromserver));
        	}
        }
        resetbtn.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v) 
			{
				SetRestore();
				dialog.dismiss();
			}      	
        });
        deldevbtn.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v) 
			{	
				// Reads isregiste at click time rather than the isReg argument, so the action
				// follows the device's current flag.
				if(config.curdev.isregiste)//删除设备
					DelDev();
				else//注册设备
					RegDev();
					
				dialog.dismiss();
			}      	
        });
    }

    public void OnSetup()
    {
    	displayRegBtn(config.curdev.isregiste);
    }
    //注册设备
    public void RegDev()
    {
    	// The reply is tagged REG_DEV and handled by AnalyRegDev through mHandler.
    	String str=String.format("{\"sn\":\"%s\",\"sak\":\"%s\"}",config.curdev.m_id,config.curdev.m_sak);
    	config.SendHttp(mHandler,config.cmd.REG_DEV,str,config.slave_url);
    }
    
    public void AnalyRegDev(int code,String m_Array)
    {
		Toast toast;	
	
		// PASSWORD_FAILED is reported like RESULT_FAILED; 410 asks for account activation; 430
		// means the device is already registered.
		if(code==config.RESULT_FAILED||code==config.code.PASSWORD_FAILED)
		{
			toast = Toast.makeText(this, getString(R.string.accountfailed), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}else if(code==410)
		{
			toast = Toast.makeText(this, getString(R.string.accountactivate),Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}else if(code==430)
		{
			toast = Toast.makeText(this, getString(R.string.havereged), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			// The flag is set on both the list entry at the variant's current index and on curdev,
			// picking the list by PROGRAM.
			if(config.PROGRAM==1)
			{
				config.sw.get(config.cur_sw).isregiste=true;
				config.curdev.isregiste=true;
			}else if(config.PROGRAM==2)
			{
				config.sr.get(config.cur_sr).isregiste=true;
				config.curdev.isregiste=true;
			}else if(config.PROGRAM==3)
			{
				config.sp.get(config.cur_sp).isregiste=true;
				config.curdev.isregiste=true;
			}
		}else if(code==config.RESULT_OK||code==201)//注册成功，保存slave_url地址，并重置设备
		{
			// If the reply is not valid JSON or lacks "url", slave_url and the saved url stay as
			// they were, but the reset, the isregiste flag and the success toast below still
			// happen.
			try {
				JSONObject obj=new JSONObject(m_Array);
				config.slave_url=obj.getString("url");
				config.saveurl();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// op 1 is sent without a handler, unlike SetRestore, which uses the same CTRL_RESET
			// with op 2.
			String str=String.format("{\"sn\":\"%s\",\"op\":%d}",config.curdev.m_id,1);
	        config.SendHttp(null, config.cmd.CTRL_RESET,str, config.curdev.m_url);
			config.curdev.isregiste=true;
	        toast = Toast.makeText(this, getString(R.string.loginsuccessful), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}else//失败
		{
			toast = Toast.makeText(this, getString(R.string.loginfailed), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
    }
    //删除设备
    public void DelDev()//删除设备
    {
    	// Same sn/sak payload as RegDev, sent to slave_url; the DEL_DEV reply is handled by
    	// AnalyDelDev.
    	String str=String.format("{\"sn\":\"%s\",\"sak\":\"%s\"}",config.curdev.m_id,config.curdev.m_sak);
    	config.SendHttp(mHandler,config.cmd.DEL_DEV,str,config.slave_url);
    }
    public void AnalyDelDev(int code,String m_Array)
    {
		Toast toast;	
		
		if(code==config.RESULT_OK)//删除成功，未重置设备
		{
			toast = Toast.makeText(this, getString(R.string.delsuccess), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			// Only PROGRAM 1 updates the device list after a delete; the other variants just get
			// the toast.
			if(config.PROGRAM==1)
			{
				//如果是只删除服务器上的记录，则从列表里去掉此设备
				if(!config.curdev.isLocal)
				{
					// The same index is removed from sw and sw_listItem so adapter rows stay
					// aligned with the list that OnSelDev indexes by position; cur_sw then falls
					// back to 0.
					config.sw.remove(config.cur_sw);
					config.sw_listItem.remove(config.cur_sw);
					config.sw_listItemAdapter.notifyDataSetChanged();
					config.cur_sw=0;
				}
				else
					config.sw.get(config.cur_sw).isregiste=false;
				// An empty list closes this screen and notifies AppHandler with EXIT_FINISH;
				// otherwise the first device becomes current.
				if(config.sw.size()==0)//没有设备了
				{
					toast = Toast.makeText(this, getString(R.string.nodevice), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					finish();
					config.AppHandler.sendEmptyMessage(config.EXIT_FINISH);
				}
				else
				{
					// Example: three remote devices with cur_sw=2 deleted leaves two, cur_sw=0, so
					// the first device becomes current and is sent CTRL_RESET op 1. For a local
					// device the list keeps its size and cur_sw, so the same device is fetched
					// again and reset.
					config.curdev=config.sw.get(config.cur_sw);
					DevText.setText(config.curdev.m_name);
					String str=String.format("{\"sn\":\"%s\",\"op\":%d}",config.curdev.m_id,1);
			        config.SendHttp(null, config.cmd.CTRL_RESET,str, config.curdev.m_url);
				}
			}
		}else if(code==420)//服务器上没有该设备记录
		{
			toast = Toast.makeText(this, getString(R.string.delnoaccount), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}else//删除失败
		{
			toast = Toast.makeText(this, getString(R.string.delfailed), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
    }
      
    //重置设备对话框
    public void OnReset()
    {
		// Unlike displayRegBtn, no visibility is changed here, so both buttons keep the layout's
		// defaults and the second one always calls DelDev.
		View resetView = getLayoutInflater().inflate(R.layout.reset, null);

        AlertDialog.Builder resetdlg = new AlertDialog.Builder(this);
        resetdlg.setTitle(getString(R.string.resetdevice));
        resetdlg.setView(resetView);
        final Dialog dialog=resetdlg.show();
        Button resetbtn=(Button)resetView.findViewById(R.id.resetbtn);
        Button deldevbtn=(Button)resetView.findViewById(R.id.deletebtn);
        TextView textreg=(TextView)resetView.findViewById(R.id.textreg);
    	textreg.setText(getString(R.string.deldevinfo));
    	deldevbtn.setText(getString(R.string.delfromserver));
        resetbtn.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v) 
			{
				SetRestore();
				dialog.dismiss();
			}      	
        });
        deldevbtn.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v) 
			{	
				DelDev();
				dialog.dismiss();
			}      	
        });
    }

    public void SetRestore()
    {
    	// op 2 asks the device to restore; the reply comes back as CTRL_RESET.
    	String str=String.format("{\"sn\":\"%s\",\"op\":%d}",config.curdev.m_id,2);
    	config.SendHttp(mHandler,config.cmd.CTRL_RESET,str,config.curdev.m_url); 
    }
    
    /**
     * Handles the CTRL_RESET reply for op 2 from SetRestore; the op 1 sends pass no handler and
     * produce no call here.
     */
    public void AnalyReset(int code,String m_Array)
    {
		Toast toast;	
		
		if(code==config.RESULT_OK)
		{
			toast = Toast.makeText(this, getString(R.string.restoresuccessful), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			// Only PROGRAM 1 restores default names; other variants only see the toast.
			if(config.PROGRAM==1)
			{
				// Example: m_num 1 gives "SWITCH"; any other count, say 4, gives "STRIP" and
				// pname[0] to pname[5] become "PORT0" to "PORT5", so pname needs at least six
				// entries.
				if(config.curdev.m_num==1)
				{
					config.sw.get(config.cur_sw).m_name="SWITCH";
					config.sw_listItem.get(config.cur_sw).put("ItemTitle", "SWITCH");
					config.sw_listItemAdapter.notifyDataSetChanged();
				}
				else
				{
					config.sw.get(config.cur_sw).m_name="STRIP";
					config.sw_listItem.get(config.cur_sw).put("ItemTitle", "STRIP");
					config.sw_listItemAdapter.notifyDataSetChanged();
					for(int i=0;i<6;i++)
						config.sw.get(config.cur_sw).pname[i]="PORT"+Integer.toString(i);
				}
				// curdev is re-read from the list so the title shows the restored name.
				config.curdev=config.sw.get(config.cur_sw);
				DevText.setText(config.curdev.m_name);
			}
		}else
		{
			toast = Toast.makeText(this, getString(R.string.restorefailed), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
    }
	//选择设备
    public void OnSelDev(View v)
    {
        // The dialog reuses the variant's shared adapter, so its rows are the same items and order
        // as the device list behind it.
        AlertDialog.Builder listDlg=new	AlertDialog.Builder(this); 
        View listview = getLayoutInflater().inflate(R.layout.devlist, null);
    	ListView myListView=(ListView)listview.findViewById(R.id.devlistview);
		switch(config.PROGRAM)
		{
			case 1:
				myListView.setAdapter(config.sw_listItemAdapter);
				break;
			case 2:
				myListView.setAdapter(config.sr_listItemAdapter);
				break;
			case 3:
				myListView.setAdapter(config.sp_listItemAdapter);
				break;
		}
			
        listDlg.setView(listview);
        final AlertDialog dlg =listDlg.show(); 
        
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
     	{
     		public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
     		{
     			// The dialog is dismissed first; the selection logic below does not depend on it.
     			dlg.dismiss();
     			switch(config.PROGRAM)
     			{
     				case 1:
     					// position is the clicked row and indexes the list directly, so adapter
     					// rows must stay in the same order as the device list. Only PROGRAM 1
     					// saves the selection.
     					config.cur_sw=position;
    	     			config.curdev=config.sw.get(config.cur_sw);
    	     			config.saveswid(config.sw.get(config.cur_sw).m_id);
    	     			break;
     				case 2:
    	     			config.cur_sr=position;
    	     			config.curdev=config.sr.get(config.cur_sr);
    	     			break;
     				case 3:
    	     			config.cur_sp=position;
    	     			config.curdev=config.sp.get(config.cur_sp);
    	     			// Selecting a PROGRAM 3 device also asks spHandler to reload the light
    	     			// list for that device.
    	     			config.spHandler.obtainMessage(config.STATE_GETLIGHTLIST,0,-1,0).sendToTarget();
    	     			break;
     			}
     			// Called directly to redraw this screen for the newly chosen device; this also
     			// runs super.onResume.
     			onResume();
     		}
     	});
    }
    
    @Override
    protected void onResume() 
    {
    	// Reads the third character of m_id, for example "ABW..." gives "W", so m_id must be at
    	// least three characters long. The network button appears only for such local devices.
    	if(config.curdev.m_id.subSequence(2,3).equals("W")&&config.curdev.isLocal)
    		netbtn.setVisibility(View.VISIBLE);
    	else
    		netbtn.setVisibility(View.GONE);
    	DevText.setText(config.curdev.m_name);
		switch(config.PROGRAM)
		{
			case 1:
		    	namelayout.setVisibility(View.GONE);
		    	dancelayout.setVisibility(View.GONE);
		    	loc.setVisibility(View.GONE);
		    	// In PROGRAM 1 the name and dance rows are hidden, and the main button's label
		    	// follows isLocal to match the dialog OnRegistDev will open.
		    	if(config.curdev.isLocal)
		    		setbtn.setText(R.string.setupdevice);
		    	else
		    		setbtn.setText(R.string.resetdevice);
			break;
			case 2:
				namelayout.setVisibility(View.VISIBLE);
				dancelayout.setVisibility(View.GONE);
		    	devName.setText(config.curdev.m_name);
		    	loc.setVisibility(View.GONE);
			break;
			case 3:
				namelayout.setVisibility(View.VISIBLE);
				dancelayout.setVisibility(View.VISIBLE);
				devName.setText(config.curdev.m_name);
				loc.setVisibility(View.GONE);
			break;
		}
		System.out.printf("ver=%s,nver=%s\n",config.curdev.m_ver,config.curdev.m_nver);

    	// Set for every variant, even PROGRAM 1 where its row is hidden.
    	devName.setText(config.curdev.m_name);
    	
    	// Versions are compared as floats, so both strings must parse as numbers. Example: m_nver
    	// "1.2" over m_ver "1.1" shows abouticon2; "1.10" parses as 1.1 and ranks below "1.9".
    	if(config.curdev.isLocal&&Float.parseFloat(config.curdev.m_nver)>Float.parseFloat(config.curdev.m_ver))
    		imageabout.setImageResource(R.drawable.abouticon2);
    	else
    		imageabout.setImageResource(R.drawable.abouticon);
    	

    	super.onResume();
    }

    public void OnName(View v)//修改传感器名字
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(setActivity.this)
			.setTitle(getResources().getString(R.string.name))
			.setIcon(android.R.drawable.ic_dialog_info);
		
		final MyEditText lv = new MyEditText(this);

		builder.setView(lv).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
		 {
    	    public void onClick(DialogInterface dialog, int which)
    		{
    	    	SetName(lv.getText().toString());
       		}
		 }).setNegativeButton(getString(R.string.cancel), null).show();
		// Prefilled after show(), with the cursor placed after the current name.
		lv.setText(config.curdev.m_name);//初始化名字
		lv.setSelection(lv.getText().toString().length());
	}
	
	public void SetName(String name)//设置传感器名字
	{
		// Only a zero-length name is rejected; a name of spaces is sent as is.
		if(name.length()==0)
		{
			Toast toast = Toast.makeText(this, getString(R.string.nameisempty), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}else
			SetCzName(name);
	}
    private void SetCzName(String name)//设置名称
    {
    	// Kept so AnalyCzName can apply the new name once the reply to CTRL_NAME arrives.
    	czname=name;
    	// Backslashes are doubled before quotes are escaped; the reverse order would double the
    	// backslash just added. Example: a"b is sent as a\"b.
    	String str=String.format("{\"sn\":\"%s\",\"port\":0,\"name\":\"%s\"}",config.curdev.m_id,name.replace("\\","\\\\").replace("\"","\\\""));
    	config.SendHttp(mHandler,config.cmd.CTRL_NAME,str,config.curdev.m_url);
    }

    public void OnDance(View v)//音乐随意
    {
    	// The shared flag follows the toggle before any reply; mHandler has no case for SET_DANCE,
    	// so the reply is not checked and the toggle is not reverted.
    	config.isdance = dancebtn.isChecked();
    	String str=String.format("{\"sn\":\"%s\",\"dance\":%d}",config.curdev.m_id,(config.isdance==true)?1:0);
    	config.SendHttp(mHandler,config.lightcmd.SET_DANCE,str,config.curdev.m_url);
	}
    
    public void AnalyCzName(int code,String m_Array)//设置名称
    {
		Toast toast;	
		
		if(code==config.RESULT_OK)
		{
			if(config.PROGRAM==2)
			{
				// The chained assignment gives curdev and the list entry the same new name;
				// PROGRAM 1 skips the lists and updates only the two text views.
				config.curdev.m_name=config.sr.get(config.cur_sr).m_name=czname;
				config.sr_listItem.get(config.cur_sr).put("ItemTitle", czname);
				config.sr_listItemAdapter.notifyDataSetChanged();
			}else if(config.PROGRAM==3)
			{
				config.curdev.m_name=config.sp.get(config.cur_sp).m_name=czname;
				config.sp_listItem.get(config.cur_sp).put("ItemTitle", czname);
				config.sp_listItemAdapter.notifyDataSetChanged();
			}
			DevText.setText(czname);
	    	devName.setText(czname);
		}else
		{
			toast = Toast.makeText(this, getString(R.string.failed), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
    }
    private void GetDance()//获取音乐随意和循环状态
    {
    	String str=String.format("{\"sn\":\"%s\"}",config.curdev.m_id);
    	// The GET_DANCE reply is handled by AnalyDance, which sets both toggles.
    	config.SendHttp(mHandler,config.lightcmd.GET_DANCE,str,config.curdev.m_url);
    }
    public void OnRep(View v)//设置智能中继
    {
    	// As in OnDance, the flag is set before sending, and mHandler has no case for
    	// CTRL_REPEATER, so that reply is ignored.
    	config.isrepeater = repbtn.isChecked();
    	String str=String.format("{\"sn\":\"%s\",\"repeater\":%d}",config.curdev.m_id,(config.isrepeater==true)?1:0);
    	config.SendHttp(mHandler,config.cmd.CTRL_REPEATER,str,config.curdev.m_url);
    }
    
    public void OnNet(View v)//网络设置
    {
    	Intent intent = new Intent();   
		intent.setClass(this, netActivity.class);   
		startActivity(intent);
    }
    
    private void AnalyDance(int code,String m_Array)//音乐随意和循环状态
    {
		// A non-OK code leaves both toggles and flags as they were.
		if(code==config.RESULT_OK)
		{
			try {
				JSONObject obj=new JSONObject(m_Array);
				// If "dance" parses but "repeater" is missing, config.isdance is already updated
				// when the exception is caught, yet neither toggle changes.
				config.isdance=((obj.getInt("dance")==1)?true:false);
				config.isrepeater=((obj.getInt("repeater")==1)?true:false);
				dancebtn.setChecked(config.isdance);
				repbtn.setChecked(config.isrepeater);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }
    
//handle
    private Handler mHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) 
        {
        	// Any command without a case here, such as SET_DANCE or CTRL_REPEATER, is dropped.
        	switch(msg.what)
        	{
        		case config.cmd.REG_DEV:
        			AnalyRegDev(msg.getData().getInt("code"),msg.getData().getString("response"));
        			break;
        		case config.cmd.DEL_DEV:
        			AnalyDelDev(msg.getData().getInt("code"),msg.getData().getString("response"));
        			break;
        		case config.cmd.CTRL_RESET:
        			AnalyReset(msg.getData().getInt("code"),msg.getData().getString("response"));
        			break;
        		case config.lightcmd.GET_DANCE:
        			AnalyDance(msg.getData().getInt("code"),msg.getData().getString("response"));
        			break;
        		case config.cmd.CTRL_NAME://设置传感器名字
        			AnalyCzName(msg.getData().getInt("code"),msg.getData().getString("response"));
        			break;		
        	}
        }
   };
}
