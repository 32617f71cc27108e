/*
 * Adapter that renders each rule in config.sr_rulelist as a row. The row gives the rule's start
 * and end times, its repeat days, and a sentence built from the trigger sensor's name, the target
 * device's name and whether the rule opens or closes it. Names are found by scanning
 * config.trigdetector and config.tagdev for matching ids. A tap or long press stores the row index
 * in config.cur_rule, then sends CONFIG_RULE or CONFIG_EDITRULE to the Handler given at
 * construction, so the receiver reads the chosen rule from that shared field.
 */
package com.belrifen.remo2;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MySensorRuleItem extends BaseAdapter {
	Context context;
	Handler msgHandler;
	public MySensorRuleItem(Context cont,Handler h)
	{
		context=cont;
		msgHandler=h;
	}

	@Override
	public int getCount() {
		return config.sr_rulelist.size();
	}
    

	@Override
	public Object getItem(int position) {

		return config.sr_rulelist.get(position);
	}

	
	@Override
	public long getItemId(int position) {
	
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled: convertView is inflated and its views cached in a ViewHolder tag only
		// the first time, and every later call rebinds each field below from the rule at this
		// position.
		ViewHolder holder = null;
		// Copied to a final local so the listeners created below can capture the position.
		final int ps=position;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.sr_ruleitem, null);
			holder = new ViewHolder();
			holder.starttext=(TextView)convertView.findViewById(R.id.starttext);
			holder.stoptext=(TextView)convertView.findViewById(R.id.stoptext);
			holder.textday=(TextView)convertView.findViewById(R.id.textday);
			holder.rulelayout=(RelativeLayout)convertView.findViewById(R.id.rulelayout);
			
			holder.startview=(TextView)convertView.findViewById(R.id.startview);
			holder.endview=(TextView)convertView.findViewById(R.id.endview);
			holder.textop=(TextView)convertView.findViewById(R.id.textop);
			convertView.setId(position);
			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}
		
		// A time of FF:FF means there is no start time, so the time text and its label are hidden.
		// Otherwise both are set back to VISIBLE, because the row may be a reused one that hid
		// them.
		if(config.sr_rulelist.get(position).starttime.equalsIgnoreCase("FF:FF"))
		{
			holder.starttext.setVisibility(View.GONE);
			holder.startview.setVisibility(View.GONE);
		}
		else
		{
			holder.starttext.setVisibility(View.VISIBLE);
			holder.startview.setVisibility(View.VISIBLE);
			holder.starttext.setText(config.sr_rulelist.get(position).starttime);
		}
		
		if(config.sr_rulelist.get(position).endtime.equalsIgnoreCase("FF:FF"))
		{
			holder.stoptext.setVisibility(View.GONE);
			holder.endview.setVisibility(View.GONE);
		}
		else
		{
			holder.stoptext.setVisibility(View.VISIBLE);
			holder.endview.setVisibility(View.VISIBLE);
			holder.stoptext.setText(config.sr_rulelist.get(position).endtime);
		}
		
		// Stays the literal text null when no detector id matches the rule's op.id; the first
		// match wins.
		String senname="null";
		for(int i=0;i<config.trigdetector.size();i++)
		{
			if(config.trigdetector.get(i).id.equals(config.sr_rulelist.get(ps).op.id))
			{
				senname=config.trigdetector.get(i).name;
				System.out.printf("dev=%s\n",config.trigdetector.get(i).name);
				break;
			}
		}
		
		String devname="null";
		
		
		for(int i=0;i<config.tagdev.size();i++)
		{
			if(config.tagdev.get(i).m_id.equals(config.sr_rulelist.get(ps).tagid))
			{
				devname=config.tagdev.get(i).m_name;
				break;
			}
		}
		String opmsg;
		// isopen equal to 1 selects the open string; any other value selects close.
		if(config.sr_rulelist.get(ps).isopen==1)
			opmsg=context.getString(R.string.open);
		else
			opmsg=context.getString(R.string.close);
		holder.textop.setText(context.getString(R.string.sensormsg,senname,devname,opmsg));
		
		holder.textday.setText(showcycletime(config.sr_rulelist.get(position).weekday));
		holder.rulelayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				config.cur_rule=ps;
				msgHandler.sendEmptyMessage(config.CONFIG_RULE);
				 
				
			}
		});
		
		holder.rulelayout.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				config.cur_rule=ps;
				msgHandler.sendEmptyMessage(config.CONFIG_EDITRULE);
				// Consumed, so releasing the long press does not also run the click listener.
				return true;
			}
		});
			
		return convertView;
	}
	

	public class ViewHolder{
		TextView starttext;
		TextView stoptext;
		TextView textop;
		TextView textday;
		RelativeLayout rulelayout;
		TextView startview;
		TextView endview;
	}
	
	/**
	 * value is indexed Sunday at 0 through Saturday at 6 and needs at least seven entries.
	 * Patterns that config.compint matches against Mon–Fri, Sat–Sun or the whole week return one
	 * preset label. Otherwise each set day is appended with a leading comma, Monday first and
	 * Sunday last, and the first comma is dropped. {1,1,0,1,0,0,0} yields the mon, wed and sun
	 * strings joined by commas, and no set day gives the nothing string.
	 */
	private String showcycletime(int value[])
	{
		String  aRecv="";
		int d[] =new int[7];
		d[1]=1;
		d[2]=1;
		d[3]=1;
		d[4]=1;
		d[5]=1;
		//工作日 mon-fri
		if(config.compint(value,d))
			return context.getApplicationContext().getString(R.string.workday);
		d=new int[7];
		d[0]=1;
		d[6]=1;
		//周末 sun sat
		if(config.compint(value, d))
			return context.getApplicationContext().getString(R.string.playday);
		d=new int[7];
		d[0]=1;
		d[1]=1;
		d[2]=1;
		d[3]=1;
		d[4]=1;
		d[5]=1;
		d[6]=1;
		//每天 all
		if(config.compint(value, d))
			return context.getApplicationContext().getString(R.string.everyday);
		
		if(value[1]!=1)
			aRecv += "";
		else
			aRecv += "," + context.getApplicationContext().getString(R.string.mon);
		
		if(value[2]!=1)
			aRecv += "";
		else
			aRecv += "," + context.getApplicationContext().getString(R.string.tue);
		
		if(value[3]!=1)
			aRecv += "";
		else
			aRecv += "," + context.getApplicationContext().getString(R.string.wed);
		
		if(value[4]!=1)
			aRecv += "";
		else
			aRecv += "," + context.getApplicationContext().getString(R.string.thu);
		
		if(value[5]!=1)
			aRecv += "";
		else
			aRecv += "," + context.getApplicationContext().getString(R.string.fri);
		
		if(value[6]!=1)
			aRecv += "";
		else
			aRecv += "," + context.getApplicationContext().getString(R.string.sat);
		
		if(value[0]!=1)
			aRecv += "";
		else
			aRecv += "," + context.getApplicationContext().getString(R.string.sun);
		
		if(aRecv.equalsIgnoreCase(""))
			return context.getApplicationContext().getString(R.string.nothing);
		else
			return aRecv.substring(1);
	}
}
