/*
 * Keeps the app's shared state in static fields that activities, worker threads and Handlers all
 * read and write directly: the HTTP client and cookies, the device lists by kind (sw, sr, sp, cm),
 * the selected device, weather values, chart layout, light and music data, and the message and
 * command codes passed between them. The helpers act on that state. The save methods write it to
 * sharedPreferences, so that field must be assigned before any of them runs. SendHttp hands a
 * request to netThread, which must already be running. isExist merges a fresh device record into
 * the lists, and quitlogin drops every entry not marked local.
 */
package com.belrifen.remo2;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;

public class config {
	
	public static boolean isuser = false;
	public static NetThread netThread = null;
	public static weathThread weathThread = null;
	public static loginThread loginThread  = null;
	public static boolean isAp = false;
	public static String broadcastIP = "192.168.1.1";
	public static String multicastIP = "224.0.0.0";
    /**
     * One cookie store, client and context are shared by every request. The pooling connection
     * manager lets several threads use the same client at once.
     */
    public static CookieStore mCookieStore = new BasicCookieStore();
    public static DefaultHttpClient mHttpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
    public static BasicHttpContext mHttpContext = new BasicHttpContext();
	/* weather */
	public static int reslevel = 0;
	public static double latitude = 0f;
	public static double longitude = 0f;
	public static String location = "";
	public static String sublocation = "";
	public static String temp = "---";
	public static String temp_min = "-";
	public static String temp_max = "-";
	public static String humidity = "60%";
	public static String pressure = "1000";
	public static String address = "";
	public static int weatherid = 0;
	public static String weathericon = "01d";
	/* weather end*/
	public static Handler AppHandler = null;
	public static Handler aboutHandler = null;
	public static Handler logHandler = null;
	public static DisplayMetrics dm = new DisplayMetrics();
	public static int MAX_DEV = 50;
	public static String qqid = "YOUR_QQ_APP_ID";
	public static String sinaid = "YOUR_SINA_APP_KEY";
	public static String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";  
	public static String account = "";
	public static String password = "";
	public static String showname = "";
	public static int loginmode = 0;
	public static boolean isForceLogin = false;
	public static int isSave = 0;
	public static float cash = 0.1f;
	public static int unit = 0;
	public static int lang = 0;
	public static SharedPreferences sharedPreferences = null;
	public static String swid = "0";
	/**
	 * Per-port data is sized for six ports: SocketPic, master, port_vol, port_switch and
	 * hswitch.pname are all built with six entries, and hswitch.m_num defaults to this value.
	 */
	public static int MAX_PORT = 6;
	/* history */
	public static int start_x = 10;
	public static int start_y = 100;
	public static int end_x = 430;
	public static int end_y = 330;
	public static int chart_width = 60;
	public static int chart_interval = 30;
	/**
	 * Holds thirty axis labels, one for each of the thirty values in lineData.
	 */
	public static String[] cood_x = {"", "", "", "", "", "", "", "", "", "", "", 
		                      "", "", "", "", "", "", "", "", "", "", 
		                      "", "", "", "", "", "", "", "", ""};
	public static float[] lineData = new float[30];
	public static float min_y = 0;
	public static float max_y = 100;
	public static int max_x = 24;
	public static int sect_x = 6;
	public static int sect_y = 5;
	public static String unit_x = "Day";
	public static String unit_y = "Watter";
	public static DBManager dbHelper;
	public static int cur_history_wat = 0;
	public static int cur_type_wat = 0;
	/**
	 * Holds one picture entry per port. SaveSocketPic stores the set under the current device's
	 * id.
	 */
	public static String[] SocketPic = {"null", "null", "null", "null", "null", "null"};
	public static int PicFix = 140;
	/**
	 * Result codes; 0 stands for a timeout and the others are HTTP-style status values.
	 */
	public static int RESULT_TIMEOUT = 0;
	public static int RESULT_OK = 200;
	public static int RESULT_FAILED = 400;
	public static int RESULT_UNLINE = 500;
	/**
	 * These values go in a Message's what field and are read by whichever Handler receives it.
	 */
	public static final int INITDEVLIST = 5002;
	public static final int CTRL_UPGRADE = 5001;
	public static final int EXIT_FINISH = 5000;
	public static final int STATE_SEARCH = 1000;
	public static final int STATE_LOGIN = 1001;
	public static final int STATE_DEVLST = 1002;
	public static final int STATE_SESSION = 1003;
	public static final int STATE_NONE = 0;
	public static final int STATE_DEVLIST = 1005;
	public static final int STATE_TAB = 1006;
	public static final int MODIFY_COLOR = 1007;
	public static final int STATE_UPGRADE = 1008;
	public static final int STATE_REBOOT = 1009;
	public static final int STATE_SETRULE = 1011;
	public static final int STATE_GETLIGHTLIST = 1012;
	public static final int LOGIN_SERVER = 1013;
	public static final int LOGIN_QQSERVER = 1014;
	public static final int LOGOUT_QQSERVER = 1015;
	public static final int LOGIN_SINASERVER = 1016;
	public static final int LOGOUT_SINASERVER = 1017;
	public static final int LOGIN_TWSERVER = 1018;
	public static final int LOGOUT_TWSERVER = 1019;
	public static final int GET_WEATHER = 1020;
	public static final int GET_GPS = 1021;
	public static final int GET_FACEBOOK_ID = 1022;
	public static final int LOGIN_FBSERVER = 1023;
	public static final int GET_QQ_NAME = 1024;
	public static final int SEL_CM = 1025;
	public static final int STATE_PLAYMUSIC = 2025;
    /**
     * isExist points this at the stored list entry when that entry is the selected switch, so it
     * stays in step with sw.
     */
    public static hswitch curdev = new hswitch();
    public static MySimpleAdapter sw_listItemAdapter = null; 
	public static MySimpleAdapter sr_listItemAdapter = null; 
	public static MySimpleAdapter sp_listItemAdapter = null; 
	public static MySimpleAdapter cm_listItemAdapter = null; 
	public static MySimpleAdapter tag_listItemAdapter = null; 
	/**
	 * Each row map backs the matching MySimpleAdapter above.
	 */
	public static ArrayList<HashMap<String, Object>>sw_listItem = new ArrayList<HashMap<String, Object>>();  
    public static ArrayList<HashMap<String, Object>>sr_listItem = new ArrayList<HashMap<String, Object>>();  
    public static ArrayList<HashMap<String, Object>>tag_listItem = new ArrayList<HashMap<String, Object>>();  
    public static ArrayList<HashMap<String, Object>>cm_listItem = new ArrayList<HashMap<String, Object>>();  
	public static ArrayList<HashMap<String, Object>>sp_listItem = new ArrayList<HashMap<String, Object>>();  
    /**
     * Device records are split by kind: sw switches, sr sensors, sp speakers and cm cameras.
     * isDevice maps an id prefix to one of these kinds, and isExist and quitlogin walk all four
     * lists.
     */
    public static ArrayList<hswitch> sw = new ArrayList<hswitch>();
    public static ArrayList<hswitch> tagdev = new ArrayList<hswitch>();
	public static ArrayList<swrule> sw_rulelist = new ArrayList<swrule>();
    public static swrule sw_newrule;
    public static String main_url = "https://server.example/services/ajax.html";
	public static String loginurl = "https://server.example/login.html";
	public static String forgoturl = "https://server.example/login_forgotpsw.html";
	public static String slave_url = "";
	public static String sw_url = "http://192.168.1.1";
	public static int cur_sw = 0, cur_port = 0;
	public static int czwatt = 0;
	/**
	 * One value per port, each starting at 2.
	 */
	public static int[] master = {2, 2, 2, 2, 2, 2};
	public static float[] port_vol = {0f, 0f, 0f, 0f, 0f, 0f};
	public static float amp = 0f;
	public static int[] port_switch = new int[6];
	public static int cur_sr = 0, cur_sensor = 0, cur_sensor_type = 0, cur_rule = 0;
	public static ArrayList<hswitch> sr = new ArrayList<hswitch>();
	public static ArrayList<detstruct> detector = new ArrayList<detstruct>();
	public static ArrayList<detstruct> trigdetector = new ArrayList<detstruct>();
	public static ArrayList<ruledata> sr_rulelist = new ArrayList<ruledata>();
	public static ruledata sr_newrule = new ruledata();
	public static int curTag = 0;
	public static Handler srHandler;
	public static Handler spHandler = null;
	public static Handler muHandler = null;
	public static Handler device_handler = null;
	public static Handler swHandler;
	public static ArrayList<hswitch> sp = new ArrayList<hswitch>();
	public static ArrayList<hswitch> cm = new ArrayList<hswitch>();
	/**
	 * Holds up to eight music play threads in fixed slots.
	 */
	public static MusicPlayThread[] playThread = new MusicPlayThread[8];
	public static sp_MusicThread ctrlThread;
	public static Dialog msgdlg;
	public static DatagramSocket sendSocket;
	public static int circle_mode = 0;
	public static int delaytime = 25;
	public static class musicinfo{
		public String name = "";
		public String artist = "";
		public String path = "";
		public int duration = 0;
	};
	public static musicstruct music = new musicstruct();
	/**
	 * The fields are package-private and are reached through the shared instance music.
	 */
	public static class musicstruct{
		int musicmode = 1;
		int musicitem = 0;
		int musiclen = 0;
		int filepos = 0;
		int filesec = 0;
	};
	public static class radioinfo{
		public String name = "";
		public String url = "";
	};
	/**
	 * Serves as the record for every device kind, not just switches. Entries with isLocal false
	 * are removed by quitlogin. isList is carried over when isExist replaces a switch entry.
	 */
	public static class hswitch{
		public String m_ip = "";
		public String m_id = "";
		public String m_name = "";
		public int m_mode = 0;
		public String m_mac = "000000000000";
		public String m_sak = "000000000000";
		public String m_ver = "0.00";
		public String m_nver = "0.00";
		public int m_num = config.MAX_PORT;
		public boolean isLocal = true;
		public boolean isregiste = false;
		public boolean isUpgrade = false;
		public int isLineTimes = 0;
		public boolean isList = false;
		public boolean isProtect = false;
		public String upgradeurl = "";
		public int newchecksum = 0;
		public String m_url = "";
		public String[] pname = {"", "", "", "", "", ""};
	};
	/**
	 * Every field is static, so all light instances in BulbArray share one color, id, brightness
	 * and position. Writing to any instance changes them all.
	 */
	public static class light{
		static int color;
		static String m_name = "";
		static String m_id = "80000000";
		static int spkmode = 0;
		static int bkbr = 200;
		static int br = 200;
		static int x = 200;
		static int y = 200;
		static int curVolume = 50;
	};
	public static int bs;
	public static byte[] buffer;
	public static AudioRecord ar;
	public static int MAX_PACKET = 4000;
	public static int cur_sp = 0;
	public static boolean Flag_Play = false;
	public static int curpage = 0, pagesize = 1;
	public static boolean allplay = false;
	public static int clr_width = 554, clr_height = 554;
	public static int RADIUS = 116;
	public static int SIZE = 195;
	public static int lysize = 680;
	public static int layX = 0, layY = 0;
	public static int clrX = 0, clrY = 0;
	public static int laySceneX = 180, laySceneY = 212;
	public static int flagwidth = 80;
	public static int ptX = 40, ptY = 70;
	public static int point_width = 82, point_height = 80;
	public static int ploc = 50;
	public static int Rot_Radius = 277;
	public static int Btn_Radius = 114;
	public static int Br_Radius = 70;
	public static int Lay_Radius = 340;	
	public static int scandev = 0;
	public static int curBulb = 0, curScene = 0;
	public static byte[] camPixel;
	public static ArrayList<scenestruct> SceneList = new ArrayList<scenestruct>();
	public static boolean isPlaying = false;
	public static ArrayList<light> BulbArray = new ArrayList<light>();
	public static ArrayList curSceneBulb = new ArrayList();
	public static ArrayList<sprule> sp_rulelist = new ArrayList<sprule>();
	public static sprule sp_newrule = new sprule();
	public static ArrayList<radioinfo> radiolist = new ArrayList<radioinfo>();
	public static ArrayList<musicinfo> musiclist = new ArrayList<musicinfo>();
	public static boolean isModify = true;
	public static ArrayList radio_url = new ArrayList();
	public static boolean isdance = false, isrepeater = false;
	public static int cur_cm = 0;
	public static int camwidth = 640;
	public static int camheight = 480;
	public static final int PLAY_FAILED = 1110;
	public static final int PLAY_PLAYING = 1111;
	public static final int PLAY_MUSIC = 1113;
	public static final int STOP_MUSIC = 1114;
	public static final int REPLAY_MUSIC = 1115;
	public static final int PLAY_START = 1116;
	public static final int PLAY_STOP = 1117;
	public static final int PLAY_SECOND = 1118;
	public static final int PLAY_PAUSE = 1119;
	public static final int UDP_SETVOLUME = 1120;
	public static final int PLAY_TONE = 1121;
	public static final int CONFIG_SWITCH = 1100;
	public static final int CONFIG_TIMER = 1101;
	public static final int CONFIG_LIST = 1102;
	public static final int CONFIG_PIC = 1103;
	public static final int CONFIG_RULE = 1104;
	public static final int CONFIG_EDITRULE = 1105;
	public static final int CONFIG_SENSOR_ITEM = 1110;
	public static final int CHECK = 1122;
	public static final int GET_SENSOR_HISTORY = 1120;
	public static final int MSG_LONG_SENSOR = 1130;
	public static Handler cmHandler;
	
