/*
 * Drives the settings screen, each View-taking method opening another screen or acting on shared
 * config state. Feedback opens only when config.isServer is set. A language choice is stored in
 * config.lang and the preferences, then a second dialog lets the user ask the main handler to exit
 * so it can take effect.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class configActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config);
	}
	public void OnAccount(View v){
		Intent intent = new Intent();
	    intent.setClass(this, loginActivity.class);
	    startActivity(intent);
	}
	public void OnFeedToUs(View v){
		// Without isServer, a centered toast asks the user to log in instead.
		if(!config.isServer){
			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.needlogin), Toast.LENGTH_LONG);
	       	toast.setGravity(Gravity.CENTER, 0, 0); 
	       	toast.show();
		}
		else{
			Intent intent = new Intent();
	        intent.setClass(this, feedtousActivity.class);
	        startActivity(intent);
		}
	}
	public void OnLanguage(View v){
		String[] Lanlist = {getString(R.string.autolang), getString(R.string.english), 
                 			getString(R.string.german), getString(R.string.french), getString(R.string.italy)};
		// config.lang marks the checked row, so it must be an index from 0 to 4 in this list's
		// order, with 0 meaning automatic.
		new AlertDialog.Builder(this).setTitle(getString(R.string.language)).setSingleChoiceItems(
        		Lanlist, config.lang, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			config.lang = which;
        			// The choice is saved before confirmation, so cancelling the next dialog keeps
        			// it without exiting.
        			config.savelang(config.lang);
        			dialog.dismiss();
        			ConfirmLanguage();
        		}
        	}).setNegativeButton(getString(R.string.cancel), null).show();
	}
	public void OnSmartLink(View v){
		Intent intent = new Intent();
        intent.setClass(this, SmartConfigActivityDemo.class);
        startActivity(intent);
	}
	private void ConfirmLanguage(){
    	new AlertDialog.Builder(this)
		.setTitle(getString(R.string.language))
		.setMessage(getString(R.string.languagemsg))
		.setPositiveButton(getString(R.string.ok), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Requires AppHandler to be set; EXIT_FINISH asks the main screen to close
						// the app.
						config.AppHandler.sendEmptyMessage(config.EXIT_FINISH);
					}
				}).setNegativeButton(getString(R.string.cancel), null).show();
	}
	public void OnHome(View v){
		finish();
	}
}
