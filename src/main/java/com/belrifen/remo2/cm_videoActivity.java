package com.belrifen.remo2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class cm_videoActivity extends Activity
{
	public VView camview;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		camview = (VView) this.findViewById(R.id.vView1);
		// Playback starts at once for the selected device.
		OnPlay(null);
	}
	
	protected void onDestroy()
	{
		// Leaving by the back key or any other way stops the stream as OnBack does.
		camview.StopVideo();
		super.onDestroy();
	}

	public void OnBack(View v)
	{
		// Stops the stream before the screen closes.
		camview.StopVideo();
		finish();
	}
	public void OnStop(View v)
	{
		camview.StopVideo();
	}
	public void OnPlay(View v)
	{
		camview.PlayVideo(config.cm.get(config.cur_cm).m_ip, config.camwidth, config.camheight);
	}
}
