/*
 * Keeps a download list in a single SQLite table of names and integer statuses, using the table
 * helpers inherited from MySQLite. Names are unique by check before insert, and deletion is by
 * name.
 */
package com.cytenix.tool;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velbetor.lib.MySQLite;

public class MyDatabase extends MySQLite {
	private static final String DatabaseName = "CyteNix";
	private static final int DatabaseVersion = 1;
	
	private static final String TB_DOWNLOAD_LIST 					= "download_list";
	private static final String CREATE_TB_DOWNLOAD_LIST = "CREATE TABLE IF NOT EXISTS download_list ( "+ 
        "NAME TEXT NOT NULL DEFAULT '', "+ 
        "STATUS INTEGER NOT NULL DEFAULT 0"+
        ")";
	private static final String DROP_TB_DOWNLOAD_LIST 			= "DROP TABLE IF EXISTS download_list";

	public MyDatabase(Context context) {
		super(context, DatabaseName, DatabaseVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TB_DOWNLOAD_LIST);
	}

	@Override
	public void onDropTable(SQLiteDatabase db) {
		db.execSQL(DROP_TB_DOWNLOAD_LIST);
	}
	
	// Doubles single quotes so the name can be used inside a quoted SQL literal
	private static String escape(String name) {
		return String.valueOf(name).replace("'", "''");
	}
	
	public void addList(String name,int status) {
		ContentValues value = new ContentValues();

		// A name already present is skipped, so a second add keeps the first status instead of
		// updating it.
		if(!tableDataCheckExist(TB_DOWNLOAD_LIST, "NAME='" + escape(name) + "'")) {
			value.put("NAME",name);
			value.put("STATUS",status);
			
			tableDataInsert(TB_DOWNLOAD_LIST, value);
		} 
	}
	
	public void delList(String name) {
		tableDataDelete(TB_DOWNLOAD_LIST, "NAME='" + escape(name) + "'");
	}
	
	/**
	 * Rows come back ordered by name; STATUS is read as text and parsed back to an Integer.
	 */
	public List<Map<String, Object>> getList() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Cursor cursor = tableDataSelect(TB_DOWNLOAD_LIST,
				new String[]{"NAME","STATUS"},
				null,
				null,
				"NAME ASC",
				null);
		for(int i=0;i<cursor.getCount();i++) {
			Map<String, Object> obj = new HashMap<String, Object>();
			obj.put("NAME", cursor.getString(0));
			obj.put("STATUS", Integer.valueOf(cursor.getString(1)));
			list.add(obj);
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}

}
