// Stand-in for the Sina Weibo Android SDK: the access token read from an authorization's answer.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
	private String mUid = "";
	private String mAccessToken = "";
	private String mExpiresIn = "";

	public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
		Oauth2AccessToken token = new Oauth2AccessToken();
		if (bundle != null) {
			token.mUid = bundle.getString("uid", "");
			token.mAccessToken = bundle.getString("access_token", "");
			token.mExpiresIn = bundle.getString("expires_in", "");
		}
		return token;
	}

	public boolean isSessionValid() {
		// This checks only that the token is non-empty; the Weibo SDK also requires that it has
		// not expired.
		return !TextUtils.isEmpty(mAccessToken);
	}

	public String getUid() {
		return mUid;
	}

	@Override
	public String toString() {
		return "uid: " + mUid + ", access_token: " + mAccessToken + ", expires_in: " + mExpiresIn;
	}
}
