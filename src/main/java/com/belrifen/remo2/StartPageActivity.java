/*
 * Shows a four-page swipeable guide on first launch and then opens AppCtrlActivity. onCreate reads
 * the isFirst flag from the "parameter" preferences; when it is 1, it starts AppCtrlActivity and
 * finishes, and otherwise the guide pages go into the ViewFlipper. Touch events pass through the
 * GestureDetector to onFling, which moves one page per horizontal swipe and keeps page in step
 * with the flipper. The start button on the last page stores isFirst = 1, so later launches skip
 * the guide.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ViewFlipper;

// 首页界面类，实现OnGestureListener接口
public class StartPageActivity extends Activity implements
		GestureDetector.OnGestureListener {
	// 滑动距离阈值
	final int FLIP_DISTANCE = 50;
	// 滑动栏
	private ViewFlipper flipper;
	// 页面记录
	private int page = 0;

	/**
	 * Built with this activity as its listener, so flings reach onFling.
	 */
	GestureDetector detector;

	// 界面初始，创建时调用
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// 设置页面
		setContentView(R.layout.startpage);
		// 获取是否是第一次启动
		config.sharedPreferences = getSharedPreferences(
				"parameter", MODE_PRIVATE);
		// 0, which is also the default when no flag is stored, means the guide has not been
		// completed.
		int isfirst = config.sharedPreferences.getInt("isFirst", 0);
		if (isfirst == 1) {
			Intent intent = new Intent();
			intent.setClass(StartPageActivity.this,
					AppCtrlActivity.class);

			startActivity(intent);
			finish();
		}
		// 手势检测
		detector = new GestureDetector(this);
		// 滑动页面
		flipper = (ViewFlipper) findViewById(R.id.ViewFlipper01);
		// 引导页面
		flipper.addView(addImageView(R.drawable.step1));
		flipper.addView(addImageView(R.drawable.step2));
		flipper.addView(addImageView(R.drawable.step3));
		flipper.addView(addImageView(R.drawable.step4));
	}

	// 添加引导页面
	private View addImageView(int restid) {
		LayoutInflater inflater = this.getLayoutInflater();
		// Each page is a fresh inflation of the page layout, with the given drawable as its
		// background.
		View view = inflater.inflate(R.layout.page, null);
		Button startBtn = (Button) view
				.findViewById(R.id.startbtn);
		// Only the step4 page, the last one, shows the start button and gets its click listener.
		if (restid == R.drawable.step4) {
			startBtn.setVisibility(View.VISIBLE);
			startBtn.setOnClickListener(new Button.OnClickListener() {

				public void onClick(View v) {
					// commit() writes the flag synchronously, before the next screen opens.
					SharedPreferences.Editor editor = config.sharedPreferences.edit();
					editor.putInt("isFirst", 1);
					editor.commit();
					Intent intent = new Intent();
					intent.setClass(StartPageActivity.this,
							AppCtrlActivity.class);

					startActivity(intent);
					finish();
				}
			});
		}
		view.setBackgroundResource(restid);
		return view;

	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	// 页面滑动判断
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		// A fling needs more than 50 px of horizontal travel: leftward moves forward and rightward
		// moves back, with no move past page 3 or before page 0, matching the four pages. In every
		// other case false is returned and the fling is left unhandled.
		if (e1.getX() - e2.getX() > FLIP_DISTANCE) {
			if (page != 3) {
				page++;
				flipper.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.left_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
						R.anim.left_out));
				flipper.showNext();
				return true;
			}
		} else if (e2.getX() - e1.getX() > FLIP_DISTANCE) {
			if (page != 0) {
				page--;
				flipper.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.right_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
						R.anim.right_out));
				flipper.showPrevious();
				return true;
			}
		}
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

}
