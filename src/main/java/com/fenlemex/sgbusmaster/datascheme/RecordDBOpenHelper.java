/*
 * Opens the local UserRecord database, whose one JourneyLog table stores text rows of task ID,
 * longitude, latitude, bus number and timestamp. onCreate runs the create statement, and the drop
 * and create helpers let callers rebuild the table.
 */
package com.fenlemex.sgbusmaster.datascheme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecordDBOpenHelper extends SQLiteOpenHelper {
	
	public static final String COL_TASK_ID = "TaskID";
	public static final String COL_LON = "Lon";
	public static final String COL_LAT = "Lat";
	public static final String COL_BUS_NO = "BusNo";
	public static final String COL_TIMESTAMP = "Timestamp";
	
	public static final String DB_NAME = "UserRecord";
	public static final int DB_VERSION = 1;
	
	public static final String TBL_JOURNEY_LOG = "JourneyLog";
	public static final String CREATE_TBL_JOURNEY_LOG =
		"CREATE TABLE IF NOT EXISTS " + TBL_JOURNEY_LOG +
		" (" + 
		COL_TASK_ID + " TEXT NOT NULL, " + 
		COL_LON + " TEXT NOT NULL, " + 
		COL_LAT + " TEXT NOT NULL, " + 
		COL_BUS_NO + " TEXT NOT NULL, " + 
		COL_TIMESTAMP + " TEXT NOT NULL, " + 
		"PRIMARY KEY (" + COL_TASK_ID + ", " + COL_TIMESTAMP +")" + 
		");";
		
	public static final String 
	DROP_TBL_JOURNEY_LOG =
		"DROP TABLE IF EXISTS " + 
		TBL_JOURNEY_LOG + ";";
	
	public RecordDBOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * Dropping removes every journey record; call createAllTables afterwards before writing again.
	 */
	public void dropAllTables(SQLiteDatabase db) {
		db.execSQL(DROP_TBL_JOURNEY_LOG);
	}

	public void createAllTables(SQLiteDatabase db) {
		db.execSQL(CREATE_TBL_JOURNEY_LOG);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createAllTables(db);
	}

	/**
	 * The version is 1 and this method has no body, so raising DB_VERSION changes no tables.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
