/*
 * Draws a line chart of config.lineData inside the area bounded by config.start_x, start_y and
 * end_y, with points spaced config.chart_interval apart. Five dark bands form the background,
 * followed by the x axis, the x labels from config.cood_x, a value label and dot for each non-zero
 * point, and thick segments joining every pair of neighbouring points, zeros included.
 */
package com.belrifen.remo2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SensorView extends View {
	private Paint paint = new Paint();
	public SensorView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	// 重绘函数
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 抗锯齿
		paint.setAntiAlias(true);
		// 设置画笔颜色
		paint.setColor(Color.rgb(6, 162, 81));
		// 设置文字大小
		if (config.reslevel == 2)
			paint.setTextSize(36);
		else if (config.reslevel == 1)
			paint.setTextSize(26);
		else
			paint.setTextSize(20);
		// 定义背景块数量
		int sz = (config.end_y-config.start_y)/5;
		// Each band is half of sz tall, and sz is a fifth of the plot height: with start_y 100 and
		// end_y 600, sz is 100, band 0 spans y 550 to 600 and band 1 spans 450 to 500.
		for (int i=0; i<5; i++) {
			paint.setColor(Color.rgb(25, 25, 25));
			// 画引导块
			canvas.drawRect(0, config.end_y-sz/2-i*sz,
					config.max_x*config.chart_interval,
					config.end_y-i*sz, paint);
		}
		// 设置画笔颜色
		paint.setColor(Color.rgb(6, 162, 81));
		// 画横坐标
		canvas.drawLine(config.start_x, config.end_y,
				config.max_x*config.chart_interval, config.end_y, paint);
		// 画横坐标参数
		for (int i=0; i<config.max_x; i++) {
			// 画横坐标文字
			paint.setColor(Color.rgb(6, 162, 81));
			canvas.drawText(config.cood_x[i],
					config.start_x+config.chart_interval*i,
										config.end_y+30, paint);
			String m_date;
			Float date = 0.0f;
			
			date = config.lineData[i];
			// A zero value gets no label or dot. Values above 9 print with one decimal, smaller
			// ones with three.
			if (date!=0) {
				if (date>9)
					m_date = String.format("%.1f", date);
				else
					m_date = String.format("%.3f", date);
				paint.setColor(Color.rgb(6, 162, 81));
				
				// Values map linearly from min_y at end_y to max_y at start_y: with min_y 0, max_y
				// 10 and a value of 5 on the plot above, y is 600 - 500*5/10 = 350, and the label
				// sits 10 px above and to the left of the dot.
				canvas.drawText(m_date,
						config.start_x+config.chart_interval*i-10,
						config.end_y-(config.end_y-config.start_y)*
						(config.lineData[i]-config.min_y)/
						(config.max_y-config.min_y)-10, paint);
				
				canvas.drawCircle(config.start_x+config.chart_interval*i,
						config.end_y-(config.end_y-config.start_y)*
						(config.lineData[i]-config.min_y)/
						(config.max_y-config.min_y), 
					 8, // 圆的半径
					 paint);
			}
		}
		// 绘制曲线
		paint.setStrokeWidth(7);
		for (int i=0; i<config.max_x-1; i++) {
			canvas.drawLine(config.start_x+config.chart_interval*i,
							config.end_y-(config.end_y-config.start_y)*
							(config.lineData[i]-config.min_y)/
							(config.max_y-config.min_y),
							config.start_x+config.chart_interval*(i+1),
							config.end_y-(config.end_y-config.start_y)*
							(config.lineData[i+1]-config.min_y)/
							(config.max_y-config.min_y), paint);
					
		}
	}
}
