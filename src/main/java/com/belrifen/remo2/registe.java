/*
 * Registers a new account. OnRegNewUser validates the name and password fields, shows the progress
 * dialog and calls SendRegister, which posts a JSON body to config.main_url under REG_NEWDEV.
 * mHandler passes the reply to AnalyRegNewDev, which dismisses the dialog and confirms, reports a
 * name conflict or reports failure. If no account is stored yet, a successful registration saves
 * the new credentials into config and asks the app handler to log in.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class registe extends Activity {
	private TextView trName;
	private TextView trPass;
	private TextView trConPass;
	private Dialog showdialog=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist);
		trName=(TextView)findViewById(R.id.newuser);
		trPass=(TextView)findViewById(R.id.newpass);
		trConPass=(TextView)findViewById(R.id.confirmpass);
		showdialog=new Dialog(this, R.style.NoBorderDialog);
		showdialog.setContentView(R.layout.dialog_progress);
	}
	public void OnRegNewUser(View v) {
		// Checks run in order and only the first failure is reported. An empty password with a
		// non-empty confirmation is reported as a mismatch, not as an empty password.
		if (trName.getText().toString().equals("")) {
			Toast toast=Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.accountisempty),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else if (!isNameAdressFormat(trName.getText().toString())) {
			Toast toast=Toast.makeText(getApplicationContext(),this.getResources().getString(R.string.accountnotmail), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else if (!trPass.getText().toString().equals(trConPass.getText().toString())) {
			Toast toast=Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.diffuser), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else if(trPass.getText().toString().equals("")){
        	Toast toast=Toast.makeText(getApplicationContext(), this.getString(R.string.passwordisempty), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();			
		}else{
			showdialog.show();
			SendRegister(trName.getText().toString(),trPass.getText().toString());
		}
	}
	private boolean isNameAdressFormat(String email) {
        // Only the presence of '@' is checked, so "a@" passes.
        if (email.contains("@")) {
            return true;
        }
        return false;
    }
	public void SendRegister(final String name,final String pass) {
		// The name field is always sent empty. For example, user a@b, password x and oemid 3 give
		// {"username":"a@b","password":"x","name":"","oem":3}.
		String post=String.format("{\"username\":\"%s\",\"password\":\"%s\",\"name\":\"%s\",\"oem\":%d}",escapeJson(name),escapeJson(pass),"",config.oemid);
		config.SendHttp(mHandler, config.cmd.REG_NEWDEV, post, config.main_url);
	}
	// Escapes backslashes and quotes so the value stays inside its JSON string
	private static String escapeJson(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	public void AnalyRegNewDev(int code,String m_Array) {
		showdialog.dismiss();
		// Code 401 is handled exactly like success.
		if (code == config.RESULT_OK || code == 401) {
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.register))
			.setMessage(getString(R.string.registerokmsg))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).show();
			// Runs only when no account is saved yet. The credentials are stored with isSave and
			// loginmode set to 1 and written with savelogmsg before LOGIN_SERVER is posted, so the
			// login can use them.
			if(config.account.equals("")){
				config.account=trName.getText().toString();
				config.password=trPass.getText().toString();
				config.isSave=1;
				config.loginmode=1;
				config.savelogmsg();
				config.AppHandler.sendEmptyMessage(config.LOGIN_SERVER);
			}
		} else if(code==430){
			Toast toast=Toast.makeText(getApplicationContext(), 
					getString(R.string.userconflit),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			Toast toast=Toast.makeText(getApplicationContext(), 
					getString(R.string.regfailed),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			// Any other failure clears both password fields so they are entered again.
			trPass.setText("");
			trConPass.setText("");
		}
	}
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case config.cmd.REG_NEWDEV:
				AnalyRegNewDev(msg.getData().getInt("code"),msg.getData().getString("response"));
				break;
			}
		}
	};
	public void OnBack(View v){
		finish();
	}
}
