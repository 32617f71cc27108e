// Stand-in for the Sina Weibo Android SDK: users/show answers at once, without a network, with
// the signed-in uid and the screen name given by the system property sina.name.
package com.sina.weibo.sdk.openapi;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersAPI {
	public UsersAPI(Oauth2AccessToken accessToken) {
	}

	public void show(long uid, RequestListener listener) {
		// Answers at once on the caller's thread; the Weibo SDK answers after an HTTP request.
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", uid);
			obj.put("screen_name", System.getProperty("sina.name", "Weibo User"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onComplete(obj.toString());
	}
}
