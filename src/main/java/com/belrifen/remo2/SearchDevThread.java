/*
 * Finds devices on the local network by broadcasting a UDP search command and turning each JSON
 * reply into a device record. run() sends the command to config.broadcastIP port 8888 twice, each
 * time reading replies until a 3-second receive timeout, and passes each reply with its sender
 * address to AddDevice. AddDevice parses and filters the reply, may start registration of an
 * unregistered device through config.SendHttp, and posts the record to mHandler to be filed into
 * config.sw, sr, sp or cm. Registration results return to mHandler, whose AnalyReg follows a
 * success with a reset request to that device. When the search ends, run() sends STATE_SEARCH to
 * config.AppHandler.
 */
package com.belrifen.remo2;

import android.os.Handler;
import android.os.Message;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 搜索设备类
public class SearchDevThread extends Thread {
	/**
	 * Created in run() and closed once both search rounds end.
	 */
	DatagramSocket udpSocket;
	/**
	 * reg_url is non-null while a registration request is outstanding, which keeps AddDevice from
	 * starting a second one; reg_sn holds that device's sn for the reset request.
	 */
	String reg_url = null, reg_sn;
	/**
	 * Bound to the looper of the thread that constructs this object, not the search thread, so
	 * AnalyReg and the posted list updates run there; any what value other than REG_DEV is
	 * ignored.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case config.cmd.REG_DEV:
				AnalyReg(msg.getData().getInt("code"));
				break;
			}
		}
	};
	/**
	 * Handles the reply to the REG_DEV request. reg_url is cleared whatever the code, so a
	 * failed attempt lets a later search try again.
	 */
	private void AnalyReg(int code) {
		if (code == config.RESULT_OK) {
			String str = String.format(
					"{\"sn\":\"%s\",\"op\":%d}", reg_sn, 1);
			config.SendHttp(mHandler, config.cmd.CTRL_RESET, str, reg_url);
		} 
		reg_url = null;
	}

	// 开始SearchDevThread线程的执行
	@Override
	public void run() {
		// 获取系统日期，格式为yyyy-MM-dd
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String date = sDateFormat.format(new java.util.Date());

		// 获取系统时间，格式为HH:mm:ss
		SimpleDateFormat stimeFormat = new SimpleDateFormat("HH:mm:ss");
		String time = stimeFormat.format(new java.util.Date());

		// 获取手机的时区
		int zone = TimeZone.getDefault().getRawOffset() / (1000 * 60 * 60);

		// 组合UDP要发送的字符串，格式为：00dv=all,yyyy-MM-dd,HH:mm:ss,timezone;
		String cmd = String.format("00dv=all,%s,%s,%d;", date, time,
				zone + 12);
		// The command above carries the raw offset in whole hours plus 12, so UTC+8 sends 20 and
		// UTC-5 sends 7, while a +5:30 zone truncates to 5 and sends 17. Replies are read into
		// this 1024-byte buffer, so a longer datagram is cut off at 1024 bytes.
		byte[] msg = new byte[1024];
		DatagramPacket packet;
		try {
			udpSocket = new DatagramSocket();
			// 广播IP地址
			InetAddress serverAddress = InetAddress
					.getByName(config.broadcastIP);
			// 将要发送的字符串转换为byte类型数组
			byte data[] = cmd.getBytes();
			// 要发送的数据打包
			packet = new DatagramPacket(data, data.length, serverAddress, 8888);
			packet.setAddress(serverAddress);
			// 设置超时时间为3000毫秒
			udpSocket.setSoTimeout(3000);
		} catch (Exception e) {
			// A setup failure ends the search at once, but STATE_SEARCH is still sent so the app
			// learns the search is over.
			e.printStackTrace();
			// 发送EMPTY消息给主线程
			config.AppHandler.sendEmptyMessage(config.STATE_SEARCH);
			return;
		}

		// 搜寻设备
		// 发送2次UDP搜索
		for (int i = 0; i < 2; i++) {
			// A round ends on its first exception, normally the timeout after 3 seconds with no
			// reply; the loop then broadcasts the command once more.
			try {
				// 发送搜索命令
				udpSocket.send(packet);

				// 阻塞接受设备回应
				while (true) {
					DatagramPacket recpacket = new DatagramPacket(msg,
							msg.length);
					udpSocket.receive(recpacket);
					if (config.DEBUG) {
						System.out.println(recpacket.getAddress().getHostAddress()
								.toString());
					}
					// 数据处理，发现插座，添加插座
					String result = new String(recpacket.getData(),
							recpacket.getOffset(), recpacket.getLength());
					if (config.DEBUG) {
						System.out.printf("%s %s\n", recpacket.getAddress()
								.getHostAddress().toString(), result);
					}
					// The sender's address becomes the device IP, from which its local URL is
					// built.
					AddDevice(recpacket.getAddress().getHostAddress().toString(),
							result);
				}

			} catch (Exception e) {
				if (config.DEBUG)
					System.out.printf("error time out\n");
			}
		}
		udpSocket.close();
		if (config.DEBUG)
			System.out.printf("DEV_NUM=%d Sensor_num=%d\n", config.sw.size(),
					config.sr.size());
		// 发送EMPTY消息给主线程
		config.AppHandler.sendEmptyMessage(config.STATE_SEARCH);
	}

