/*
 * Builds one row per port of the current device, showing the port's name, on/off state, icon and
 * picture, with buttons that report taps to the handler given at construction. Rows read the
 * shared config state (curdev, port_switch, SocketPic) each time they are bound. A tap writes the
 * one-based port number to config.cur_port and then sends an empty message naming the action, so
 * the handler has to read cur_port to learn which port was tapped.
 */
package com.belrifen.remo2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

public class MySocketView extends BaseAdapter {
	Handler msgHandler;
	Context context;

	public MySocketView(Context context, Handler msgHandler) {
		this.context = context;
		this.msgHandler = msgHandler;
	}

	@Override
	public int getCount() {
		// The row count is the device's port count m_num, so port_switch, SocketPic and pname must
		// hold at least that many entries.
		return config.curdev.m_num;
	}

	@Override
	public Object getItem(int position) {
		return config.sw.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.socket_view, null);
			holder = new ViewHolder();
			holder.socketlayout = (RelativeLayout) convertView
					.findViewById(R.id.socketlayout);
			holder.name = (TextView) convertView.findViewById(R.id.socketname);
			holder.switchbtn = (ToggleButton) convertView
					.findViewById(R.id.switchbtn);
			holder.timerbtn = (Button) convertView.findViewById(R.id.timerbtn);
			holder.imgpic = (ImageView) convertView.findViewById(R.id.imgpic);
			holder.framepic = (RelativeLayout) convertView
					.findViewById(R.id.framepic);
			holder.proview = (ImageView) convertView.findViewById(R.id.proview);
			convertView.setId(position);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A single-port device shows its own name; otherwise pname supplies each port's name.
		if(config.curdev.m_num==1)
			holder.name.setText(config.curdev.m_name);
		else
			holder.name.setText(config.curdev.pname[position]);
		// port_switch 2 shows the proview marker; since only 1 counts as on, such a port also
		// shows unchecked with its timer disabled.
		if(config.port_switch[position]==2)
			holder.proview.setVisibility(View.VISIBLE);
		else
			holder.proview.setVisibility(View.GONE);

		holder.switchbtn.setChecked(config.port_switch[position] == 1);
		holder.timerbtn.setEnabled(config.port_switch[position] == 1);
		// The drawable id is derived by offset: position 2 gets the resource two ids past
		// porticon.
		holder.framepic.setBackgroundResource(R.drawable.porticon + position);
		// The string "null" marks a port with no stored picture, which falls back to a built-in
		// image stepping three ids per port from pic1, pic0 or pic2 chosen by m_mode: position 1
		// in mode 0 gets pic1 + 3.
		if (config.SocketPic[position].equals("null")) 
		{
			System.out.printf("mode=%d\n",config.curdev.m_mode);
			if (config.curdev.m_mode == 0) {
			   holder.imgpic.setImageResource(R.drawable.pic1 + position*3);
			}
			else if(config.curdev.m_mode == 1||config.curdev.m_mode == 2||config.curdev.m_mode == 9){
				holder.imgpic.setImageResource(R.drawable.pic0 +position*3);
			}
			else
			{
				holder.imgpic.setImageResource(R.drawable.pic2 +position*3);
			}
		} 
		else 
		{
			Bitmap iconpic = config.getLoacalBitmap(config.SocketPic[position]);
			holder.imgpic.setImageBitmap(iconpic);
		}
		
		// Listeners are attached on every bind, not only on inflate, so a recycled row reports its
		// current position; the second row sets cur_port to 2.
		holder.switchbtn.setOnClickListener(new Button.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				config.cur_port = position+1;
				msgHandler.sendEmptyMessage(config.CONFIG_SWITCH);
			}
		});
		holder.timerbtn.setOnClickListener(new Button.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				config.cur_port = position+1;
				msgHandler.sendEmptyMessage(config.CONFIG_TIMER);
			}
		});
		holder.socketlayout.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				config.cur_port = position+1;
				msgHandler.sendEmptyMessage(config.CONFIG_LIST);
			}
		});
		holder.imgpic.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				config.cur_port = position+1;
				msgHandler.sendEmptyMessage(config.CONFIG_PIC);
			}
		});
		return convertView;
	}

	public class ViewHolder {
		RelativeLayout socketlayout;
		TextView name;
		ToggleButton switchbtn;
		Button timerbtn;
		ImageView imgpic;
		ImageView proview;
		RelativeLayout framepic;
	}

}
