/*
 * Builds or edits a scene, which is a background picture plus the bulbs in config.BulbArray,
 * stored as a JSON rule string in config.SceneList and the database. onCreate refills BulbArray
 * from the stored rule in edit mode, or with one new light otherwise. A picture comes from the
 * gallery or the camera, goes through a square crop and is copied into the app's files directory.
 * OnBtn then serialises BulbArray in OnSaveScene, which replaces the current scene when editing or
 * appends a new one once a name is entered.
 */
package com.belrifen.remo2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class sp_colorscene extends Activity {
	private ListView lv;
	private Button nextbtn;
	private sp_ZoomScene zoomScene;
	private String pathofpic = null;
	private String newPath = null;
	private boolean isedit = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sp_clrscene);
		
		nextbtn = (Button)findViewById(R.id.nextbtn);
		zoomScene = (sp_ZoomScene)findViewById(R.id.imgscene);
		zoomScene.bringToFront();

		// The EDIT extra chooses between loading config.curScene and starting a new scene.
		isedit = getIntent().getBooleanExtra("EDIT", false);
		nextbtn.setText(getResources().getString(R.string.ok));
		// BulbArray is shared static state, so it is emptied before either branch fills it.
		config.BulbArray.clear();
		if(isedit){
			pathofpic = config.SceneList.get(config.curScene).pic;
			zoomScene.setbkground(pathofpic);
			AnalySceneRule(config.SceneList.get(config.curScene).rule);
		}
		else{
			config.light newle = new config.light();
			config.BulbArray.add(newle);

		}
		// Needs at least one bulb in BulbArray; the marker starts at the first bulb's brightness.
		zoomScene.SetAngle(config.BulbArray.get(0).br);
	}
	public void OnLight(View v)
	{
		// Unlike sp_ZoomView.SetLight, this always posts SET_LIGHT to the control thread, whatever
		// the device.
		config.light.color = Color.rgb(255, 255, 255);
		config.light.br = 200;
		config.ctrlThread.getHandler().sendEmptyMessage(config.lightcmd.SET_LIGHT);		
	}
	private void AnalySceneRule(String m_Array)
	{
		JSONArray bt;
		try {
			bt = new JSONArray(m_Array);
			for(int i=0;i<bt.length();i++) {
				config.light newle = new config.light();
	           JSONObject bpt = bt.getJSONObject(i);
	            newle.m_name = bpt.getString("name");
	            newle.m_id = bpt.getString("id");
	            newle.color = bpt.getInt("color");
	            newle.br = bpt.getInt("br");
	            newle.x = bpt.getInt("x");
	            newle.y= bpt.getInt("y");
	            config.BulbArray.add(newle);
	        }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void startPhotoZoom(Uri uri) {
		// The crop is written to b.jpg on external storage rather than returned in the intent, and
		// it comes back with request code 3; pathofpic keeps that path for the copy.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例，这里设置正方形
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", config.clr_width);
		intent.putExtra("outputY", config.clr_height);
		intent.putExtra("return-data", false);

		pathofpic = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/b.jpg";
		intent.putExtra("output", Uri.fromFile(new File(pathofpic)));
		startActivityForResult(intent, 3);
	}
		
	/**
	 * 保存bitmap
	 *
	 * @param bitmap
	 * @param path
	 */
	public void saveBitmap(Bitmap bitmap, String path) {
		File file = new File(path);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Encodes as JPEG at quality 100.
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
				out.flush();
				out.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 复制单个文件
	 *
	 * @param oldPath
	 *            String 原文件路径
	 * @param newPath
	 *            String 复制后路径
	 */
	public void copyFile(String oldPath, String newPath) {
		try {
			int bytesum = 0;
			int byteread = 0;
			File oldfile = new File(oldPath);
			File file = new File(newPath);
			// A missing source file is skipped; the copy runs in 1444-byte chunks until read
			// returns -1.
			if (oldfile.exists()) { // 文件存在时
				InputStream inStream = new FileInputStream(oldfile); // 读入原文件
				FileOutputStream fs = new FileOutputStream(file);
				byte[] buffer = new byte[1444];
				while ((byteread = inStream.read(buffer)) != -1) {
					bytesum += byteread; // 字节数 文件大小
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
				fs.close();
			}
		} catch (Exception e) {
			System.out.println("copy file error");
			e.printStackTrace();
		}

	}

	public void OnSelectPhoto(View v) {
		// A gallery pick returns with code 1, and a camera capture, written to a.jpg on external
		// storage, returns with code 2; onActivityResult passes both on to the crop.
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.selectpic))
				.setNegativeButton(getString(R.string.local),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent(Intent.ACTION_PICK, null);
								intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
								startActivityForResult(intent, 1);
							}
						})
				.setPositiveButton(getString(R.string.camera),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(
										MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(new File(Environment
												.getExternalStorageDirectory(),
												"a.jpg")));
								startActivityForResult(intent, 2);
							}
						}).show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.printf("resultCode = %d requestCode=%d\n",resultCode,requestCode);
		// Cancelled or failed results are ignored, so the scene keeps its earlier picture.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:
				// 从文件中选择图片
				if (data != null) {
					Uri uri = data.getData();
					startPhotoZoom(uri);
				}
				break;
			case 2:
				// 使用照相机拍照
				File temp = new File(Environment.getExternalStorageDirectory()
						+ "/a.jpg");
				Uri uri = Uri.fromFile(temp);
				startPhotoZoom(uri);
				break;
			case 3:
				// The crop is copied into the app's private files directory under a random number
				// below 1000000, such as files/482913.jpg, and OnSaveScene stores newPath as the
				// scene picture.
				newPath = String.format("%s/%d.jpg", getApplicationContext().getFilesDir().getAbsolutePath(),(int)(Math.random()*1000000));
				copyFile(pathofpic,newPath);
				zoomScene.setbkground(newPath);
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void OnDiscBack(View v)
	{
		finish();
	}
	public void OnBtn(View v)
	{
		config.isModify = true;
		OnSaveScene();
	}
	public void OnBack(View v) {
		finish();

	}
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
		}
	};
	private void OnSaveScene()
	{
		String Rule = "";
		String ruleRt = "";
        // Each object gets a leading comma and the first comma is dropped below, so two bulbs give
        // [{...},{...}]; with no bulbs the rule stays an empty string. The name goes through
        // JSONObject.quote, while the id is placed between quotes as it is.
        for( int i = 0; i < config.BulbArray.size(); i++ )
        {
            config.light bulb = config.BulbArray.get( i );
            Rule  += String.format(",{\"name\":%s,\"id\":\"%s\",\"color\":%d,\"br\":%d,\"x\":%d,\"y\":%d}",
                            JSONObject.quote(config.BulbArray.get( i ).m_name),
                            config.BulbArray.get( i ).m_id,
                            config.BulbArray.get( i ).color,
                            config.BulbArray.get( i ).br,
                            config.BulbArray.get( i ).x,
                            config.BulbArray.get( i ).y);
        }
        if(Rule.length()>0) ruleRt += String.format("[%s]", Rule.substring(1));
        final config.scenestruct newscene = new config.scenestruct();
        // newPath stays null unless a crop finished in this activity.
        newscene.pic = newPath;
        System.out.printf("save--%s\n", newscene.pic);
        newscene.rule = ruleRt;
         
        if(isedit){
         	newscene.name = config.SceneList.get(config.curScene).name;
         	newscene.id = config.SceneList.get(config.curScene).id;
         	// Editing without a new picture keeps the scene's old one; the name and id are carried
         	// over so the entry is replaced in place at curScene.
         	if(newPath == null) newscene.pic = config.SceneList.get(config.curScene).pic;
        	config.SceneList.set(config.curScene, newscene);
        	DBManager.SaveSceneToDB(config.curScene,1);
 			finish();
        }
        else{
        	// A new scene is stored only after a non-empty name is entered; it is appended and
        	// saved at the last index with flag 0, while edits use flag 1.
        	AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.name)).setIcon(android.R.drawable.ic_dialog_info);
 			final EditText ledit = new EditText(this);
 			builder.setView(ledit).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() { 				
 				@Override
 				public void onClick(DialogInterface dialog, int which) {
 					// An empty name adds nothing, and the positive button still closes the dialog.
 					if(!ledit.getText().toString().equals("")) {
 						newscene.name = ledit.getText().toString();
 						dialog.dismiss();
 						config.SceneList.add(newscene);
 						DBManager.SaveSceneToDB(config.SceneList.size()-1,0);
 						finish();
 					}
 				}
 			}).setNegativeButton(getResources().getString(R.string.cancel),null).show();
        }
	}
	/**
	 * True when a bulb in BulbArray has this id, compared ignoring case.
	 */
	private boolean isExist(String address)
	{
		for(int i=0;i<config.BulbArray.size();i++)
		{
			config.light bulb = config.BulbArray.get(i);
			if(address.equalsIgnoreCase(bulb.m_id)) return true;
		}
		return false;
	}
}
