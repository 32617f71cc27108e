/*
 * Draws each timer rule in config.sp_rulelist as a row with its start time, stop time, weekday
 * summary and colour band, greyed out when the rule is disabled. Rows are recycled through a
 * ViewHolder, so every bind sets each visibility and colour in both branches rather than relying
 * on what an earlier bind left. The static showcycletime turns a rule's seven weekday flags into
 * the text for the day field.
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
 * Lists config.sp_rulelist. A tap sends CONFIG_RULE and a long press sends CONFIG_EDITRULE; both
 * first store the row in config.cur_rule.
 */
public class My_SpRuleItem extends BaseAdapter {
	Handler msgHandler;
	Context context;

	public My_SpRuleItem(Context context, Handler msgHandler) {
		this.context = context;
		this.msgHandler = msgHandler;
	}

	@Override
	public int getCount() {
		return config.sp_rulelist.size();
	}

	@Override
	public Object getItem(int position) {
		return config.sp_rulelist.get(position);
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
			convertView = inflater.inflate(R.layout.sp_ruleitem, null);
			holder = new ViewHolder();
			holder.starttext = (TextView) convertView
					.findViewById(R.id.starttext);
			holder.stoptext = (TextView) convertView
					.findViewById(R.id.stoptext);
			holder.textday = (TextView) convertView.findViewById(R.id.textday);
			holder.rulelayout = (RelativeLayout) convertView
					.findViewById(R.id.rulelayout);
			holder.startview = (TextView) convertView
					.findViewById(R.id.startview);
			holder.endview = (TextView) convertView.findViewById(R.id.endview);
			holder.colorbg = (RelativeLayout) convertView.findViewById(R.id.colorbg);
			convertView.setId(position);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The time "FF:FF" is treated as no time, so the time and its label are both hidden
		// instead of showing that text; a recycled row has them made visible again in the other
		// branch.
		if (config.sp_rulelist.get(position).starttime.equals("FF:FF")) {
			holder.starttext.setVisibility(View.GONE);
			holder.startview.setVisibility(View.GONE);
		} else {
			holder.starttext.setVisibility(View.VISIBLE);
			holder.startview.setVisibility(View.VISIBLE);
			holder.starttext.setText(config.sp_rulelist.get(position).starttime);
		}
		if (config.sp_rulelist.get(position).endtime.equals("FF:FF")) {
			holder.stoptext.setVisibility(View.GONE);
			holder.endview.setVisibility(View.GONE);
		} else {
			holder.stoptext.setVisibility(View.VISIBLE);
			holder.endview.setVisibility(View.VISIBLE);
			holder.stoptext.setText(config.sp_rulelist.get(position).endtime);
		}
		// The rule's own colour is set first so that the disabled branch below can replace it with
		// grey; enabled rows keep this colour.
		holder.colorbg.setBackgroundColor(config.sp_rulelist.get(position).color);
		holder.textday.setText(showcycletime(context, config.sp_rulelist.get(position).weekday));
		// Only isenable 0 counts as disabled; any other value draws the green start, red stop and
		// white text.
		if (config.sp_rulelist.get(position).isenable == 0) 
		{
			holder.starttext.setBackgroundColor(Color.GRAY);
			holder.stoptext.setBackgroundColor(Color.GRAY);
			holder.textday.setTextColor(Color.GRAY);
			holder.startview.setTextColor(Color.GRAY);
			holder.endview.setTextColor(Color.GRAY);
			holder.colorbg.setBackgroundColor(Color.GRAY);
		} 
		else 
		{
			holder.starttext.setBackgroundColor(Color.GREEN);
			holder.stoptext.setBackgroundColor(Color.RED);
			holder.textday.setTextColor(Color.WHITE);
			holder.startview.setTextColor(Color.WHITE);
			holder.endview.setTextColor(Color.WHITE);
		}

		// Both listeners are replaced on every bind so they report this call's position even on a
		// recycled row.
		holder.rulelayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				config.cur_rule = position;
				msgHandler.sendEmptyMessage(config.CONFIG_RULE);
			}
		});
		holder.rulelayout
				.setOnLongClickListener(new RelativeLayout.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						config.cur_rule = position;
						msgHandler.sendEmptyMessage(config.CONFIG_EDITRULE);
						// Consumed, so releasing the long press does not also send CONFIG_RULE.
						return true;
					}
				});
		return convertView;
	}

	/**
	 * cy holds seven 0/1 flags, index 0 for Sunday through 6 for Saturday. The exact weekday,
	 * weekend and all-days patterns each get one string. Otherwise each set day adds a comma and
	 * its name, and the leading comma is dropped: {0,1,0,1,0,0,0} gives the mon string, a comma,
	 * then the wed string. No day set gives R.string.nothing. My_SwRuleItem shows its days with it
	 * too.
	 */
	static String showcycletime(Context context, int cy[]) {
		// Fixed patterns in the same Sunday-first order as cy, checked before any per-day text is
		// built.
		int w0[] = new int[] { 0, 1, 1, 1, 1, 1, 0 };
		int w1[] = new int[] { 1, 0, 0, 0, 0, 0, 1 };
		int w2[] = new int[] { 1, 1, 1, 1, 1, 1, 1 };
		String cycletime = "";
		if (config.compint(cy, w0))// work day
		{
			cycletime = context.getApplicationContext().getString(
					R.string.workday);
		} else if (config.compint(cy, w1))// play day
		{
			cycletime = context.getApplicationContext().getString(
					R.string.playday);
		} else if (config.compint(cy, w2)) // everyday
		{
			cycletime = context.getApplicationContext().getString(
					R.string.everyday);
		} else {
			String mts = "";
			// Each set day adds a comma before its name, so when any day is set the joined text
			// starts with exactly one comma.
			String Ls = (cy[0] == 1) ? ","
					+ context.getApplicationContext().getString(R.string.sun)
					: "";
			String Ms = (cy[1] == 1) ? ","
					+ context.getApplicationContext().getString(R.string.mon)
					: "";
			String Ws = (cy[2] == 1) ? ","
					+ context.getApplicationContext().getString(R.string.tue)
					: "";
			String Ts = (cy[3] == 1) ? ","
					+ context.getApplicationContext().getString(R.string.wed)
					: "";
			String Fs = (cy[4] == 1) ? ","
					+ context.getApplicationContext().getString(R.string.thu)
					: "";
			String DS = (cy[5] == 1) ? ","
					+ context.getApplicationContext().getString(R.string.fri)
					: "";
			String Ss = (cy[6] == 1) ? ","
					+ context.getApplicationContext().getString(R.string.sat)
					: "";
			// Joined in Sunday-to-Saturday order: {1,0,0,0,0,1,0} gives the sun string, a comma,
			// then the fri string.
			mts = Ls + Ms + Ws + Ts + Fs + DS + Ss;
			// An empty join means no flag equals 1; values other than 0 and 1 count as unset.
			if (!mts.equalsIgnoreCase(""))
				cycletime = mts.substring(1);
			else
				cycletime = context.getApplicationContext().getString(
						R.string.nothing);
		}
		return cycletime;
	}

	/**
	 * Holds one row's views in its tag so recycled rows skip the lookups.
	 */
	public class ViewHolder {
		TextView starttext, stoptext, textday;
		TextView startview, endview;
		RelativeLayout rulelayout,colorbg;
	}

}
