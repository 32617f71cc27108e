/*
 * A login screen that shows either the sign-in form or, when config.isServer is set, the signed-in
 * account with a logout button; onResume picks the layout, and other methods call it again to
 * refresh. Account login writes the credentials into config and posts LOGIN_SERVER to
 * config.AppHandler. Facebook login opens a session, fetches the profile through config.netThread
 * and posts LOGIN_FBSERVER. Weibo login authorizes, stores the uid and token, fetches the profile
 * and posts LOGIN_SINASERVER. onCreate publishes mHandler as config.logHandler so results from
 * other threads come back here; OnBack and onDestroy clear it again.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.LoginButton;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.ErrorInfo;
import com.sina.weibo.sdk.openapi.models.User;

import org.json.JSONException;
import org.json.JSONObject;

public class loginActivity extends Activity {
	private EditText m_user;
	private EditText m_password;
	private CheckBox savebox;
	private TextView m_signup;
	private TextView m_forgot;
    private RelativeLayout layoutlogin;
    private RelativeLayout layouttype;
    private RelativeLayout layoutname;
    private Button btnok;
    
    private TextView textaccount;
    private ImageView imagetype;
	private Dialog showdialog;
	
    
    //FACEBOOK
    public int fbstate = 0;
    /**
     * FB_NONE and FB_LOGINING are the values of fbstate; an OPENED session starts the profile
     * lookup only while fbstate is FB_LOGINING, so OPENED states reached any other way are just
     * logged.
     */
    public int FB_NONE = 0;
    public int FB_LOGINING = 1;
    private UiLifecycleHelper uiHelper;
    /**
     * SessionStatusCallback has an empty body, so state changes from OnLoginFaceBook's
     * openActiveSession do nothing here; session handling runs through callback below.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();
    private Session session = null;
    //FACEBOOK
    //SINA
    /** 微博 Web 授权类，提供登陆等功能 */
    private WeiboAuth mWeiboAuth;

    /** 封装了 "access_token"，"expires_in"，"refresh_token"，并提供了他们的管理功能  */
    private Oauth2AccessToken mAccessToken;
    private UsersAPI mUsersAPI;
    //SINA

    private LoginButton loginButton;
    
    /**
     * Given to UiLifecycleHelper in onCreate; forwards every session change to
     * onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	
	/**
	 * Gets the outcome of Facebook dialogs passed through onActivityResult; both paths only log.
	 */
	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
		@Override
		public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
			Log.d("HelloFacebook", String.format("Error: %s", error.toString()));
		}

		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
			Log.d("HelloFacebook", "Success!");
		}
	};
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // UiLifecycleHelper has to see each lifecycle step; these overrides forward
        // onSaveInstanceState, onActivityResult, onPause and onResume to it.
        uiHelper.onSaveInstanceState(outState);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Forwarding the activity result lets the session finish the login that the LoginButton
	    // started.
	    uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Left set, the static handler would keep this closed screen.
		if(config.logHandler == mHandler)
			config.logHandler = null;
	}
	
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			
		}
	}

    /**
     * Gets the Weibo user profile requested in AuthListener.onComplete. A parsed user stores the
     * screen name, saves config and posts LOGIN_SINASERVER; an unparsable one dismisses the
     * progress dialog. An empty response is ignored.
     */
    private RequestListener mListener = new RequestListener() {
        
        @Override
        public void onComplete(String response) {
            if (!TextUtils.isEmpty(response)) {
                User user = User.parse(response);
                if (user != null) {
					config.showname = user.screen_name;
					config.savelogmsg();
					config.AppHandler.sendEmptyMessage(config.LOGIN_SINASERVER);
                } else {
					showdialog.dismiss();
                }
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            // The exception message is parsed as Weibo error info and shown as a toast.
            ErrorInfo info = ErrorInfo.parse(e.getMessage());
            Toast.makeText(loginActivity.this, info.toString(), Toast.LENGTH_LONG).show();
        }

    };
    
    /**
     * Also called directly by OnLoginOK and mHandler to refresh the layout after the login state
     * changes.
     */
    @Override
	protected void onResume() {
		uiHelper.onResume();
		
		if(config.isServer){
			m_user.setVisibility(View.GONE);
			m_password.setVisibility(View.GONE);
			layouttype.setVisibility(View.VISIBLE);
			layoutname.setVisibility(View.VISIBLE);
			// Modes 2 to 4 show config.showname with the matching icon, and mode 1 shows
			// config.account; any other mode leaves the icon and text as they were.
			switch(config.loginmode){
			case 1:
				imagetype.setImageResource(R.drawable.ic_launcher);
				textaccount.setText(config.account);
				break;
			case 2:
				imagetype.setImageResource(R.drawable.qqicon);
				textaccount.setText(config.showname);
				break;
			case 3:
				imagetype.setImageResource(R.drawable.facebookicon);
				textaccount.setText(config.showname);
				break;
			case 4:
				imagetype.setImageResource(R.drawable.sinaicon1);
				textaccount.setText(config.showname);
				break;
			}
			layoutlogin.setVisibility(View.GONE);
			btnok.setTextColor(Color.RED);
			btnok.setText(getString(R.string.logout));
		}else{
			m_user.setVisibility(View.VISIBLE);
			m_password.setVisibility(View.VISIBLE);
			layouttype.setVisibility(View.GONE);
			layoutname.setVisibility(View.GONE);
			layoutlogin.setVisibility(View.VISIBLE);
			btnok.setTextColor(Color.BLUE);
			btnok.setText(getString(R.string.login));
		}
		
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logindlg);

		m_user = (EditText) findViewById(R.id.usertext);
		m_password = (EditText) findViewById(R.id.passtext);
		m_signup = (TextView) findViewById(R.id.signup);
		m_forgot = (TextView) findViewById(R.id.forgot);
		savebox = (CheckBox) findViewById(R.id.savebox);
		btnok = (Button) findViewById(R.id.btnok);
		layoutlogin = (RelativeLayout) findViewById(R.id.layoutlogin);
		layouttype = (RelativeLayout) findViewById(R.id.layouttype);
		layoutname = (RelativeLayout) findViewById(R.id.layoutname);
		textaccount = (TextView) findViewById(R.id.textaccount);
		imagetype = (ImageView) findViewById(R.id.imagetype);
		
		uiHelper = new UiLifecycleHelper(this, callback);
	    uiHelper.onCreate(savedInstanceState);

	    loginButton = (LoginButton)findViewById(R.id.login_button);
		
		showdialog = new Dialog(this, R.style.NoBorderDialog);
		showdialog.setContentView(R.layout.dialog_progress);
		
		// From here on, loginThread and other senders reach this screen through config.logHandler.
		config.logHandler = mHandler;

		savebox.setChecked(config.isSave == 1);
		m_signup.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线 
		m_signup.getPaint().setAntiAlias(true);//抗锯齿
		m_forgot.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线 
		m_forgot.getPaint().setAntiAlias(true);//抗锯齿

		// Only mode 1 stores a typed password; other modes keep a token in config.password, so the
		// fields are prefilled only for mode 1.
		if(config.loginmode == 1){
			m_user.setText(config.account);
			m_password.setText(config.password);
		}
	}

	/**
	 * Acts as logout while signed in and as login otherwise.
	 */
	public void OnLoginOK(View v) {
		if(config.isServer){
        	// isServer is cleared before onResume so the refresh shows the sign-in form.
        	config.isServer = false;
        	if(config.loginmode == 2){
        		config.AppHandler.sendEmptyMessage(config.LOGOUT_QQSERVER);
        	}else if(config.loginmode == 3){
        		// Clicking the LoginButton while fbstate is FB_NONE toggles the session without
        		// starting a new profile lookup.
        		loginButton.performClick();
        	}else if(config.loginmode == 4){
        		
        	}
        	onResume();
        	// quitlogin runs before loginmode is reset to 0 and saved.
        	config.quitlogin();
			config.loginmode = 0;
			config.savelogmsg();
        }else{
			boolean result = checkInput();
			if (result) {
				showdialog.show();

				// Credentials are stored in config first because the login step posted to
				// AppHandler reads them from there; the reply arrives at mHandler, which dismisses
				// the dialog.
				config.account = m_user.getText().toString();
				config.password = m_password.getText().toString();
				config.isSave = 1;
				config.loginmode = 1;
				config.savelogmsg();
						
				config.AppHandler.sendEmptyMessage(config.LOGIN_SERVER);
			}
        }
	}

	/**
	 * Checks the account first, so only one toast shows even when both fields are empty.
	 */
	private boolean checkInput() {
		boolean result = false;
		if (m_user.getText().toString().equals("")) {
			Toast toast = Toast.makeText(this, getResources().getString(R.string.accountisempty), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else if (m_password.getText().toString().equals("")) {
			Toast toast = Toast.makeText(this, getResources().getString(R.string.passwordisempty), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			result = true;
		}
		return result;
	}

	
	/**
	 * Prints the active session's token and open state, then opens it with the empty
	 * statusCallback.
	 */
	public void OnLoginFaceBook(View v){
		
		session = Session.getActiveSession();
		System.out.println("onClickLogin----->session has access token="
				+ !TextUtils.isEmpty(session.getAccessToken()));
		System.out.println("onClickLogin--->session.isOpened()="
				+ session.isOpened());
		Session.openActiveSession(this, true, statusCallback);

	}
	
	public void OnQQLogin(View v){
		showdialog.show();
		config.AppHandler.sendEmptyMessage(config.LOGIN_QQSERVER);
	}
	
	public void OnFbLogin(View v){
		// fbstate must be set before the click so that the OPENED state in onSessionStateChange
		// starts the profile lookup.
		fbstate = FB_LOGINING;
		loginButton.performClick();
	}
	
	public void OnSinaLogin(View v){
		showdialog.show();
		// The dialog stays up until the profile fetch, mHandler or an invalid token dismisses it.
		mWeiboAuth = new WeiboAuth(this, config.sinaid, config.REDIRECT_URL, null);
		mWeiboAuth.anthorize(new AuthListener());
	}
	
	public void OnSignup(View v) {
		Intent intent = new Intent(this, registe.class);
		startActivity(intent);
	}
	
	public void OnForgot(View v){
		Intent intent = new Intent();
		intent.setClass(loginActivity.this, forgotActivity.class);
		startActivity(intent);
		
	}
	
	public void OnBack(View v){
		// Cleared before finishing so later results are not delivered to this closed screen.
		config.logHandler = null;
		finish();
	}
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
	    if (state == SessionState.CLOSED) {
			System.out.println("55555555555 CLOSED");
	    } else if (state == SessionState.CLOSED_LOGIN_FAILED) {
			System.out.println("55555555555 CLOSED_LOGIN_FAILED");
	    } else if (state == SessionState.CREATED) {
			System.out.println("55555555555 CREATED");
	    } else if (state == SessionState.CREATED_TOKEN_LOADED) {
			System.out.println("55555555555 CREATED_TOKEN_LOADED");
	    } else if (state == SessionState.OPENED) {
			System.out.println("55555555555 OPENED");
			if(fbstate == FB_LOGINING){
				// The access token is kept in config.password; loginThread sends only its first 16
				// characters for mode 3.
				config.password = session.getAccessToken();
				GetFaceBookId();
				showdialog.show();
			}
	    } else if (state == SessionState.OPENED_TOKEN_UPDATED) {
			System.out.println("55555555555 OPENED_TOKEN_UPDATED");
	    } else if (state == SessionState.OPENING) {
			System.out.println("55555555555 OPENING");
	    }
	}
	
    /**
     * Gets the Weibo authorization result; cancel and error are ignored.
     */
    class AuthListener implements WeiboAuthListener {

		@Override
		public void onCancel() {}

		@Override
		public void onComplete(Bundle values) {
			System.out.printf("values:[%s]\n", values != null ? values.keySet() : null);
			
			// With a valid token the account becomes "SI_" plus the uid, for example uid 12345
			// gives "SI_12345", and the token string is saved as the password before the profile
			// request.
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
	        if (mAccessToken.isSessionValid()) {
	            // 获取用户信息接口
	            mUsersAPI = new UsersAPI(mAccessToken);
	            long uid = Long.parseLong(mAccessToken.getUid());
	            
	    		config.account = "SI_" + mAccessToken.getUid();
	    		config.password = mAccessToken.toString();
	    		config.loginmode = 4;
	    		config.savelogmsg();
	    		
	            mUsersAPI.show(uid, mListener);
	        } else {
	            // 如果当前用户未登录，则此处为对应的处理逻辑
				showdialog.dismiss();
	        }

		}

		@Override
		public void onWeiboException(WeiboException exception) {}
    	
    }
    
    /**
     * Asks config.netThread to fetch the Graph "me" URL with the token as query; msg.obj carries
     * mHandler, and its GET_FACEBOOK_ID case reads the reply from the data key "response".
     */
    private void GetFaceBookId(){
        Message msg = new Message();
        Bundle bundle = new Bundle();
        msg.obj = mHandler;
        msg.what = config.GET_FACEBOOK_ID;
        String query = String.format("?access_token=%s", config.password);
        bundle.putString("msg", query);
        bundle.putString("url", "https://graph.facebook.com/me/");
        msg.setData(bundle);
        config.netThread.getHandler().sendMessage(msg);
    }
    
    private void AnalyFb(String str) {
		// The dialog and fbstate are reset before parsing, so even bad JSON ends the login
		// attempt.
		showdialog.dismiss();
		fbstate = FB_NONE;
		
		try {
			JSONObject jobj = new JSONObject(str);
			// The account is "FB_" plus the profile id, for example id 42 gives "FB_42"; it is
			// saved with mode 3 before LOGIN_FBSERVER is posted.
			config.account = "FB_" + jobj.getString("id");
			config.showname = jobj.getString("name");
			config.loginmode = 3;
    		config.savelogmsg();
    		config.AppHandler.sendEmptyMessage(config.LOGIN_FBSERVER);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * msg.what is a command constant or a result code; loginThread forwards non-OK server codes
	 * here, and -10 when the reply isn't JSON.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Codes 0 and 402 keep the screen open with an account-failed toast.
			case 0:
			case 402:
				showdialog.dismiss();
				Toast toast = Toast.makeText(getApplicationContext(), getResources()
						.getString(R.string.accountfailed), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				break;
			case config.LOGIN_SERVER:
			// A finished login refreshes the layout, which now shows the account when isServer was
			// set.
			case config.LOGIN_FBSERVER:
				showdialog.dismiss();
				onResume();
				break;
			case config.GET_FACEBOOK_ID:
				AnalyFb(msg.getData().getString("response"));
				break;
			default:
				// Any other value, including -10, dismisses the dialog, unregisters the handler
				// and closes the screen.
				showdialog.dismiss();
				config.logHandler = null;
				finish();
				break;
			}
		}
	};

}
