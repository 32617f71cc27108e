/*
 * Advances music playback by one step for each "repeating" broadcast while config.isPlaying is
 * true. While filesec is within config.music.musiclen it sends PLAY_SECOND to muHandler, and past
 * that it sends REPLAY_MUSIC. Both messages are skipped when muHandler is null, but filesec still
 * advances.
 */
package com.belrifen.remo2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//设置延时时间处理类
public class alarmreceiver extends BroadcastReceiver {
	public static int data;

	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equalsIgnoreCase("repeating")
				&& config.isPlaying == true) {
			config.music.filesec++;
			if (config.music.filesec<=config.music.musiclen) {
				if (config.muHandler!=null)
					config.muHandler.sendEmptyMessage(config.PLAY_SECOND);
				// Every tenth step while within the track sends CHECK to the control thread.
				if ((config.music.filesec%10)==0) {
					config.ctrlThread.getHandler().sendEmptyMessage(config.CHECK);
				}
			}
			else {
				if (config.muHandler!=null)
					config.muHandler.sendEmptyMessage(config.REPLAY_MUSIC);
			}
		}
	}
}
