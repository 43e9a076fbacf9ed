/*
 * Shows a list of bus services either for one stop typed by the user or for the five stops nearest
 * the last known location, one row per "stopId_busNo" key. Both searches look services up with
 * BusDBUtil, refill the Vector `buses` that the NextBusListAdapter was built on, clear the
 * adapter's query status map and then call updateUI to redraw. Location arrives asynchronously: a
 * registered receiver stores each new fix in mCurrentLocation, and the nearby button's task polls
 * that field. The picked stop and its comma-joined services are kept in the instance-state bundle
 * and turned back into rows in onCreate.
 */
package com.fenlemex.sgbusmaster.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.fenlemex.sgbusmaster.R;
import com.fenlemex.sgbusmaster.datascheme.BusStop;
import com.fenlemex.sgbusmaster.datascheme.StopAndBusInfoDBOpenHelper;
import com.fenlemex.sgbusmaster.service.LocServ;
import com.fenlemex.sgbusmaster.util.BusDBUtil;
import com.fenlemex.sgbusmaster.util.NotiUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class NextBusActi extends Activity {
	private NextBusActi self;
	private StopAndBusInfoDBOpenHelper mStopAndBusInfoDBHelper;
	private NextBusListAdapter mBusListAdapter;
	
	private BroadcastReceiver mLocServReceiver;
	private LocServ.locServBcstMsgType mLastLocServMsgType;
	
	private String mPickedStopId;
	private String mBusesRaw;
	/**
	 * Same Vector instance the adapter reads, so clearing or adding here changes the rows once
	 * notifyDataSetChanged runs; each entry is stopId + "_" + busNo.
	 */
	private Vector<String> buses = new Vector<String>();
	/**
	 * Written by the broadcast receiver and read by the nearby task on a background thread; stays
	 * null until the first NEW_LOC broadcast.
	 */
	private Location mCurrentLocation;
	
	private SQLiteDatabase readableDB;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		self = this;
		setContentView(R.layout.acti_nextbus);
		
		this.getActionBar().setTitle(getString(R.string.title_nextbus));
		
		mStopAndBusInfoDBHelper = new StopAndBusInfoDBOpenHelper(this);
		// One readable database handle for the activity, shared by the adapter and every BusDBUtil
		// lookup here.
		readableDB = mStopAndBusInfoDBHelper.getReadableDatabase();
		
		// Each key is present only if it was non-null when onSaveInstanceState ran.
		if(savedInstanceState != null){
			if(savedInstanceState.getString("mPickedStopId") != null) {
				mPickedStopId = savedInstanceState.getString("mPickedStopId");
			}
		
			if(savedInstanceState.getString("mBusesRaw") != null) {
				mBusesRaw = savedInstanceState.getString("mBusesRaw");
			}	
		}
		
		// Rebuilds the rows from the saved list, e.g. stop "12345" with "10,14" gives "12345_10"
		// and "12345_14".
		if(mBusesRaw != null) {
			String[] busesArray = mBusesRaw.split(",");
			for(int i=0; i<busesArray.length; i++) {
				this.buses.add(mPickedStopId + "_" + busesArray[i]);
			}
		}

		if(mBusListAdapter == null) {
			mBusListAdapter = new NextBusListAdapter(self, R.layout.listitem_nextbus_bus, buses, readableDB, this, null);
		}		
		ListView stopsListView = (ListView) findViewById(R.id.list_nextbus_buses);
		stopsListView.setAdapter(mBusListAdapter);
		
		IntentFilter filter = new IntentFilter();
        filter.addAction(LocServ.LOC_INTENT_ACTION);
        mLocServReceiver = new NextBusLocUpdateReceiver();
        
        // Registered here and unregistered in onDestroy, so broadcasts update mCurrentLocation for
        // the activity's whole lifetime, not just while it is visible.
        registerReceiver(mLocServReceiver, filter);
		
		final ImageButton pickStopButton = (ImageButton) findViewById(R.id.button_nextbus_find_stop);
		pickStopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the buttons are clicked, soft keyboard also should be hidden
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(pickStopButton.getWindowToken(), 0);
		        
		        EditText stopIdInput = (EditText) findViewById(R.id.edittext_nextbus_pick_stopid);
		        
		        String stopId = stopIdInput.getText().toString();
		        
		        // Clears the previous selection first, so an unknown stop id leaves an empty list
		        // and nothing gets saved for it.
		        mPickedStopId = null;
		        mBusesRaw = null;
		        buses.clear();
		        Vector<String> newBuses = BusDBUtil.getBusServicesFromStopId(stopId, readableDB);
		        if(newBuses != null && newBuses.size()>0) {
		        	mPickedStopId = stopId;
		        	// Joins the services with commas and no trailing comma, e.g. ["10","14e"]
		        	// gives "10,14e", which is the form split in onCreate.
		        	mBusesRaw = "";
			        for(int i=0; i<newBuses.size(); i++) {
			        	mBusesRaw = mBusesRaw + newBuses.get(i);
			        	if(i < newBuses.size()-1) {
			        		mBusesRaw = mBusesRaw + ",";
			        	}
			        }  
			        for(String bus: newBuses) {
			        	buses.add(mPickedStopId + "_" + bus);
			        }
			        
			        // Drops query results for earlier rows so every new row starts with the plain
			        // query button.
			        mBusListAdapter.status.clear();
		        }
		        else {
		        	NotiUtil.makeToast(self, getString(R.string.str_cannot_find_buses_for_this_stop), Toast.LENGTH_LONG);
		        }
				
				updateUI();
			}
		});		
		
		final ImageButton nearbyButton = (ImageButton) findViewById(R.id.button_nextbus_nearby_stop);
		nearbyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the buttons are clicked, soft keyboard also should be hidden
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(pickStopButton.getWindowToken(), 0);
		        
        		new AsyncTask<Void, Void, Void>() {
					private ProgressDialog waitingDialog;
					@Override
					protected void onPreExecute() {
						// Not cancelable, so it stays up until onPostExecute dismisses it.
						waitingDialog = new ProgressDialog(self);
						waitingDialog.setMessage("Waiting for location...");
						waitingDialog.setCancelable(false);
						waitingDialog.setIndeterminate(true);
						waitingDialog.show();
					}
					@Override
					protected Void doInBackground(Void... params) { 	
						// Polls up to 100 times at 100 ms, about ten seconds, leaving early once a
						// fix has been received or when interrupted.
						int sleepCount = 100;
						while(sleepCount > 0) {
							try {
								if(mCurrentLocation != null) {
									break;
								}
								sleepCount--;
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
								break;
							}
						}
						
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						// A null location after polling means no fix arrived in time, so the list
						// is left as it is. Otherwise the list's rows change here, on the UI thread.
						if(mCurrentLocation == null) {
							NotiUtil.makeToast(self, getString(R.string.str_cannot_get_location), Toast.LENGTH_LONG);
						}
						else {
							renderNearbyList(mCurrentLocation, 5);
							updateUI();
						}
						if(waitingDialog!=null) {
							waitingDialog.dismiss();
						}
					}
        		}.execute((Void[]) null);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Redraws whenever the activity becomes visible, picking up rows restored in onCreate.
		updateUI();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(mLocServReceiver);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if(mPickedStopId != null) {
        	outState.putString("mPickedStopId", mPickedStopId);
        }
        if(mBusesRaw != null) {
        	outState.putString("mBusesRaw", mBusesRaw);
        }
    }
	
	
	/**
	 * Distance is plain Euclidean distance in degrees, with mLocX compared to longitude and mLocY
	 * to latitude, not metres; stops are sorted nearest first and the services of the first num
	 * stops become rows. num must not exceed the number of stops returned.
	 */
	public void renderNearbyList(Location location, int num) {
		Vector<BusStop.BusStopLocation> allStopLocation = BusDBUtil.getAllStopList(readableDB);
		for(BusStop.BusStopLocation s: allStopLocation) {
			s.mDist = Math.sqrt((s.mLocX - location.getLongitude())*(s.mLocX - location.getLongitude()) +
								(s.mLocY - location.getLatitude())*(s.mLocY - location.getLatitude()));
		}
		Collections.sort(allStopLocation, new Comparator<BusStop.BusStopLocation>() {
			@Override
			public int compare(BusStop.BusStopLocation b1, BusStop.BusStopLocation b2) {
				// Compares explicitly instead of casting a double difference to int, which would
				// turn small gaps such as 0.0004 into 0.
				return b1.mDist < b2.mDist ? -1 : (b1.mDist > b2.mDist ? 1 : 0);
			}
	    });
        mPickedStopId = null;
        mBusesRaw = null;
        buses.clear();
        
        // Each stop that has services appends its rows, while mPickedStopId and mBusesRaw are
        // overwritten per stop, so they end up describing only the last such stop, which is what
        // onSaveInstanceState stores.
        for(int k=0; k<num; k++) {
	        Vector<String> newBuses = BusDBUtil.getBusServicesFromStopId(allStopLocation.get(k).mID, readableDB);
	        if(newBuses != null && newBuses.size()>0) {
	        	mPickedStopId = allStopLocation.get(k).mID;
	        	mBusesRaw = "";
		        for(int i=0; i<newBuses.size(); i++) {
		        	mBusesRaw = mBusesRaw + newBuses.get(i);
		        	if(i < newBuses.size()-1) {
		        		mBusesRaw = mBusesRaw + ",";
		        	}
		        }  
		        for(String bus: newBuses) {
		        	buses.add(mPickedStopId + "_" + bus);
		        }
	        }
        }
	        
        mBusListAdapter.status.clear();
	}
	
	public void updateUI() {
		// Notifies only when the list view is part of the current layout.
		if(findViewById(R.id.list_nextbus_buses) != null) {
			mBusListAdapter.notifyDataSetChanged();
		}

	}
	
	/**
	 * Records the type of each LocServ broadcast; only a NEW_LOC message replaces
	 * mCurrentLocation, and other types leave the last fix in place.
	 */
	protected class NextBusLocUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(intent.getAction().equals(LocServ.LOC_INTENT_ACTION))
			{
				Bundle bundle = intent.getExtras();
				if(bundle.get(LocServ.LOC_INTENT_VAR_NAME_TYPE) != null) {
					mLastLocServMsgType = (LocServ.locServBcstMsgType) bundle.get(LocServ.LOC_INTENT_VAR_NAME_TYPE);
					
					if(mLastLocServMsgType == LocServ.locServBcstMsgType.NEW_LOC) {
							mCurrentLocation = (Location) intent.getExtras().get(LocServ.LOC_INTENT_VAR_NAME_NEW_LOC);
					}
				}
			}
		}
	}
}
