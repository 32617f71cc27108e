/*
 * Copies a bundled SQLite database out of the app's raw resources on first use and opens it, and
 * writes single scene rows held in config.SceneList to its scene table. The instance path calls
 * openDatabase and then closeDatabase. It needs the Context passed to the constructor to read the
 * resource, and it keeps the handle in database. The static save and delete methods skip that
 * handle and open their own connection to the same file on each call, closing it before they
 * return, so they work without a DBManager instance.
 */
package com.belrifen.remo2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DBManager {
		public static final String PACKAGE_NAME = "com.belrifen.remo2";
		/**
		 * If getDataDirectory returns "/data", this gives "/data/data/com.belrifen.remo2".
		 */
		public static final String DB_PATH = "/data"
				+ Environment.getDataDirectory().getAbsolutePath() + "/"
				+ PACKAGE_NAME;
		public static final String DB_NAME = "remodate.db";
		private SQLiteDatabase database;
		private Context context;
		
		public void openDatabase() {  
	        this.database = this.openDatabase(DB_PATH + "/"+DB_NAME);  
	    }  
	    
	    /**
	     * Copies only when the file is absent, so an existing database, with any rows written
	     * later, is never replaced by the resource. A FileNotFoundException or IOException is
	     * logged and yields null, which the public openDatabase stores in database as it is.
	     */
	    private SQLiteDatabase openDatabase(String dbfile) {         
	    	
	        try {         
	            if(!(new File(dbfile).exists()))//判断数据库文件是否存在，若不存在则执行导入，否则直接打开数据库   
	            {  
	                InputStream is = this.context.getResources().openRawResource(R.raw.remodate); //需要导入的数据库  
	                FileOutputStream fos = new FileOutputStream(dbfile);  
	                // BUFFER_SIZE is an instance field set during construction, so it already
	                // holds 400000 here even though it is declared further down.
	                byte[] buffer = new byte[BUFFER_SIZE];  
	                int count = 0;  
	                // read returns -1 at the end of the stream; the > 0 test also stops on a
	                // 0-byte read.
	                while((count = is.read(buffer)) > 0)  
	                {  
	                    fos.write(buffer, 0, count);  
	                }  
	                fos.close();  
	                is.close();  
	            }  
	                    
	            return SQLiteDatabase.openOrCreateDatabase(dbfile, null);
	        } catch (FileNotFoundException e) {  
	            Log.e("Database","File not found");  
	            e.printStackTrace();         
	        } catch (IOException e) {  
	            Log.e("Database","IO exception");  
	            e.printStackTrace();         
	        }         
	        return null;      
	    }      

	    public void closeDatabase() {  
	        this.database.close();  
	    } 
	    
	    private final int BUFFER_SIZE = 400000; 

	    DBManager(Context c)
	    {
	    	context=c;
	    }
	    
	    /**
	     * opr 0 inserts the scene at list index id of config.SceneList as a new row; any other
	     * value updates the row whose id column equals that scene's stored id. The list index and
	     * the database id are different numbers.
	     */
	    public static void SaveSceneToDB(int id,int opr)
	    {
	    	SQLiteDatabase db=SQLiteDatabase.openOrCreateDatabase(DB_PATH+"/"+DB_NAME, null); 
	    	ContentValues cv=new ContentValues();
	    	cv.put("name", config.SceneList.get(id).name);
	    	cv.put("pic", config.SceneList.get(id).pic);
	    	cv.put("rule", config.SceneList.get(id).rule);
	    	
	    	System.out.printf("save db scene=%d id=%d\n",id,config.SceneList.get(id).id);
	    	if(opr==0)//insert
	    	{
		    	db.insert("scene", null, cv);
	    		// After the insert, the new row's key is taken as the id column of the last row
	    		// that SELECT * returns. It is written back into the scene object so later updates
	    		// and deletes find the row.
	    		Cursor cur=db.rawQuery("SELECT * FROM scene", null);
	    		cur.moveToLast();
	    		config.SceneList.get(id).id=cur.getInt(cur.getColumnIndex("id"));
	    		cur.close();
	    		System.out.printf("new id=%d\n",config.SceneList.get(id).id);
	    	}
	    	else//Update
	    	{
	    		cv.put("id",config.SceneList.get(id).id);
	    		int re=db.update("scene", cv, "id="+config.SceneList.get(id).id, null);
	    		System.out.printf("update re=%d dbid=%d\n",re,config.SceneList.get(id).id);
	    	}
	    	db.close();
	    }
	    
		/**
		 * id is again a list index; the row removed is the one whose id column matches that
		 * scene's stored id, and the list itself is left unchanged.
		 */
		public static void DeleteSceneFromDB(int id) 
		{
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DB_PATH+ "/" + DB_NAME, null);			
			db.delete("scene", "id="+config.SceneList.get(id).id, null);
			db.close();
		}
}
