/*
 * Shows the tracks in config.musiclist. Tapping a row opens sp_musicplayer for a local device,
 * long-pressing offers deletion from the music table and from both lists, and refreshing rebuilds
 * everything from MediaStore. listItem mirrors config.musiclist index for index, and every edit
 * applies to both before the adapter is notified. The selected track, its length and the play mode
 * live in config.music, which the player screen shares.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class sp_musicActivity extends Activity {
	private ListView myList;
	/**
	 * Row i holds the name and artist of config.musiclist entry i.
	 */
	ArrayList<HashMap<String, Object>> listItem;
	private MySimpleAdapter listItemAdapter;
	CheckBox allcheck;

	@Override
	protected void onResume() {
		// Catches list changes made while this screen was away and syncs the checkbox with the
		// shared allplay flag.
		listItemAdapter.notifyDataSetChanged();
		allcheck.setChecked(config.allplay);
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sp_music);
		myList = (ListView) findViewById(R.id.listmusic);
		allcheck = (CheckBox) findViewById(R.id.allcheck);
		listItem = new ArrayList<HashMap<String, Object>>();
		// Built once here, so later changes to musiclist reach the screen only through AnalyMenu
		// or UpdateList.
		for (int i = 0; i < config.musiclist.size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("name", config.musiclist.get(i).name);
			map.put("artist", config.musiclist.get(i).artist);
			listItem.add(map);
		}
		listItemAdapter = new MySimpleAdapter(this, listItem,
				R.layout.sp_musicitem, new String[] { "name", "artist" }, new int[] {
		R.id.ruletitle, R.id.ruletext },2);
		myList.setAdapter(listItemAdapter);
		myList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Remote devices only get a toast, and the player is not opened.
				if (!config.sp.get(config.cur_sp).isLocal) {
					Toast toast = Toast.makeText(getApplicationContext(),
							getString(R.string.nosupportremote),
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					// ISNEW is false only when the tapped row is already the current track.
					// musiclen is in seconds, so a stored duration of 185000 gives 185.
					config.music.musicmode = 1;
					boolean isNew;
					if (config.music.musicitem == arg2) {
						isNew = false;
					} else {
						isNew = true;
					}

					config.music.musicitem = arg2;
					config.music.musiclen = config.musiclist
							.get(config.music.musicitem).duration / 1000;
					Intent intent = new Intent();
					intent.putExtra("ISNEW", isNew);
					intent.setClass(sp_musicActivity.this,
							sp_musicplayer.class);
					startActivity(intent);
				}
			}
		});

		// Returning true consumes the long press, so it does not also fire as a click.
		myList.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				AnalyMenu(arg2);
				return true;
			}
		});
	}

	private void AnalyMenu(final int item) {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.edit))
				.setItems(
						new String[] {
								getString(R.string.delete),},
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Delete is the only entry, at index 0, and Cancel comes from the
								// negative button.
								if (which == 0) {
									SQLiteDatabase database = SQLiteDatabase
											.openOrCreateDatabase(DBManager.DB_PATH
													+ "/" + "remodate.db", null);
									// The row is deleted by path before the list entry goes,
									// because the path is read from musiclist at item.
									database.delete("music", "path=?",
											new String[] { config.musiclist
													.get(item).path });
									database.close();
									// Both lists lose the same index, which keeps them aligned.
									config.musiclist.remove(item);
									System.out.printf("remove = %d\n", item);
									listItem.remove(item);
									listItemAdapter.notifyDataSetChanged();
									// Keeps musicitem on the same track after the shift. Removing
									// index 2 while item 5 is current makes it 4. Removing the
									// current track while it plays sends PLAY_STOP to the player
									// handler.
									if (item < config.music.musicitem) {
										config.music.musicitem--;
									} else if (item == config.music.musicitem) {
										// the removed track is the one playing
										if (config.isPlaying
												&& config.muHandler != null) {
											config.muHandler
													.sendEmptyMessage(config.PLAY_STOP);
										}
									}
								}

								dialog.dismiss();
							}
						}).setNegativeButton(getString(R.string.cancel), null)
				.show();
	}

	/**
	 * Copies the checkbox state into config.allplay, which onResume reads back.
	 */
	public void OnAllPlay(View v) {
		config.allplay = allcheck.isChecked();
	}

	/**
	 * Dispatches only GET_LIGHTSTATE, passing its code and response to AnalyIsPlay.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case config.lightcmd.GET_LIGHTSTATE:
				AnalyIsPlay(msg.getData().getInt("code"), msg.getData()
						.getString("response"));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Nothing happens unless code is RESULT_OK. If parsing fails, spkmode keeps its previous value
	 * and the check below still uses it. spkmode 0 opens the player, and any other value shows the
	 * isplay toast.
	 */
	public void AnalyIsPlay(int code, String m_Array) {
		if (code == config.RESULT_OK) {
			try {
				JSONObject m_obj = new JSONObject(m_Array);
				config.light.spkmode = m_obj.getInt("spkmode");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (config.light.spkmode == 0) {
				Intent intent = new Intent();
				intent.setClass(sp_musicActivity.this, sp_musicplayer.class);
				startActivity(intent);
			} else {
				Toast toast = Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.isplay),
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}

	/**
	 * Full rescan. The music table and list are emptied before MediaStore is queried, and the
	 * visible list is rebuilt from what the query returns, so with no audio it is empty too.
	 */
	private void GetRes() {
		String titleTemp = null;
		SQLiteDatabase database = SQLiteDatabase
				.openOrCreateDatabase(DBManager.DB_PATH + "/" + "remodate.db",
						null);
		database.delete("music", null, null);
		config.musiclist.clear();
		// column order: 0 title, 1 duration, 2 artist, 3 id, 4 display name, 5 data
		Cursor mCursor = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.DURATION,
						MediaStore.Audio.Media.ARTIST,
						MediaStore.Audio.Media._ID,
						MediaStore.Audio.Media.DISPLAY_NAME,
						MediaStore.Audio.Media.DATA }, null, null, null);
		// The display name is split at its first '-', so "Artist-Song.mp3" gives artist "Artist"
		// and name "Song.mp3". Without a dash, the ARTIST column and the whole display name are
		// used instead.
		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			do {
				ContentValues values = new ContentValues();
				try {
					titleTemp = new String(mCursor
							.getString(4)
							.getBytes(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String[] showname = new String[2];
				int pos = titleTemp.indexOf("-");
				if (pos == -1) {
					showname[0] = mCursor
							.getString(2);
					showname[1] = mCursor
							.getString(4);
				} else {
					showname[0] = (String) titleTemp.subSequence(0, pos);
					showname[1] = titleTemp.substring(pos + 1);
				}
				values.put("name", showname[1]);
				// Rows with a null duration or one under 10000 ms are skipped. Kept durations have
				// 5000 added, so 200000 is stored as 205000.
				if (mCursor.getString(1) == null) {
				} else if (mCursor
						.getInt(1) < 10000) {
				} else {
					values.put("duration", Integer.toString(mCursor
							.getInt(1) + 5000));
					values.put("artist", showname[0]);
					values.put("path", mCursor
							.getString(5));
					// Only paths containing ".mp3" reach the table and musiclist.
					if ((mCursor
							.getString(5) != null)
							&& (mCursor.getString(
									5)
									.contains(".mp3"))) {

						database.insert("music", null, values);
						config.musicinfo cur = new config.musicinfo();
						cur.name = showname[1];
						cur.duration = mCursor
								.getInt(1) + 5000;
						cur.artist = showname[0];
						cur.path = mCursor
								.getString(5);
						config.musiclist.add(cur);

					}
				}
			} while (mCursor.moveToNext());
		}
		if (mCursor != null)
			mCursor.close();
		database.close();
		System.out.printf("size=%d\n", config.musiclist.size());
		// The selection resets to the first track. musiclen is only updated when at least one
		// track was found.
		config.music.musicitem = 0;
		if (config.musiclist.size() > 0) {
			config.music.musiclen = config.musiclist
					.get(config.music.musicitem).duration / 1000;
		}
		UpdateList();
	}

	/**
	 * Rebuilds listItem from musiclist in the same order and keeps the same adapter, so the index
	 * mapping holds.
	 */
	private void UpdateList() {
		listItem.clear();
		for (int i = 0; i < config.musiclist.size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("name", config.musiclist.get(i).name);
			map.put("artist", config.musiclist.get(i).artist);
			listItem.add(map);
		}

		listItemAdapter.notifyDataSetChanged();
	}

	public void OnHome(View v) {
		finish();
	}

	public void OnRefreshMusic(View v) {
		GetRes();
	}
}
