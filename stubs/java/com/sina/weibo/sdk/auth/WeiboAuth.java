// Stand-in for the Sina Weibo Android SDK: authorizes at once, without a web page or a network,
// as the user given by the system properties sina.uid and sina.token (sina.expires: seconds).
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;

public class WeiboAuth {
	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
	}

	public void anthorize(WeiboAuthListener listener) {
		// Answers onComplete at once; the Weibo SDK first shows an authorization web page.
		Bundle values = new Bundle();
		values.putString("uid", System.getProperty("sina.uid", "1234567890"));
		values.putString("access_token", System.getProperty("sina.token", "2.00SinaStandInAccessToken0000"));
		values.putString("expires_in", System.getProperty("sina.expires", "157679999"));
		listener.onComplete(values);
	}
}
