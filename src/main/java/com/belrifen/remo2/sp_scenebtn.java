/*
 * Draws a scene button: an image scaled into a laySceneX-sided square, a background frame over it
 * and a centered white caption. Touches become messages on config.device_handler. Holding for 800
 * ms sends CMD_EDIT, a horizontal drag over 120 px sends CMD_FLING with direction 1 or 2, and a
 * short, nearly still tap sends CMD_SCENE. The id carried in these messages comes from setTag.
 */
package com.belrifen.remo2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class sp_scenebtn  extends View{
	/**
	 * Sent as a single byte, so only the low 8 bits of the id reach the handler.
	 */
	private int id=0;
	private int cx1=0,cy1=0;
	private long ctime=0;
	private Paint mPaint=new Paint();
	private Rect rect=new Rect();
	/**
	 * Switched between scenebtn1 and scenebtn2 to show the pressed state; both bitmaps are
	 * recycled when the view is detached.
	 */
	private Bitmap bg=BitmapFactory.decodeResource(getResources(),R.drawable.scenebtn1);
	private Bitmap bitmap=BitmapFactory.decodeResource(getResources(),R.drawable.colordisc);
	private String textname;
	@Override
	protected void onDetachedFromWindow() {
		if(!bg.isRecycled())bg.recycle();
		if(!bitmap.isRecycled())bitmap.recycle();
		super.onDetachedFromWindow();
	}

	/**
	 * The tag must be an Integer: any other type throws ClassCastException, and null fails on
	 * unboxing.
	 */
	public void setTag(Object tag){
		id=(Integer)tag;
		super.setTag(tag);
	}

    public sp_scenebtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The image is inset by 1 px in a square of side laySceneX, and the frame covers the full
		// laySceneX by laySceneY area on top of it.
		canvas.drawBitmap(bitmap, new Rect(0,0,bitmap.getWidth(),bitmap.getHeight()), 
        		new Rect(1,1,config.laySceneX-1,config.laySceneX-1), mPaint);
		canvas.drawBitmap(bg, new Rect(0, 0, bg.getWidth(), bg.getHeight()), new Rect(0, 0, config.laySceneX, config.laySceneY), null);
		mPaint.setColor(Color.WHITE);
		// Caption size follows reslevel: 48 for level 2, 36 for level 1, and 24 otherwise.
		if(config.reslevel==2)mPaint.setTextSize(48);
		else if(config.reslevel==1)mPaint.setTextSize(36);
		else mPaint.setTextSize(24);
        // textname must be set through setsrcid or setsrc before the first draw, because measuring
        // a null string throws.
        float strwid=mPaint.measureText(textname);
		// Centered horizontally: with laySceneX 200 and a text width of 80, x is 60. The baseline
		// sits on the bottom edge.
		canvas.drawText(textname, (config.laySceneX-strwid)/2, config.laySceneY, mPaint);
	}
	public void setsrcid(int resId,String text){
		bitmap=BitmapFactory.decodeResource(getResources(),resId);
		textname=text;
		invalidate();
	}
	/**
	 * A null path falls back to the default colordisc image; any other path is decoded from the
	 * file.
	 */
	public void setsrc(String path,String text){
		if(path==null){
		  bitmap=BitmapFactory.decodeResource(getResources(),R.drawable.colordisc);
		}
		else{
		  BitmapFactory.Options options = new BitmapFactory.Options();
		  bitmap = BitmapFactory.decodeFile(path, options);
		}
		textname=text;
		invalidate();
	}
	Runnable lclk=new Runnable() {
		
		@Override
		public void run() {
			Message msg=new Message();
			Bundle bundle=new Bundle();
			msg.what=config.lightcmd.CMD_EDIT;
			bundle.putByte("id", (byte)id);
			msg.setData(bundle);
			config.device_handler.sendMessage(msg);
		}
	};
	/**
	 * Posts lclk on the thread that created the view, so removeCallbacks in ACTION_UP can cancel
	 * it.
	 */
	private Handler mHandler=new Handler();
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action=event.getAction();
		int x=(int) event.getX();
		int y=(int) event.getY();
		if(action==MotionEvent.ACTION_DOWN){
		  cx1=x;
		  cy1=y;
		  ctime=System.currentTimeMillis();
		  // If the press is held 800 ms, lclk sends CMD_EDIT with the id; ACTION_UP removes it
		  // before then. A tap must end within 300 ms, so a long press never also counts as a tap.
		  mHandler.postDelayed(lclk, 800);
		  bg=BitmapFactory.decodeResource(getResources(),R.drawable.scenebtn2);
		  invalidate();
		}
		else if(action==MotionEvent.ACTION_UP){
		  long dtime=System.currentTimeMillis();
		  mHandler.removeCallbacks(lclk);
		  Message msg=new Message();
		  Bundle bundler=new Bundle();
		  // Only horizontal travel is checked. Going down at x=10 and up at x=150 gives 140, which
		  // sends direction 1, while a leftward move sends 2. A tap needs under 60 px on both axes
		  // and under 300 ms, so travel from 60 to 120 px sends nothing.
		  if(x-cx1>120){
			msg.what=config.lightcmd.CMD_FLING;
			bundler.putByte("val",(byte)1);
			msg.setData(bundler);
			config.device_handler.sendMessage(msg);
		  }
		  else if(cx1-x>120){
			msg.what = config.lightcmd.CMD_FLING;
			bundler.putByte("val",(byte)2);
			msg.setData(bundler);
			config.device_handler.sendMessage(msg); 
		  }
		  else if(Math.abs(x-cx1)<60&&Math.abs(y-cy1)<60&&(dtime-ctime)<300){
			msg.what=config.lightcmd.CMD_SCENE;
			bundler.putByte("val",(byte)id);
			msg.setData(bundler); 
			config.device_handler.sendMessage(msg);
		  }
		   // The unpressed frame is restored after every release, whatever message was sent.
		   bg=BitmapFactory.decodeResource(getResources(),R.drawable.scenebtn1);
		   invalidate();
		}
		// Returning true keeps ACTION_UP coming to this view after ACTION_DOWN.
		return true;
	}
}
