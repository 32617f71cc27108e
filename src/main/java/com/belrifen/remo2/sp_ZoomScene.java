/*
 * Keeps one off-screen bitmap, resBitmap, which drawLayout redraws whenever the picture, a bulb or
 * the brightness marker changes, so onDraw only copies it. Touch is a small state machine:
 * ACTION_DOWN picks STATE_COLOR or STATE_BR by where it lands, moves act on that state, and
 * ACTION_UP sends once more and returns to STATE_NONE.
 */
package com.belrifen.remo2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The scene editor's view, laid out like sp_ZoomView: the scene picture takes the colour disc's
 * place, clipped to its circle, with a marker for each bulb of config.BulbArray at its x, y, and
 * the brightness marker on the arc around it. Touching the picture moves the bulb there and
 * takes the picture's colour at that point; dragging the brightness marker sets br. Both write
 * config.light, which sp_colorscene saves, and send it to the device as they change.
 */
public class sp_ZoomScene extends View {
	private static final int STATE_NONE = 0;
	private static final int STATE_COLOR = 2;
	private static final int STATE_BR = 3;
	private int MOVE_STATE = STATE_NONE;

	/** The picture, scaled to clr_width by clr_height; the colour disc until setbkground. */
	private Bitmap scene = null;
	private Bitmap bulb = null;
	private Bitmap point = null;
	private Bitmap resBitmap = null;
	private Canvas canvas;
	private Paint paint = new Paint();
	private Path clip = new Path();

	/**
	 * Centre of the square view, config.lysize on a side; the picture's circle and the arc angle
	 * in onTouchEvent are measured from here.
	 */
	private int rotX = config.lysize/2;
	private int rotY = config.lysize/2;
	/**
	 * Top-left corner of the brightness marker; it stays at 0, 0 until SetAngle is called.
	 */
	private int brX = 0;
	private int brY = 0;
	/** Starting above the throttle limits means the first move event sends at once. */
	private int moveTimes = 8;

