// Stand-in for the Tencent QQ open SDK: every instance for one app id shares one session, so a
// sign-in through Tencent makes isSessionValid true here.
package com.tencent.connect.auth;

import android.content.Context;

public class QQAuth {
	private static QQToken sToken = null;
	private QQToken mToken;

	private QQAuth(QQToken token) {
		mToken = token;
	}

	public static QQAuth createInstance(String appId, Context context) {
		if (sToken == null || !sToken.getAppId().equals(appId)) {
			sToken = new QQToken(appId);
		}
		return new QQAuth(sToken);
	}

	public boolean isSessionValid() {
		return mToken.isSessionValid();
	}

	public void logout(Context context) {
		mToken.setOpenId(null);
		mToken.setAccessToken(null);
	}

	public QQToken getQQToken() {
		return mToken;
	}
}
