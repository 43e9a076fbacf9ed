/*
 * Binds each favourite route to a list row that shows its bus number, its terminal and the names
 * of its flagged stops. Each row has buttons to delete the route or to start a stop alert for it.
 * The items Vector is the one the route fragment owns, so a delete here edits that list, saves it
 * through FavActiRouteFrag.overwriteFavRoutes and redraws. The database handle supplied by the
 * fragment is used to look up terminals, raw routes and stop names, and it is not closed here.
 */
package com.fenlemex.sgbusmaster.ui;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenlemex.sgbusmaster.R;
import com.fenlemex.sgbusmaster.datascheme.FavRoute;
import com.fenlemex.sgbusmaster.util.BusDBUtil;
import com.fenlemex.sgbusmaster.util.DeviceUtil;
import com.fenlemex.sgbusmaster.util.MD5Util;

import java.util.Vector;

/**
 * FavRouteListAdapter - 收藏页面中，收藏路条的Listview的数据适配器
 *
 */
public class FavRouteListAdapter extends ArrayAdapter<FavRoute> {
	Context context;
	int layoutID;
	Vector<FavRoute> items;
	SQLiteDatabase db;
	
	public FavRouteListAdapter(
			Context context, int layoutResourceId, Vector<FavRoute> items,
			SQLiteDatabase readableDB){
		
		super(context, layoutResourceId, items);
		this.context = context;
		this.layoutID = layoutResourceId;
		this.items = items;
		
		db = readableDB;
	}
	
	@Override
	public View getView(int pos, View curView, ViewGroup parent){
		
		// Reuses a recycled row when one is given; every field below is rebound on each call.
		if(curView == null){
			LayoutInflater inflater =
					(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			curView = inflater.inflate(layoutID, null);
		}
		
		FavRoute route = items.get(pos);
		
        TextView line1 = (TextView) curView.findViewById(R.id.textview_fav_route_listitem_line1);
        TextView line2 = (TextView) curView.findViewById(R.id.textview_fav_route_listitem_line2);
        TextView line3 = (TextView) curView.findViewById(R.id.textview_fav_route_listitem_line3);
        ImageButton del = (ImageButton)curView.findViewById(R.id.button_fav_remove_route_item);
        ImageButton go = (ImageButton)curView.findViewById(R.id.button_fav_exec_route_item);

        
        line1.setText(context.getString(R.string.word_bus) + " " + route.mBusNo);
        // The terminal text comes from the stored raw route for this bus and direction, with
        // word_unknown passed as the fallback text.
        line2.setText(
        		context.getString(R.string.word_to) + " " +
        		BusDBUtil.getTerminalFromRawRoute(
						BusDBUtil.getRawRoute(route.mBusNo, route.mDir, db),
						db,
						context.getString(R.string.word_unknown))
		);
        
        // Two stops give "2 stops: NameA, NameB", using the words from resources; with zero stops
        // the line shows only the count and the word.
        String line3Str = Integer.toString(route.mStopsIdVector.size()) +
                    " " + context.getString(R.string.word_stops);
        if(route.mStopsIdVector.size() > 0){
        	line3Str += ": ";
        	for(int i=0; i<route.mStopsIdVector.size(); i++){
        		line3Str += BusDBUtil.getNameFromStopID(
        				route.mStopsIdVector.get(i),
        				db
        		);
        		if(i < route.mStopsIdVector.size()-1){
        			line3Str += ", ";
        		}
        	}
        }
        line3.setText(line3Str);
        
        line3.setTextColor(Color.GRAY);
        
        // The row position is stored as the tag each time a row is bound, so the buttons of a
        // recycled row act on the item it now shows.
        del.setTag(pos);
        del.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
        		Integer index = (Integer)v.getTag();
        		
        		// intValue() selects Vector.remove(int), which removes by position; passing the
        		// Integer itself would call remove(Object) and search for an equal element.
        		items.remove(index.intValue());
        		
        		FavActiRouteFrag.overwriteFavRoutes(context, items);
        		
        		notifyDataSetChanged();
        	}
        });
        
        go.setTag(pos);
        go.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
        		FavRoute route = items.get((Integer)v.getTag());
        		
        		// The task ID is the MD5 of the hashed device ID followed by the current time in
        		// whole seconds, so it differs per device and per second.
        		String deviceID = DeviceUtil.getDeviceID(context);
    			deviceID = MD5Util.getMD5String(deviceID);
    			
    			String time = String.valueOf((int)(System.currentTimeMillis()/1000));
    			String taskID = MD5Util.getMD5String(deviceID + time);
    			
    			// Stop IDs are joined with commas, so 123 and 456 become "123,456", and the result
    			// is sent as mDestsRaw.
    			String destsRaw = "";
    			for(int i = 0; i < route.mStopsIdVector.size(); i++){
    				destsRaw += route.mStopsIdVector.get(i);
    				
    				if(i < route.mStopsIdVector.size() - 1){
    					destsRaw += ",";
    				}
    			}
    			
    			// 打开到站提醒页面
    			Intent intent = new Intent(context, StopAlertActi.class);
    			intent.putExtra("mTaskID", taskID);
    			intent.putExtra("mBusNo", route.mBusNo);
    			intent.putExtra("mDir", route.mDir);
    			intent.putExtra("mCurrentRouteRaw", BusDBUtil.getRawRoute(route.mBusNo, route.mDir, db));
    			intent.putExtra("mDestsRaw", destsRaw);
    			context.startActivity(intent);
        	}
        });
		
        return curView;
	}
}