	/**
	 * Command numbers. SendHttp writes its type as three zero-padded digits, so 1 becomes cmd=001
	 * and 42 becomes cmd=042.
	 */
	public static class cmd{
		final static int SET_WIFI = 1;
		final static int GET_SIGNAL = 2;
		final static int GET_WIFI= 3;
		final static int GET_SLAVEURL = 100;
		final static int LOGIN_IN = 101;
		final static int CTRL_TIME = 24;
		final static int GET_DEV_INFO = 42;
		final static int GET_HISTORY_SW = 43;
		final static int GET_SWITCH = 46;
		final static int REG_NEWDEV = 110;		//register device
		final static int REG_DEV = 111;
		final static int DEL_DEV = 112;			//delete device
		final static int GEOFENCE = 500;
		final static int GET_DEV_LST= 500;
		final static int GET_VER= 501;          //get FW Version
		final static int FORGOT_PASSWORD = 113;
		final static int CTRL_REPEATER = 114;
		final static int SEND_FEEDBACK = 115;
		final static int CTRL_CHG_PASSWORD = 116;
		final static int GET_HISTORY_WAT = 510;
		final static int CTRL_DELAY = 204;
		final static int GET_CUR_WAT = 511;
		final static int CTRL_RULE = 203;
		final static int CTRL_SWITCH = 200;
		final static int CTRL_NAME = 201;
		final static int CTRL_MASTER = 202;
		final static int CTRL_CASH = 205;
		final static int CTRL_RESET = 120;
		final static int GET_MASTER = 512;
		final static int GET_RULE = 514;
		final static int GET_TIMER = 515;
		final static int GET_SENSOR_DATA = 531;
		final static int GET_SENSOR_RULE = 530;
		final static int CTRL_SENSOR_NAME = 231;
		final static int CTRL_SENSOR = 230;
		final static int GET_HISTORY_SENSOR = 532;
    }
	   
