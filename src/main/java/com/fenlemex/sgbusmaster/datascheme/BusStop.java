/*
 * Holds one stop on a bus route, built from a compact underscore-delimited record plus lookups in
 * the stop database, with extra fields for route-tracking state. The constructor fills the parsed
 * fields; the later fields start at defaults and are changed by their users. Coordinates, index
 * and distance use -1 to mean unknown, and the distance to the next destination starts at infinity
 * until it is computed.
 */
package com.fenlemex.sgbusmaster.datascheme;

import android.database.sqlite.SQLiteDatabase;

import com.fenlemex.sgbusmaster.util.BusDBUtil;

public class BusStop {
	public String mStopID = "";
	public String mName = "";
	public String mStreet = "";
	public double mLatitude = -1;
	public double mLongitude = -1;
	
	public String mfirstWeekday = "";
	public String mfirstSat = "";
	public String mfirstSun = "";
	public String mLastWeekday = "";
	public String mLastSat = "";
	public String mLastSun = "";
	
	public int mIndex = -1;
	public double mDist = -1;
	
	public boolean mIsNearest = false;
	public boolean mIsDst = false;
	
	public double mDistToNextDst = Double.POSITIVE_INFINITY;
	
	public boolean mIsOnRoute = true;
	public boolean mNearDstYetBadAccurWarnIssued = false;
	public boolean mHadBeenSelectedItemInListView = false;
	
	
	public BusStop(String stopInfo, SQLiteDatabase readableDB) {
		// Construct bus stop info 
		// <Index>_<Stop ID>_<Distance>_<first weekday>|<last weekday>|<first sat>|<last sat>|<first sun>|<last sun>
		String[] parse = stopInfo.split("_");
		mIndex = Integer.parseInt(parse[0]);
		mStopID = parse[1].split("\\|")[0];
		
		// A "-" distance becomes -1; for example "2_01012_-_0600|2330|0615|2330|0630|2300" gives
		// index 2, stop 01012, distance -1 and the six first and last times in that order.
		mDist = parse[2].equals("-")?-1:Double.parseDouble(parse[2]);
		
		mfirstWeekday = parse[3].split("\\|")[0];
		mLastWeekday = parse[3].split("\\|")[1];
		mfirstSat = parse[3].split("\\|")[2];
		mLastSat = parse[3].split("\\|")[3];
		mfirstSun = parse[3].split("\\|")[4];
		mLastSun = parse[3].split("\\|")[5];
		mName = BusDBUtil.getNameFromStopID(mStopID, readableDB);
		mStreet = BusDBUtil.getStreetFromStopID(mStopID, readableDB);
		String line = BusDBUtil.getLocFromStopID(mStopID, readableDB);
		// The location arrives as "lon_lat", and "_" alone means none, so the coordinates stay -1;
		// a value of zero or below is also stored as -1.
		if (!line.equals("_")) {
			parse = line.split("_");
			mLongitude = Double.parseDouble(parse[0]);
			if (mLongitude <= 0) mLongitude=-1;
			mLatitude = Double.parseDouble(parse[1]);
			if (mLatitude <= 0) mLatitude=-1;
		}
		
	}
	
	
	/**
	 * A light record pairing a stop ID with its coordinates and a distance that starts at 0.
	 */
	public static class BusStopLocation {
		public String mID;
		public double mLocX;
		public double mLocY;
		public double mDist;
		
		public BusStopLocation(String stopid, double loc_x, double loc_y) {
			mID = stopid;
			mLocX = loc_x;
			mLocY = loc_y;
			mDist = 0;
		}
	}
	
}
