/*
 * Colours the text of one SimpleAdapter row to mark the selected entry, with the rule chosen by
 * the mode given at construction. Mode 0 compares the row with the selection index that
 * config.PROGRAM picks (cur_sw, cur_sr or cur_sp), mode 1 with config.curTag, and mode 2 with
 * config.music.musicitem.
 */
package com.belrifen.remo2;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class MySimpleAdapter extends SimpleAdapter {
	/**
	 * Overwritten on every getView call with the views of the row being bound, so they carry
	 * nothing from one row to the next.
	 */
	private TextView nameText, nameRule, arRule;
	private int mode=0;

	public MySimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to,int mod) {
		super(context, data, resource, from, to);
		mode=mod;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		nameText = ((TextView) v.findViewById(R.id.devname));
		nameRule = ((TextView) v.findViewById(R.id.ruletitle));
		arRule = ((TextView) v.findViewById(R.id.ruletext));
		// Each matched branch sets both colours because rows are recycled and would otherwise keep
		// a highlight from an earlier position; PROGRAM values other than 1 to 3, and other modes,
		// leave the row's colours as they were.
		if(mode==0)
		{
			switch(config.PROGRAM)
			{	case 1:
				if (position == config.cur_sw)
				{
					nameText.setTextColor(Color.BLUE);
				}
				else
				{
					nameText.setTextColor(Color.BLACK);
				}
				break;
			case 2:
				if (position == config.cur_sr)
				{
					nameText.setTextColor(Color.BLUE);
				}
				else
				{
					nameText.setTextColor(Color.BLACK);
				}
				break;
			case 3:
				if (position == config.cur_sp)
				{
					nameText.setTextColor(Color.BLUE);
				}
				else
				{
					nameText.setTextColor(Color.BLACK);
				}
				break;
			default:
				break;
			}
		}
		else if(mode==1)
		{
			if (position == config.curTag)
			{
				nameText.setTextColor(Color.BLUE);
			}
			else
			{
				nameText.setTextColor(Color.BLACK);
			}
		}
		else if(mode==2)
		{
			if (position == config.music.musicitem) 
			{
				nameRule.setTextColor(Color.RED);
				arRule.setTextColor(Color.RED);
			}
			else
			{
				nameRule.setTextColor(Color.WHITE);
				arRule.setTextColor(Color.WHITE);
			}
		}
		return v;
	}

}
