/*
 * Draws a colour disc, a centre on/off button and a brightness marker into the offscreen bitmap
 * resBitmap, which onDraw copies to the screen, and turns touches on them into the shared
 * config.light state. onTouchEvent classifies each touch with GetRange and remembers the touched
 * control in MOVE_STATE from ACTION_DOWN until ACTION_UP. It redraws through drawLayout and sends
 * the light state with SetLight. Colours are read back from a snapshot of the view, so the disc is
 * drawn again before each sample. SetAngle places the marker from a 0-200 brightness, the inverse
 * of the drag mapping in onTouchEvent.
 */
package com.belrifen.remo2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class sp_ZoomView extends View{
	private int STATE_NONE = 0;
	private int STATE_BTN = 1;
	private int STATE_COLOR = 2;
	private int STATE_BR = 3;
	/**
	 * Which control the current gesture started on: set on ACTION_DOWN, read on ACTION_MOVE and
	 * reset to STATE_NONE on ACTION_UP.
	 */
	private int MOVE_STATE = 0;
	
	private Bitmap magnifierBitmap = null;
	private Bitmap resBitmap = null;
	private Bitmap layBitmap = null;
	
	private Bitmap bg = null;
	private Bitmap colorbtn1 = null;
	private Bitmap colorbtn2 = null;
	private Bitmap point = null;

	private boolean isTurnOn = true;
	
	/**
	 * Centre of the square view, used as the origin for hit-testing and for the marker angle.
	 */
	private int rotX = config.lysize/2;
	private int rotY = config.lysize/2;
	/**
	 * Top-left corner of the marker bitmap, moved by a brightness drag and by SetAngle; the
	 * constructor draws it at 0,0.
	 */
	private int brX = 0;
	private int brY = 0;
	private int btnX = 0;
	private int btnY = 0;
	/**
	 * Throttle counter shared by colour and brightness drags; starting at 8 makes the first colour
	 * move sample and send at once.
	 */
	private int moveTimes = 8;
	private Paint paint = new Paint();

	/**
	 * Draws into resBitmap, so nothing drawn here shows until invalidate makes onDraw copy it.
	 */
	private Canvas canvas;

	private Rect srcRect;
	private Point dstPoint;
	
	private static final long DELAY_TIME = 100;
	
	@Override
	protected void onDetachedFromWindow() {
		// Recycles the bitmaps made in the constructor and the output bitmap; each is nulled so a
		// second detach skips it.
		if (bg!=null&&!bg.isRecycled()) {
			bg.recycle();
			bg = null;
		}
		if (colorbtn1!=null&&!colorbtn1.isRecycled()) {
			colorbtn1.recycle();
			colorbtn1 = null;
		}
		if (colorbtn2!=null&&!colorbtn2.isRecycled()) {
			colorbtn2.recycle();
			colorbtn2 = null;
		}
		if (point!=null&&!point.isRecycled()) {
			point.recycle();
			point = null;
		}
		if (magnifierBitmap!=null&&!magnifierBitmap.isRecycled()) {
			magnifierBitmap.recycle();
			magnifierBitmap = null;
		}
		if (resBitmap!=null&&!resBitmap.isRecycled()) {
			resBitmap.recycle();
			resBitmap = null;
		}
		System.gc();
		
		super.onDetachedFromWindow();
	}
	
	public void destroyDrawingCache  ()
	{
		super.destroyDrawingCache();
	}
	
	public sp_ZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Top-left of the button bitmap, so its 2*Btn_Radius square sits centred on the view.
		btnX = config.lysize/2-config.Btn_Radius;
		btnY = config.lysize/2-config.Btn_Radius;

		Bitmap oldBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.colordisc);
		bg = Bitmap.createScaledBitmap(oldBitmap, config.clr_width, config.clr_height, false);
		oldBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.switchbtn1);
		colorbtn1 = Bitmap.createScaledBitmap(oldBitmap, config.Btn_Radius*2, config.Btn_Radius*2, false);
		oldBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.switchbtn2);
		colorbtn2 = Bitmap.createScaledBitmap(oldBitmap, config.Btn_Radius*2, config.Btn_Radius*2, false);
		oldBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.point);
		point = Bitmap.createScaledBitmap(oldBitmap, config.Br_Radius, config.Br_Radius, false);
		
		magnifierBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.magnifier);
		srcRect = new Rect(0, 0, config.RADIUS * 2, config.RADIUS * 2);
		dstPoint = new Point(0, 0);
		// Square output bitmap that the whole view is painted from; canvas must wrap it before
		// drawLayout runs.
		resBitmap = Bitmap.createBitmap(config.lysize, config.lysize, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(resBitmap);
		drawLayout();
	}
		
	/**
	 * Returns 0 inside the centre button, 1 in the ring strictly between Btn_Radius and
	 * Rot_Radius, and 2 elsewhere, from the truncated distance to the centre. Example: with
	 * Btn_Radius 50 and Rot_Radius 200, a touch 120 px from the centre gives 1.
	 */
	private int GetRange(int x,int y)
	{
		int sidelen = (int)Math.sqrt(Math.pow(Math.abs(x-rotX),2)+Math.pow(Math.abs(y-rotY),2));
		if(sidelen <= config.Btn_Radius)
			return 0;
		else if(sidelen > config.Btn_Radius && sidelen < config.Rot_Radius)
			return 1;
		else
			return 2;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int x = (int)event.getX();
		int y = (int)event.getY();
		int range = GetRange(x, y);
		if(action == MotionEvent.ACTION_DOWN)
		{
			if(range == 0)
			{
				MOVE_STATE = STATE_BTN;
				paint.setColor(config.light.color);
				// Paints the button fill and the pressed button image; ACTION_UP draws the
				// released image back.
				canvas.drawCircle(config.lysize/2, config.lysize/2, config.Btn_Radius-20, paint);
				canvas.drawBitmap(colorbtn2,btnX,btnY,null);
			}
			else if(range == 1)
			{
				MOVE_STATE = STATE_COLOR;
				// Redraw first so the snapshot shows the current disc, then take the touched pixel
				// as the new colour.
				drawLayout();
				layBitmap = getViewBitmap(this);
				config.light.color = layBitmap.getPixel(x,y);
				SetLight();
			}
			else if(x > brX && x < brX+config.Br_Radius && y > brY && y < brY + config.Br_Radius)
			{
				MOVE_STATE = STATE_BR;
				SetLight();
			}			
		}
		else if(action == MotionEvent.ACTION_MOVE)
		{
			if(MOVE_STATE == STATE_COLOR)
			{
				if(range == 1)
				{
					config.light.x = x;
					config.light.y = y;

					srcRect.offsetTo(x - config.RADIUS, y - config.RADIUS);
					dstPoint.set(x-config.RADIUS, config.RADIUS+y);
					
					// The post-increment compares the old count, so after a reset a colour is
					// sampled and sent on every seventh move.
					if(moveTimes++ > 5)
					{
						moveTimes = 0;
						config.light.color = layBitmap.getPixel(x,y);
						// A br above 200 is the on/off code set by the button, so the saved
						// brightness is put back before sending.
						if(config.light.br > 200) config.light.br = config.light.bkbr;
						SetLight();
					}
					drawLayout();
				}
				else
					return false;
			}
			else if(MOVE_STATE == STATE_BR)
			{
				float angle = 0;
				int newy = 0;
				int newx = 0;
				int sidelen = (int)Math.sqrt(Math.pow(Math.abs(x-rotX),2)+Math.pow(Math.abs(y-rotY),2));
				// Angle from the horizontal through the centre, 0 to 90 degrees; the marker is
				// then placed Lay_Radius along it in the touch's quadrant.
				angle = (float)((Math.asin((float)Math.abs(y-rotY)/(float)sidelen)) * 180 / Math.PI);
				newy = (int)(config.Lay_Radius * Math.sin(angle * Math.PI / 180));
				newx = (int)(config.Lay_Radius * Math.cos(angle * Math.PI / 180));
				if(x > rotX) //x坐标大于中心点 
				{
					if(y > rotY) //y坐标大于中心点
					{
						// The two lower quadrants accept only angles up to 45 degrees, which
						// leaves a 90 degree gap at the bottom. The arc position then runs from 0
						// at lower left through 135 at the top to 270 at lower right.
						if(angle > 45) return false;
						brX = config.Lay_Radius + newx;
						brY = config.Lay_Radius + newy;
						angle += 225;
					}
					else
					{
						brX = config.Lay_Radius + newx;
						brY = config.Lay_Radius - newy;
						angle = 225-angle;
					}
				}
				else
				{
					if(y > rotY) 
					{
						if(angle > 45) return false;
						brX = config.Lay_Radius - newx;
						brY = config.Lay_Radius + newy;
						angle = 45 - angle;
					}
					else
					{
						brX = config.Lay_Radius - newx;
						brY = config.Lay_Radius - newy;
						angle += 45;
					}
				}
					
				drawLayout();
				// The cast binds before the multiply, so the arc position 0-270 scales to a
				// brightness of 0-200; the top, 135, gives 100.
				config.light.br = (int)angle *200 /270;
				// The marker redraws on every move, but brightness is sent only on every twelfth.
				if(moveTimes++ > 10)
				{
					moveTimes = 0;
					SetLight();
				}
			}
		}
		else if(action == MotionEvent.ACTION_UP)
		{
			if(MOVE_STATE == STATE_BTN ) //处理开关状态
			{
				isTurnOn = !isTurnOn;
				if(isTurnOn) paint.setColor(config.light.color);
				else {
					// br holds the on code 254 after a switch on; the brightness saved before stays.
					if(config.light.br <= 200) config.light.bkbr = config.light.br;
					paint.setColor(0xff222222);
				}
				canvas.drawCircle(config.lysize/2, config.lysize/2, config.Btn_Radius-20, paint);
				canvas.drawBitmap(colorbtn1,btnX,btnY,null);
				// The marker shows br, or the brightness saved in bkbr while br holds the off code 255,
				// before br is replaced with the on code 254 or the off code 255.
				SetAngle(isTurnOn?(config.light.br > 200 ? config.light.bkbr : config.light.br):0);
				config.light.br = isTurnOn?254:255;
			}
			else if(MOVE_STATE == STATE_COLOR ) //处理点状态
			{
				drawLayout();
			}
			// Each ACTION_UP sends the light state, so a value skipped by the move throttle still
			// goes out.
			SetLight();
			MOVE_STATE = STATE_NONE;
		}
		invalidate();
		return true;
	}
	public void drawLayout()
	{
		// Clears the bitmap to transparent, then draws the marker, disc, button fill and button
		// image in that order, so the disc covers the marker where they overlap. The paint keeps
		// the SRC mode afterwards, so later drawCircle calls replace pixels instead of blending.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawPaint(paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		canvas.drawBitmap(point,brX,brY,null);
		canvas.drawBitmap(bg,config.clrX,config.clrY,null);
		if(isTurnOn)
			paint.setColor(config.light.color);
		else
			paint.setColor(0xff222222);
		canvas.drawCircle(config.lysize/2, config.lysize/2, config.Btn_Radius-20, paint);
		canvas.drawBitmap(colorbtn1,btnX,btnY,null);
	}
	/**
	 * Returns a copy of the view's drawing cache built on a transparent background and restores
	 * the cache settings it changed; returns null when no cache is built.
	 */
	private Bitmap getViewBitmap(View v) { 
		v.clearFocus(); 
		v.setPressed(false); 
		      
		boolean willNotCache = v.willNotCacheDrawing(); 
		v.setWillNotCacheDrawing(false); 
		      
		int color = v.getDrawingCacheBackgroundColor(); 
		v.setDrawingCacheBackgroundColor(0); 
		      
		if (color != 0) { 
		    v.destroyDrawingCache(); 
		} 
		v.buildDrawingCache(); 
		Bitmap cacheBitmap = v.getDrawingCache(); 
		if (cacheBitmap == null) { 
		    return null; 
		} 
		      
		// Copied because the cache bitmap is destroyed just after.
		Bitmap bitmap = Bitmap.createBitmap(cacheBitmap); 
		      
		v.destroyDrawingCache(); 
		v.setWillNotCacheDrawing(willNotCache); 
		v.setDrawingCacheBackgroundColor(color); 
		      
		return bitmap;
	 }

	 @Override 
	 protected void onDraw(Canvas canvas) { 
		 canvas.drawBitmap(resBitmap, 0, 0, null); 
	 }
	 
	 /**
	  * Places the marker for a brightness of 0-200: the value is scaled to the 270 degree arc,
	  * then turned into a quadrant and an angle from the horizontal, as in onTouchEvent. Example:
	  * 100 gives arc 135, quadrant 3 and angle 90, so brX = Lay_Radius and brY = 0, the top.
	  */
	 public void SetAngle(int progress){
			
			float angle = 0;
			int reg = 1;
			int newy = 0;
			int newx = 0;
			
			// map brightness (0-200) onto the 270 degree arc, then to an angle within its quadrant
			angle = (progress *270/ 200);
			if(angle < 45) {angle = 45-angle; reg = 1;}
			else if(angle < 135) {angle = angle-45;reg = 2;}
			else if(angle < 225) {angle = 90 - (angle - 135);reg = 3;}
			else {angle = angle-225;reg = 4;}
			newy = (int)(config.Lay_Radius * Math.sin(angle * Math.PI / 180));
			newx = (int)(config.Lay_Radius * Math.cos(angle * Math.PI / 180));
			
			if(reg == 1) { brX = config.Lay_Radius - newx; brY = config.Lay_Radius + newy;}
			else if(reg == 2) { brX = config.Lay_Radius - newx; brY = config.Lay_Radius - newy;}
			else if(reg == 3) { brX = config.Lay_Radius + newx; brY = config.Lay_Radius -newy;}
			else if(reg == 4) { brX = config.Lay_Radius + newx; brY = config.Lay_Radius +newy;}
			drawLayout();
	}
	
	/**
	 * Local devices get SET_LIGHT on the control thread. Remote ones get a JSON command with the
	 * RGB parts of the colour and br, posted to the device URL.
	 */
	static void SetLight()
	{
		if(config.curdev.isLocal)
		{	
			config.ctrlThread.getHandler().sendEmptyMessage(config.lightcmd.SET_LIGHT);
		}
		else
		{
			String msg = String.format("{\"sn\":\"%s\",\"mode\":0,\"ledid\":\"%s\",\"r\":%d,\"g\":%d,\"b\":%d,\"br\":%d}",
					config.curdev.m_id,
					"80000000",
					Color.red(config.light.color),
					Color.green(config.light.color),
					Color.blue(config.light.color),
					config.light.br);
			config.SendHttp(null,config.lightcmd.SET_LIGHT,msg,config.curdev.m_url);		
		}
	}

}
