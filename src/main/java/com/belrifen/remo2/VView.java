/*
 * Plays a UDP video stream, decoded by native code into an on-screen bitmap. PlayVideo starts a
 * worker thread only when nothing is playing; run() calls Decoder, which initialises the decoder,
 * sends "startvideo" to the given host on port 8888 through config.sendSocket, and decodes
 * received packets into config.camPixel until isPlaying turns false. Each decoded frame is copied
 * into VideoBit, and postInvalidate makes onDraw show it on the UI thread. StopVideo only clears
 * the flag; Decoder then sends "stopvideo" and releases the decoder.
 */
package com.belrifen.remo2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public class VView extends View implements Runnable {
	String FileIP;
	public Thread cThread;

	public volatile boolean isPlaying = false;
	public DatagramPacket sendPacket;
	public InetAddress destIPAddress;
	private Handler mHandler = new Handler();
	private Bitmap mBitmap = null;
	Bitmap showbit;
	/**
	 * Wraps config.camPixel, so the native decoder's output is read without copying; it must hold
	 * camwidth*camheight*2 bytes, the RGB_565 size of VideoBit.
	 */
	ByteBuffer buffer = ByteBuffer.wrap(config.camPixel);
	Bitmap VideoBit = Bitmap.createBitmap(config.camwidth, config.camheight,
			Bitmap.Config.RGB_565);

	public VView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);

		for (int i = 0; i < config.camPixel.length; i++) {
			config.camPixel[i] = 0;
		}
	}

	public void PlayVideo(String file, int width, int height) {
		System.out.printf("ip=%s\n", file);
		if (isPlaying == false) {
			isPlaying = true;
			FileIP = file;
			cThread = new Thread(this);
			cThread.start();
		}
	}

	public void StopVideo() {
		isPlaying = false;
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(VideoBit, 0, 0, null);
	}

	public void run() {
		System.out.println("run run run run run");
		if (isPlaying)
			Decoder();
		isPlaying = false;
	}

	public native int InitDecoder(int width, int height);

	public native int UninitDecoder();

	public native int DecoderNal(byte[] in, int insize, byte[] out);

	public void callback_func(int notify_id, int param) {
		System.out.println("notify_id=" + notify_id + ";param=" + param);

	}

	public void Decoder() {
		int readSize = 0;
		int insize = 0;
		InitDecoder(config.camwidth, config.camheight);
		try {
			destIPAddress = InetAddress.getByName(FileIP);
			sendPacket = new DatagramPacket("startvideo".getBytes(),
					"startvideo".getBytes().length, destIPAddress, 8888);
			config.sendSocket.send(sendPacket);
		} catch (Exception e) {
			e.printStackTrace();
			config.sendSocket.close();
		}

		byte[] data = new byte[40 * 1024];
		while (isPlaying) {
			try {
				DatagramPacket p = new DatagramPacket(data, data.length);
				config.sendSocket.receive(p);
				insize = p.getLength();
				// Only packets whose fifth byte is at least 'a' go to the decoder; all others are
				// dropped.
				if (data[4] >= 'a') {
					readSize = DecoderNal(data, insize, config.camPixel);
					if (readSize > 0) {
						// copyPixelsFromBuffer advances the buffer's position, so without rewind
						// the next frame would find too few bytes left.
						buffer.rewind();
						VideoBit.copyPixelsFromBuffer(buffer);
						this.postInvalidate();
					}
				}
			} catch (IOException e) {
				// A timeout waits again; a closed socket would throw at once on every receive.
				if (config.sendSocket.isClosed())
					isPlaying = false;
			}
		}
		System.out.println("uninitdecoder...............\n");
		// Reuses the startvideo packet, so stopvideo goes to the same address and port 8888;
		// there is none when the host lookup failed.
		if (sendPacket != null) {
			sendPacket.setData("stopvideo".getBytes());
			try {
				config.sendSocket.send(sendPacket);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		UninitDecoder();
	}
}
