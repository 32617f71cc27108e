/*
 * Draws the y-axis labels for the charts: sect_y + 1 evenly spaced values, from max_y at start_y
 * down to min_y at end_y.
 */
package com.belrifen.remo2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WattCoordinate extends View {
	private Paint paint = new Paint();

	public WattCoordinate(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	// 重绘数据
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 设置画笔颜色
		paint.setColor(Color.rgb(6, 162, 81));
		// 设置文字大小
		if (config.reslevel == 2)
			paint.setTextSize(36);
		else if (config.reslevel == 1)
			paint.setTextSize(24);
		else
			paint.setTextSize(16);

		for (int i = 0; i < config.sect_y + 1; i++) {

			String title;
			// With min_y 0, max_y 100 and sect_y 4, the labels are 100, 75, 50, 25 and 0; values
			// of 10 or more drop their fraction.
			Float flt = ((config.max_y - config.min_y) * (config.sect_y - i))
					/ (config.sect_y) + config.min_y;
			if (flt >= 10)
				title = String.format("%d", flt.intValue());
			else
				title = String.format("%.3f", flt);
			canvas.drawText(title, 5, config.start_y + (config.end_y - config.start_y)* i/config.sect_y-5, paint);
			
		}
	}
}
