/*
 * Opens an SQLite database through SQLiteOpenHelper, shared by one lazily created instance. On
 * first creation it builds a check_logs table and an install_log table, each seeded with one row
 * holding the current time in seconds as text. On a version change it creates check_logs and seeds
 * it the same way.
 */
package com.calnevio.simplebattery;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class db extends SQLiteOpenHelper {
	static final String DB_NAME = "btrydb.sql";
	
	// Database Version
	static final int DB_VERSION = 2;
	
	Context context;
	SQLiteDatabase db;
	private static db mInstance = null;
	
	public db(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	public static db getInstance(Context ctx){
    	if(mInstance == null){
    		// The application context is kept, not the caller's, so the shared instance does not
    		// hold an activity.
    		mInstance = new db(ctx.getApplicationContext());
    	}
    	return mInstance;
    	
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		String timest = "";
		// Appending the long to an empty string gives seconds as text, e.g. 1700000000123 ms
		// becomes "1700000000".
		timest+= System.currentTimeMillis()/1000L;
		
		this.db = db;
		db.execSQL("CREATE TABLE check_logs (id INTEGER PRIMARY KEY AUTOINCREMENT, server_id TEXT, timestamp TEXT NOT NULL)");        
        db.execSQL("INSERT INTO check_logs(id, server_id, timestamp) VALUES(NULL, '', '"+timest+"')");
        
        db.execSQL("CREATE TABLE install_log (id INTEGER PRIMARY KEY AUTOINCREMENT, install_time TEXT NOT NULL)");        
        db.execSQL("INSERT INTO install_log(id, install_time) VALUES(NULL, '"+timest+"')");
        
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String timest = "";
		timest+= System.currentTimeMillis()/1000L;
		
		
		db.execSQL("CREATE TABLE check_logs (id INTEGER PRIMARY KEY AUTOINCREMENT, server_id TEXT, timestamp TEXT NOT NULL)");        
        db.execSQL("INSERT INTO check_logs(id, server_id, timestamp) VALUES(NULL, '', '"+timest+"')");
		
	}

	public static void main(String[] args) {

	}

}
