// Stand-in for the Facebook Android SDK 3: makes the active session and, while the screen is
// resumed, passes that session's state changes to the screen's callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
	private Activity activity;
	private Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) {
			Session.setActiveSession(new Session(activity));
		}
	}

	public void onResume() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.addCallback(callback);
		}
	}

	public void onPause() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.removeCallback(callback);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Does nothing here; the Facebook SDK passes the result on to the active session and the
	 * dialog callback.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
	}
}