    public static class lightcmd{
		final static int SET_LIGHT = 250;         //light
		final static int SET_RULE = 251;
		final static int SET_PREVIEW = 252;
		final static int SET_PLAYSTATE = 253;
		final static int SET_VOLUME = 255;
		final static int SET_DANCE = 256;			   
		final static int GET_LIGHTLIST = 40;
		final static int GET_LIGHTSTATE = 551;
		final static int GET_SPEAK = 41;
		final static int SET_SN = 34;
		final static int GET_ADDBLE = 45;
		final static int GET_DANCE = 520;
		final static int GET_ISPLAY	= 46;
		final static int GET_RULE = 552;
		final static int CMD_EDIT = 100;              
        final static int CMD_FLING = 101;
        final static int CMD_SCENE = 102;
		final static int CMD_SCENE_BR = 105;
    }
    
    /**
     * Treats url as a local file path. Returns null when the file cannot be opened or read, since
     * FileNotFoundException is an IOException. Also returns null when BitmapFactory cannot decode
     * the data.
     */
    public static Bitmap getLoacalBitmap(String url) {
        Bitmap bitmap=null;
        try {
             FileInputStream fis = new FileInputStream(url);
             bitmap  = BitmapFactory.decodeStream(fis);
             fis.close();
        } catch (IOException e){
             e.printStackTrace();
        }
        return bitmap;
    }
    
