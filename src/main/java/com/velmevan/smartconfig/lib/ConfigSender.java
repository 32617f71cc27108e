/*
 * Calls must come in order: init opens the socket and sets the target, start begins listening,
 * send works only while listening, stop ends listening, and release closes the socket. The socket
 * and the listener field are read by the sending thread, the listener thread and the UI thread,
 * hence volatile. Swapping or clearing the listener field is the only stop signal the listener
 * thread obeys.
 */
package com.velmevan.smartconfig.lib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * Sends the setup packets as UDP broadcasts to broadcastIp:PORT, from a socket bound to
 * LISTEN_PORT. A device that has joined the network answers with a datagram to LISTEN_PORT whose
 * text is its MAC address; each answer goes to the activity's handler as
 * ConfigHandler.DEVICE_FOUND. Sending and listening run between start and stop.
 */
final class ConfigSender {
	static final int PORT = 7001;
	static final int LISTEN_PORT = 7002;

	private final SmartConfigActivity activity;
	private volatile DatagramSocket socket;
	private volatile InetAddress target;
	/** The running listener; null while stopped. */
	private volatile Thread listener;

	ConfigSender(SmartConfigActivity activity) {
		this.activity = activity;
	}

	/**
	 * Takes the broadcast address refreshSsid has just read, and opens the socket unless it is
	 * already open.
	 */
	void init() {
		try {
			target = InetAddress.getByName(activity.broadcastIp);
			if (socket == null) {
				// Created unbound so that setReuseAddress can take effect, which it does only
				// before bind.
				DatagramSocket s = new DatagramSocket(null);
				s.setReuseAddress(true);
				s.setBroadcast(true);
				// A one-second receive timeout lets the listener thread see a changed listener
				// field at least once a second.
				s.setSoTimeout(1000);
				try {
					s.bind(new InetSocketAddress(LISTEN_PORT));
				} catch (IOException e) {
					// On a failed bind the new socket is closed and socket stays null, so start
					// and send then do nothing.
					s.close();
					throw e;
				}
				socket = s;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void start() {
		// Does nothing if already listening or if init failed to open the socket.
		if (listener != null || socket == null)
			return;
		// A local copy is captured; after release closes that socket, receive throws IOException
		// and the loop breaks.
		final DatagramSocket s = socket;
		listener = new Thread() {
			public void run() {
				// Answers longer than 256 bytes are cut to 256; the buffer is reused for every
				// packet.
				byte[] buf = new byte[256];
				// Each thread checks that it is still the current listener, so after stop and a
				// new start the old thread exits on its next timeout or packet instead of
				// reporting twice.
				while (listener == this) {
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					try {
						s.receive(packet);
					} catch (SocketTimeoutException e) {
						continue;
					} catch (IOException e) {
						// release closed the socket
						break;
					}
					Handler handler = activity.getHandler();
					// Rechecked after receive, so a packet that arrives after stop is dropped
					// rather than reported.
					if (handler == null || listener != this)
						continue;
					Message msg = handler.obtainMessage(ConfigHandler.DEVICE_FOUND);
					Bundle bundle = new Bundle();
					bundle.putString("ip", packet.getAddress().getHostAddress());
					// The payload is decoded with the default charset and trimmed of surrounding
					// whitespace and padding.
					bundle.putString("mac", new String(packet.getData(), 0, packet.getLength()).trim());
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}
		};
		listener.start();
	}

	/**
	 * Ends listening; packets a ConfigSenderThread still sends are dropped until start.
	 */
	void stop() {
		// The socket stays open for a later start; only release closes it.
		listener = null;
	}

	void release() {
		DatagramSocket s = socket;
		socket = null;
		if (s != null)
			s.close();
	}

	/**
	 * Only the length of data counts: one broadcast packet of data.length bytes.
	 */
	void send(byte[] data) {
		DatagramSocket s = socket;
		if (listener == null || s == null)
			return;
		try {
			// A failed send is only logged, so one lost packet does not stop the thread that calls
			// send.
			s.send(new DatagramPacket(data, data.length, target, PORT));
		} catch (IOException e) {
			Log.e(activity.logTag, "send: " + e);
		}
	}
}
