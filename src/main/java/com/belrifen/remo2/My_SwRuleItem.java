/*
 * Builds each row from shared state in config rather than from data of its own: the rule list, the
 * current device's port count and its port names. Rows are recycled through a ViewHolder kept in
 * the view's tag. The chosen row reaches the owning screen only as config.cur_rule plus a message
 * on the Handler given to the constructor, so that screen must read config.cur_rule when the
 * message arrives.
 */
package com.belrifen.remo2;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Lists config.sw_rulelist: name, on and off times, days and ports, gray when the rule is off. A
 * tap sends CONFIG_RULE and a long press sends CONFIG_EDITRULE; both first store the row in
 * config.cur_rule.
 */
public class My_SwRuleItem extends BaseAdapter {
	/**
	 * Receives CONFIG_RULE and CONFIG_EDITRULE; both are posted with no data, so the row is known
	 * only through config.cur_rule.
	 */
	Handler msgHandler;
	Context context;

	public My_SwRuleItem(Context context, Handler msgHandler) {
		this.context = context;
		this.msgHandler = msgHandler;
	}

	@Override
	public int getCount() {
		return config.sw_rulelist.size();
	}

	@Override
	public Object getItem(int position) {
		return config.sw_rulelist.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its child views are looked up once; a recycled row gets them
		// back from its tag, which skips findViewById.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.sw_ruleitem, null);
			holder = new ViewHolder();
			holder.rulename = (TextView) convertView.findViewById(R.id.rulename);
			holder.starttext = (TextView) convertView.findViewById(R.id.starttext);
			holder.stoptext = (TextView) convertView.findViewById(R.id.stoptext);
			holder.textday = (TextView) convertView.findViewById(R.id.textday);
			holder.textport = (TextView) convertView.findViewById(R.id.textport);
			holder.rulelayout = (RelativeLayout) convertView.findViewById(R.id.rulelayout);
			holder.startview = (TextView) convertView.findViewById(R.id.startview);
			holder.endview = (TextView) convertView.findViewById(R.id.endview);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		config.swrule rule = config.sw_rulelist.get(position);
		holder.rulename.setText(rule.name);
		// "FF:FF" means that end of the rule is not set, so the time and its label are hidden.
		if (rule.starttime.equals("FF:FF")) {
			holder.starttext.setVisibility(View.GONE);
			holder.startview.setVisibility(View.GONE);
		} else {
			// VISIBLE is set again here because a recycled row may still hold GONE from the rule
			// it showed before.
			holder.starttext.setVisibility(View.VISIBLE);
			holder.startview.setVisibility(View.VISIBLE);
			holder.starttext.setText(rule.starttime);
		}
		if (rule.endtime.equals("FF:FF")) {
			holder.stoptext.setVisibility(View.GONE);
			holder.endview.setVisibility(View.GONE);
		} else {
			holder.stoptext.setVisibility(View.VISIBLE);
			holder.endview.setVisibility(View.VISIBLE);
			holder.stoptext.setText(rule.endtime);
		}
		holder.textday.setText(My_SpRuleItem.showcycletime(context, rule.weekday));
		// A single-port device has no ports to list.
		if (config.curdev.m_num == 1) {
			holder.textport.setVisibility(View.GONE);
		} else {
			holder.textport.setVisibility(View.VISIBLE);
			holder.textport.setText(showports(rule.port));
		}
		// A disabled rule (isenable 0) is drawn all gray, including the time badges, which are
		// otherwise green for on and red for off.
		int color = (rule.isenable == 0) ? Color.GRAY : Color.WHITE;
		holder.rulename.setTextColor(color);
		holder.textday.setTextColor(color);
		holder.textport.setTextColor(color);
		holder.startview.setTextColor(color);
		holder.endview.setTextColor(color);
		holder.starttext.setBackgroundColor((rule.isenable == 0) ? Color.GRAY : Color.GREEN);
		holder.stoptext.setBackgroundColor((rule.isenable == 0) ? Color.GRAY : Color.RED);

		// Listeners are set again on every call so that a recycled row captures this position, not
		// the one it was built for.
		holder.rulelayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				config.cur_rule = position;
				msgHandler.sendEmptyMessage(config.CONFIG_RULE);
			}
		});
		holder.rulelayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				config.cur_rule = position;
				msgHandler.sendEmptyMessage(config.CONFIG_EDITRULE);
				return true;
			}
		});
		return convertView;
	}

	/**
	 * The names of the ports set in port, port 1 first, joined by commas; a port with no name is
	 * shown by its number. No port set gives R.string.nothing.
	 */
	private String showports(int port[]) {
		String ports = "";
		// Stops at whichever is shorter, the device's port count or the array, so entries of port
		// beyond m_num are ignored. Example: m_num 3, port {1,0,1}, pname {"Lamp","",""} builds
		// ",Lamp,3", and substring(1) drops the leading comma to give "Lamp,3".
		for (int i = 0; i < config.curdev.m_num && i < port.length; i++) {
			if (port[i] == 1) {
				String name = config.curdev.pname[i];
				ports += "," + (name.length() == 0 ? Integer.toString(i + 1) : name);
			}
		}
		if (ports.length() == 0)
			return context.getApplicationContext().getString(R.string.nothing);
		return ports.substring(1);
	}

	/**
	 * Holds the child views of one row so getView can refill it without looking them up again.
	 */
	public class ViewHolder {
		TextView rulename, starttext, stoptext, textday, textport;
		TextView startview, endview;
		RelativeLayout rulelayout;
	}

}
