// Stand-in for the Sina Weibo Android SDK: the error record of a failed open API request.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONObject;

public class ErrorInfo {
	public String error = "";
	public String error_code = "";
	public String request = "";

	public static ErrorInfo parse(String jsonString) {
		ErrorInfo info = new ErrorInfo();
		try {
			JSONObject obj = new JSONObject(jsonString);
			info.error = obj.optString("error");
			info.error_code = obj.optString("error_code");
			info.request = obj.optString("request");
		} catch (Exception e) {
			info.error = String.valueOf(jsonString);
		}
		return info;
	}

	@Override
	public String toString() {
		return "error: " + error + ", error_code: " + error_code + ", request: " + request;
	}
}
