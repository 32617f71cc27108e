/*
 * Runs one login on a background thread, as a chain of blocking HTTP GETs. With no slave URL it
 * first asks the main server for the user's URL, stores it and restarts the login. The login
 * request body depends on config.loginmode. On success it sets config.isServer, registers each
 * unregistered switch, sends each newly registered device a reset order and posts STATE_DEVLIST to
 * config.AppHandler. GetHttp sends every request and passes the reply to the matching Analy
 * method. Failures go to config.logHandler as codes when a login screen is listening.
 */
package com.belrifen.remo2;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONException;
import org.json.JSONObject;

public class loginThread extends Thread {
	HttpResponse httpResponse = null;  
	HttpEntity httpEntity = null;  

	/**
	 * Holds the switch being registered, so AnalyRegDev knows which device's id and url to use.
	 */
	config.hswitch regdev = new config.hswitch();
	
	
	public loginThread(Context context) {
		  
	    // The shared client keeps cookies in config.mCookieStore and waits at most 10 seconds to
	    // connect and 10 seconds per read.
	    config.mHttpContext.setAttribute(ClientContext.COOKIE_STORE, config.mCookieStore);  
	    config.mHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);  
	    config.mHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);  
 
	}
	
	@Override
	public void run() {
		LoginToServer();
	}
	
	public void LoginToServer(){
		
		if (config.slave_url.equals("")) {
			getserver(config.account);
		} else {
			String msg = null;
			// Mode 0 sends nothing. Modes 2, 3 and 4 add nocheck as 1 when isForceLogin is set,
			// and mode 3 sends only the first 16 characters of the stored token.
			if(config.loginmode != 0){
				switch(config.loginmode){
				case 1:
					msg = String.format("{\"username\":%s,\"password\":%s}",
							JSONObject.quote(config.account), JSONObject.quote(config.password));
					break;
				case 2:
				case 4:
					msg = String.format("{\"username\":%s,\"password\":%s,\"nocheck\":%d}",
							JSONObject.quote(config.account), JSONObject.quote(config.password), config.isForceLogin ? 1 : 0);
					break;
				case 3:
					msg = String.format("{\"username\":%s,\"password\":%s,\"nocheck\":%d}",
							JSONObject.quote(config.account), JSONObject.quote(config.password.substring(0, 16)), config.isForceLogin ? 1 : 0);
					break;
				}
				
				GetHttp(config.cmd.LOGIN_IN, msg, config.slave_url);
			}
		}
	}
	
	private void AnalyLoginResult(String response){
		System.out.println(response);
		// -10 is the code sent when the reply cannot be parsed, for example the "null" GetHttp
		// returns after an exception.
		int result = -10;
		try {
			JSONObject jobj = new JSONObject(response);
            result = jobj.getInt("code");
            if(result != config.RESULT_OK){
                if(config.logHandler != null){
                    config.logHandler.sendEmptyMessage(result);
                }
            	return;
            }
		} catch (JSONException e) {
			e.printStackTrace();
			if(config.logHandler != null){
				config.logHandler.sendEmptyMessage(result);
			}
			return;
		}
		
		System.out.println(response);
		config.isServer = true;
        // regdev is reset for each switch; GetHttp runs AnalyRegDev before returning, so the next
        // switch never replaces it early.
        for(int i = 0; i < config.sw.size(); i++) {
			if (config.sw.get(i).isregiste == false) {
				String msg = String.format(
						"{\"sn\":\"%s\",\"sak\":\"%s\"}",
						config.sw.get(i).m_id,
						config.sw.get(i).m_sak);
				regdev = config.sw.get(i);
				
				GetHttp(config.cmd.REG_DEV, msg, config.slave_url);
			}
		}
        
        config.AppHandler.sendEmptyMessage(config.STATE_DEVLIST);
	}
	
	private void AnalyRegDev(String response){
		try {
			JSONObject jobj = new JSONObject(response);
			int result = jobj.getInt("code");
			if (result == config.RESULT_OK) {

				// After a successful registration the device gets op 1 at its own m_url; GetHttp
				// does not analyze the reply.
				String order = String.format("{\"sn\":\"%s\",\"op\":%d}", regdev.m_id, 1);
				GetHttp(config.cmd.CTRL_RESET, order, regdev.m_url);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void getserver(String username){
		// An empty username sends nothing and reports nothing to logHandler.
		if(username.equals("") == false){
			String msg = String.format("{\"username\":%s}", JSONObject.quote(username));
			GetHttp(config.cmd.GET_SLAVEURL, msg, config.main_url);
		}
	}
	
	
	public void AnalyServerUrl(String response){
		
		try {
			JSONObject jobj = new JSONObject(response);
			int result = jobj.getInt("code");
			if(config.RESULT_OK == result){
				try{
					// A missing data.url leaves slave_url unchanged; saveurl still runs.
					config.slave_url = jobj.getJSONObject("data").getString("url");
					config.saveurl();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// slave_url is set now, so this call skips the lookup and logs in.
				LoginToServer();
			}else if(result == 0){
				// Code 0 falls back to a URL stored under the account name, or to main_url when
				// none is stored.
				config.slave_url = config.sharedPreferences.getString(config.account, config.main_url);
				LoginToServer();
			}else{
                if(config.logHandler != null){
                    config.logHandler.sendEmptyMessage(result);
                }
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if(config.logHandler != null){
				// Unparsable replies are reported as RESULT_TIMEOUT.
				config.logHandler.sendEmptyMessage(config.RESULT_TIMEOUT);
			}
		}
	}
	
	/**
	 * Builds url + "?cmd=NNN&json=" + the URL-encoded JSON, with cmd padded to three digits, so
	 * cmd 5 gives "?cmd=005&json=...". A non-200 status leaves the result empty and an exception
	 * sets it to "null"; the Analy methods then fail to parse it and report the failure.
	 */
	public void GetHttp(int cmd, String smsg, String url){
		InputStream inputStream = null;
		String result = "";
		String mcmd = String.format("?cmd=%03d&json=", cmd);
		mcmd = mcmd + URLEncoder.encode(smsg);
		
		String murl = String.format("%s%s", url, mcmd);
		if (config.DEBUG)
			System.out.printf("login net thread url=[%s] cmd=%03d\n", url, cmd);

		try {
			HttpGet httpGet = new HttpGet(murl);

			httpResponse = config.mHttpClient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				httpEntity = httpResponse.getEntity();
				// 取出回应字符串
				inputStream = httpEntity.getContent();
				BufferedReader in = new BufferedReader(
						new InputStreamReader(inputStream));
				String line;
				while ((line = in.readLine()) != null) {
					result += line;
				}
				if(config.DEBUG)
					System.out.println(result);
			} else
				// Read to its end, the reply gives its connection back to the shared client.
				httpResponse.getEntity().consumeContent();
		} catch (Exception e) {
			e.printStackTrace();
			result = "null";
			if(config.DEBUG)
				System.out.println("gethttp time out");
		}finally{
			try {
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		// Commands not listed here, such as CTRL_RESET, have their replies discarded.
		switch(cmd){
		case config.cmd.GET_SLAVEURL:
			AnalyServerUrl(result);
			break;
		case config.cmd.LOGIN_IN:
			AnalyLoginResult(result);
			break;
		case config.cmd.REG_DEV:
			AnalyRegDev(result);
			break;
		}
	}
	
}
