/*
 * Holds a favourite route as a bus number, a direction and an ordered list of stop IDs, and
 * serialises them to one string.
 */
package com.fenlemex.sgbusmaster.datascheme;

import java.util.Vector;

public class FavRoute {
	public String mBusNo;
	public String mDir;
	public Vector<String> mStopsIdVector = new Vector<String>();
	
	public FavRoute() {
	}
	
	public FavRoute(String busNo, String dir, Vector<String> stopIdVec) {
		mBusNo = busNo;
		mDir = dir;
		mStopsIdVector = stopIdVec;
	}
	
	/**
	 * Bus 10, direction 1, stops A and B give "10_1_A|B"; a null bus number or direction becomes
	 * empty.
	 */
	public String getFavRouteRawStr() {
		String stopsID = "";
		for (int j = 0 ; j < mStopsIdVector.size(); j++) {
			stopsID = stopsID + mStopsIdVector.get(j);
			if (j<mStopsIdVector.size()-1) stopsID = stopsID + "|";
		}
		return (mBusNo==null?"":mBusNo) + "_" + (mDir==null?"":mDir) + "_" + stopsID; 
		
	}
}
