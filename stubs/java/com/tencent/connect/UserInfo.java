// Stand-in for the Tencent QQ open SDK: answers the user-info request at once with the nickname
// given by the system property qq.nickname.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	public UserInfo(Context context, QQToken token) {
	}

	public void getUserInfo(IUiListener listener) {
		// Answers at once on the caller's thread, unlike the QQ SDK's network request.
		JSONObject obj = new JSONObject();
		try {
			obj.put("nickname", System.getProperty("qq.nickname", "QQ User"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onComplete(obj);
	}
}
