/*
 * Streams the shared audio bytes in config.buffer to one address over TCP, starting at
 * config.music.filepos. It sends chunks of config.MAX_PACKET with config.delaytime milliseconds
 * between them. run retries PlayNewFile until a pass ends without error, four passes in a row have
 * failed, or config.isPlaying turns false. The constructor sets that shared flag. When run exits,
 * the thread clears its own slot in config.playThread.
 */
package com.belrifen.remo2;

import android.os.Handler;
import android.os.Message;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class MusicPlayThread extends Thread{
	private int oId;
	private int STREAM_PORT = 12345;
	private String oIP;
	private int failed_times = 0;
	@Override
	public void run() {
		super.run();
		System.out.println("new play");
		// failed_times counts consecutive failed passes. PlayNewFile resets it to 0 just before
		// each chunk and raises it on an exception, so a clean pass breaks out and the fourth
		// failure in a row sends PLAY_STOP.
		while(config.isPlaying&&failed_times>=0){
			PlayNewFile();
			if(failed_times ==0){
				break;
			}else if(failed_times>=4){
				config.muHandler.sendEmptyMessage(config.PLAY_STOP);
				break;
			}
		}
		config.playThread[oId] = null;
	}
	public void PlayNewFile(){
		System.out.println("1111111111111111111111111111111111111111111");
		DataOutputStream out = null;
		int Len = config.buffer.length;
		int filepos = config.music.filepos;
		try {
			System.out.printf("delaytime=%d\n",config.delaytime);
			Socket s = new Socket();
			InetSocketAddress isa = new InetSocketAddress(oIP,STREAM_PORT);  
			s.connect(isa,3000);
			if(s.isConnected()){
		        out = new DataOutputStream(s.getOutputStream());  
		        System.out.println("socket connect successful");
			}else{
				System.out.println("socket connect failed!");
			}     
			
	        while (filepos < Len && config.isPlaying) {  
	            int leftBuffer = Len - filepos;
	            failed_times = 0;

	            Thread.sleep(config.delaytime);

	        	            
		        // Example: with Len 1000, filepos 900 and a MAX_PACKET of 256, only 100 bytes
		        // remain, so leftBuffer is written and filepos reaches Len, ending the loop.
		        if (config.MAX_PACKET + filepos > Len) {  
		            out.write(config.buffer, filepos, leftBuffer);
		            out.flush();
		            filepos += leftBuffer;  
		        }else {
		        		            		        	
		        	out.write(config.buffer, filepos, config.MAX_PACKET);
		            out.flush();
		            filepos += config.MAX_PACKET;
		        }  

	            // Only the thread with oId 0 writes its progress back to the shared position.
	            if (oId == 0) {
	                config.music.filepos = filepos;
	            }  
	        }
	        s.close();
	        System.out.println("000000000000000000000000000");
		}catch (IOException e) {  
			System.out.println("1111111111111111111 Exception send error ");
			config.muHandler.sendEmptyMessage(config.PLAY_STOP);
			config.isPlaying = false;
			failed_times ++;
			e.printStackTrace();
		}catch (Exception e) {
			System.out.println("222222222222222222222 Exception send error ");
			failed_times ++;
			e.printStackTrace();
		}
		System.out.println("+++++++++++++Thread End+++++++++++++++++++++++++++++");
	    // Resets the shared position from the elapsed seconds: filesec 30 of a musiclen of 300
	    // with Len 1000000 gives 100000. musiclen must be nonzero, and this line runs after every
	    // pass, failed or not.
	    config.music.filepos = (config.music.filesec * Len) / config.music.musiclen;
	    try {
			sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	} 
	private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	switch(msg.what)
        	{
        	case 0:
 
        		break;
        	default:
        		break;
        	}
        }
	};
	public MusicPlayThread(int id,String mIP) {  
	         oIP = mIP;
	         oId = id;
	         config.isPlaying = true;
	}
}
