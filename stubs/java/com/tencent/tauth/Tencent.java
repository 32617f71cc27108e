// Stand-in for the Tencent QQ open SDK: signs in at once, without the QQ app or a network, as
// the user given by the system properties qq.openid and qq.token.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	private QQToken mToken;

	private Tencent(QQToken token) {
		mToken = token;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(QQAuth.createInstance(appId, context).getQQToken());
	}

	public void loginWithOEM(Activity activity, String scope, IUiListener listener,
			String registerChannel, String installChannel, String businessId) {
		// Signs in at once and ignores scope and channel arguments; the QQ SDK first opens QQ or a
		// web login.
		mToken.setOpenId(System.getProperty("qq.openid", "0123456789ABCDEF0123456789ABCDEF"));
		mToken.setAccessToken(System.getProperty("qq.token", "FEDCBA9876543210FEDCBA9876543210"));
		JSONObject obj = new JSONObject();
		try {
			obj.put("openid", mToken.getOpenId());
			obj.put("access_token", mToken.getAccessToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onComplete(obj);
	}
}
