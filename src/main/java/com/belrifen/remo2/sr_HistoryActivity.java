/*
 * Shows a sensor's readings as a line chart over one of four ranges: the last 24 hours, 7 days, 30
 * days or 12 months. On resume or a radio change, the chosen range either reuses a cached reply or
 * calls GetHistoryWatt, which shows a progress dialog and sends an HTTP request. mHandler passes
 * the reply to AnalyData, which stores it in the matching buffer and calls updateview. Caldata
 * then converts the raw values into config.lineData, sets the chart's size, scroll position and y
 * range, and TimeAxis fills the x labels. The chart views read these shared config fields when
 * they redraw.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class sr_HistoryActivity extends Activity {
	private RadioGroup radiotimer;
	/**
	 * Localized day names with Sunday at index 0, so TimeAxis can index them by
	 * Calendar.DAY_OF_WEEK minus 1.
	 */
	private final String[] weekText = new String[7];
	private TextView sensorname;
	private SensorView wview = null;
	private WattCoordinate wcoor = null;

	private TextView cyctime;
	private HorizontalScrollView ScrollView;

	/**
	 * Raw reply buffers: dWatt holds 24 hourly values (request type 0), mWatt holds 30 daily
	 * values shared by the week and month views (type 1), and yWatt holds 12 monthly values (type
	 * 2); slots a shorter reply does not cover keep their earlier values.
	 */
	private int mWatt[] = new int[30], dWatt[] = new int[24], yWatt[] = new int[12];
	/**
	 * The string "null", compared with equals, marks a range whose data has not been loaded yet;
	 * otherwise these hold the "date" field of the last reply.
	 */
	private String mTime = "null", dTime = "null", yTime = "null";
	/**
	 * Current view: 0 day, 1 week, 2 month, 3 year; updateview uses it to pick the point count and
	 * buffer.
	 */
	private int HistoryState = 0;
	private Dialog showdialog;
	private String startTime = "";
	@Override
	protected void onPause() {
		// Resetting the dates here makes the next onResume request fresh data rather than redraw
		// the cached buffers.
		yTime = "null";mTime = "null"; dTime = "null";
		super.onPause();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		weekText[0] = getString(R.string.sun);
		weekText[1] = getString(R.string.mon);
		weekText[2] = getString(R.string.tue);
		weekText[3] = getString(R.string.wed);
		weekText[4] = getString(R.string.thu);
		weekText[5] = getString(R.string.fri);
		weekText[6] = getString(R.string.sat);
		setContentView(R.layout.sr_sensorhistory);
		wview = (SensorView) findViewById(R.id.sensorview);
		wcoor = (WattCoordinate) findViewById(R.id.wattcor);
		radiotimer = (RadioGroup) findViewById(R.id.radiotimer);
		sensorname = (TextView)findViewById(R.id.sensorname);
		ScrollView = (HorizontalScrollView)findViewById(R.id.horizontalScrollView1);
        cyctime = (TextView)findViewById(R.id.cyctime);
        showdialog = new Dialog(this, R.style.NoBorderDialog);
        showdialog.setContentView(R.layout.dialog_progress);
		// Sensor type 2 is labelled temperature, 3 humidity and 8 pressure, and Caldata scales
		// each one differently; any other type leaves the label as the layout sets it.
		switch(config.cur_sensor_type)
		{
		case 3:
			sensorname.setText(getString(R.string.humidity));
			break;
		case 2:
			sensorname.setText(getString(R.string.temperature));
			break;
		case 8:
			sensorname.setText(getString(R.string.pressure));
			break;
		}
		radiotimer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.radio1)
				{

					// Reselecting the view already shown does nothing; otherwise the view sets the
					// x unit text and then redraws from cache or sends a request.
					if(HistoryState != 0)
					{
						config.unit_x = getString(R.string.day);
						HistoryState = 0;
						 if(dTime.equals("null"))
					        GetHistoryWatt(0);
						 else
					     updateview();
					}
				}
				else if(checkedId == R.id.radio2)
				{

					if(HistoryState != 1)
					{
						config.unit_x = getString(R.string.week);
						HistoryState = 1;
						 if(mTime.equals("null"))
							 GetHistoryWatt(1);
						 else
						    updateview();
					}
				}
				else if(checkedId == R.id.radio3)
				{

					if(HistoryState != 2)
					{
						config.unit_x = getString(R.string.month);
						HistoryState = 2;
						 // Month shares the type 1 data with week, so once either view has loaded,
						 // the other redraws without a request.
						 if(mTime.equals("null"))
							 GetHistoryWatt(1);
						 else
						    updateview();
					}
				}else
				{

					if(HistoryState != 3)
					{
						config.unit_x = getString(R.string.year);
						HistoryState = 3;
						 if(yTime.equals("null"))
							 GetHistoryWatt(2);
						 else
						    updateview();
					}
				}
			}
		});

	}
	protected void onResume() {
		 super.onResume();
		 // config.cur_history_wat chooses the starting view, and check() notifies the listener
		 // above when it changes the selection.
		 if(config.cur_history_wat == 0)
		 {
			radiotimer.check(R.id.radio1);
			 if(dTime.equals("null"))
			    GetHistoryWatt(0);
			 else
				 updateview();
		 }
		 else if(config.cur_history_wat == 1)
		 {
		    radiotimer.check(R.id.radio2);
		     if(mTime.equals("null"))
		    	 GetHistoryWatt(1);
		     else
		    	 updateview();
		 }
		 else if(config.cur_history_wat == 2)
		 {
			radiotimer.check(R.id.radio3);
		     if(mTime.equals("null"))
		    	 GetHistoryWatt(1);
		     else
		    	 updateview();
		 }
		 else
		 {
			radiotimer.check(R.id.radio4);
		     if(yTime.equals("null"))
		    	 GetHistoryWatt(2);
		     else
		    	 updateview();
		 }
	}
	public void GetHistoryWatt(int type)
	{
		// The dialog stays up until AnalyData dismisses it on the reply with GET_HISTORY_SENSOR.
		showdialog.show();
		// Builds, for example, {"sn":"<device id>","id":"<sensor id>","type":1}, where type 0, 1
		// or 2 selects hourly, daily or monthly data.
		String Command = String.format("{\"sn\":\"%s\",\"id\":\"%s\",\"type\":%d}",config.curdev.m_id, config.detector.get(config.cur_sensor).id, type);
		config.SendHttp(mHandler, config.cmd.GET_HISTORY_SENSOR, Command, config.curdev.m_url);
	}
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case config.cmd.GET_HISTORY_SENSOR:
				// The reply carries an int "code" and a "response" string in the message's data
				// bundle.
				AnalyData(msg.getData().getInt("code"), msg.getData().getString(
                        "response"));
				break;
			}
		}
	};
	private void AnalyData(int ret, String m_Array) {
		showdialog.dismiss();
        // On failure the method returns after the toast, so the chart keeps what it last showed.
        if(ret != config.RESULT_OK){
        	Toast toast = Toast.makeText(this , getResources().getString(R.string.failed),Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
        	return;
        }
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(m_Array);
			// The buffer is chosen by the reply's own "type", not by HistoryState; an unknown type
			// stores nothing but still triggers a redraw.
			switch(jsonObject.getInt("type"))
			{
			case 2:
				yTime = jsonObject.getString("date");
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				// Copies at most the smaller of the reply length and the buffer length, so extra
				// values are dropped.
				for(int i=0; i < jsonArray.length() && i < yWatt.length;i++)
				{
					yWatt[i] = jsonArray.getInt(i);
				}
				break;
			case 1:
				mTime = jsonObject.getString("date");
				jsonArray = jsonObject.getJSONArray("data");
				for(int i=0; i < jsonArray.length() && i < mWatt.length;i++)
				{
					mWatt[i] = jsonArray.getInt(i);
				}
				break;
			case 0:
				dTime = jsonObject.getString("date");
				jsonArray = jsonObject.getJSONArray("data");
				for(int i=0; i < jsonArray.length() && i < dWatt.length;i++)
				{
					dWatt[i] = jsonArray.getInt(i);
				}
				break;
			}
		} catch (JSONException e) {
			// A malformed reply is only logged; updateview still runs on whatever the buffers
			// already hold.
			e.printStackTrace();
		}


		updateview();
	}
    public void updateview()
    {


		switch(HistoryState)
		{
		case 0:
			Caldata(24, dTime, dWatt);
			break;
		case 1:
			Caldata(7, mTime, mWatt);
			break;
		case 2:
			Caldata(30, mTime, mWatt);
			break;
		case 3:
			Caldata(12,yTime, yWatt);
			break;
		}
		cyctime.setText(startTime);
	 	wcoor.invalidate();
		wview.invalidate();

	}
	/**
	 * Converts maxpt raw values from dat into config.lineData, sizes and scrolls the chart, sets
	 * config.min_y and config.max_y, and builds the x labels through TimeAxis.
	 */
	private void Caldata(int maxpt, String ltime, int[] dat)
	{
		float max = 0f, min = 0f;
		int lv=0;
		// the week view shows the last 7 entries of the 30-day data
		if(maxpt == 7)
			lv = 23;
    	config.max_x = maxpt;
    	// The chart gets one chart_interval per point, so 30 points at an interval of 90 give a
    	// width of 2700; the axis view beside it is one interval wide.
    	LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(config.chart_interval * maxpt, config.end_y + 70);
    	wview.setLayoutParams(pa);
    	LinearLayout.LayoutParams pa1 = new LinearLayout.LayoutParams(config.chart_interval, config.end_y + 70);
    	wcoor.setLayoutParams(pa1);
    	// Scrolls to the right end so the newest points are in view.
    	ScrollView.scrollTo(config.chart_interval * maxpt, 0);

    	if(config.cur_sensor_type == 2)
    	{
			// Temperature: a raw 1255 becomes (1255-1000)/10 = 25 through integer division, before
			// it is stored as a float. A raw 0 is plotted as 0 instead of the -100 the formula
			// would give.
			if(dat[lv] == 0)
				max = min = 0;
			else
			    max = min = (dat[lv]-1000) / 10;
			 for(int i=0; i<maxpt; i++)
			   {
				 if(dat[i+lv] == 0)
		    		 config.lineData[i] = 0;
				 else
				    config.lineData[i] = (dat[i+lv]-1000) / 10;
				 // max and min both start at the first point, so an else-if is enough for each
				 // later point.
				 if(config.lineData[i] > max)
				    max = config.lineData[i];
				 else if(config.lineData[i] < min)
					 min = config.lineData[i];
			   }

    	}
    	else if(config.cur_sensor_type == 3)
    	{
    		 // Humidity values are plotted unscaled.
    		 max = min = dat[lv];
			 for(int i=0; i<maxpt; i++)
			   {
		    	 config.lineData[i] = dat[i+lv];
				 if(config.lineData[i] > max)
				    max = config.lineData[i];
				 else if(config.lineData[i] < min)
					 min = config.lineData[i];
			   }
    	}
    	else if(config.cur_sensor_type == 8)
    	{
			if(dat[lv] == 0)
				max = min = 0;
			else
			    max = min = dat[lv] / 100;
			 for(int i=0; i<maxpt; i++)
			   {
				 if(dat[i+lv] == 0)
		    		 config.lineData[i] = 0;
				 else
				     config.lineData[i] = dat[i+lv] / 100;
				 if(config.lineData[i] > max)
				    max = config.lineData[i];
				 else if(config.lineData[i] < min)
					 min = config.lineData[i];
			   }

    	}
        // Rounds the y range to tens: a min of 23 gives 20, a max of 27 gives 30, and a max of
        // exactly 30 gives 40, so the top lies above the peak.
        config.min_y = ((int) (min / 10)) * 10;
        config.max_y = ((int) (max / 10 + 1)) * 10;
        System.out.printf("min=%f ,max=%f\n",config.min_y, config.max_y);
        startTime = TimeAxis(maxpt, weekText);
	}
	/**
	 * Fills config.cood_x with the labels of maxpt points ending now, and returns the range they
	 * span as text. sw_wattActivity labels its chart with it too.
	 */
	static String TimeAxis(int maxpt, String[] weekText)
	{
        String startTime;
        Calendar cal = Calendar.getInstance();
        Calendar calnow = Calendar.getInstance();
         // Week: seven weekday names, starting six days before today and ending today.
         if(maxpt == 7)
        {
        	cal.add(Calendar.DATE, -6);
        	startTime = String.format("%d-%02d-%02d - %d-%02d-%02d",cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH), calnow.get(Calendar.YEAR),calnow.get(Calendar.MONTH)+1,calnow.get(Calendar.DAY_OF_MONTH));
        	for(int i = 0; i<maxpt; i++)
        	{
        		// DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the minus 1.
        		config.cood_x[i] = weekText[cal.get(Calendar.DAY_OF_WEEK)-1];
        		cal.add(Calendar.DATE, 1);
        	}
        	return startTime;
        }
        else if(maxpt == 30)
        {
        	// Month: day-of-month numbers from 29 days ago through today, such as "05".
        	cal.add(Calendar.DATE, -29);
        	startTime = String.format("%d-%02d-%02d - %d-%02d-%02d",cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH), calnow.get(Calendar.YEAR),calnow.get(Calendar.MONTH)+1,calnow.get(Calendar.DAY_OF_MONTH));
        	for(int i = 0; i<maxpt; i++)
        	{
        		config.cood_x[i] = String.format("%02d", cal.get(Calendar.DAY_OF_MONTH));
        		cal.add(Calendar.DATE, 1);
        	}
         }else if(maxpt == 12)
         {
        	// Year: month numbers from 11 months back through the current month.
        	cal.add(Calendar.MONTH, -11);
        	startTime = String.format("%d-%02d - %d-%02d",
				     cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1, calnow.get(Calendar.YEAR),calnow.get(Calendar.MONTH)+1);
        	for(int i = 0; i<maxpt; i++)
        	{
        		config.cood_x[i] = String.format("%02d",cal.get(Calendar.MONTH)+1);
        		cal.add(Calendar.MONTH, 1);
        	}
         }
         else
         {
         	// Any other count is taken as hourly: if it is now 14:00, the labels run from 15:00
         	// yesterday to 14:00 today.
         	cal.add(Calendar.HOUR_OF_DAY, -23);
        	startTime = String.format("%d-%02d-%02d %02d:00 - %d-%02d-%02d %02d:00",
				     cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.HOUR_OF_DAY), calnow.get(Calendar.YEAR),calnow.get(Calendar.MONTH)+1,calnow.get(Calendar.DAY_OF_MONTH),calnow.get(Calendar.HOUR_OF_DAY));
             for(int i = 0; i<maxpt; i++)
             {
            	config.cood_x[i] = String.format("%d:00", cal.get(Calendar.HOUR_OF_DAY));
            	cal.add(Calendar.HOUR_OF_DAY, 1);
             }
         }
         return startTime;
	}
	public void OnBack(View v)
	{
		this.finish();
	}

}
