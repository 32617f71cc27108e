/*
 * Supplies one cm_listitem row per entry in config.cm, reusing recycled rows through a ViewHolder
 * kept in the view's tag.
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

/**
 * Rows follow config.cm. A tap stores the row index in config.cur_cm and sends SEL_CM.
 */
public class My_CamListItem extends BaseAdapter {
	Handler msgHandler;
	Context context;

	public My_CamListItem(Context context, Handler msgHandler) {
		this.context = context;
		this.msgHandler = msgHandler;
	}

	@Override
	public int getCount() {
		return config.cm.size();
	}

	@Override
	public Object getItem(int position) {
		return config.cm.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Reused rows keep the holder in their tag, so findViewById runs once per inflated view.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.cm_listitem, null);
			holder = new ViewHolder();
			holder.textname = (TextView) convertView.findViewById(R.id.imgtext);
			holder.textImg = (ImageView) convertView.findViewById(R.id.imgpic);
			holder.camlayout = (RelativeLayout) convertView
					.findViewById(R.id.camlayout);
			convertView.setId(position);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Set on every bind so the listener captures this call's position, not the one the row was
		// inflated for; cur_cm is written before the send so it holds that index when the message
		// is handled.
		holder.camlayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				config.cur_cm = position;
				msgHandler.sendEmptyMessage(config.SEL_CM);
			}
		});
		return convertView;
	}

	public class ViewHolder {
		TextView textname;
		ImageView textImg;
		RelativeLayout camlayout;
	}

}
