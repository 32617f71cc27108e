// Stand-in for the Sina Weibo Android SDK: the user record of a users/show answer.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	public String screen_name;

	public static User parse(String jsonString) {
		try {
			User user = new User();
			// Reads only screen_name, unlike the Weibo SDK.
			user.screen_name = new JSONObject(jsonString).getString("screen_name");
			return user;
		} catch (JSONException e) {
			return null;
		}
	}
}
