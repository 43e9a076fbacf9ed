/*
 * Keeps the list of favourite next-bus entries in shared preferences and shows it in a list.
 * Entries are stored as one comma-joined string under PREFS_VAR_FAV_NEX_BUS_NAME in the
 * MainActi.PREFS_NAME file. Every static helper rereads that string through getAllFavNextBuses,
 * edits the copy it gets, and writes the whole list back through overwriteFavNextBuses. The
 * fragment hands one Vector to NextBusListAdapter in onCreate and refills that same Vector on each
 * onStart, so the adapter sees new data after notifyDataSetChanged without being rebuilt. The
 * database helper opened in onCreate is closed in onDestroy.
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
import com.fenlemex.sgbusmaster.datascheme.StopAndBusInfoDBOpenHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class FavActiNextBusFrag extends Fragment {
	public static final String PREFS_VAR_FAV_NEX_BUS_NAME = "fav_next_buses";
	
	private FavActi acti = null;
	private StopAndBusInfoDBOpenHelper mStopAndBusInfoDBHelper = null;
	private NextBusListAdapter mFavNextBusAdapter = null;
	private Vector<String> mFavNextBuses = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        acti = (FavActi)getActivity();
        mStopAndBusInfoDBHelper = new StopAndBusInfoDBOpenHelper(acti);
        
        if(mFavNextBuses == null){
        	mFavNextBuses = new Vector<String>();
        	
        	Vector<String> buses = getAllFavNextBuses(acti);
        	for(String bus : buses){
        		mFavNextBuses.add(bus);
        	}
        }
        
        if(mFavNextBusAdapter == null){
        	// The adapter keeps a reference to mFavNextBuses, so later updates must change this
        	// same Vector rather than assign a new one.
        	mFavNextBusAdapter
        		= new NextBusListAdapter(acti, R.layout.listitem_nextbus_bus, mFavNextBuses,
        				mStopAndBusInfoDBHelper.getReadableDatabase(), acti, this);
        }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mStopAndBusInfoDBHelper.close();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_fav_next_bus, container, false);
        
        ListView favNextBusesListView = (ListView) rootView.findViewById(R.id.list_fav_fav_next_bus);
        favNextBusesListView.setAdapter(mFavNextBusAdapter);

        return rootView;
    }
	
	@Override 
	public void onStart() {
		super.onStart();
		
		updateUI();
	}
	
	/**
	 * 更新UI，主要是更新Fav Next Bus的UI
	 */
	public void updateUI(){
		// getView() is set only after onCreateView, which has run by the time onStart calls this.
		// Clearing and refilling the shared Vector, rather than replacing it, keeps the adapter
		// pointed at the current data.
		if(
				getView().findViewById(R.id.list_fav_fav_next_bus) != null &&
				mFavNextBuses != null
		  ){
			// 更新收藏的NextBus
			mFavNextBuses.clear();
			Vector<String> newNextBuses = getAllFavNextBuses(acti);
			for(String newNextBus : newNextBuses){
				mFavNextBuses.add(newNextBus);
			}
			mFavNextBusAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 获取所有收藏的NextBus分析结果
	 * 类型为{stop_id}_{bus_no}的字串
	 * 
	 * @param context
	 * @return
	 */
	public static Vector<String> getAllFavNextBuses(Context context){
		Vector<String> items = new Vector<String>();
			
		SharedPreferences settings = context.getSharedPreferences(MainActi.PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key yields an empty list. An empty stored string splits into one empty token,
		// which hits the break below, so an emptied list also reads back as empty.
		if(settings.contains(PREFS_VAR_FAV_NEX_BUS_NAME)){
			String[] itemsRawArray
				= settings.getString(PREFS_VAR_FAV_NEX_BUS_NAME, "").split(",");
			
			for(int i = 0; i < itemsRawArray.length; i++){
				// Parsing stops at the first empty token, so any entries after an empty one are
				// not read.
				if(itemsRawArray[i].length() <= 0){
					break;
				}

				items.add(itemsRawArray[i]);
			}
		}
		
		// 排序
		Collections.sort(items, new Comparator<String>(){
			// Orders by the part after the first underscore, which is the bus number in a
			// {stop_id}_{bus_no} item. All-digit numbers compare numerically. If either side is a
			// digit followed by at least one more character, only the leading digits are compared:
			// "5_12A" and "5_12" tie at 12, and "7" keeps -1 against "12A", so it sorts first.
			// Otherwise plain string order applies.
			public int compare(String lFavItem, String rFavItem){
				int i = -1;
				
				String l = lFavItem.split("\\_")[1];
				String r = rFavItem.split("\\_")[1];
				
				// 两个都是数字
				if(l.matches("[0-9]+") && r.matches("[0-9]+")){
					if(Integer.parseInt(l) < Integer.parseInt(r)){
						i = -1;
					} else if(Integer.parseInt(l) > Integer.parseInt(r)) {
						i = 1;
					} else {
						i = 0;
					}
				} else if(l.matches("[0-9]+.+") || r.matches("[0-9]+.+")) {
					//有一方是数字+字母
					
					// 把非数字部分去掉，只判断数字部分大小
					int ll = -1;
					int rr = -1;
					if(l.matches("[0-9]+.+")){
						// Splitting on runs of letters leaves the leading digits in buf[0], so
						// "12A" becomes ["12"] and gives 12.
						String buf[] = l.toUpperCase().split("[A-Z]+");
						if(buf.length != 0){
							ll = Integer.parseInt(buf[0]);
						}
					}
					if(r.matches("[0-9]+.+")){
						String buf[] = r.toUpperCase().split("[A-Z]+");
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
					i = l.compareTo(r);
				}
				
				return i;
			}
		});
		
		return items;
	}
	
	/**
	 * 检查某个收藏的NextBus分析结果是否已经存在
	 * 
	 * @param context
	 * @param item
	 * @return
	 */
	public static boolean favNextBusExist(Context context, String item){
		
		// Reads the stored list fresh on each call and compares whole strings exactly.
		Vector<String> items = getAllFavNextBuses(context);
		
		boolean itemExist = false;
		
		for(int i = 0; i < items.size(); i++){
			if(items.get(i).equals(item)){
				itemExist = true;
				break;
			}
		}
		
		return itemExist;
	}
	
	/**
	 * 覆盖shared preferences里现有的收藏NextBus信息
	 * <p>
	 * 注意：这里没有考虑stop id和bus no是否存在更新，直接进行覆盖。
	 *     调用者请自行确保数据的完整性和一致性。
	 * 
	 * @param context
	 * @param newItems
	 */
	protected static void overwriteFavNextBuses(Context context, Vector<String> newItems){
		/**
		 * 把我们分析出要收藏的结果存放到shared preferences里
		 */
		String itemsRaw = "";
		// Joins the items with commas and no trailing separator. An empty vector writes an empty
		// string, which getAllFavNextBuses reads back as no entries.
		for(int i=0; i<newItems.size(); i++){
			itemsRaw += newItems.get(i);
			
			if(i<newItems.size()-1){
				itemsRaw += ",";
			}
		}
		
		SharedPreferences settings = context.getSharedPreferences(MainActi.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFS_VAR_FAV_NEX_BUS_NAME, itemsRaw);
		// commit() writes synchronously, so a read that follows in the same process sees the new
		// list.
		editor.commit();
	}
	
	/**
	 * 增添一个收藏的NextBus分析
	 * 
	 * @param context
	 * @param newItem
	 */
	public static void addFavNextBus(Context context, String newItem){
		
		// getAllFavNextBuses returns a sorted list, so the list written back is that sorted list
		// with the new item appended at the end.
		Vector<String> items = getAllFavNextBuses(context);
		
		// 如果还没收藏，则进行收藏
		if(!favNextBusExist(context, newItem)){
			items.add(newItem);
			
			overwriteFavNextBuses(context, items);
		}
	}
	
	/**
	 * 移除一个收藏的NextBus分析
	 * 
	 * @param context
	 * @param item
	 */
	public static void removeFavNextBus(Context context, String item){
		
		Vector<String> items = getAllFavNextBuses(context);
		
		String tempItem;
		for(int i = 0; i < items.size(); i++){
			tempItem = items.get(i);
			// 找到
			if(tempItem.equals(item)){
				// Only the first exact match is removed. The list is written back even when
				// nothing matched.
				items.remove(i);
				break;
			}
		}
		
		overwriteFavNextBuses(context, items);
		
	}	
}
