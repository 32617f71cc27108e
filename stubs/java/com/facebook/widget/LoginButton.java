// Stand-in for the Facebook Android SDK 3: a click opens the active session, or closes it when it
// is open; the session reports the change to the callbacks registered on it.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

public class LoginButton extends Button {
	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				// An open session closes at once; the Facebook SDK's button first asks to confirm
				// logout.
				if (session != null && session.isOpened()) {
					session.closeAndClearTokenInformation();
				} else {
					Session.openActiveSession(getContext(), true, null);
				}
			}
		});
	}
}
