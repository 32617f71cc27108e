// Stand-in for the Tencent QQ open SDK: the signed-in session (app id, open id, access token).
package com.tencent.connect.auth;

public class QQToken {
	private String mAppId;
	private String mOpenId;
	private String mAccessToken;

	QQToken(String appId) {
		mAppId = appId;
	}

	String getAppId() {
		return mAppId;
	}

	public String getOpenId() {
		return mOpenId;
	}

	public void setOpenId(String openId) {
		mOpenId = openId;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}

	boolean isSessionValid() {
		return mAccessToken != null && mOpenId != null;
	}
}
