/*
 * Draws a fixed red fill with the coloricon bitmap over it at the top-left corner; color is reset
 * to red on every draw, so this view never draws its white initial value.
 */
package com.belrifen.remo2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

// 显示颜色View类
public class TagView extends View {

	// 颜色选择画笔
	private Paint mPaint = new Paint();
	// 默认颜色
	int color = 0xFFFFFFFF;
	// 颜色选择
	private Bitmap mBackGround = ((BitmapDrawable) getResources().getDrawable(
			R.drawable.coloricon)).getBitmap();

	public TagView(Context context) {
		super(context);
	}

	// 绘制颜色背景
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		color = Color.rgb(255, 0, 0);
		canvas.drawColor(color);
		canvas.drawBitmap(mBackGround, 0, 0, mPaint);

	}
}
