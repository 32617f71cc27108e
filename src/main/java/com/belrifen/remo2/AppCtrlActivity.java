/*
 * Main launcher activity for a smart-home client. It finds devices on the local network and then,
 * when internet is available, logs in and fetches the server device list, sorting devices into
 * switch, sensor and third-category lists in config. A single main-looper Handler, published as
 * config.AppHandler, receives every network reply and internal event and sends it to the matching
 * Analy* or action method. Repeating Runnables poll sensor data every 10 s, rescan devices every
 * 30 s and tick music playback every second. A firmware upgrade downloads an image over HTTP,
 * pushes it to the device in acknowledged UDP blocks, and reports each outcome to
 * config.aboutHandler as a CTRL_UPGRADE code.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppCtrlActivity extends Activity {
	private TextView appver;
	private ImageButton swbtn, spbtn, srbtn, ipcbtn;
	private Button accbtn;
	TabHost tabHost = null;
	private RelativeLayout startpage;
	private LinearLayout mainpage, sensorLayout;
	/**
	 * Running total of every char of updateData, built by write2client. It is compared with the
	 * server's checksum before any block is sent, and its low 16 bits go into the closing packet.
	 */
	private int fcheck = 0;
	Handler handler = new Handler();
	/**
	 * Firmware image as chars, set by localUpgrade just before write2client reads it; each char is
	 * cast to one byte on the wire.
	 */
	public char[] updateData;
	/**
	 * Borderless progress dialog shown at the end of onCreate and dismissed only in AnalySearch,
	 * so it stays up until the first search result arrives.
	 */
	private Dialog showdialog = null;
	PendingIntent sender = null;
	AlarmManager am = null;
	ProgressDialog progressDialog;
	private TextView sensorname, sensortemp, sensorhumidity, sensorpre,
			textlocation, texttemp, texttemprange, sublocation;
	private ImageView ImageWeather;
	/**
	 * Makes the AP-mode network-setup prompt in AnalySearch appear at most once per activity
	 * instance, even though searches repeat every 30 s.
	 */
	private boolean apdialog = false;
	/**
	 * Last formatted sensor readings, kept so onResume can restore the text views before the next
	 * poll reply.
	 */
	private String sr_temp, sr_humidity, sr_pre;

	// add qq sdk
	public String mAppid;
	private Tencent mTencent;
	private UserInfo mInfo;
	private QQAuth mQQAuth;

	/**
	 * Playback clock. Each tick adds one second to filesec and sends PLAY_SECOND while filesec <=
	 * musiclen, and sends CHECK to the control thread on every 20th second (20, 40, ...). Once
	 * filesec passes musiclen it sends REPLAY_MUSIC instead. The reschedule at the end is
	 * unconditional, so the loop runs until PLAY_STOP removes it.
	 */
	Runnable playtimer = new Runnable() {
		public void run() {
			if (config.isPlaying) {
				config.music.filesec++;
				if (config.music.filesec <= config.music.musiclen) {
					if (config.muHandler != null)
						config.muHandler.sendEmptyMessage(config.PLAY_SECOND);
					if ((config.music.filesec % 20) == 0) {
						config.ctrlThread.getHandler().sendEmptyMessage(config.CHECK);
					}
				} else {
					System.out.printf("play next.......................\n");
					if (config.muHandler != null)
						config.muHandler.sendEmptyMessage(config.REPLAY_MUSIC);
				}
			}
			// Rescheduled even when nothing is playing, so the timer stays alive across pauses
			// until removeCallbacks is called.
			mHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * Runs every 30 s. It refreshes the broadcast address, ages every switch, and starts a new
	 * search thread.
	 */
	Runnable DevList = new Runnable() {
		public void run() {
			GetSSID();
			// isLineTimes only grows here. Once it exceeds 1, a listed switch still marked local
			// is moved to the remote slave_url, and the switch list screen is told to rebuild.
			// AnalyDevList starts offline devices at 3, so they are already past this threshold.
			for (int i = 0; i < config.sw.size(); i++) {
				config.sw.get(i).isLineTimes++;
				if (config.sw.get(i).isLineTimes > 1) {
					if (config.sw.get(i).isList) {
						if (config.sw.get(i).isLocal) {
							config.sw.get(i).isLocal = false;
							config.sw.get(i).m_url = config.slave_url;
							// If the switch being moved is the one currently selected while the
							// switch screen is active (PROGRAM 1), curdev is updated to the same
							// object so later commands use the remote url.
							if (i == config.cur_sw) {
								if (config.PROGRAM == 1) {
									config.curdev = config.sw.get(i);
								}
							}
							if (config.swHandler != null) {
								config.swHandler.sendEmptyMessage(config.INITDEVLIST);
							}
						}
					}
				}
			}
			// A fresh thread is started on every pass; a Java Thread cannot be restarted once it
			// has run.
			SearchDevThread FindThread = new SearchDevThread();
			FindThread.start();
			mHandler.postDelayed(this, 30000);
		}
	};

	/**
	 * Polls only the first sensor device, config.sr.get(0), every 10 s. The reply comes back to
	 * mHandler as GET_SENSOR_DATA and AnalySensor handles it.
	 */
	Runnable GetSensor = new Runnable() {
		public void run() {
			if (config.sr.size() > 0) {
				String str = String.format("{\"sn\":\"%s\"}",
						config.sr.get(0).m_id);
				config.SendHttp(mHandler, config.cmd.GET_SENSOR_DATA, str,
						config.sr.get(0).m_url);
				// The reschedule sits inside the size check, so with an empty sensor list the poll
				// loop stops until onResume or AnalySearch posts it again.
				mHandler.postDelayed(this, 10000);
			}
		}
	};

	/**
	 * Runs on a worker thread because it does blocking HTTP and UDP I/O. It fetches the image from
	 * curdev.upgradeurl and passes it to write2client. A timeout or any other exception is
	 * reported as code 450.
	 */
	Runnable localUpgrade = new Runnable() {
		public void run() {
			System.out.printf("url=[%s]\n", config.curdev.upgradeurl);
			HttpPost httpRequest = new HttpPost(config.curdev.upgradeurl);
			try {
				HttpResponse httpResponse = new DefaultHttpClient()
						.execute(httpRequest);
				String strResult = EntityUtils.toString(httpResponse
						.getEntity());
				// updateData is a field, so write2client reads the image from here rather than
				// taking it as a parameter.
				updateData = strResult.toCharArray();

				System.out
						.println("resultByte length:+resultByte.length+,strResult length:"
								+ strResult.length()
								+ ":"
								+ updateData.length);
				System.out.println("update data byte length:"
						+ strResult.getBytes().length + ", char length:"
						+ strResult.toCharArray().length);
				write2client();
			} catch (Exception e) {
				System.out.println("time out");
				Message msg = new Message();
				Bundle bundle = new Bundle();
				msg.what = config.CTRL_UPGRADE;
				bundle.putInt("code", 450);
				msg.setData(bundle);
				config.aboutHandler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	};

	/**
	 * Central dispatcher on the main looper. HTTP replies carry the result code under "code" and
	 * the body under "response" in the message data. GET_QQ_NAME instead carries a JSONObject in
	 * msg.obj.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case config.STATE_SESSION:
				relogin();
				break;
			case config.LOGIN_SINASERVER:
				config.isForceLogin = true;
				logintoserver(config.account, config.password);
				break;
			case config.STATE_UPGRADE:
				new Thread(localUpgrade).start();
				break;
			case config.LOGIN_SERVER:
				config.isForceLogin = false;
				config.loginmode = 1;
				logintoserver(config.account, config.password);
				break;
			case config.STATE_SEARCH:
				AnalySearch();
				break;
			case config.cmd.GET_DEV_LST:
				AnalyDevList(
						msg.getData().getInt("code"),
						msg.getData().getString("response"));
				break;
			case config.cmd.GET_VER:
				AnalyUrl(
						msg.getData().getInt("code"),
						msg.getData().getString("response"));
				break;
			case config.cmd.GET_WIFI:
				AnalyWiFi(
						msg.getData().getInt("code"),
						msg.getData().getString("response"));
				break;
			case config.cmd.GET_SENSOR_DATA:
				AnalySensor(
						msg.getData().getInt("code"),
						msg.getData().getString("response"));
				break;
			case config.CTRL_UPGRADE:
				GetUrl();
				break;
			case config.cmd.CTRL_RESET:
				AnalyReset(
						msg.getData().getInt("code"),
						msg.getData().getString("response"));
				break;
			case config.STATE_REBOOT:
				Send_Reboot(0);
				break;
			case config.GET_GPS:
				initLocation();
				break;
			case config.STATE_DEVLST:
			// STATE_DEVLST and GET_WEATHER share a branch, so either one refreshes the weather
			// panel.
			case config.GET_WEATHER:
				initweather();
				break;
			case config.LOGIN_FBSERVER:
				config.isForceLogin = true;
				logintoserver(config.account, config.password);
				break;
			case config.STATE_PLAYMUSIC:
				PlayMusic();
				break;
			case config.lightcmd.SET_PLAYSTATE:
				AnalyPlayState(
						msg.getData().getInt("code"),
						msg.getData().getString("response"));
				break;
			// Removing the callback before posting keeps a repeated PLAY_START from starting a
			// second one-second chain that would advance filesec twice as fast.
			case config.PLAY_START:
				acquireWakeLock();
				mHandler.removeCallbacks(playtimer);
				mHandler.postDelayed(playtimer, 1000);
				break;
			case config.PLAY_STOP:
				releaseWakeLock();
				mHandler.removeCallbacks(playtimer);
				break;
			case config.STATE_DEVLIST:
				GetDevList();
				break;
			case config.LOGOUT_QQSERVER:
				if (mQQAuth == null)
					mQQAuth = QQAuth.createInstance(config.qqid, getApplicationContext());
				mQQAuth.logout(AppCtrlActivity.this);
				break;
			case config.LOGIN_QQSERVER:
				Login2QQ();
				break;
			// msg.obj is the raw response passed in by the listener in updateUserInfo; the
			// nickname, when present, becomes the saved display name.
			case config.GET_QQ_NAME:
				JSONObject Resuser = (JSONObject) msg.obj;
				if (Resuser.has("nickname")) {
					try {
						config.showname = Resuser.getString("nickname");
						config.savelogmsg();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case config.EXIT_FINISH:
				finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Restores the cached readings and button states, then restarts sensor polling that onPause
	 * stopped.
	 */
	@Override
	protected void onResume() {
		sensortemp.setText(sr_temp);
		sensorhumidity.setText(sr_humidity);
		sensorpre.setText(sr_pre);
		InitMainPage();
		mHandler.postDelayed(GetSensor, 10000);
		super.onResume();
	}

	@Override
	protected void onPause() {
		mHandler.removeCallbacks(GetSensor);
		super.onPause();
	}

	/**
	 * Cancels the alarm if one was set, then System.exit ends the whole process, including the
	 * network, weather and search threads started in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (am != null) {
			am.cancel(sender);
			am = null;
		}
		System.exit(0);
	}

	/**
	 * Does nothing when there are no switches. Otherwise it selects the switch at cur_sw, hides
	 * the start screen and opens the switch screen.
	 */
	public void initpage() {
		config.cur_sr = 0;
		if (config.sw.size() > 0) {
			config.curdev = config.sw.get(config.cur_sw);
			appver.setVisibility(View.GONE);
			startpage.setVisibility(View.GONE);
			LoadSwPage();
		}
	}

	static {
		// Loaded once when the class is initialised, which happens before onCreate, so native
		// video code is present before any camera screen opens.
		System.loadLibrary("ffmpeg");
		System.loadLibrary("H264Android");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come first, because the language switch below reads config.lang from the saved
		// preferences.
		ReadSaveParam();
		// Language 0 keeps the system locale. Values 1 to 4 force a locale, and values outside 0
		// to 4 fall through unchanged.
		switch (config.lang) {
		case 0:
			break;
		case 1:
			switchLanguage(Locale.ENGLISH);
			break;
		case 2:
			switchLanguage(Locale.GERMAN);
			break;
		case 3:
			switchLanguage(Locale.FRENCH);
			break;
		case 4:
			switchLanguage(Locale.ITALIAN);
			break;
		}

		// Runs before the weather check below because it sets config.isAp, which decides whether
		// the weather thread starts.
		GetSSID();

		// Inflated after switchLanguage, so the layout's strings come from the chosen locale.
		setContentView(R.layout.main);
		appver = (TextView) findViewById(R.id.strver);
		startpage = (RelativeLayout) findViewById(R.id.startpage);
		mainpage = (LinearLayout) findViewById(R.id.mainpage);
		swbtn = (ImageButton) findViewById(R.id.swbtn);
		spbtn = (ImageButton) findViewById(R.id.spbtn);
		srbtn = (ImageButton) findViewById(R.id.srbtn);
		ipcbtn = (ImageButton) findViewById(R.id.ipcbtn);
		accbtn = (Button) findViewById(R.id.accbtn);
		sensorname = (TextView) findViewById(R.id.textsensor1);
		sensortemp = (TextView) findViewById(R.id.sensortemp);
		sensorhumidity = (TextView) findViewById(R.id.sensorhumidity);
		sensorpre = (TextView) findViewById(R.id.sensorpre);
		ImageWeather = (ImageView) findViewById(R.id.imageweather);
		textlocation = (TextView) findViewById(R.id.textlocation);
		texttemp = (TextView) findViewById(R.id.texttemp);
		texttemprange = (TextView) findViewById(R.id.texttemprange);
		sublocation = (TextView) findViewById(R.id.sublocation);
		sensorLayout = (LinearLayout) findViewById(R.id.sensorlayout);
		appver.setText("Ver: " + config.appver);
		getWindowManager().getDefaultDisplay().getMetrics(config.dm);
		// Screen-size bucket from height in pixels: above 1750 gives 2, above 1150 gives 1, and
		// anything at or below 1150 leaves config.reslevel as it was.
		if (config.dm.heightPixels > 1750) {
			config.reslevel = 2;
		} else if (config.dm.heightPixels > 1150) {
			config.reslevel = 1;
		}
		System.out.printf("xdpi=%f,hdpi=%f scaledDensity=%f\n", config.dm.xdpi,
				config.dm.ydpi, config.dm.scaledDensity);
		// Other classes post events to this activity through this shared reference.
		config.AppHandler = mHandler;
		showdialog = new Dialog(this, R.style.NoBorderDialog);
		showdialog.setContentView(R.layout.dialog_progress);
		config.netThread = new NetThread();
		config.netThread.start();
		System.out.printf("x=%d y=%d\n", config.dm.heightPixels,
				config.dm.widthPixels);
		// Opened and closed straight away; only the DBManager instance is kept in config.
		config.dbHelper = new DBManager(this);
		config.dbHelper.openDatabase();
		config.dbHelper.closeDatabase();

		// The progress dialog stays up until the first search result reaches AnalySearch.
		showdialog.show();
		if (config.HAVE_INTERNET && !config.isAp) {
			config.weathThread = new weathThread(this);
			config.weathThread.start();
		}
		SearchDevThread FindThread = new SearchDevThread();
		FindThread.start();
		// The first search starts right away; the repeating DevList scan starts 30 s later.
		mHandler.postDelayed(DevList, 30000);
	}

	/**
	 * getIpAddress returns the IPv4 address with its first octet in the lowest byte. The first
	 * three octets are therefore read from the low byte upward and joined with ".255": low bytes
	 * a, b, c give "a.b.c.255".
	 */
	private void GetSSID() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String connectWifiSsid = wifiInfo.getSSID();
		int ipAddress = wifiInfo.getIpAddress();
		config.broadcastIP = String.format("%d.%d.%d.255", (ipAddress & 0xff),
				(ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff));
		System.out
				.printf("ipaddr--------------%s==============%x\n",
						config.broadcastIP, ipAddress);
		config.multicastIP = String.format("224.0.1.1", ((ipAddress >> 24) & 0xff));
		// The phone is treated as joined to a device's own access point when the SSID contains one
		// of these fragments. isAp only turns on here and is never cleared.
		if ((connectWifiSsid != null)
				&& (connectWifiSsid.contains("Belrifen-Plug")
						|| connectWifiSsid.contains("Belrifen-Strip") || connectWifiSsid
							.contains("SmartPlug"))) {
			config.isAp = true;
		}
	}

	/**
	 * Opens the switch screen without changing config.PROGRAM, unlike OnSwitch.
	 */
	public void LoadSwPage() {
		Intent intent = new Intent();
		intent.setClass(this, sw_mainActivity.class);
		startActivity(intent);
	}

	/**
	 * Updates the app Resources configuration in place, so only views inflated afterwards pick up
	 * the new locale.
	 */
	public void switchLanguage(Locale locale) {
		Resources resources = getResources();
		Configuration cfg = resources.getConfiguration();
		DisplayMetrics dm = resources.getDisplayMetrics();
		cfg.locale = locale;
		resources.updateConfiguration(cfg, dm);
	}

	/**
	 * Loads saved login and UI state into config. Defaults are "admin" for account, password and
	 * display name, save flag 1, language 0, swid "0" and loginmode 0 (no automatic server login).
	 */
	public void ReadSaveParam() {
		config.sharedPreferences = getSharedPreferences("parameter",
				Activity.MODE_PRIVATE);
		config.account = config.sharedPreferences.getString("log_username",
				"admin");
		config.password = config.sharedPreferences.getString("log_password",
				"admin");
		config.showname = config.sharedPreferences.getString("log_showname",
				"admin");
		config.isSave = config.sharedPreferences.getInt("save", 1);
		config.lang = config.sharedPreferences.getInt("language", 0);
		config.swid = config.sharedPreferences.getString("swid", "0");
		config.loginmode = config.sharedPreferences.getInt("loginmode", 0);
	}

	/**
	 * Works as a toggle: a valid session is logged out, and otherwise an OEM login starts whose
	 * result arrives in BaseUiListener.
	 */
	private void Login2QQ() {
		mQQAuth = QQAuth.createInstance(config.qqid, getApplicationContext());
		mTencent = Tencent.createInstance(config.qqid, this);
		if (mQQAuth.isSessionValid()) {
			mQQAuth.logout(this);
		} else {
			IUiListener listener = new BaseUiListener();
			mTencent.loginWithOEM(this, "all", listener, "10000144",
					"10000144", "xxxx");
		}
	}

	/**
	 * Handles the QQ login result. On success it switches config to the third-party login and
	 * starts a forced server login.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			System.out.println(response.toString());
			try {
				JSONObject obj = new JSONObject(response.toString());
				// The server account is "QQ_" plus the openid and the password is the access
				// token. loginmode 2 marks this login type for later launches that read the saved
				// mode.
				config.account = "QQ_" + obj.getString("openid");
				config.password = obj.getString("access_token");
				config.loginmode = 2;
				updateUserInfo();
				config.isForceLogin = true;
				logintoserver(config.account, config.password);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(UiError e) {
			System.out.println("onError");

		}

		@Override
		public void onCancel() {
			System.out.println("onCancel");
		}
	}

	private void Login2Sina() {
	}

	/**
	 * Starts a new loginThread on each call and stores it in config.loginThread, replacing any
	 * earlier reference.
	 */
	public void logintoserver(String account, String password) {
		config.loginThread = new loginThread(this);
		config.loginThread.start();
	}

	/**
	 * Requests every device from slave_url; the reply returns as GET_DEV_LST to AnalyDevList.
	 */
	public void GetDevList() {
		String str = String.format("{\"dev\":\"all\"}");
		config.SendHttp(mHandler, config.cmd.GET_DEV_LST, str, config.slave_url);
	}

	/**
	 * Parses the server device list and merges new entries into the sw, sr or sp lists. A bad
	 * entry throws and stops the loop, but entries already added stay. The buttons and sensor
	 * panel are refreshed whether or not the call succeeded.
	 */
	public void AnalyDevList(int code, String m_Array) {
		// The login screen is notified before the result code is checked, so it hears back even on
		// failure.
		if (config.logHandler != null) {
			config.logHandler.sendEmptyMessage(config.LOGIN_SERVER);
		}
		if (code == config.RESULT_OK) {

			try {
				JSONArray jsonArray = new JSONArray(m_Array);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsoncz = new JSONObject(jsonArray.getString(i));
					config.hswitch cursw = new config.hswitch();
					cursw.m_id = jsoncz.getString("sn");
					cursw.m_name = jsoncz.getString("name");
					// Digits are read from fixed positions in the serial: char 6 gives the mode
					// and char 3 gives the outlet count. For example '3' - 48 = 3.
					cursw.m_mode = cursw.m_id.charAt(6) - 48;
					cursw.m_mac = jsoncz.getString("mac");
					cursw.m_sak = jsoncz.getString("sak");
					cursw.m_ver = jsoncz.getString("ver");
					cursw.isregiste = true;
					// Online devices (line == 1) start at 0. Offline ones start at 3, already past
					// the DevList threshold of 1.
					cursw.isLineTimes = (jsoncz.getInt("line") == 1) ? 0 : 3;
					cursw.m_nver = jsoncz.getString("nver");
					cursw.m_url = config.slave_url;
					cursw.isList = true;
					cursw.isLocal = false;
					cursw.m_num = cursw.m_id.charAt(3) - 48;
					// Devices with more than one outlet take per-outlet names from "pname"; a
					// single-outlet device reuses its own name for outlet 0.
					if (cursw.m_num > 1) {
						JSONArray jsonp = jsoncz.getJSONArray("pname");
						for (int j = 0; j < jsonp.length(); j++) {
							cursw.pname[j] = jsonp.getString(j);
						}
					} else {
						cursw.pname[0] = cursw.m_name;
					}
					// Entries already known are skipped. isDevice picks the list by serial, and
					// any result other than 0, 1 or 2 drops the device.
					if (!config.isExist(cursw, 1)) {
						int iRet = config.isDevice(cursw.m_id);
						if (iRet == 0) {
							config.sw.add(cursw);
						} else if (iRet == 1) {
							config.sr.add(cursw);
						} else if (iRet == 2) {
							config.sp.add(cursw);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		InitMainPage();
		if (config.sr.size() > 0) {
			sensorLayout.setVisibility(View.VISIBLE);
		} else {
			sensorLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Button states depend only on list sizes, so this can run at any time to resync the UI. The
	 * account icon shows whether a server session is active.
	 */
	private void InitMainPage() {
		accbtn.setBackgroundResource(config.isServer ? R.drawable.account
				: R.drawable.noaccount);
		swbtn.setEnabled((config.sw.size() > 0));
		spbtn.setEnabled((config.sp.size() > 0));
		srbtn.setEnabled((config.sr.size() > 0));
		ipcbtn.setEnabled(config.cm.size() > 0);
	}

	/**
	 * Handles a search result: it dismisses the startup dialog, shows the main page and then
	 * decides on login, device listing and sensor polling.
	 */
	private void AnalySearch() {
		InitMainPage();
		showdialog.dismiss();
		startpage.setVisibility(View.GONE);
		appver.setVisibility(View.GONE);
		mainpage.setVisibility(View.VISIBLE);
		// With exactly one device in total, it becomes curdev automatically; for example sw empty,
		// sr holding one and sp empty selects that sensor.
		if ((config.sw.size() + config.sr.size() + config.sp.size()) == 1) {
			if (config.sw.size() == 1) {
				config.curdev = config.sw.get(0);
			} else if (config.sr.size() == 1) {
				config.curdev = config.sr.get(0);
			} else if (config.sp.size() == 1) {
				config.curdev = config.sp.get(0);
			}

			// On a device's own access point, this offers to open the network setup screen, at
			// most once thanks to apdialog.
			if (config.isAp && !apdialog) {
				apdialog = true;
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.addnetmsg))
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
										Intent intent = new Intent();
										intent.setClass(AppCtrlActivity.this,
												netActivity.class);
										startActivity(intent);
									}
								}).show();
			}
		}
		// Server work needs internet and no AP link. A saved non-zero loginmode without a session
		// logs in; an existing session only refreshes the device list.
		if (config.HAVE_INTERNET && !config.isAp) {
			if (config.loginmode != 0 && !config.isServer) {
				config.isForceLogin = false;
				logintoserver(config.account, config.password);
			} else if (config.isServer) {
				GetDevList();
			}
		}
		if (config.sr.size() > 0) {
			sensorLayout.setVisibility(View.VISIBLE);
			// Removing before posting keeps repeated searches from stacking several 10 s sensor
			// polls.
			mHandler.removeCallbacks(GetSensor);
			mHandler.postDelayed(GetSensor, 10000);
		} else {
			sensorLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * A reply with mode 0 prompts the user to open the network setup screen; any other mode does
	 * nothing.
	 */
	private void AnalyWiFi(int code, String m_Array) {
		if (code == config.RESULT_OK) {

			try {
				JSONObject obj = new JSONObject(m_Array);
				int mode = obj.getInt("mode");
				if (mode == 0) {
					new AlertDialog.Builder(this)
							.setTitle(getString(R.string.addnetmsg))
							.setNegativeButton(getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									})
							.setPositiveButton(getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
											Intent intent = new Intent();
											intent.setClass(
													AppCtrlActivity.this,
													netActivity.class);
											startActivity(intent);
										}
									}).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears the session flag before logging in again, so InitMainPage and AnalySearch see no
	 * session until login succeeds.
	 */
	public void relogin() {
		config.isForceLogin = false;
		config.isServer = false;
		logintoserver(config.account, config.password);
	}

	/**
	 * config.PROGRAM picks the list: 1 is switches, 2 sensors and 3 the sp list. Only devices
	 * reached locally are upgraded here, and any other PROGRAM value does nothing.
	 */
	public void OnUpgrade() {
		switch (config.PROGRAM) {
		case 1:
			if (config.sw.get(config.cur_sw).isLocal) {
				new Thread(localUpgrade).start();
			}
			break;
		case 2:
			if (config.sr.get(config.cur_sr).isLocal) {
				new Thread(localUpgrade).start();
			}
			break;
		case 3:
			if (config.sp.get(config.cur_sp).isLocal) {
				new Thread(localUpgrade).start();
			}
			break;
		}
	}

	/**
	 * Asks main_url whether newer firmware exists for curdev, sending its serial, sak and current
	 * version; the reply reaches AnalyUrl as GET_VER.
	 */
	private void GetUrl() {
		String str = String.format("{\"sn\":\"%s\",\"sak\":\"%s\",\"ver\":\"%s\"}",
				config.curdev.m_id, config.curdev.m_sak, config.curdev.m_ver);
		config.SendHttp(mHandler, config.cmd.GET_VER, str, config.main_url);
	}

	/**
	 * Stores registration, newest version, image url and checksum on curdev. It upgrades only when
	 * isNewer says nver is newer. Otherwise it reports 460, and a JSON error or non-OK code
	 * reports RESULT_FAILED.
	 */
	private void AnalyUrl(int code, String m_Array) {
		if (code == config.RESULT_OK) {
			try {
				JSONObject obj = new JSONObject(m_Array);
				config.curdev.isregiste = (obj.getInt("register") == 1);
				config.curdev.m_nver = obj.getString("nver");
				config.curdev.upgradeurl = obj.getString("url");
				config.curdev.newchecksum = obj.getInt("checksum");
				if (config.isNewer(config.curdev.m_nver, config.curdev.m_ver)) {
					// The download and the UDP blocks run on their own thread, off the main one.
					new Thread(localUpgrade).start();
				} else {
					Message msg = new Message();
					Bundle bundle = new Bundle();
					msg.what = config.CTRL_UPGRADE;
					bundle.putInt("code", 460);
					msg.setData(bundle);
					config.aboutHandler.sendMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Message msg = new Message();
				Bundle bundle = new Bundle();
				msg.what = config.CTRL_UPGRADE;
				bundle.putInt("code", config.RESULT_FAILED);
				msg.setData(bundle);
				config.aboutHandler.sendMessage(msg);
			}
		}else{
			Message msg = new Message();
			Bundle bundle = new Bundle();
			msg.what = config.CTRL_UPGRADE;
			bundle.putInt("code", config.RESULT_FAILED);
			msg.setData(bundle);
			config.aboutHandler.sendMessage(msg);
		}
	}

	/**
	 * Sends updateData to curdev at its IP on UDP port 8888, one block at a time with an
	 * acknowledgement for each, then a closing packet with total length and checksum. Every exit
	 * path reports a CTRL_UPGRADE code to aboutHandler.
	 */
	public void write2client() {
		// 1046 = 21 header bytes + up to 1024 data bytes + 1 checksum byte.
		byte[] sendData = new byte[1046];
		byte[] rec = new byte[128];
		int item = 1;
		int cpt = 0;
		int errortimes = 0;
		String flag = "80";
		// "80" plus the device serial is copied to the start of the buffer. Bytes 18 to 20 are
		// then overwritten with the block number and length, so the prefix must fit in 18 bytes.
		byte[] msg = (flag + config.curdev.m_id).getBytes();
		int i;
		for (i = 0; i < msg.length; i++) {
			sendData[i] = msg[i];
		}
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			InetAddress serverAddress = InetAddress
					.getByName(config.curdev.m_ip);
			System.out.printf("start write length=%d,cpt=%d\n",
					updateData.length, cpt);
			fcheck = 0;
			for (i = 0; i < updateData.length; i++) {
				fcheck += updateData[i];
			}
			int newchecksum = config.curdev.newchecksum;
			// The whole image is checked against the server checksum before anything is sent; a
			// mismatch shows a toast and reports 450.
			if (fcheck != newchecksum) {
				System.out.println("checksum error");
				runOnUiThread(new Runnable() { public void run() {
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.upgradefailed), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}});
				Message msg1 = new Message();
				Bundle bundle = new Bundle();
				msg1.what = config.CTRL_UPGRADE;
				bundle.putInt("code", 450);
				msg1.setData(bundle);
				config.aboutHandler.sendMessage(msg1);
				socket.close();
				return;
			}
			// cpt is the number of image chars already acknowledged, and item is the 1-based block
			// number. Both advance only on a matching acknowledgement, so a retry resends the same
			// block.
			while (updateData.length > cpt) {
				sendData[18] = (byte) item;
				int pkt = 0;
				// Full blocks store length 1024 as bytes 4 and 0. Example: with 2050 chars, blocks
				// 1 and 2 carry 1024 each, and block 3 has 2 left, padded to 4, so bytes 19 and 20
				// are 0 and 4.
				if ((updateData.length - cpt) >= 1024) {
					sendData[19] = (byte) (1024 / 256);
					sendData[20] = (byte) (1024 % 256);
					pkt = 1024;
				} else {
					// the last block is padded to a multiple of 4 bytes
					int len = updateData.length - cpt;
					pkt = (len % 4 != 0) ? (len + (4 - len % 4)) : len;
					sendData[19] = (byte) (pkt / 256);
					sendData[20] = (byte) (pkt % 256);
				}
				int pcheck = 0;
				// Padding bytes are zero and are not added to the block checksum.
				for (i = 0; i < pkt; i++) {
					if ((cpt + i) < updateData.length) {
						sendData[21 + i] = (byte) updateData[(cpt + i)];
						pcheck += updateData[(cpt + i)];
					} else {
						sendData[21 + i] = 0;
					}
				}
				// Only the low 8 bits of the block sum are sent, placed right after the data. The
				// datagram still covers all 1046 bytes.
				sendData[21 + pkt] = (byte) (pcheck & 0xff);
				try {
					DatagramPacket packet = new DatagramPacket(sendData,
							sendData.length, serverAddress, 8888);
					DatagramPacket recpacket = new DatagramPacket(rec,
							rec.length);
					// Each receive waits at most 2 s. A timeout throws and is counted in the catch
					// below.
					socket.setSoTimeout(2000);
					packet.setAddress(serverAddress);
					socket.send(packet);
					socket.receive(recpacket);
					String recdata = new String(recpacket.getData());
					System.out.println(recdata);
					// The first 18 chars of the reply are skipped; the rest is URL-decoded and
					// parsed as JSON holding "code" and "num".
					recdata = URLDecoder.decode(recdata.substring(8 + 10));
					JSONObject dataJson = new JSONObject(recdata);
					// A block counts as delivered only when the reply is OK and echoes this block
					// number. A stale acknowledgement for an earlier block counts as an error.
					if ((dataJson.getInt("code") == config.RESULT_OK)
							&& (dataJson.getInt("num") == item)) {

						errortimes = 0;
						System.out.printf("item=%d", item);
						item++;
						cpt += pkt;
					} else {
						// Mismatched replies and exceptions share errortimes, which resets on
						// success. Mismatches abort with 451 once the count reaches 6, and
						// exceptions abort with 452 once it reaches 3.
						if (errortimes >= 6) {
							Message msg1 = new Message();
							Bundle bundle = new Bundle();
							msg1.what = config.CTRL_UPGRADE;
							bundle.putInt("code", 451);
							msg1.setData(bundle);
							config.aboutHandler.sendMessage(msg1);
							socket.close();
							return;
						} else {
							errortimes++;
						}
					}
				} catch (Exception e) {
					if (errortimes >= 3) {
						Message msg1 = new Message();
						Bundle bundle = new Bundle();
						msg1.what = config.CTRL_UPGRADE;
						bundle.putInt("code", 452);
						msg1.setData(bundle);
						config.aboutHandler.sendMessage(msg1);
						socket.close();
						return;
					} else {
						errortimes++;
					}
				}
			}
			System.out.printf("fcheck=%x\n", fcheck);
			// The closing packet uses the next block number with length 0, then the total length
			// big-endian in bytes 21 to 24 and the low 16 bits of fcheck in bytes 25 and 26.
			sendData[18] = (byte) item;
			sendData[19] = 0;
			sendData[20] = 0;
			// Example for 70000 chars: 70000 / 16777216 = 0, 70000 % 16777216 / 65536 = 1, 70000 %
			// 65536 / 256 = 17 and 70000 % 256 = 112.
			sendData[21] = (byte) (updateData.length / (256 * 256 * 256));
			sendData[22] = (byte) (updateData.length % (256 * 256 * 256) / (256 * 256));
			sendData[23] = (byte) (updateData.length % (256 * 256) / 256);
			sendData[24] = (byte) (updateData.length % 256);
			sendData[25] = (byte) (fcheck % (256 * 256) / 256);
			sendData[26] = (byte) (fcheck % 256);
			// Only the 27 header bytes are sent, unlike the data blocks.
			DatagramPacket packet = new DatagramPacket(sendData, 27,
					serverAddress, 8888);
			DatagramPacket recCheck = new DatagramPacket(rec, rec.length);
			socket.send(packet);
			socket.receive(recCheck);
			String recdata = new String(recCheck.getData(),
					recCheck.getOffset(), recCheck.getLength());
			System.out.printf("rc=%s\n", recdata);
			recdata = URLDecoder.decode(recdata.substring(8 + 10));
			JSONObject dataJson = new JSONObject(recdata);
			// The closing packet gets no retry: a mismatched reply reports 453, and a timeout
			// falls to the outer catch with RESULT_FAILED.
			if ((dataJson.getInt("code") == config.RESULT_OK)
					&& (dataJson.getInt("num") == item)) {
				Message msg1 = new Message();
				Bundle bundle = new Bundle();
				msg1.what = config.CTRL_UPGRADE;
				bundle.putInt("code", config.RESULT_OK);
				msg1.setData(bundle);
				config.aboutHandler.sendMessage(msg1);
			} else {
				Message msg1 = new Message();
				Bundle bundle = new Bundle();
				msg1.what = config.CTRL_UPGRADE;
				bundle.putInt("code", 453);
				msg1.setData(bundle);
				config.aboutHandler.sendMessage(msg1);

			}
			socket.close();
		} catch (Exception e) {
			System.out.printf("update failed\n");
			socket.close();
			Message msg1 = new Message();
			Bundle bundle = new Bundle();
			msg1.what = config.CTRL_UPGRADE;
			bundle.putInt("code", config.RESULT_FAILED);
			msg1.setData(bundle);
			config.aboutHandler.sendMessage(msg1);

		}
	}

	/**
	 * Each screen button sets config.PROGRAM before opening its screen: 1 switches, 2 sensors, 3
	 * the sp list, 4 cameras. OnUpgrade and DevList read this value.
	 */
	public void OnSwitch(View v) {
		config.PROGRAM = 1;
		Intent intent = new Intent();
		intent.setClass(this, sw_mainActivity.class);
		startActivity(intent);
	}

	public void OnMonitor(View v) {
		config.PROGRAM = 4;
		Intent intent = new Intent();
		intent.setClass(this, cm_mainActivity.class);
		startActivity(intent);
	}

	public void OnLight(View v) {
		config.PROGRAM = 3;
		Intent intent = new Intent();
		intent.setClass(this, sp_mainActivity.class);
		startActivity(intent);

	}

	public void OnSensor(View v) {
		config.PROGRAM = 2;
		Intent intent = new Intent();
		intent.setClass(this, sr_mainActivity.class);
		startActivity(intent);
	}

	public void OnConfig(View v) {
		Intent intent = new Intent();
		intent.setClass(this, configActivity.class);
		startActivity(intent);
	}

	/**
	 * Sends op = mode with curdev's serial to curdev's url; the handler sends 0. The reply reaches
	 * AnalyReset.
	 */
	public void Send_Reboot(int mode) {
		String str = String.format("{\"sn\":\"%s\",\"op\":%d}", config.curdev.m_id, mode);
		config.SendHttp(mHandler, config.cmd.CTRL_RESET, str, config.curdev.m_url);
	}

	public void AnalyReset(int code, String m_Array) {
	}

	public void OnLogin(View v) {
		Intent intent = new Intent();
		intent.setClass(this, loginActivity.class);
		startActivity(intent);
	}

	/**
	 * Rebuilds config.detector from the reply. The first two chars of each id pick a field: "02"
	 * temperature, "03" humidity, "08" pressure. Fields absent from the reply keep their previous
	 * text.
	 */
	private void AnalySensor(int code, String m_Array) {
		if (code == config.RESULT_OK) {
			sensorname.setText(config.sr.get(0).m_name);
			// The detector list is cleared before parsing, so a parse error leaves it holding only
			// the entries read before the error.
			config.detector.clear();
			try {
				JSONObject obj = new JSONObject(m_Array);
				JSONArray jsonarry = obj.getJSONArray("sensor");
				for (int i = 0; i < jsonarry.length(); i++) {
					config.detstruct curdet = new config.detstruct();
					JSONObject jsonobj = jsonarry.getJSONObject(i);
					curdet.id = jsonobj.getString("id");
					curdet.name = jsonobj.getString("sname");
					curdet.data = jsonobj.getString("data");
					curdet.battery = jsonobj.getInt("batt");
					config.detector.add(curdet);
					if ((curdet.id.subSequence(0, 2)).equals("02")) {
						if (curdet.data.equals("")) {
							sr_temp = "0 ℃";
						} else {
							// Temperature is sent offset by 1000 in tenths: "1235" gives 1235 -
							// 1000 = 235, shown as 23.5℃.
							float temp = Integer.parseInt(curdet.data) - 1000;
							sr_temp = String.format("%.1f℃", temp / 10.0f);
						}
					} else if ((curdet.id.subSequence(0, 2)).equals("03")) {
						if (curdet.data.equals("")) {
							sr_humidity = "0%";
						} else {
							// Humidity is an integer percent, for example "45" shows as 45 %.
							sr_humidity = String.format("%d %%", Integer.parseInt(curdet.data));
						}
					} else if ((curdet.id.subSequence(0, 2)).equals("08")) {
						if (curdet.data.equals("")) {
							sr_pre = "0 mBar";
						} else {
							// The pressure value is divided by 100 with integer division: "101325"
							// gives 1013 mBar.
							sr_pre = String.format("%d mBar",
									(Integer.parseInt(curdet.data) / 100));
						}
					}
					// The three views are refreshed after every entry, not only after the loop.
					sensortemp.setText(sr_temp);
					sensorhumidity.setText(sr_humidity);
					sensorpre.setText(sr_pre);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends type 0, control 1 to curdev; an OK reply sets config.Flag_Play in AnalyPlayState.
	 */
	private void PlayMusic() {
		String str = String.format("{\"type\":%d,\"control\":%d,\"url\":\"0\"}",
				0, 1);
		config.SendHttp(mHandler, config.lightcmd.SET_PLAYSTATE, str, config.curdev.m_url);
	}

	private void AnalyPlayState(int code, String m_Array) {
		if (code == config.RESULT_OK) {
			config.Flag_Play = true;
		}
	}

	/**
	 * Builds a switch command for the device id and queues it on the network thread with slave_url
	 * as the target. type 1 gives status 1, any other type gives 0, and mHandler travels in
	 * msg.obj.
	 */
	public void AnalyGeoFence(int type, String id) {
		String cmd = null;
		Message msg = new Message();
		Bundle bundle = new Bundle();
		msg.obj = mHandler;
		msg.what = config.cmd.CTRL_SWITCH;
		int state = (type == 1) ? 1 : 0;
		// Only ids starting with "SW" get a command: a JSON body with Num "0", URL-encoded into
		// "?cmd=<CTRL_SWITCH>&json=...".
		if ((id.subSequence(0, 2)).equals("SW")) {
			String str = String.format("{\"ID\":\"%s\",\"Num\":\"0\",\"Status\":\"%d\"}", id, state);
			cmd = String.format("?cmd=%d&json=%s", config.cmd.CTRL_SWITCH,
					URLEncoder.encode(str));
		}
		bundle.putString("url", config.slave_url);
		bundle.putString("msg", cmd);
		msg.setData(bundle);
		config.netThread.getHandler().sendMessage(msg);
	}

	/**
	 * Shows the location strings that another thread already stored in config.
	 */
	private void initLocation() {
		
		textlocation.setText(config.location);
		sublocation.setText(config.sublocation);
	}
	
	/**
	 * Called once weather data is in config. It stops and drops the weather thread, then sets the
	 * icon and temperatures.
	 */
	private void initweather() {
		if (config.weathThread != null) {
			config.weathThread.interrupt();
			config.weathThread = null;
		}
		
		// Each listed config.weatherid group maps to one icon; an id not listed leaves the current
		// icon as it is.
		switch(config.weatherid){
		case 200: case 201: case 202: case 210: case 211: case 212: case 221:
		case 230: case 231: case 232:
			ImageWeather.setImageResource(R.drawable.w11d);
			break;
		case 300: case 301: case 302: case 310: case 311: case 312:case 321:
			ImageWeather.setImageResource(R.drawable.w09d);
			break;
		case 500: case 501: case 502: case 503: case 504:
			ImageWeather.setImageResource(R.drawable.w10d);
			break;
		case 511://Rain and Snow
			ImageWeather.setImageResource(R.drawable.w13d);
			break;
		case 520: case 521: case 522:
			ImageWeather.setImageResource(R.drawable.w09d);
			break;
		case 600: case 601: case 602: case 611: case 621://Snow
			ImageWeather.setImageResource(R.drawable.w13d);
			break;
		case 700: case 701: case 711: case 721: case 731: case 741:
			ImageWeather.setImageResource(R.drawable.w50d);
			break;
		case 800:
			ImageWeather.setImageResource(R.drawable.w01d);
			break;
		case 801:
			ImageWeather.setImageResource(R.drawable.w02d);
			break;
		case 802: case 803:
			ImageWeather.setImageResource(R.drawable.w03d);
			break;
		case 804:
			ImageWeather.setImageResource(R.drawable.w04d);
			break;
		}
		texttemp.setText(config.temp);
		texttemprange.setText(config.temp_min + "~" + config.temp_max);
	}

	/**
	 * Held only while playback runs; PLAY_START acquires it and PLAY_STOP releases it.
	 */
	PowerManager.WakeLock wakeLock = null;

	/**
	 * A partial wake lock keeps the CPU running with the screen off, so playtimer keeps counting.
	 * The null check stops a second PLAY_START from taking another lock.
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"PostLocationService");
			if (wakeLock != null)
				wakeLock.acquire();
		}
	}

	/**
	 * Setting the field to null lets the next acquireWakeLock create and take a new lock.
	 */
	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Runs only with a valid QQ session. The user-info reply is forwarded to mHandler as
	 * GET_QQ_NAME, so config is updated on the main thread.
	 */
	private void updateUserInfo() {
		if (mQQAuth != null && mQQAuth.isSessionValid()) {
			IUiListener listener = new IUiListener() {

				@Override
				public void onError(UiError e) {
				}

				@Override
				public void onComplete(final Object response) {
					Message msg = new Message();
					msg.obj = response;
					msg.what = config.GET_QQ_NAME;
					mHandler.sendMessage(msg);
				}

				@Override
				public void onCancel() {

				}
			};
			mInfo = new UserInfo(this, mQQAuth.getQQToken());
			mInfo.getUserInfo(listener);
		}
	}

	/**
	 * Back and Menu both ask for confirmation. Confirming stops playback if it is running and
	 * finishes the activity; cancelling changes nothing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_MENU) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.quitapp)
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							})
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (config.isPlaying) {
										if (config.muHandler != null)
											config.muHandler
													.sendEmptyMessage(config.PLAY_STOP);
									}
									finish();
								}
							}).show();
			// Returning true consumes the key, so the default Back handling never closes the
			// activity without the dialog.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
