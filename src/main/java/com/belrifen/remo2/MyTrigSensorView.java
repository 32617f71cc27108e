/*
 * Lists the trigger sensors in config.trigdetector so the user can pick one as the condition of
 * the rule being built in config.sr_newrule. Every row reads and writes the same op fields: id
 * names the chosen sensor, condition the radio choice and data the slider value, so the rows hold
 * no separate values. The row whose id matches op.id is ticked and shows the stored slider value;
 * ticking another row replaces op.id and sends CONFIG_SENSOR_ITEM to the handler.
 */
package com.belrifen.remo2;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public class MyTrigSensorView extends BaseAdapter {
	Handler msgHandler;
	Context context;

	public MyTrigSensorView(Context context, Handler msgHandler) {
		this.context = context;
		this.msgHandler = msgHandler;
	}

	@Override
	public int getCount() {
		return config.trigdetector.size();
	}

	@Override
	public Object getItem(int position) {
		return config.trigdetector.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is bound to its sensor when it is inflated, so only a view of this same row is reused.
		if (convertView == null || convertView.getId() != position) {
			LayoutInflater inflater = LayoutInflater.from(context);
			System.out.printf("ps=%d modid=%d\n", position,
					config.trigdetector.get(position).modid);
			// modid 1 gets the layout with only the radio group and an infrared icon; any other
			// modid gets the layout that also has a slider.
			if (config.trigdetector.get(position).modid == 1) {
				convertView = inflater.inflate(R.layout.sr_rf_item, null);
				holder = new ViewHolder();
				holder.sensorBox = (CheckBox) convertView
						.findViewById(R.id.sensorBox);
				holder.imagepic = (ImageView) convertView
						.findViewById(R.id.imagepic);
				holder.sensorname = (TextView) convertView
						.findViewById(R.id.sensorname);
				holder.tempgroup = (RadioGroup) convertView
						.findViewById(R.id.tempGroup);
				holder.imagepic.setBackgroundResource(R.drawable.infrared_small);
				holder.sensorname.setText(config.trigdetector.get(position).name);
				// Radio button ids are read as offsets from R.id.trigFlag: condition 1 checks the
				// button whose id is trigFlag + 1, and checking that button stores 1 back.
				holder.tempgroup
						.check(config.sr_newrule.op.condition + R.id.trigFlag);
				holder.tempgroup
						.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(RadioGroup group,
									int checkedId) {
								config.sr_newrule.op.condition = checkedId
										- R.id.trigFlag;
							}
						});
			} else {
				convertView = inflater.inflate(R.layout.sr_temp_item, null);
				holder = new ViewHolder();
				holder.sensorBox = (CheckBox) convertView
						.findViewById(R.id.sensorBox);
				holder.imagepic = (ImageView) convertView
						.findViewById(R.id.imagepic);
				holder.sensorname = (TextView) convertView
						.findViewById(R.id.sensorname);
				holder.tempgroup = (RadioGroup) convertView
						.findViewById(R.id.tempGroup);
				holder.seekbr = (SeekBar) convertView.findViewById(R.id.seekbr);
				holder.seektext = (TextView) convertView
						.findViewById(R.id.seektext);
				holder.sensorname.setText(config.trigdetector.get(position).name);
				holder.tempgroup
						.check(config.sr_newrule.op.condition + R.id.trigFlag);
				holder.tempgroup
						.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(RadioGroup group,
									int checkedId) {
								config.sr_newrule.op.condition = checkedId
										- R.id.trigFlag;
							}
						});
				// modid 2 slides from 0 to 200 and modid 3 from 0 to 100; for any other modid no
				// maximum or icon is set here.
				if (config.trigdetector.get(position).modid == 2) {
					holder.imagepic.setBackgroundResource(R.drawable.temp_small);
					holder.seekbr.setMax(200);
				} else if (config.trigdetector.get(position).modid == 3) {
					holder.imagepic
							.setBackgroundResource(R.drawable.humidity_small);
					holder.seekbr.setMax(100);
				}
				// A final copy lets the listener reach this row's text view.
				final ViewHolder vh = holder;
				holder.seekbr
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {
								// data stores the raw progress, and only the label applies the
								// temperature offset: progress 125 is saved as 125 and shown as 25
								// ℃, so the temperatures shown run from -100 to 100 ℃.
								config.sr_newrule.op.data = progress;
								if (config.trigdetector.get(position).modid == 2)
									vh.seektext
											.setText(Integer
													.toString(progress - 100)
													+ " ℃");
								else if (config.trigdetector.get(position).modid == 3)
									vh.seektext
											.setText(Integer.toString(progress)
													+ " %");
							}
						});
			}
			convertView.setId(position);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Cleared first because a reused view may still show a tick from an earlier bind; only the
		// row matching op.id is ticked again below.
		holder.sensorBox.setChecked(false);
		// All rows share one condition, so each bind brings the radio group back in line with it.
		holder.tempgroup.check(config.sr_newrule.op.condition + R.id.trigFlag);
		if (config.sr_newrule.op.id.equals(config.trigdetector.get(position).id)) {

			holder.sensorBox.setChecked(true);
			if (config.trigdetector.get(position).modid == 2) {

				// Restores the slider and its label from op.data with the same -100 offset the
				// listener uses: data 80 shows -20℃.
				holder.seekbr.setProgress(config.sr_newrule.op.data);
				holder.seektext.setText(String.format("%d℃",
						(config.sr_newrule.op.data - 100)));

			} else if (config.trigdetector.get(position).modid == 3) {

				holder.seekbr.setProgress(config.sr_newrule.op.data);
				holder.seektext.setText(config.sr_newrule.op.data + "%");
			}
			holder.tempgroup
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							config.sr_newrule.op.condition = checkedId
									- R.id.trigFlag;
						}
					});
		}
		holder.sensorBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clicked row becomes the chosen sensor; the message carries no data, so the
				// choice is found in op.id.
				config.sr_newrule.op.id = config.trigdetector.get(position).id;
				msgHandler.sendEmptyMessage(config.CONFIG_SENSOR_ITEM);
			}
		});
		return convertView;
	}

	public class ViewHolder {
		CheckBox sensorBox;
		ImageView imagepic;
		TextView sensorname;
		RadioGroup tempgroup, radiogroup;
		TextView seektext;
		SeekBar seekbr;
	}

}