    public static class detstruct{
		String id = "";
		String name = "";
		String data = "";
		int modid = 0;
	    int battery = 0;
	};
	
	/**
	 * By default only the first port is on, no weekday is set and the window runs 06:00 to 12:00.
	 */
	public static class swrule{
		int isenable = 1;
		int[] port = {1, 0, 0 , 0, 0, 0};
		int[] weekday = new int[7];
		String starttime = "06:00";
		String endtime = "12:00";
		String name = "Rule";
	};
	
	/**
	 * op holds the condition, and tagport holds six per-port values that start at 2, the same
	 * default as master.
	 */
	public static class ruledata{
		int isenable = 1;
		OP op = new OP();
		String tagid = "SWP10000000002";
		int[] tagport = {2, 2, 2, 2, 2, 2};
		int delaytime = 20;
		int isopen = 0;
		int operation = 2;
		int spk = 0;

		int[] weekday = new int[7];
		String starttime = "06:00";
		String endtime = "12:00";
    }
	
	/**
	 * Defaults to white at brightness 0, with no weekday set and no start or stop delay.
	 */
	public static class sprule{
		String name = "rule";

		int isenable = 1;
		int spk = 0;
		String id = "80000000";
		int color = Color.WHITE;
		int br = 0;
		int x = 100;
		int y = 100;

