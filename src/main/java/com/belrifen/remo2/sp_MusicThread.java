/*
 * Runs a background thread that sends text commands over UDP to a speaker on port 8888, driven by
 * messages posted to the Handler that run() creates on this thread's Looper. One DatagramSocket
 * and one DatagramPacket are shared by every sender, and each sender sets the data, length and
 * address again before it sends. Most targets come from config.curdev and config.sp, and play
 * state is reported back through config.AppHandler and config.muHandler. CONTROL_TYPE links an
 * HTTP play request to the reply that AnalyPlayState handles later.
 */
package com.belrifen.remo2;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class sp_MusicThread extends Thread {

	private DatagramSocket cmdSocket;
	DatagramPacket packet = null;
	InetAddress serverAddress;
	private Handler handler;
	/**
	 * Holds the control value of the pending HTTP play request: 1 for play, 0 for stop, 0xff for
	 * none. AnalyPlayState branches on it.
	 */
	private int CONTROL_TYPE = 0xff;

	/**
	 * Only sizes the packet at first; every sender swaps in its own bytes with setData and
	 * setLength.
	 */
	byte[] buff = new byte[60];

	public sp_MusicThread(){

		try {
            cmdSocket = new DatagramSocket();
            // Each receive in CheckCache waits at most 3000 ms, then throws
            // SocketTimeoutException, which is an IOException.
            cmdSocket.setSoTimeout(3000);
            // If socket creation or name lookup fails, the exception is only printed, and packet
            // can stay null.
            serverAddress = InetAddress.getByName(config.curdev.m_ip);
            packet = new DatagramPacket(buff, buff.length,serverAddress,8888);
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
	}

	public void run() {

		// Must run before the Handler is built so that the Handler binds to this thread's queue;
		// getHandler returns null until then.
		Looper.prepare();
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {

				case config.PLAY_TONE:
					SendPlayTone();
					break;

				case config.PLAY_MUSIC:
					ControlMusic(1);
					break;

				case config.STOP_MUSIC:
					ControlMusic(0);
					break;

				case config.UDP_SETVOLUME:
					SetUdpVolume();
					break;

				case config.CHECK:
					CheckCache();
					break;

				case config.lightcmd.SET_LIGHT:
					SendSetLight();
					break;

				// HTTP request finished
				case config.lightcmd.SET_PLAYSTATE:
					AnalyPlayState(msg.getData().getInt("code"));
					// Reset after every reply so that a later reply is not read with the previous
					// request's control value.
					CONTROL_TYPE = 0xff;
					break;

				default:
					break;
				}
			}
		};
		Looper.loop();
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	private void SendPlayTone() {

		  // Each command is ASCII text: a two-character type, sixteen '0' characters, then JSON
		  // with the device id and the tone index of the rule being edited.
		  String str =String.format("BB0000000000000000{\"sn\":\"%s\",\"spk\":%d,\"delay\":10}",config.curdev.m_id,config.sp_newrule.spk);
		  System.out.println(str);
		  byte [] cmd = str.getBytes();
		 
		  
		  try {
				packet.setData(cmd);
				packet.setLength(cmd.length);
				// The address is looked up again on each send, so a change to config.curdev takes
				// effect without a new thread.
				serverAddress = InetAddress.getByName(config.curdev.m_ip);
				packet.setAddress(serverAddress);
				cmdSocket.send(packet);
			} catch (IOException e) {
				e.printStackTrace();
			}
		
	}

	private void StartMusic() {
	}

	private void CheckCache() {
      
		String str = "BC0000000000000000";
		byte [] cmd = str.getBytes();
		packet.setData(cmd);
		packet.setLength(cmd.length);
		
		byte [] recdata = new byte[20];
		DatagramPacket rcpacket = new DatagramPacket(recdata, recdata.length);
		
		
		try {
			serverAddress = InetAddress.getByName(config.curdev.m_ip);
			packet.setAddress(serverAddress);
			cmdSocket.send(packet);
			// Reads until byte 1 of a reply is 'C' and drops any other datagram; a 3 s wait with
			// no data leaves through the catch.
			do {
				cmdSocket.receive(rcpacket);
			} while (recdata[1] != 'C');

			System.out.printf("rec:%d delay=%d\n", recdata[18],config.delaytime);

		} catch (IOException e) {
			System.out.println("11111111111111 timeout");
			e.printStackTrace();
		}
       
	}

	private void ControlMusic(int ctrlType) {
        String str =String.format("BF0000000000000000{\"type\":0,\"control\":%d,\"url\":\"\",\"multicast\":\"%s\"}",ctrlType,config.multicastIP);
		
		byte[] cmd = str.getBytes();
		
		// App state and the PLAY_STOP/PLAY_START notification are updated before sending, whether
		// or not the send succeeds.
		if(ctrlType == 0){
			config.isPlaying = false;
			config.AppHandler.sendEmptyMessage(config.PLAY_STOP);
		}
		else if(ctrlType == 1 ){
			config.AppHandler.sendEmptyMessage(config.PLAY_START);
		}
		
		try {
			System.out.printf("send ip=%s type=%d\n",config.broadcastIP,ctrlType);
			packet.setData(cmd);
			packet.setLength(cmd.length);
			System.out.printf("send play cmd=%d\n", ctrlType);
			serverAddress = InetAddress.getByName(config.curdev.m_ip);  
			packet.setAddress(serverAddress);  
			// The same datagram goes out twice, and no reply is read.
			cmdSocket.send(packet);
			cmdSocket.send(packet);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void rePlay() {

		// Set before the request so that the reply, which comes back to this thread's handler as
		// SET_PLAYSTATE, is treated as a stop.
		CONTROL_TYPE = 0;
		String str = String.format("{\"type\":0,\"control\":%d,\"url\":\"\"}",
				CONTROL_TYPE);
		config.SendHttp(handler, config.lightcmd.SET_PLAYSTATE, str, config.curdev.m_url);
	}

	private void AnalyPlayState(int code) {

		// On failure only PLAY_FAILED is sent; isPlaying and the play threads are left as they
		// were.
		if (code == config.RESULT_FAILED) {
			config.muHandler.sendEmptyMessage(config.PLAY_FAILED);
		} else {

			if (CONTROL_TYPE == 1) {
				
				if (code == config.RESULT_OK){
					// play success, seek to the beginning
					config.music.filepos = 0;
					config.music.filesec = 0;
				}
				config.isPlaying = true;
                
                // Starts one MusicPlayThread for each config.sp entry, stored at the same index in
                // config.playThread, with that speaker's IP.
                for(int i=0;i<config.sp.size();i++){
                	
                	config.playThread[i] = new MusicPlayThread(i,config.sp.get(i).m_ip);
                	config.playThread[i].start();
                }
                config.AppHandler.sendEmptyMessage(config.PLAY_START);
			} else {

				config.isPlaying = false;
				config.AppHandler.sendEmptyMessage(config.PLAY_STOP);
				// Only an explicit stop (0) queues StartMusic on this thread after 2000 ms; with
				// 0xff (nothing pending) the state is just set to stopped.
				if (CONTROL_TYPE == 0) {
					
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {

							StartMusic();
						}
					}, 2000);
				}
				
				// Interrupts the threads at the indices of the current speaker list and skips null
				// slots.
				for(int i=0;i<config.sp.size();i++){
					if (config.playThread[i] != null)
						config.playThread[i].interrupt();
                }
			}
		}
	}

	public void SetUdpVolume() {

		String str = String.format("BE0000000000000000{\"volume\":%d}",config.light.curVolume);
		byte [] cmd = str.getBytes();
		try {
			packet.setData( cmd);
			packet.setLength(cmd.length);
			
			// In all-play mode each speaker in config.sp gets the same packet in turn; because the
			// catch is outside the loop, an exception stops the sends to the rest.
			if(config.allplay){
				for(int i=0;i<config.sp.size();i++){
					serverAddress = InetAddress.getByName(config.sp.get(i).m_ip);
					packet.setAddress(serverAddress);
					cmdSocket.send(packet);
				}
			}
			else {
				serverAddress = InetAddress.getByName(config.curdev.m_ip);
				packet.setAddress(serverAddress);
				cmdSocket.send(packet);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* UDP command to set the light */
	
	public void SendSetLight() {
      
		// Splits the ARGB colour into channels of 0–255; for example, 0xFF336699 gives r=51,
		// g=102, b=153.
		String str = String.format("B90000000000000000{\"ledid\":\"80000000\",\"mode\":0,\"r\":%d,\"g\":%d,\"b\":%d,\"br\":%d}",Color.red(config.light.color),Color.green(config.light.color),Color.blue(config.light.color),config.light.br);
		byte [] cmd = str.getBytes();
	
		try {
			serverAddress = InetAddress.getByName(config.curdev.m_ip);
			packet.setAddress(serverAddress);
			packet.setData(cmd);
			packet.setLength(cmd.length);
			cmdSocket.send(packet);
			System.out.printf("send udp color=%x br = %d\n",  config.light.color, config.light.br);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	

	public void PlayRadio() {

		String jsoncmd = String.format("{\"url\":\"%s\"}",
				config.radiolist.get(config.music.musicitem).url);
		System.out.printf("send %s\n", jsoncmd);
		// Layout is a 16-byte header, with only the first two bytes set and the rest zero,
		// followed by the JSON. For example, 20 JSON bytes give a 36-byte packet, sent to the
		// current device.
		byte[] m_cmd = new byte[jsoncmd.getBytes().length + 16];
		m_cmd[0] = 0x32;
		m_cmd[1] = 0x37;
		// Copies the JSON bytes, in the platform default charset, into the buffer from offset 16
		// on.
		for (int i = 0; i < jsoncmd.getBytes().length; i++) {
			m_cmd[i + 16] = jsoncmd.getBytes()[i];
		}
		packet.setData(m_cmd);
		packet.setLength(m_cmd.length);
		try {
			serverAddress = InetAddress.getByName(config.curdev.m_ip);
			packet.setAddress(serverAddress);
			cmdSocket.send(packet);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
