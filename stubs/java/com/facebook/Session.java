// Stand-in for the Facebook Android SDK 3: a session opens at once, without the Facebook app or a
// network, with the access token given by the system property fb.token, and reports each state
// change to its callbacks.
package com.facebook;

import android.content.Context;

import java.util.ArrayList;

public class Session {
	private static Session activeSession = null;
	private SessionState state = SessionState.CREATED;
	private String accessToken = null;
	private ArrayList<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Context context, boolean allowLoginUI, StatusCallback callback) {
		if (activeSession == null) {
			activeSession = new Session(context);
		}
		activeSession.addCallback(callback);
		// Opening always succeeds at once, ignores allowLoginUI and reports OPENED with no OPENING
		// step before it, unlike the Facebook SDK, which may show login and opens asynchronously.
		activeSession.open();
		return activeSession;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	void open() {
		accessToken = System.getProperty("fb.token", "FBStandInAccessToken0123456789");
		setState(SessionState.OPENED);
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		setState(SessionState.CLOSED);
	}

	private void setState(SessionState newState) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, state, null);
		}
	}
}