		int[] weekday = new int[7];
		String starttime = "06:00";
		String endtime = "12:00";
		int startdelay = 0;
		int stopdelay = 0;
    }
	
	public static class scenestruct{
		 int id = 0;
		 String name = "";
		 String pic = "";
		 /**
		  * The default rule is a JSON array holding one entry.
		  */
		 String rule = "[{\"name\":\"SPEAK\",\"id\":\"80000000\",\"color\":255," +
					"\"br\":50,\"x\":0,\"y\":0}]";
    }
	
	public static class code{
		static int RESPONSE_OK = 200;
		static int RESPONSE_ERROR = 400;
		static int SESSION_TIMEOUT = 401;
		static int PASSWORD_FAILED = 402;
    }

    public static class OP{
		String id = "02000000";
		int condition = 0;
		int data = 100;
    }


    /**
     * Compares only the first src.length elements, so obj must be at least that long or indexing
     * throws. Extra elements in obj are ignored: {1,2} against {1,2,3} gives true.
     */
    public static boolean compint(int[]src, int[]obj){
    	for(int i = 0;i < src.length;i++){
    		if(src[i] != obj[i])
    			return false;
    	}
    	return true;
    }
	
	// 0: switch, 1: sensor, 2: speaker, 3: camera, 100: unknown
	public static int isDevice(String mid){
	    	// mid must have at least two characters, or subSequence throws. The prefix match is
	    	// case-sensitive, unlike the id match in isExist: "SR01" gives 1, but "sr01" gives
	    	// 100.
	    	if(mid.subSequence(0, 2).equals("SW"))
	    		return 0;
	    	if(mid.subSequence(0, 2).equals("SR"))
	    		return 1;
	    	if(mid.subSequence(0, 2).equals("SP"))
	    		return 2;
	    	if(mid.subSequence(0, 2).equals("CM"))
	    		return 3;
	    	return 100;
	 }
	 public static void saveswid(String mid){
    	// Updates the in-memory value before persisting it. commit writes synchronously on the
    	// calling thread.
    	swid =  mid;
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	editor.putString("swid", mid);
    	editor.commit();
	 }
	 public static void SaveSocketPic(){
		// Builds a JSON-style array of the six entries, for example
		// ["a","null","null","null","null","null"]. The entries are inserted as they are, without
		// escaping.
		String str = String.format("[\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\"]", 
				                    SocketPic[0], SocketPic[1], SocketPic[2], SocketPic[3], SocketPic[4], SocketPic[5]);
		SharedPreferences.Editor editor = sharedPreferences.edit();       
	    // Keying by the device id gives each device its own six pictures.
	    editor.putString(curdev.m_id, str);
	    editor.commit();
	 }
	 /**
	  * The Message carries the reply Handler in obj and the command in what. The bundle holds the
	  * query string under "msg" and the target under "url". The message is queued on netThread's
	  * handler, so the request runs on that thread and this call returns at once.
	  */
	 public static void SendHttp(Handler h, int type, String msg, String url) {
			Message txtmsg = new Message();
			Bundle bundle = new Bundle();
			txtmsg.obj = h;
			txtmsg.what = type;
			// Prints the JSON before it is encoded, for readability.
			if(DEBUG) System.out.printf("%s?cmd=%03d&json=%s\n", url, type, msg);
			// For example, type 42 with {"a":1} gives ?cmd=042&json=%7B%22a%22%3A1%7D. The
			// single-argument encode uses the platform's default charset.
			msg = String.format("?cmd=%03d&json=%s", type, URLEncoder.encode(msg));
		 	bundle.putString("msg", msg);
		 	bundle.putString("url", url);
		 	txtmsg.setData(bundle);
		 	netThread.getHandler().sendMessage(txtmsg);
	}
	public static void savelang(int lan){
		SharedPreferences.Editor editor = sharedPreferences.edit();     
		editor.putInt("language", lan);
		editor.commit();
	}
    public static void saveurl(){
		SharedPreferences.Editor editor = sharedPreferences.edit();            
	    // The key is the account name, so each account keeps its own slave_url.
	    editor.putString(account, slave_url);
	    editor.commit();
	}
	public static int PROGRAM = 1;
	public static void savelogmsg(){
		// Saves the credentials, the display name and the login mode, and sets "save" to 1.
		SharedPreferences.Editor editor = sharedPreferences.edit();
	    editor.putString("log_username", account);
	    editor.putString("log_password", password);
	    editor.putString("log_showname", showname);
	    editor.putInt("save", 1);
	    editor.putInt("loginmode", loginmode);
	    editor.commit();
	}
	/**
	 * Looks for a record with the same id, ignoring case, in sw, then sr, then sp, then cm, and
	 * stops at the first match. Mode 0 replaces the stored record with the given one; note that
	 * this parameter hides the static curdev. Any other mode only sets isList on the stored
	 * record. Returns false when no list holds the id, and leaves the lists unchanged in that
	 * case.
	 */
	public static boolean isExist(hswitch curdev, int mode){
		for(int i = 0;i < sw.size();i++){
			if(sw.get(i).m_id.equalsIgnoreCase(curdev.m_id)){
				if(mode == 0){
					// A new record arrives with its own isList default, so the old flag is kept
					// and restored after the swap.
					boolean sl = sw.get(i).isList;
					sw.set(i, curdev);
					sw.get(i).isList = sl;
					// If the replaced entry is the selected switch, curdev is pointed at the new
					// object and swHandler is asked to rebuild the device view. This only happens
					// when PROGRAM is 1.
					if(i == cur_sw && config.PROGRAM == 1){
						config.curdev = sw.get(i);
						if (swHandler != null)
							swHandler.sendEmptyMessage(INITDEVLIST);
					}
				}else{
					sw.get(i).isList = true;
				}
				return true;
			}
		}

		for(int i = 0;i < sr.size();i++){
			if(sr.get(i).m_id.equalsIgnoreCase(curdev.m_id)){
				// Unlike the switch branch, the replacement here does not keep the old isList
				// flag.
				if(mode == 0)
					sr.set(i, curdev);
				else
					sr.get(i).isList = true;
				return true;
			}
		}
		
		for(int i = 0;i < sp.size();i++){
			if(sp.get(i).m_id.equalsIgnoreCase(curdev.m_id)){
				if(mode == 0)
					sp.set(i, curdev);
				else
					sp.get(i).isList = true;
				return true;
			}
		}
		
		for(int i = 0;i < cm.size();i++){
			if(cm.get(i).m_id.equalsIgnoreCase(curdev.m_id)){
				if(mode == 0)
					cm.set(i, curdev);
				else
					cm.get(i).isList = true;
				return true;
			}
		}
		return false;
	}
	/** Dotted versions compare part by part, as numbers where both parts are digits: "1.10" is newer than "1.9". */
	public static boolean isNewer(String nver, String ver){
		// A missing part counts as "0", so "1.2" and "1.2.0" are equal and the result is false.
		// Parts that are not both digits compare as strings: "2.0a" against "2.0" compares "0a"
		// with "0" and gives true. BigInteger keeps long digit runs from overflowing.
		String[] n = nver.split("\\."), v = ver.split("\\.");
		for(int i = 0; i < Math.max(n.length, v.length); i++){
			String a = i < n.length ? n[i] : "0", b = i < v.length ? v[i] : "0";
			int c = a.matches("\\d+") && b.matches("\\d+") ? new java.math.BigInteger(a).compareTo(new java.math.BigInteger(b)) : a.compareTo(b);
			if(c != 0)
				return c > 0;
		}
		// Equal versions are not newer.
		return false;
	}
	public static void quitlogin(){
		// Walks each list backward so that a removal does not shift entries still to be visited.
		// Only records with isLocal true remain.
		for(int i = sw.size()-1;i >= 0;i--){
			if(!sw.get(i).isLocal)
		        sw.remove(i);
		}
		for(int i = sr.size()-1;i >= 0;i--){
			if(!sr.get(i).isLocal)
		        sr.remove(i);
		}
		for(int i = sp.size()-1;i >= 0;i--){
			if(!sp.get(i).isLocal)
		        sp.remove(i);
		}
		for(int i = cm.size()-1;i >= 0;i--){
			if(!cm.get(i).isLocal)
		        cm.remove(i);
		}
	}
	/**
	 * When true, SendHttp prints each request to standard output.
	 */
	public static boolean DEBUG = true;
	public static boolean ISOEM = true;
	public static int oemid = 1;
	public static boolean isServer = false;
	public static String appver = "1.23";
	public static boolean HAVE_INTERNET = true;
	
	/**
	 * Copies in 1444-byte chunks and replaces any existing target file. Nothing happens when the
	 * source is missing. Errors are printed rather than thrown, so the caller cannot tell whether
	 * the copy succeeded.
	 */
	public static void copyFile(String oldPath, String newPath) {
		try {
			int bytesum = 0;
			int byteread = 0;
			File oldfile = new File(oldPath);
			File file = new File(newPath);
			if (oldfile.exists()) { //文件存在时
				InputStream inStream = new FileInputStream(oldfile); //读入原文件
				FileOutputStream fs = new FileOutputStream(file);
				byte[] buffer = new byte[1444];
				while ( (byteread = inStream.read(buffer)) != -1) {
					bytesum += byteread; //字节数 文件大小
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
				fs.close();
			}
		}
		catch (Exception e) {
			System.out.println("copy file error");
			e.printStackTrace();

		}

	}

}
