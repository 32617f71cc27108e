/*
 * A password screen with two jobs: ask the server to run its forgot-password step for an account,
 * or change a password by sending the old and new ones. Both requests go through config.SendHttp
 * with this screen's mHandler, aimed at config.slave_url when it is set and at config.main_url
 * otherwise. Replies come back to mHandler tagged with the command that was sent and an int "code"
 * in the message data. mHandler hands the code to AnalyForgot or AnalyChange, which show a
 * centered success or failure toast.
 */
package com.belrifen.remo2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class forgotActivity extends Activity {

	TextView usertext;
	TextView oldpass;
	TextView newpass;
	TextView confirmpass;

	/**
	 * Routes replies by msg.what, the command constant given to SendHttp, so each request's answer
	 * reaches its own result method; other values are dropped.
	 */
	private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            
            switch(msg.what){
	        	case config.cmd.FORGOT_PASSWORD:
	        		AnalyForgot(msg.getData().getInt("code"));
	        		break;
	        	case config.cmd.CTRL_CHG_PASSWORD:
	        		AnalyChange(msg.getData().getInt("code"));
	        		break;
            default:
                    break;
            }
        }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot);
		
		usertext = (TextView) findViewById(R.id.usertext);
		oldpass = (TextView) findViewById(R.id.oldpass);
		newpass = (TextView) findViewById(R.id.newpass);
		confirmpass = (TextView) findViewById(R.id.confirmpass);
	}

	@SuppressLint("NewApi")
	public void OnGetVertification(View v){
		if(usertext.getText().toString().isEmpty()){
			Toast toast = Toast.makeText(this, getString(R.string.accountisempty), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}else{
			// JSONObject.quote adds the surrounding quotes and escapes, so %s stays unquoted; a
			// user of a"b is sent as "a\"b".
			String str = String.format("{\"username\":%s,\"type\":1,\"language\":0}", JSONObject.quote(usertext.getText().toString()));
			if(config.slave_url.isEmpty()){
				config.SendHttp(mHandler, config.cmd.FORGOT_PASSWORD, str, config.main_url);
			}else{
				config.SendHttp(mHandler, config.cmd.FORGOT_PASSWORD, str, config.slave_url);
			}
		}
	}
	
	public void OnBack(View v){
		finish();
	}
	
	private void AnalyChange(int code) {
		if(config.RESULT_OK == code){
			Toast toast = Toast.makeText(this, getString(R.string.successful), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			// Only a successful change closes the screen; on failure the fields stay filled so the
			// user can correct them and retry.
			finish();
		}else{
			Toast toast = Toast.makeText(this, getString(R.string.failed), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	private void AnalyForgot(int code) {
		if(config.RESULT_OK == code){
			Toast toast = Toast.makeText(this, getString(R.string.successful), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}else{
			Toast toast = Toast.makeText(this, getString(R.string.failed), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	@SuppressLint("NewApi")
	public void OnOK(View v){
		// The request is sent only when the new and confirm fields match exactly, so a mismatch
		// never reaches the server.
		if(newpass.getText().toString().equals(confirmpass.getText().toString()) == false){
			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.diffuser), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}else{
			// The old password goes in the "auth" field and the new one in "password".
			String str = String.format("{\"username\":%s,\"auth\":%s,\"password\":%s}", JSONObject.quote(usertext.getText().toString()),
					JSONObject.quote(oldpass.getText().toString()), JSONObject.quote(newpass.getText().toString()));
			if(config.slave_url.isEmpty()){
				config.SendHttp(mHandler, config.cmd.CTRL_CHG_PASSWORD, str, config.main_url);
			}else{
				config.SendHttp(mHandler, config.cmd.CTRL_CHG_PASSWORD, str, config.slave_url);
			}
		}
	}
}
