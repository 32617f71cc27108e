/*
 * Draws a bar chart of config.lineData: five dark background bands, the x axis, x labels from
 * config.cood_x, a blue value label above each non-zero bar, and one green bar per point. Each
 * slot is chart_width + chart_interval wide, and the bar fills the first chart_width of it.
 */
package com.belrifen.remo2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WattView extends View {
	private Paint paint = new Paint();

	public WattView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	// 重绘数据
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
		// 背景划分数量
		int sz = (config.end_y-config.start_y)/5;
		//画出背景框
		for (int i=0; i<5; i++) {
			paint.setColor(Color.rgb(25, 25, 25));
			canvas.drawRect(0, config.end_y-sz/2-i*sz,
					config.max_x*(config.chart_interval+config.chart_width),
					config.end_y-i*sz, paint);
		}

		// 设置画笔颜色
		paint.setColor(Color.rgb(6, 162, 81));
		// 画横坐标
		canvas.drawLine(config.start_x, config.end_y,
				config.max_x*(config.chart_interval+config.chart_width), config.end_y, paint);
		// 画横坐标参数
		for (int i=0; i<config.max_x; i++) {
			// 画横坐标文字
			paint.setColor(Color.rgb(6, 162, 81));
			canvas.drawText(config.cood_x[i],
					config.start_x+(config.chart_width+config.chart_interval)*i,
										config.end_y+30, paint);
			String m_date;
			Float date = 0.0f;
			
			date = config.lineData[i];
			if (date!=0) {
				// Values above 9 show as truncated integers, so 12.7 prints as 12.
				if (date>9)
					m_date = String.format("%d", date.intValue());
				else
					m_date = String.format("%.3f", date);
				paint.setColor(Color.rgb(0, 120, 251));
				// Unlike the line chart, bar heights scale from zero rather than min_y: with
				// start_y 100, end_y 600 and max_y 200, a value of 50 tops out at 600 - 500*50/200
				// = 475, and its label sits 10 px higher.
				canvas.drawText(m_date,
						config.start_x+(config.chart_width+config.chart_interval)*i,
						config.end_y-(config.end_y-config.start_y)*
						(config.lineData[i])/
						(config.max_y)-10, paint);
			}
		}
		// 绘制柱状图
		paint.setColor(Color.rgb(6, 162, 81));
		for (int i=0; i<config.max_x; i++) {
			// 画块状图
			canvas.drawRect(config.start_x+(config.chart_width+config.chart_interval)*i
					,config.end_y-(config.end_y-config.start_y)
					*(config.lineData[i])/(config.max_y),
					config.start_x+(config.chart_width+config.chart_interval)*i+config.chart_width,
					   config.end_y, paint);				
		}	
	}
}