	public sp_ZoomScene(Context context, AttributeSet attrs) {
		super(context, attrs);
		Bitmap oldBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.colordisc);
		scene = Bitmap.createScaledBitmap(oldBitmap, config.clr_width, config.clr_height, false);
		oldBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.point);
		// Both markers are scaled from R.drawable.point: point to Br_Radius square for brightness,
		// bulb to point_width by point_height.
		point = Bitmap.createScaledBitmap(oldBitmap, config.Br_Radius, config.Br_Radius, false);
		bulb = Bitmap.createScaledBitmap(oldBitmap, config.point_width, config.point_height, false);
		// The clip circle's radius is the picture's half-width, the same radius onTouchEvent uses
		// to decide onScene.
		clip.addCircle(rotX, rotY, config.clr_width/2, Path.Direction.CW);
		resBitmap = Bitmap.createBitmap(config.lysize, config.lysize, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(resBitmap);
		drawLayout();
	}

	/**
	 * A null path or a file that does not decode keeps the current picture.
	 */
	public void setbkground(String path) {
		if (path == null) return;
		Bitmap oldBitmap = config.getLoacalBitmap(path);
		if (oldBitmap == null) return;
		scene = Bitmap.createScaledBitmap(oldBitmap, config.clr_width, config.clr_height, false);
		drawLayout();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int x = (int)event.getX();
		int y = (int)event.getY();
		boolean onScene = Math.hypot(x - rotX, y - rotY) < config.clr_width/2;
		if (action == MotionEvent.ACTION_DOWN) {
			// Down on the picture sends at once; down on the marker only arms STATE_BR, and
			// anywhere else leaves STATE_NONE so later moves do nothing.
			if (onScene) {
				MOVE_STATE = STATE_COLOR;
				SetBulb(x, y);
				sp_ZoomView.SetLight();
			}
			else if (x > brX && x < brX+config.Br_Radius && y > brY && y < brY+config.Br_Radius)
				MOVE_STATE = STATE_BR;
		}
		else if (action == MotionEvent.ACTION_MOVE) {
			// A drag that leaves the circle stops moving the bulb but keeps STATE_COLOR, so it
			// resumes on re-entry.
			if (MOVE_STATE == STATE_COLOR && onScene) {
				SetBulb(x, y);
				// Sends on every 7th move event.
				if (moveTimes++ > 5) {
					moveTimes = 0;
					sp_ZoomView.SetLight();
				}
			}
			else if (MOVE_STATE == STATE_BR) {
				// Position on the 270 degree arc, clockwise from the lower-left diagonal: left is
				// 45, up 135, right 225. The gap at the bottom is ignored.
				double arc = (225 - Math.toDegrees(Math.atan2(rotY - y, x - rotX))) % 360;
				if (arc <= 270) {
					// The cast binds before the product, so the angle is truncated first. Example:
					// straight up gives arc 135 and br 135*200/270 = 100.
					config.light.br = (int)arc * 200 / 270;
					SetAngle(config.light.br);
					// Sends on every 12th move event.
					if (moveTimes++ > 10) {
						moveTimes = 0;
						sp_ZoomView.SetLight();
					}
				}
			}
		}
		else if (action == MotionEvent.ACTION_UP) {
			// Sends the final value on release, since the throttle may have skipped the last
			// moves.
			if (MOVE_STATE != STATE_NONE) sp_ZoomView.SetLight();
			MOVE_STATE = STATE_NONE;
		}
		invalidate();
		return true;
	}

	/**
	 * Moves the bulb to (x, y) and takes the picture's colour there. A br above 200 is one of the
	 * on/off codes, so the brightness saved in bkbr is restored.
	 */
	private void SetBulb(int x, int y) {
		config.light.x = x;
		config.light.y = y;
		int px = x - config.clrX;
		int py = y - config.clrY;
		// Points inside the circle but outside the scaled picture keep the previous colour.
		if (px >= 0 && px < scene.getWidth() && py >= 0 && py < scene.getHeight())
			config.light.color = scene.getPixel(px, py);
		if (config.light.br > 200) config.light.br = config.light.bkbr;
		drawLayout();
	}

	/**
	 * Places the brightness marker for a value in 0-200, as sp_ZoomView.SetAngle does.
	 */
	public void SetAngle(int progress) {
		float angle = 0;
		int reg = 1;
		// Integer division: progress 100 gives 135, region 3 with angle 90, so newx 0 and newy
		// Lay_Radius, and the marker sits at (Lay_Radius, 0), the top. Progress 0 gives region 1
		// with angle 45, the lower-left end.
		angle = (progress *270/ 200);
		if(angle < 45) {angle = 45-angle; reg = 1;}
		else if(angle < 135) {angle = angle-45;reg = 2;}
		else if(angle < 225) {angle = 90 - (angle - 135);reg = 3;}
		else {angle = angle-225;reg = 4;}
		int newy = (int)(config.Lay_Radius * Math.sin(angle * Math.PI / 180));
		int newx = (int)(config.Lay_Radius * Math.cos(angle * Math.PI / 180));
		if(reg == 1) { brX = config.Lay_Radius - newx; brY = config.Lay_Radius + newy;}
		else if(reg == 2) { brX = config.Lay_Radius - newx; brY = config.Lay_Radius - newy;}
		else if(reg == 3) { brX = config.Lay_Radius + newx; brY = config.Lay_Radius -newy;}
		else { brX = config.Lay_Radius + newx; brY = config.Lay_Radius +newy;}
		drawLayout();
		invalidate();
	}

	/**
	 * Clears resBitmap, then draws the brightness marker, the picture inside its circle and the
	 * bulbs, each marker's tip (ptX, ptY) on the bulb's point.
	 */
	private void drawLayout() {
		// CLEAR wipes the reused bitmap to transparent first; without it the marker and bulbs
		// would leave copies at their old places.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawPaint(paint);
		paint.setXfermode(null);
		canvas.drawBitmap(point, brX, brY, null);
		canvas.save();
		canvas.clipPath(clip);
		canvas.drawBitmap(scene, config.clrX, config.clrY, null);
		canvas.restore();
		for (int i = 0; i < config.BulbArray.size(); i++)
			canvas.drawBitmap(bulb, config.BulbArray.get(i).x - config.ptX, config.BulbArray.get(i).y - config.ptY, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(resBitmap, 0, 0, null);
	}
}
