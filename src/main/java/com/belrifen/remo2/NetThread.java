/*
 * Serializes all HTTP traffic on one background thread: callers post messages to its Handler,
 * GetHttp handles them one at a time in arrival order on the shared config.mHttpClient, and each
 * result goes back to the Handler named in the message.
 */
package com.belrifen.remo2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Worker thread with its own Looper for the HTTP requests. A message posted to getHandler() has
 * what = the command, obj = the Handler to answer (or null) and data "url" and "msg"; the answer
 * has the same what and data "code" and "response".
 */
public class NetThread extends Thread {

	private Handler handler = null;
	private final Object lock = new Object();

	public NetThread() {
		// loginThread sends without config.mHttpContext and this thread with it: both must keep
		// the session cookie in config.mCookieStore.
		config.mHttpClient.setCookieStore(config.mCookieStore);
		// Connect and read both time out after 10000 ms; the exception that follows becomes
		// RESULT_TIMEOUT in GetHttp.
		config.mHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
		config.mHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
	}

	public void run() {
		// prepare must come before the Handler is made, so the Handler binds to this thread's
		// Looper and handleMessage runs here, not on the caller's thread.
		Looper.prepare();
		synchronized (lock) {
			handler = new Handler() {
				public void handleMessage(Message msg) {
					GetHttp(msg.what, (Handler) msg.obj, msg.getData().getString("url"),
							msg.getData().getString("msg"));
				}
			};
			// Wakes any getHandler caller already waiting on lock.
			lock.notifyAll();
		}
		Looper.loop();
	}

	// Waits until run has made the Handler, so a caller right after start() gets one.
	public Handler getHandler() {
		synchronized (lock) {
			while (handler == null) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					// An interrupted wait gives null, so callers must cope with a missing Handler.
					return null;
				}
			}
			return handler;
		}
	}

	private void GetHttp(int cmd, Handler h, String url, String smsg) {
		// code starts as RESULT_TIMEOUT and is replaced only once a response arrives.
		int code = config.RESULT_TIMEOUT;
		String response = "";
		if (config.DEBUG)
			System.out.printf("net thread url=[%s%s]\n", url, smsg);
		try {
			HttpResponse httpResponse = config.mHttpClient.execute(new HttpGet(url + smsg), config.mHttpContext);
			response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			// The HTTP status is kept when the body is not JSON; a JSON body's "code" overrides it
			// and its "data" becomes the response text. Example: {"code":0,"data":{"rule":[]}}
			// gives code 0 and response {"rule":[]}.
			code = httpResponse.getStatusLine().getStatusCode();
			if (config.DEBUG)
				System.out.println(response);
			JSONObject jobj = new JSONObject(response);
			if (jobj.has("code"))
				code = jobj.getInt("code");
			if (jobj.has("data"))
				response = jobj.get("data").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			code = config.RESULT_TIMEOUT;
			response = "";
			if (config.DEBUG)
				System.out.println("net thread time out");
		}
		// With a null Handler the request still runs but its result is dropped.
		if (h != null) {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			msg.what = cmd;
			bundle.putInt("code", code);
			bundle.putString("response", response);
			msg.setData(bundle);
			h.sendMessage(msg);
		}
	}
}
