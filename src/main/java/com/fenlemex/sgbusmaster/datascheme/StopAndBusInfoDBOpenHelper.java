/*
 * Opens the read-only stop and route data that ships with the app, using SQLiteAssetHelper, which
 * copies the database packaged in the app's assets on first use. The constants name the RouteInfo
 * and StopInfo tables and their columns for the queries that read them. No table is created here,
 * so the names must match the packaged file.
 */
package com.fenlemex.sgbusmaster.datascheme;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class StopAndBusInfoDBOpenHelper extends SQLiteAssetHelper {
	public static final String DB_NAME = "StopAndBusInfo";
	public static final int DB_VERSION = 1;
	
	public static final String TBL_ROUTE = "RouteInfo";
	public static final String COL_ROUTE_BUS_NO = "Service";
	public static final String COL_ROUTE_DIR = "Dir";
	public static final String COL_ROUTE_DETAIL = "Detail";
	public static final String COL_ROUTE_OP = "Op";
	public static final String COL_ROUTE_FREQ = "Freq";
	
	public static final String TBL_STOP = "StopInfo";
	public static final String COL_STOP_ID = "ID";
	public static final String COL_STOP_LOC_X = "LocX";
	public static final String COL_STOP_LOC_Y = "LocY";
	public static final String COL_STOP_NAME = "Name";
	public static final String COL_STOP_ST = "Street";
	public static final String COL_STOP_BUSES = "Buses";

	public StopAndBusInfoDBOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		
	}

}
