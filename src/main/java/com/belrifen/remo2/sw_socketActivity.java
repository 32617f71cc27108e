/*
 * Lists the ports of config.curdev with their on/off state, names and pictures, and carries out
 * what the rows ask for. MySocketView posts row actions to mHandler: toggle, timer, rename and
 * picture. The same handler receives the device replies sent through config.SendHttp. Switch
 * states are read on resume, after a successful toggle and after another device is chosen, and the
 * rows draw from config.port_switch. A rename is staged in nameport and portname until the device
 * confirms it. Pictures are saved locally per device and port and listed in config.SocketPic.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Socket tab of sw_mainActivity: one MySocketView row per port of config.curdev. The switch states
 * are read from the device into config.port_switch; the rows post CONFIG_SWITCH to CONFIG_PIC with
 * config.cur_port (1-based) already set.
 */
public class sw_socketActivity extends Activity {
	private ListView myList;
	private TextView devname;
	private MySocketView adapter;
	/** Port and name of the last rename, applied when the device's reply arrives. */
	private int nameport = 0;
	private String portname = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sw_socket);
		myList = (ListView) findViewById(R.id.socketlist);
		devname = (TextView) findViewById(R.id.choosedev);
		adapter = new MySocketView(this, mHandler);
		myList.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With no devices, config.curdev is not read and nothing is sent.
		if (config.sw.size() == 0)
			return;
		UpdateView();
		GetSwitch();
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case config.CONFIG_SWITCH:
				SetSwitch();
				break;
			case config.CONFIG_TIMER:
				Intent intent = new Intent();
				intent.setClass(sw_socketActivity.this, sw_timerActivity.class);
				startActivity(intent);
				break;
			case config.CONFIG_LIST:
				OnPortName();
				break;
			case config.CONFIG_PIC:
				OnPortPic();
				break;
			case config.INITDEVLIST:
				UpdateView();
				break;
			case config.cmd.GET_SWITCH:
				AnalySwitch(msg.getData().getInt("code"), msg.getData().getString("response"));
				break;
			case config.cmd.CTRL_SWITCH:
				AnalyCtrlSwitch(msg.getData().getInt("code"));
				break;
			case config.cmd.CTRL_NAME:
				AnalyName(msg.getData().getInt("code"));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Reloads the pictures saved for config.curdev (config.SaveSocketPic writes them under its id)
	 * and redraws the header and the rows.
	 */
	private void UpdateView() {
		// Every slot is reset to "null" first, so a device with no saved pictures does not keep
		// the previous device's ones.
		for (int i = 0; i < config.SocketPic.length; i++)
			config.SocketPic[i] = "null";
		// The saved value is a JSON array of paths keyed by the device id. An empty value leaves
		// every slot "null".
		String str = config.sharedPreferences.getString(config.curdev.m_id, "");
		if (str.length() > 0) {
			try {
				JSONArray array = new JSONArray(str);
				for (int i = 0; i < array.length() && i < config.SocketPic.length; i++)
					config.SocketPic[i] = array.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		devname.setText(config.curdev.m_name);
		adapter.notifyDataSetChanged();
	}

	private void ShowFailed() {
		Toast toast = Toast.makeText(this, getString(R.string.failed), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private void GetSwitch() {
		String str = String.format("{\"sn\":\"%s\"}", config.curdev.m_id);
		config.SendHttp(mHandler, config.cmd.GET_SWITCH, str, config.curdev.m_url);
	}

	/**
	 * The reply's "Status" holds one state per port, port 1 first: 0 off, 1 on, 2 as MySocketView
	 * shows with proview.
	 */
	private void AnalySwitch(int code, String m_Array) {
		if (code != config.RESULT_OK) {
			ShowFailed();
			return;
		}
		try {
			JSONArray array = new JSONObject(m_Array).getJSONArray("Status");
			// At most config.port_switch.length states are copied. Ports beyond the reply keep
			// their old state.
			for (int i = 0; i < array.length() && i < config.port_switch.length; i++)
				config.port_switch[i] = array.getInt(i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Turns config.cur_port off when it is on, and on otherwise. The fields are the ones
	 * AppCtrlActivity.AnalyGeoFence sends, with "sn" for the device.
	 */
	private void SetSwitch() {
		int swport = config.cur_port;
		// cur_port is 1-based, hence the -1. Only state 1 counts as on, so a port in state 0 or 2
		// is switched on. Example: port 3 in state 1 sends Num "3" and Status "0".
		int swstate = (config.port_switch[swport - 1] == 1) ? 0 : 1;
		String str = String.format("{\"sn\":\"%s\",\"Num\":\"%d\",\"Status\":\"%d\"}",
				config.curdev.m_id, swport, swstate);
		config.SendHttp(mHandler, config.cmd.CTRL_SWITCH, str, config.curdev.m_url);
	}

	private void AnalyCtrlSwitch(int code) {
		// Nothing changes locally on success; the states are read back from the device, and that
		// reply redraws the rows.
		if (code == config.RESULT_OK) {
			GetSwitch();
			return;
		}
		ShowFailed();
		// Redraws, so the toggle goes back to the state the device has.
		adapter.notifyDataSetChanged();
	}

	/**
	 * A single-port device shows the device name in its row, so renaming that row renames the
	 * device (port 0, as setActivity sends it).
	 */
	private void OnPortName() {
		// Holds 0 for the device itself, otherwise the 1-based port.
		final int port = (config.curdev.m_num == 1) ? 0 : config.cur_port;
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.name))
				.setIcon(android.R.drawable.ic_dialog_info);
		final EditText ledit = new EditText(this);
		builder.setView(ledit).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SetName(port, ledit.getText().toString());
			}
		}).setNegativeButton(getString(R.string.cancel), null).show();
		// Filled in after show(), with the cursor placed after the old name.
		ledit.setText((port == 0) ? config.curdev.m_name : config.curdev.pname[port - 1]);
		ledit.setSelection(ledit.getText().length());
	}

	private void SetName(int port, String name) {
		// An empty name is refused before anything is sent.
		if (name.length() == 0) {
			Toast toast = Toast.makeText(this, getString(R.string.nameisempty), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		nameport = port;
		portname = name;
		// Backslashes are escaped before quotes, so the backslashes added for quotes are not
		// doubled. Example: the name a"b is sent as a\"b.
		String str = String.format("{\"sn\":\"%s\",\"port\":%d,\"name\":\"%s\"}", config.curdev.m_id, port,
				name.replace("\\", "\\\\").replace("\"", "\\\""));
		config.SendHttp(mHandler, config.cmd.CTRL_NAME, str, config.curdev.m_url);
	}

	private void AnalyName(int code) {
		if (code != config.RESULT_OK) {
			ShowFailed();
			return;
		}
		// Renaming port 0 renames the device: curdev, its entry in config.sw, its row in the
		// device list, the header, and pname[0].
		if (nameport == 0) {
			config.curdev.m_name = config.sw.get(config.cur_sw).m_name = portname;
			config.curdev.pname[0] = portname;
			config.sw_listItem.get(config.cur_sw).put("ItemTitle", portname);
			config.sw_listItemAdapter.notifyDataSetChanged();
			devname.setText(portname);
		} else {
			config.curdev.pname[nameport - 1] = portname;
		}
		adapter.notifyDataSetChanged();
	}

	private void OnPortPic() {
		// Request code 1 is the one onActivityResult matches.
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, 1);
	}

	/**
	 * The chosen picture is stored as a PicFix-square JPEG in the app's files, one file per device
	 * and port, and its path goes to config.SocketPic.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			// Example: device id X and port 2 give <files dir>/X_2.jpg, so a new picture for the
			// same port overwrites the old file.
			String path = String.format("%s/%s_%d.jpg", getFilesDir().getAbsolutePath(),
					config.curdev.m_id, config.cur_port);
			if (SavePic(data.getData(), path)) {
				config.SocketPic[config.cur_port - 1] = path;
				// Stores the list under the device id, where UpdateView reads it back.
				config.SaveSocketPic();
				adapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean SavePic(Uri uri, String path) {
		try {
			// Decoded at a power-of-two reduction that still leaves at least PicFix pixels a side.
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// The first pass reads only the size, so the full image is not loaded just to choose
			// the reduction.
			opt.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opt);
			in.close();
			opt.inSampleSize = 1;
			// Example, if PicFix were 200: a 4000x3000 image passes at sizes 1, 2 and 4, then
			// stops at 8 because 3000/16 is 187. It decodes at about 500x375.
			while (opt.outWidth / (opt.inSampleSize * 2) >= config.PicFix
					&& opt.outHeight / (opt.inSampleSize * 2) >= config.PicFix)
				opt.inSampleSize *= 2;
			opt.inJustDecodeBounds = false;
			in = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, opt);
			in.close();
			// Null when the content cannot be decoded as an image.
			if (bitmap == null)
				return false;
			// Scaled to an exact PicFix square, so a non-square picture is stretched, not cropped.
			Bitmap pic = Bitmap.createScaledBitmap(bitmap, config.PicFix, config.PicFix, true);
			FileOutputStream out = new FileOutputStream(path);
			pic.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Shows the shared device list in a dialog. Picking a row makes that device current, stores it
	 * through config.saveswid and reloads this screen for it.
	 */
	public void OnSelDev(View v) {
		AlertDialog.Builder listDlg = new AlertDialog.Builder(this);
		final LayoutInflater factory = getLayoutInflater();
		final View listview = factory.inflate(R.layout.devlist, null);
		ListView myListView = (ListView) listview.findViewById(R.id.devlistview);
		myListView.setAdapter(config.sw_listItemAdapter);
		listDlg.setView(listview);
		final AlertDialog dlg = listDlg.show();
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				config.cur_sw = position;
				config.curdev = config.sw.get(config.cur_sw);
				dlg.dismiss();
				config.saveswid(config.curdev.m_id);
				// The old device's states are not shown for the new one while its reply is awaited.
				for (int i = 0; i < config.port_switch.length; i++)
					config.port_switch[i] = 0;
				UpdateView();
				GetSwitch();
			}
		});
	}

	public void OnHome(View v) {
		finish();
	}
}