	// 添加插座，根据接收到的数据进行处理
	private void AddDevice(String m_ip, String packet) {
		System.out.println("add "+packet);
		try {
			// The reply is URL-decoded before parsing; a malformed reply throws JSONException and
			// is skipped.
			JSONObject dataJson = new JSONObject(URLDecoder.decode(packet));

			if (dataJson.getInt("response") == 0) {
				JSONObject jsonobj = dataJson.getJSONObject("data");

				String devid = jsonobj.getString("sn");
				// At least 7 characters are needed because characters 3 to 6 of the sn are read
				// below; for an sn of 0123456, m_num is '3' - 48 = 3, the OEM pair is "45", giving
				// 45, and m_mode is '6' - 48 = 6.
				if (devid.length() < 7)
					return;
				final config.hswitch cursw = new config.hswitch();
				cursw.m_ip = m_ip;
				cursw.m_id = devid;
				
				//判断是否是OEM版本，是否是符合OEM的设备
				if (config.ISOEM == true) {
					// A non-numeric pair throws NumberFormatException, which is caught below and
					// drops the reply.
					int oemid = Integer.parseInt(cursw.m_id.substring(4, 6));
					if (oemid != config.oemid)
						return;
				}
				// 设备模式
				cursw.m_mode = devid.charAt(6) - 48;
				// 设备名称
				cursw.m_name = jsonobj.getString("name");
				// 是否是本地设备
				cursw.isLocal = true;
				// 本地设备Url
				cursw.m_url = String.format("http://%s/", cursw.m_ip);
				cursw.m_mac = jsonobj.getString("mac");
				cursw.m_sak = jsonobj.getString("sak");
				cursw.m_ver = jsonobj.getString("ver");
				cursw.isregiste = jsonobj.getInt("register") == 1;
				cursw.m_nver = jsonobj.getString("nver");
				cursw.isLineTimes = 0;
				cursw.m_num = cursw.m_id.charAt(3) - 48;
				// Only devices with more than one outlet read a pname array; names beyond
				// cursw.pname's length are dropped, and a shorter array leaves the remaining
				// entries unchanged.
				if (cursw.m_num > 1) {
					JSONArray nameArray = jsonobj.getJSONArray("pname");
					int count = Math.min(nameArray.length(), cursw.pname.length);
					for (int i = 0; i < count; i++) {
						cursw.pname[i] = nameArray.getString(i);
					}
				}
				// Only one registration runs at a time: reg_url is set right after the request and
				// cleared by AnalyReg when the reply arrives.
				if (cursw.isregiste == false && config.isServer==true && reg_url==null) {
					String str = String.format(
							"{\"sn\":\"%s\",\"sak\":\"%s\"}", cursw.m_id, cursw.m_sak);
					config.SendHttp(mHandler, config.cmd.REG_DEV, str, config.slave_url);
					reg_url = cursw.m_url;
					reg_sn = cursw.m_id;
				}
				// 插座id是否存在
				// The lists are read by the screens' adapters, so they change on the main thread.
				mHandler.post(new Runnable() { public void run() {
					// A device for which isExist returns true is not added again; isDevice's
					// result picks the list, and a result outside 0 to 3 adds the device nowhere.
					if (config.isExist(cursw, 0) == false) {

						int iRet = config.isDevice(cursw.m_id);
						// 如果是插座
						if (iRet == 0) {
							// 添加到插座列表里
							config.sw.add(cursw);
							// 刷新插座列表
							if (config.swHandler != null)
								config.swHandler.sendEmptyMessage(config.INITDEVLIST);
						}
						// 如果是感应器
						else if (iRet == 1) {
							// 添加到感应器列表里
							config.sr.add(cursw);
						}
						// 如果是情景模式
						else if (iRet == 2) {
							config.sp.add(cursw);
							}
						// 如果是红外遥控
						else if (iRet == 3) 
						config.cm.add(cursw);
						}
				}});
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
}
