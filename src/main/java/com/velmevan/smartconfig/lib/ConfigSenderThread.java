/*
 * Broadcasts the Wi-Fi password held by the owning SmartConfigActivity through its configSender.
 * Each value is carried only in the length of a packet built by fillBytes, since the bytes
 * themselves are constant. A long run of preamble packets comes first. Then, groupRepeats times,
 * the framed password codes are sent, followed by a length-based checksum, with the activity's
 * delay fields spacing the sends.
 */
package com.velmevan.smartconfig.lib;

import android.util.Log;

final class ConfigSenderThread extends Thread {
	 final ConnectClickListener connectClickListener;

	ConfigSenderThread(ConnectClickListener connectClickListener) {
		this.connectClickListener = connectClickListener;
	}

	public final void run() {
		SmartConfigActivity activity = connectClickListener.activity;
		

		byte[] preambleBs = SmartConfigActivity.fillBytes(activity.preambleLength);
		for (int i = 1; i <= activity.repeatCount; i++) {
			activity.configSender.send(preambleBs);
			try {
				Thread.sleep(activity.preambleDelay);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}

		String pwd = activity.pwd;

		// The frame is start marker 89, then each character code plus 76, then 86 as the end
		// marker; the password ab gives 89, 173, 174, 86.
		int startMarker = 89;
		int[] pwdCodes = new int[pwd.length() + 2];
		pwdCodes[0] = startMarker;

		int k = 1;
		for (int j = 0; j < pwd.length(); j++) {
			char c = pwd.charAt(j);
			pwdCodes[k++] = c + 76;
		}
		pwdCodes[pwdCodes.length-1] = startMarker - 3;
	

		for (int groupI = 1; groupI <= activity.groupRepeats; groupI++) {

			for (int i = 0; i < pwdCodes.length; i++) {

				// Each marker is sent three times and each code once. Every send is followed by a
				// gapDelay pause, and each item gets one more pause after its sends.
				int itemRepeat = (i == 0 || i == pwdCodes.length - 1) ? 3 : 1;
				for (int j = 1; j <= itemRepeat; j++) {
					activity.configSender.send(SmartConfigActivity.fillBytes(pwdCodes[i]));
					if (i != pwdCodes.length) {
						try {
							Thread.sleep(activity.gapDelay);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}

				}

				if (i != pwdCodes.length) {
					try {
						Thread.sleep(activity.gapDelay);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}
			try {
				Thread.sleep(activity.groupDelay);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// Depends only on the password length: 8 characters give 340.
			int checksum = pwd.length() + 256 + 76;
			Log.i(activity.logTag, "checksum:" + checksum);

			for (int i = 1; i <= 3; i++) {
				activity.configSender.send(SmartConfigActivity.fillBytes(checksum));
				if (i < 3) {
					try {
						Thread.sleep(activity.gapDelay);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}
			
			
			try {
				Thread.sleep(activity.checksumDelay);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

		}

	}
}
