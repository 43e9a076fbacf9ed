/*
 * Keeps favourite bus routes in shared preferences and shows them in a list; each route is a bus
 * number, a direction and a list of stop IDs. The routes are stored as one comma-joined string
 * under PREFS_VAR_FAV_ROUTES_NAME. getAllFavRoutes parses that string into FavRoute objects, and
 * overwriteFavRoutes writes the whole list back through FavRoute.getFavRouteRawStr, so every
 * change is a read, an edit and a full rewrite. The fragment shares one Vector with
 * FavRouteListAdapter and refills it, sorted by bus number, on each onStart. Routes are identified
 * by the pair of bus number and direction.
 */
package com.fenlemex.sgbusmaster.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fenlemex.sgbusmaster.R;
import com.fenlemex.sgbusmaster.datascheme.FavRoute;
import com.fenlemex.sgbusmaster.datascheme.StopAndBusInfoDBOpenHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class FavActiRouteFrag extends Fragment {
	public static final String PREFS_VAR_FAV_ROUTES_NAME = "fav_routes";
	
	private FavActi acti = null;
	private StopAndBusInfoDBOpenHelper mStopAndBusInfoDBHelper = null;
	private FavRouteListAdapter mFavRouteAdapter = null;
	/**
	 * Package-visible and passed by reference to the adapter, which removes entries from it
	 * directly.
	 */
	Vector<FavRoute> mFavRoutes = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        acti = (FavActi)getActivity();
        // Closed in onDestroy. The readable database handed to the adapter below comes from this
        // helper.
        mStopAndBusInfoDBHelper = new StopAndBusInfoDBOpenHelper(acti);
        
        if(mFavRoutes == null){
        	mFavRoutes = new Vector<FavRoute>();
        	
        	Vector<FavRoute> routes = getAllFavRoutes(acti);
        	for(FavRoute route : routes){
        		mFavRoutes.add(route);
        	}
        }
        
        if(mFavRouteAdapter == null){
        	mFavRouteAdapter
        		= new FavRouteListAdapter(acti, R.layout.listitem_fav_route, mFavRoutes,
        				mStopAndBusInfoDBHelper.getReadableDatabase());
        }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mStopAndBusInfoDBHelper.close();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_fav_route, container, false);
        
        ListView favRoutesListView = (ListView) rootView.findViewById(R.id.list_fav_fav_routes);
        favRoutesListView.setAdapter(mFavRouteAdapter);

        return rootView;
    }
	
	@Override
	public void onStart() {
		super.onStart();
		
		updateUI();
	}
	
	/**
	 * 更新UI，主要是更新Fav Route的UI
	 */
	private void updateUI(){
		// 如果ListView对象已经存在
		if(
				getView().findViewById(R.id.list_fav_fav_routes) != null &&
				mFavRoutes != null
		  ){
			// 更新收藏路线
			mFavRoutes.clear();
			// getAllFavRoutes returns routes in stored order, so the display order comes from this
			// sort alone.
			Vector<FavRoute> routes = getAllFavRoutes(acti);
			Collections.sort(routes, new Comparator<FavRoute>(){
				// Uses the same bus-number ordering as the next-bus favourites. All-digit numbers
				// compare numerically. If either number is a digit plus at least one more
				// character, only the leading digits count: "12A" and "12" tie at 12, and "7"
				// keeps -1 against "12A", so it sorts first. Otherwise plain string order applies.
				public int compare(FavRoute l, FavRoute r){
					int i = -1;
					
					// 两个都是数字
					if(l.mBusNo.matches("[0-9]+") && r.mBusNo.matches("[0-9]+")){
						if(Integer.parseInt(l.mBusNo) < Integer.parseInt(r.mBusNo)){
							i = -1;
						} else if(Integer.parseInt(l.mBusNo) > Integer.parseInt(r.mBusNo)) {
							i = 1;
						} else {
							i = 0;
						}
					} else if(l.mBusNo.matches("[0-9]+.+") || r.mBusNo.matches("[0-9]+.+")) {
						//有一方是数字+字母
						
						// 把非数字部分去掉，只判断数字部分大小
						int ll = -1;
						int rr = -1;
						if(l.mBusNo.matches("[0-9]+.+")){
							String buf[] = l.mBusNo.toUpperCase().split("[A-Z]+");
							if(buf.length != 0){
								ll = Integer.parseInt(buf[0]);
							}
						}
						if(r.mBusNo.matches("[0-9]+.+")){
							String buf[] = r.mBusNo.toUpperCase().split("[A-Z]+");
							if(buf.length != 0){
								rr = Integer.parseInt(buf[0]);
							}
						}
						
						if(ll < rr){
							i = -1;
						} else if(ll > rr) {
							i = 1;
						} else {// 数字部分相等，视为相同
							i = 0;
						}
					} else {
						//都是文本
						i = l.mBusNo.compareTo(r.mBusNo);
					}
					
					return i;
				}
			});
			for(FavRoute route : routes){
				mFavRoutes.add(route);
			}
			mFavRouteAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 获取所有收藏路条
	 * 
	 * @param context
	 * @return
	 */
	static public Vector<FavRoute> getAllFavRoutes(Context context){
		Vector<FavRoute> routes = new Vector<FavRoute>();
			
		SharedPreferences settings = context.getSharedPreferences(MainActi.PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key gives an empty list. An empty stored string splits into a single empty
		// token and stops at the break below.
		if(settings.contains(PREFS_VAR_FAV_ROUTES_NAME)){
			// 收藏的巴士路线
			String[] routesRawArray
				= settings.getString(PREFS_VAR_FAV_ROUTES_NAME, "").split(",");
			
			for(int i = 0; i < routesRawArray.length; i++){
				if(routesRawArray[i].length() <= 0){
					break;
				}
				
				// Each entry is bus_dir with an optional third part of stop IDs joined by '|'.
				// "10_1_123|456" gives bus "10", dir "1" and stops 123 and 456, while "10_1" gives
				// a route with no stops.
				String[] toks = routesRawArray[i].split("_");
				FavRoute route = new FavRoute();
				route.mBusNo = toks[0];
				route.mDir = toks[1];
				if(toks.length > 2){
					String[] subToks = toks[2].split("\\|");
					for(int j = 0; j < subToks.length; j++){
						route.mStopsIdVector.add(subToks[j]);
					}
				}
				
				routes.add(route);
			}
		}
		
		return routes;
	}
	
	/**
	 * 覆盖shared preferences里所有的收藏路条
	 * <p>
	 * 注意：这里没有考虑busno或者是dir是否存在更新，直接进行覆盖。
	 *     调用者请自行确保数据的完整性和一致性。
	 * 
	 * @param context
	 * @param newRoutesVector 新的巴士路线
	 */
	static public void overwriteFavRoutes(Context context, Vector<FavRoute> newRoutesVector){
		String routesRaw = "";
		// Joins the routes with commas and no trailing separator. An empty vector stores an empty
		// string, which reads back as no routes.
		for(int i = 0; i < newRoutesVector.size(); i++){
			routesRaw += newRoutesVector.get(i).getFavRouteRawStr();
			
			if(i < newRoutesVector.size() - 1){
				routesRaw += ",";
			}
		}
		
		SharedPreferences settings = context.getSharedPreferences(MainActi.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFS_VAR_FAV_ROUTES_NAME, routesRaw);
		// commit() writes synchronously, so the next getAllFavRoutes call sees this list.
		editor.commit();
	}
	
	/**
	 * 添加 或 更新 已收藏的路条
	 * 
	 * @param context
	 * @param busno
	 * @param dir
	 * @param stopIDs
	 */
	static public void addOrUpdateFavRoutes(
			Context context,
			String busno,
			String dir,
			Vector<String> stopIDs
	){
		// Reads the current list, then either replaces the stop IDs of the first route with the
		// same bus number and direction, or appends a new route. The full list is rewritten in
		// both cases.
		Vector<FavRoute> routes = getAllFavRoutes(context);
		
		boolean routeExist = false;
		int i = 0;
		for(i = 0; i < routes.size(); i++){
			FavRoute route = routes.get(i);

			// 如果发现收藏的routes中已经存在同样busno和dir的route，
			// 则更新这个route
			if(
					route.mBusNo.equals(busno) &&
					route.mDir.equals(dir)
			){
				routeExist = true;
				// 更新路条被警示的站
				route.mStopsIdVector.clear();
				for(String stopID : stopIDs){
					route.mStopsIdVector.add(stopID);
				}
				
				break;
			}
		}

		// 收藏的路条中没找到当前路条，则新增当前路条
		if(!routeExist){
			routes.add(new FavRoute(busno, dir, stopIDs));
		}

		overwriteFavRoutes(context, routes);
	}
	
	/**
	 * 移除收藏
	 * 
	 * @param context
	 * @param busno
	 * @param dir
	 */
	static public void removeFavRoute(Context context, String busno, String dir){
		Vector<FavRoute> routes = getAllFavRoutes(context);
		
		for(int i = 0; i < routes.size(); i++){
			FavRoute route = routes.get(i);
			if(
					route.mBusNo.equals(busno) &&
					route.mDir.equals(dir)
			){// 找到，移除
				routes.remove(i);
			}
		}
		
		// The list is rewritten even when no route matched.
		overwriteFavRoutes(context, routes);
	}
	
	/**
	 * 检查当前Route是否已经收藏
	 * 
	 * @param context
	 * @param busno 巴士号码
	 * @param dir 方向
	 * @return
	 */
	static public boolean favRouteAlreadyExist(
			Context context, String busno, String dir){
		
		// Rereads preferences on each call and returns true at the first route that matches both
		// bus number and direction.
		Vector<FavRoute> routes = getAllFavRoutes(context);
		
		for(FavRoute route : routes){
			if(
					route.mBusNo.equals(busno) &&
					route.mDir.equals(dir)
			){
				return true;
			}
		}
		
		return false;
	}
}
