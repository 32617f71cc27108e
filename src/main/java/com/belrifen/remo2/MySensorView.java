/*
 * Adapter that shows each entry of config.detector as a row with an icon, a name and a reading,
 * reusing rows through a cached ViewHolder. The sensor type comes from the first two characters of
 * the entry's id. That type picks the icon and how the raw data string is turned into text. Tap
 * and long press store the row index in config.cur_sensor and send a message to the Handler given
 * at construction; the entry's modid decides which one acts.
 */
package com.belrifen.remo2;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MySensorView extends BaseAdapter {

	
	Context context;
	Handler msgHandler;
	public MySensorView(Context cs,Handler h)
	{
		context=cs;
		msgHandler=h;
	}
	@Override
	public int getCount() {

		return config.detector.size();
	}
    

	@Override
	public Object getItem(int position) {

		return config.detector.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		final int ps=position;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.sr_sensor_item, null);		
			holder = new ViewHolder();
			holder.sensorimage=(ImageView)convertView.findViewById(R.id.sensorimage);
			holder.sensordata=(TextView)convertView.findViewById(R.id.sensordata);
			holder.sensorname=(TextView)convertView.findViewById(R.id.sensorname);
			holder.batticon=(RelativeLayout)convertView.findViewById(R.id.batticon);
			holder.battery=(ImageView)convertView.findViewById(R.id.battery);
			holder.sensorlayout=(RelativeLayout)convertView.findViewById(R.id.sensorlayout);
			convertView.setId(position);
			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		int modeid=0;
		String detectordata=null;
		// The id must start with two digits, or parseInt throws. Prefixes other than 1, 2, 3 and 8
		// match no case, so detectordata stays null and only the reading text is set.
		modeid=Integer.parseInt(config.detector.get(position).id.substring(0,2));
		switch(modeid)
		{
		case 1:// infrared
			holder.batticon.setVisibility(View.VISIBLE);
			detectordata = config.detector.get(position).data;
			holder.sensorname.setText(config.detector.get(position).name);
			// A battery of 0 selects the inactive infrared icon. Above 20 the full-battery image
			// is shown, and any value up to 20 hides it.
			if(config.detector.get(position).battery==0)
			{
				holder.sensorimage.setImageResource(R.drawable.uninfrared_big);
			}
			else
			{
				holder.sensorimage.setImageResource(R.drawable.infrared_big);
			}
			if(config.detector.get(position).battery>20)
			{
				holder.battery.setVisibility(View.VISIBLE);
				holder.battery.setImageResource(R.drawable.batteryfull);
			}
			else
			{
				holder.battery.setVisibility(View.INVISIBLE);
			}
			break;
		case 2:// temperature
			holder.batticon.setVisibility(View.GONE);
			holder.sensorimage.setImageResource(R.drawable.temp_big);
			if(!config.detector.get(position).data.equals("")) {
				// The raw value is tenths of a degree offset by 1000: data 1235 gives 235, shown
				// as 23.5 ℃. Empty data leaves the reading null.
				int val=Integer.parseInt(config.detector.get(position).data)-1000;
				detectordata = String.format("%.1f ℃",((float)val)/10);
			}
			holder.sensorname.setText(config.detector.get(position).name);
			break;
		case 3:// humidity
			holder.batticon.setVisibility(View.GONE);
			holder.sensorimage.setImageResource(R.drawable.humidity_big);
			// The humidity string is shown unparsed; %% prints a literal percent sign.
			detectordata = String.format("%s %%",config.detector.get(position).data);
			holder.sensorname.setText(config.detector.get(position).name);
			break;
		case 8: // pressure
			holder.batticon.setVisibility(View.GONE);
			holder.sensorimage.setImageResource(R.drawable.pressure);
			if(!config.detector.get(position).data.equals("")) {
				// Data is divided by 100, so 100000 becomes 1000.0 mbar.
				detectordata = String.format("%.1f mbar", Float.parseFloat(config.detector.get(position).data) / 100); 
			}
			holder.sensorname.setText(config.detector.get(position).name);
			break;
		}
			
		holder.sensordata.setText(detectordata);
		holder.sensorlayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(config.detector.get(ps).modid!=1)
				{
					config.cur_sensor=ps;
					msgHandler.sendEmptyMessage(config.GET_SENSOR_HISTORY);
				}
			}
		});
		// Only modid 1 sensors react to a long press. Returning false leaves the press unconsumed,
		// so the click listener also runs on release, but its modid check stops it from requesting
		// history for these sensors.
		holder.sensorlayout.setOnLongClickListener(new View.OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				if(config.detector.get(ps).modid==1)
				{
					config.cur_sensor=ps;
					msgHandler.sendEmptyMessage(config.MSG_LONG_SENSOR);
					return false;
				}
				return false;
			}});
			
		return convertView;
	}
	

	public class ViewHolder{
		TextView sensorname;
		ImageView sensorimage;
		TextView sensordata;
		RelativeLayout batticon;
		ImageView battery;
		RelativeLayout sensorlayout;
	}
}
