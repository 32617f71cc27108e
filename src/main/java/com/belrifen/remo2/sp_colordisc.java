/*
 * Hosts the colour disc for the current config.sp entry. The ISEDIT extra decides whether the
 * marker starts at config.sp_newrule's brightness or the live light's, and whether OnBack copies
 * the result into that rule.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class sp_colordisc extends Activity{
	private sp_ZoomView zoomview;
	
	private boolean isedit = false;
	private TextView titname;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sp_clrdisc);

		titname = (TextView)findViewById(R.id.titname);
		titname.setText(config.sp.get(config.cur_sp).m_name);
		
		zoomview = (sp_ZoomView)findViewById(R.id.imagecolorbg);
		zoomview.bringToFront();
		isedit = getIntent().getBooleanExtra("ISEDIT",false);
		if(isedit)
			zoomview.SetAngle(config.sp_newrule.br);
		else
			zoomview.SetAngle(config.light.br);
	}
	
	public void OnBack(View v)
	{
		// The disc colour and brightness are copied into the rule only in edit mode.
		if(isedit){
			config.sp_newrule.color = config.light.color;
			config.sp_newrule.br = config.light.br;
		}
		finish();
	}
	public void OnWhite(View v)
	{
		// Sets full white at the top brightness 200, redraws the disc and sends it.
		config.light.color = Color.rgb(255, 255, 255);
		config.light.br = 200;
		zoomview.drawLayout();
		sp_ZoomView.SetLight();
	}
}
