/*
 * Samples the microphone as 8 kHz mono 16-bit PCM on its own thread and turns each buffer's
 * loudness into a level from 1 to 10. The level picks a colour between a quiet and a loud colour,
 * plus a brightness. Each result is written into the shared config.light, and ctrlThread is told
 * to apply it. Messages 1 and 2 sent to getHandler(), or a call to pause(), switch sampling on and
 * off through the volatile isRun flag.
 */
package com.belrifen.remo2;

import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class sp_danceMusic extends Thread{

	private static int SAMPLE_RATE_IN_HZ = 8000;
	private Handler handler = null;
	
	// colour reached at the loudest level
	private int r2 = 255;
	private int g2 = 0;
	private int b2 = 0;
	
	// colour at the quietest level
	private int r1 = 200;
	private int g1 = 180;
	private int b1 = 200;
	
	private int c1 = Color.rgb(r1, g1, b1);
	private int c2 = Color.rgb(r2, g2, b2);
	
	/**
	 * Per-level step for each channel, using integer division: (255-200)/10 = 5, (0-180)/10 = -18,
	 * (0-200)/10 = -20.
	 */
	private int cr = (r2-r1)/10;
	private int cg = (g2-g1)/10;
	private int cb = (b2-b1)/10;
	
	private int r=0;
	private int g=0;
	private int b=0;
	private int br=100;
	private int savelevel = 0;

    private int level = 0;
    private volatile boolean isRun = false;
    
	private int bs = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, 
			AudioFormat.CHANNEL_CONFIGURATION_MONO,
			AudioFormat.ENCODING_PCM_16BIT);
	private AudioRecord ar = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ, 
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bs);
	
	public Handler getHandler() {
        return handler;
    }
	
	@Override
	public void run() {
		Looper.prepare();
        byte[] buffer = new byte[bs];
		super.run();
        // While isRun is false, the recorder is started, left for a second and stopped again, so
        // sampling resumes within about a second of being switched on.
        while(true)
        {
	        ar.startRecording();
	
	        while(isRun)
	        {
		        ar.read(buffer, 0, bs);
		       
		        // average amplitude of the 16-bit little-endian samples, by their high bytes
		        int t = 0;
		        // Odd indices hold each sample's high byte, so the sum of their absolute values
		        // divided by the sample count gives a coarse mean amplitude.
		        for(int i = 1; i < buffer.length; i += 2)
		        {
		        	t+=Math.abs(buffer[i]);
		        }
		        t/=(buffer.length/2);
		        // Example: t of 30 or less gives level 1, t = 34 gives 7, and t of 37 or more
		        // gives 10.
		        if(t<=30)
		        	level = 1;
		        else if(t>=38)
		        	level = 10;
		        else
		        	level = t-30+3;
		        // Level 1 gives rgb(205,162,180) with brightness 20, and level 10 gives
		        // rgb(250,0,0) with brightness 200.
		        r = r1+cr*level;
		        g = g1+cg*level;
		        b = b1+cb*level;
		        br = level*20;
		        savelevel = level;
		        
		        SetLight();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

	        }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
	        ar.stop();
        } 
	}
	
	private void SetLight(){
		config.light.color = Color.rgb(r, g, b);
		config.light.br = br;
		// The colour is handed over through the shared config.light. SET_LIGHT tells ctrlThread
		// to apply it.
		config.ctrlThread.getHandler().sendEmptyMessage(config.lightcmd.SET_LIGHT);
	}
	
	public sp_danceMusic(){
		handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                
    			case 1:
    			isRun = true;
    			break;
    			
    			case 2:
    			isRun = false;
    			break;
    			
    			default:
    			break;
                }
            }
		};
	}
	
	public void pause(){
		isRun = false;
	}
	
	@Override
	public void start(){
		if(isRun == false){
			super.start();
		}
	}
}
