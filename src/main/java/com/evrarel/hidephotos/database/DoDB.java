/*
 * Keeps one process-wide SQLite connection to the media database, opened through a nested
 * SQLiteOpenHelper that creates the media and task_tb tables on first use. getInstance must run
 * before getDatabase, because getDatabase reads the singleton's field directly. close() drops the
 * helper, so the next getInstance opens a fresh connection.
 */
package com.evrarel.hidephotos.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DoDB {
	private static DoDB instance;
	private DatabaseHelper helper;
	private SQLiteDatabase database;
	private Context context;

	public static final String[] createTableSql = {
		"CREATE TABLE IF NOT EXISTS media (" + 
		"_id INTEGER PRIMARY KEY, " +
     	"_data TEXT, " +
     	"path_encrypt TEXT, " +
     	"file_encrypt TEXT, " +
     	"temp_data TEXT, " +
		"_size INTEGER, " + 
     	"display_name TEXT, " + 
     	"mime_type TEXT, " + 
     	"_title TEXT, " + 
     	"date_added INTEGER, " + 
     	"date_modified INTEGER, " + 
     	"date_taken INTEGER, " + 
     	"bucket_path TEXT, " +
     	"bucket_display_name TEXT, " +
     	"mini_thumb_magic TEXT, " +
     	"is_private TEXT, " +
     	"longitude TEXT, " +
     	"description TEXT, " +
     	"orientation TEXT, " +
     	"duration INTEGER, " +
    	"hide_time INTEGER, " +
    	"data_drive_id TEXT, " +
    	"data_resource_id TEXT " +
    	")",
    	"CREATE TABLE IF NOT EXISTS task_tb (" +
		"_key TEXT PRIMARY KEY, " +
		"total_size INTEGER, " + 
		"finish_size INTEGER, " + 
		"_name TEXT, " + 
		"source_path TEXT, " +
		"target_path TEXT, " +
		"group_key TEXT, " +
		"_state INTEGER, " +
		"_tag TEXT," +
		"create_time INTEGER," +
		"update_time INTEGER)"
	};

	/**
	 * Entry i-1 holds the statements that move the schema from version i to i+1; the helper is at
	 * version 1, so onUpgrade is not reached.
	 */
	public static final String[][] upgradeSql = {
		new String[] {
		}
	};

	public static SQLiteDatabase getDatabase() {
		return instance.database;
	}

	public DoDB(Context context) {
		this.context = context;
	}
	
	/**
	 * The context from the first call is kept for all later calls; every call also reopens the
	 * database if close() has run.
	 */
	public static DoDB getInstance(Context context) {
		if (instance == null) {
			instance = new DoDB(context);
		}
		instance.initHelper();
		
		return instance;
	}
	
	private void initHelper() {
		if (helper == null) {
			helper = new DatabaseHelper(context);
			database = helper.getWritableDatabase();
		}
	}
	
	/**
	 * The database field still refers to the closed connection until getInstance opens a new one.
	 */
	public void close() {
		if (helper != null) {
			database.close();
			helper.close();
			helper = null;
		}
	}
	
	public class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "evrarel_hide_media.db", null, 1);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			for (String sql : createTableSql) {
				db.execSQL(sql);
			}
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// For example, going from version 1 to 3 would run upgradeSql[0] and then
			// upgradeSql[1].
			for (int i = oldVersion; i < newVersion; i++) {
				String[] sqls = upgradeSql[i - 1];
				for (String sql : sqls) {
					db.execSQL(sql);
				}
			}
		}

	}
}
