/*
 * Sends the typed text with config.account as a feedback message to config.slave_url and closes
 * the screen once the server reports success.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

public class feedtousActivity extends Activity {

	private EditText feedtext;

	/**
	 * Only SEND_FEEDBACK replies are handled; the reply's "code" decides which toast is shown.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case config.cmd.SEND_FEEDBACK:
				AnalyFeedback(msg.getData().getInt("code"));
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedtous);

		feedtext = (EditText) findViewById(R.id.feedtext);
	}

	public void OnSend(View v){
		// JSONObject.quote adds the surrounding quotes and escapes, so the format has none around
		// %s. Example: a message He said "hi" becomes "He said \"hi\"".
		String str = String.format("{\"username\":%s,\"msg\":%s}", JSONObject.quote(config.account),
				JSONObject.quote(feedtext.getText().toString()));
		config.SendHttp(mHandler, config.cmd.SEND_FEEDBACK, str, config.slave_url);
	}

	private void AnalyFeedback(int code) {
		// On failure the screen stays open with the text, so the user can send again.
		if(config.RESULT_OK == code){
			Toast toast = Toast.makeText(this, getString(R.string.successful), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			finish();
		}else{
			Toast toast = Toast.makeText(this, getString(R.string.failed), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	public void OnHome(View v){
		finish();
	}
}
