package com.fenlemex.sgbusmaster.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlemex.sgbusmaster.R;
import com.fenlemex.sgbusmaster.datascheme.BusStop;
import com.fenlemex.sgbusmaster.datascheme.StopAndBusInfoDBOpenHelper;
import com.fenlemex.sgbusmaster.service.AlertTaskServ;
import com.fenlemex.sgbusmaster.util.BusDBUtil;
import com.fenlemex.sgbusmaster.util.DebugUtil;
import com.fenlemex.sgbusmaster.util.DeviceUtil;
import com.fenlemex.sgbusmaster.util.MD5Util;
import com.fenlemex.sgbusmaster.util.NotiUtil;

import java.util.Vector;

/**
 * Screen for picking a bus service, a direction and a destination stop, then starting
 * AlertTaskServ and following its progress. The service's state is read from its static fields
 * (isRunning, mCurrentRoute, mBusNo, mDir, mDests), so every UI decision here depends on whether
 * the service is running.
 */
public class StopAlertActi extends Activity {
	private StopAlertActi self;
	public StopAlertPersistNoti stopAlertPersistNoti;	//for persistent noti
	private BroadcastReceiver mAlertReceiver;
	private AlertDialog mWaitingDialog;
	
	//database
	private StopAndBusInfoDBOpenHelper mStopAndBusInfoDBHelper;
	private StopAlertBusStopListAdapter mStopListAdapter;		//add bus stop list to list view
	//for pick bus
	private String mPickedBusNumber;
	private String mDirAButtonStr;					//button1 showing dir
	private String mDirBButtonStr;					//button2 showing dir
	private String mDirARouteRaw;					//raw data of route to direction 1
	private String mDirBRouteRaw;					//raw data of route to direction 2
	private String mPickedDir;						//Direction like in DB: 1 or 2
	private String mPickedRouteRaw;					//data of this route of this direction
	
	//vector for UI stop list views 
	private Vector<BusStop> mUIStopList;	
	//final destination list picked by user
	private Vector<BusStop> mPickDestStopList;

	//ui perference
	private trackingStat lastTrackingStat;
	
	//alert regard
	public enum trackingStat {
		ALERT_NEAR_DEST_AND_BAD_ACCURANCY,
		TRACKING_STAT_GOOD,
		TRACKING_STAT_BAD,
		TRACKING_STAT_LOST,
	}
	
	//ui
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//to refer back to this activity
		self = this;
		
		// Start from a clean pick state before anything is restored from the saved bundle.
		this.mDirAButtonStr = null;
		this.mDirBButtonStr = null;
		this.mDirARouteRaw = null;
		this.mDirBRouteRaw = null;
		this.mPickedDir = null;
		this.mPickedRouteRaw = null;
		
		this.mUIStopList = new Vector<BusStop>();
		this.mPickDestStopList = new Vector<BusStop>();

		//setup UI
		setContentView(R.layout.acti_stopalert);
		
		this.getActionBar().setTitle(this.getString(R.string.title_stopalert));
		
		//prepare handle to database
		this.mStopAndBusInfoDBHelper = new StopAndBusInfoDBOpenHelper(this);
		SQLiteDatabase readableDB = this.mStopAndBusInfoDBHelper.getReadableDatabase();
		
		//recover data
		if (savedInstanceState != null) {
			if(savedInstanceState.getString("mPickedBusNumber")!= null) {
				this.mPickedBusNumber = savedInstanceState.getString("mPickedBusNumber");
			}
			if(savedInstanceState.getString("mDirAButtonStr")!= null) {
				this.mDirAButtonStr = savedInstanceState.getString("mDirAButtonStr");
			}
			if(savedInstanceState.getString("mDirBButtonStr")!= null) {
				this.mDirBButtonStr = savedInstanceState.getString("mDirBButtonStr");
			}
			if(savedInstanceState.getString("mDirARouteRaw")!= null) {
				this.mDirARouteRaw = savedInstanceState.getString("mDirARouteRaw");
			}
			if(savedInstanceState.getString("mDirBRouteRaw")!= null) {
				this.mDirBRouteRaw = savedInstanceState.getString("mDirBRouteRaw");
			}
			if(savedInstanceState.getString("mPickedDir")!= null) {
				this.mPickedDir = savedInstanceState.getString("mPickedDir");
			}
			// BusStop objects are not saved. The destination list is rebuilt from the saved raw
			// route using the database.
			if(savedInstanceState.getString("mPickedRouteRaw")!= null) {
				 this.mPickedRouteRaw = savedInstanceState.getString("mPickedRouteRaw");
				 this.mPickDestStopList = BusDBUtil.createBusStopListFromRawRoute(this.mPickedRouteRaw, readableDB);
			}
			if(savedInstanceState.getSerializable("lastTrackingStat") != null) {
				this.lastTrackingStat = (trackingStat)savedInstanceState.getSerializable("lastTrackingStat");
			}
			
		}
		
		//init ui list (with destination stop list chosen or list of chosen bus route)
		if (AlertTaskServ.isRunning) {
			this.mUIStopList.clear();
			for (int i = 0;i<AlertTaskServ.mCurrentRoute.size();i++) {
				this.mUIStopList.add(AlertTaskServ.mCurrentRoute.get(i));
			}
		} else {
			this.mUIStopList.clear();
			for (int i=0;i<mPickDestStopList.size();i++) {
				this.mUIStopList.add(this.mPickDestStopList.get(i));
			}
		}
		
		//prepare bus stop list adapter
		if (this.mStopListAdapter == null) {
			// The adapter keeps a reference to mUIStopList. Later updates clear and refill that
			// same Vector and then call notifyDataSetChanged, so mUIStopList must never be
			// reassigned or the list view stops tracking it.
			this.mStopListAdapter = new StopAlertBusStopListAdapter(this,R.layout.listitem_stopalert_bus_stop,mUIStopList);
		}
		
		//setup list view
		ListView stopsListView = (ListView)this.findViewById(R.id.list_stopalert_bus_stops);
		stopsListView.setAdapter(this.mStopListAdapter);
		
		//check for intent to continue task
		Bundle bundle = this.getIntent().getExtras();
		// An incoming task is acted on only when all five keys are present, and only when the
		// screen is first created, not when it is recreated. Otherwise the intent is ignored.
		if (savedInstanceState == null && bundle != null &&
			bundle.containsKey("mTaskID") &&
			bundle.containsKey("mBusNo") &&
			bundle.containsKey("mDir") &&
			bundle.containsKey("mCurrentRouteRaw") &&
			bundle.containsKey("mDestsRaw")) {
			//got intent to start task
			final String taskID = bundle.getString("mTaskID");
			final String busNo = bundle.getString("mBusNo");
			final String dir = bundle.getString("mDir");
			final String currentRouteRaw = bundle.getString("mCurrentRouteRaw");
			final String destsRaw = bundle.getString("mDestsRaw");
			
			//check if there is a current task running
			if (AlertTaskServ.isRunning) {
				//ask for changing task
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Add the buttons
				builder.setMessage(R.string.str_change_task)
					.setPositiveButton(R.string.word_yes, new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			            	   dialog.dismiss();
			            	   self.cancelCurTaskAndStartNewOne(taskID, busNo, dir, currentRouteRaw, destsRaw);
			            }
			        })
			        .setNegativeButton(R.string.word_no, new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			            	   //do nothing for this second
			           }
			       });
				 // Create the AlertDialog
				builder.create().show();
			} else {
				this.startTask(taskID, busNo, dir, currentRouteRaw, destsRaw);
			}
		}
		
		//broadcast receiver
		this.mAlertReceiver = new AlertReceiver();
		//register this as receiver
		IntentFilter alertFilter = new IntentFilter();
		alertFilter.addAction(AlertTaskServ.ALERT_INTENT_ACTION);
		// Registered here and unregistered in onDestroy. The two calls must stay paired.
		this.registerReceiver(this.mAlertReceiver, alertFilter);
		
		//buttons for pick bus
		final ImageButton pickBusButton = (ImageButton)this.findViewById(R.id.button_stopalert_find_bus);
		final Button busDirNormalButton = (Button)this.findViewById(R.id.button_stopalert_bus_dir_first);
		final Button busDirRevButton = (Button)this.findViewById(R.id.button_stopalert_bus_dir_reverse);
		final ImageButton favButton = (ImageButton)this.findViewById(R.id.button_stopalert_add_to_fav);
		
		//check if fav/unfav button should be set as favourite or not
		if (FavActiRouteFrag.favRouteAlreadyExist(this.self,AlertTaskServ.mBusNo,AlertTaskServ.mDir)){
			favButton.setImageResource(R.drawable.ic_action_unfavourite);
		} else {
			favButton.setImageResource(R.drawable.ic_action_favourite);
		}
		
		//cancel task button
		final ImageButton cancelTaskButton = (ImageButton)this.findViewById(R.id.button_stopalert_cancel_task);
		
		//click button pick bus listener
		pickBusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//hide keyboard
				InputMethodManager imm= (InputMethodManager)self.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(pickBusButton.getWindowToken(),0);
				
				//check for bus number input
				EditText busNoInput = (EditText)self.findViewById(R.id.edittext_stopalert_pick_bus);
				// Upper-cased for display and for storing as mPickedBusNumber. The query also
				// matches without regard to case.
				String busNo = busNoInput.getText().toString().toUpperCase();
				
				//reset bus related stuff
				mPickedBusNumber = null;
				mDirAButtonStr = null;
				mDirBButtonStr = null;
				mDirARouteRaw = null;
				mDirBRouteRaw = null;
				mPickedDir = null;
				mPickedRouteRaw = null;
				if (mPickDestStopList != null) {
					mPickDestStopList.clear();
				}
				
				//query DB
				String sel[] = {"Detail"};
    			Cursor result = readableDB.query(
    					"RouteInfo",
    					sel,
    					"Service = ? COLLATE NOCASE",
    					new String[] {busNo},
    					null,
    					null,
    					null
    			);
    			
    			//check result
    			if (result.getCount() <= 0) {
    				//cannot find bus number
    				NotiUtil.makeToast(self, getString(R.string.str_cannot_find_bus), Toast.LENGTH_LONG);
    			} else {
    				//found bus number
    				mPickedBusNumber = busNo;
    				
    				//update UI button: top layer
    				int routeColIndex = result.getColumnIndex("Detail");
    				// The first row returned becomes direction A and a second row, if present,
    				// becomes direction B. Any further rows are ignored. A service with one row
    				// leaves direction B null, so updateUI hides its button.
    				result.moveToFirst();
    				mDirARouteRaw = result.getString(routeColIndex);
    				if (result.moveToNext()) {
    					mDirBRouteRaw = result.getString(routeColIndex);
    				}
    				//button 1
    				if (mDirARouteRaw != null) {
    					String terminal = BusDBUtil.getTerminalFromRawRoute(mDirARouteRaw, readableDB, getString(R.string.word_unknown));
    					// Button text is word_to, a space, then the terminal name. The terminal
    					// falls back to word_unknown.
    					mDirAButtonStr = getString(R.string.word_to) + " " + terminal;
    				}
    				//button 2
    				if (mDirBRouteRaw != null) {
    					String terminal = BusDBUtil.getTerminalFromRawRoute(mDirBRouteRaw, readableDB, getString(R.string.word_unknown));
    					mDirBButtonStr = getString(R.string.word_to) + " " + terminal;
    				}
    			}
    			result.close();
				
    			//update UI
    			self.updateUI();
				
			}
		});	//end button pick bus OnClickListener
		
		//pick direction, add listener
		busDirNormalButton.setOnClickListener(
				new PickRouteOnClickListener(readableDB));
		busDirRevButton.setOnClickListener(
				new PickRouteOnClickListener(readableDB));
		
		//fav/unfav button : listener
		favButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				//check favourite route exit or not
				if (!FavActiRouteFrag.favRouteAlreadyExist(self,AlertTaskServ.mBusNo,AlertTaskServ.mDir)) {
					//change button
					favButton.setImageResource(R.drawable.ic_action_unfavourite);
					//make fav
					FavActiRouteFrag.addOrUpdateFavRoutes(self,
							AlertTaskServ.mBusNo,
							AlertTaskServ.mDir,
							AlertTaskServ.mDests);
				} else {
					System.err.println("made not faviourte");
					//change button
					favButton.setImageResource(R.drawable.ic_action_favourite);
					//make unfav
					FavActiRouteFrag.removeFavRoute(self, AlertTaskServ.mBusNo, AlertTaskServ.mDir);
				}
				self.updateUI();
			}
			
		});
		
		//cancel task
		cancelTaskButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//ask for cancelling task
				AlertDialog.Builder builder = new AlertDialog.Builder(self);
				// Add the buttons
				builder.setMessage(R.string.str_cancel_task)
					.setPositiveButton(R.string.word_yes, new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			            	   // All nulls means cancel without starting a follow-up task.
			            	   self.cancelCurTaskAndStartNewOne(null,null,null,null,null);
			            	   self.updateUI();
			            }
			        })
			        .setNegativeButton(R.string.word_no, new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			            	   //do nothing for this second
			           }
			       });
				 // Create the AlertDialog
				builder.create().show();
			}
			
		});
		
		
		//pick destination bus stop
		stopsListView.setOnItemClickListener(new PickDstStopOnItemClickListener());
		
	}

	/**
	 * The service may have changed state while the activity was stopped, so the UI is refreshed
	 * each time it becomes visible.
	 */
	protected void onStart() {
		super.onStart();
		
		//update UI
		this.updateUI();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		//cancel noti
		if (stopAlertPersistNoti != null) {
			this.stopAlertPersistNoti.cancelNotification();
		}
		
		//unregister receiver
		this.unregisterReceiver(this.mAlertReceiver);
		this.mStopAndBusInfoDBHelper.close();
		
		//close the waiting dialog with the screen that shows it
		if (mWaitingDialog != null) {
			mWaitingDialog.dismiss();
		}
	
	}
	
	/**
	 * Only non-null values are saved, which matches the null checks on restore in onCreate. The
	 * stop list itself is not saved and is rebuilt from mPickedRouteRaw.
	 */
	public void onSaveInstanceState(Bundle myBundle) {
		super.onSaveInstanceState(myBundle);
		if (mPickedBusNumber != null) {
			myBundle.putString("mPickedBusNumber", mPickedBusNumber);
		}
		if (mDirAButtonStr != null) {
			myBundle.putString("mDirAButtonStr", mDirAButtonStr);
		}
		if (mDirBButtonStr != null) {
			myBundle.putString("mDirBButtonStr", mDirBButtonStr);
		}
		if (mDirARouteRaw != null) {
			myBundle.putString("mDirARouteRaw", mDirARouteRaw);
		}
		if (mDirBRouteRaw != null) {
			myBundle.putString("mDirBRouteRaw", mDirBRouteRaw);
		}
		if (mPickedDir != null) {
			myBundle.putString("mPickedDir", mPickedDir);
		}
		if (mPickedRouteRaw != null) {
			myBundle.putString("mPickedRouteRaw", mPickedRouteRaw);
		}
		if (lastTrackingStat != null) {
			myBundle.putSerializable("lastTrackingStat", lastTrackingStat);
		}
	}
	
	
	//update UI based on task state and picked bus/direction
	protected void updateUI() {
		// update ui
		//UI widgets
        if (this.findViewById(R.id.layout_stopalert_select_dir)!=null) {
        	if (AlertTaskServ.isRunning) {
        		//hide bus dir select button
            	this.findViewById(R.id.layout_stopalert_pick_bus).setVisibility(View.GONE);
            	this.findViewById(R.id.layout_stopalert_select_dir).setVisibility(View.GONE);
            	this.findViewById(R.id.layout_stopalert_ongoing_status).setVisibility(View.VISIBLE);
            	
            	//set route info
            	TextView ongoingText = (TextView)this.findViewById(R.id.textview_stopalert_route_info);
            	// A bus number picked on this screen takes priority over the service's own bus
            	// number. The fallback is word_unknown.
            	if (this.mPickedBusNumber != null && this.mPickedBusNumber.length() != 0) {
            		//ui has been set
            		ongoingText.setText(this.mPickedBusNumber);
            	} else {
            		if (AlertTaskServ.mBusNo == null || AlertTaskServ.mBusNo.length() == 0) {
            			ongoingText.setText(this.getString(R.string.word_unknown));
            		} else {
            			ongoingText.setText(AlertTaskServ.mBusNo);
            		}
            	}
            	
            	//update favourite button
            	final ImageButton favButton = (ImageButton)this.findViewById(R.id.button_stopalert_add_to_fav);
            	
            	//check if fav/unfav button should be set as favourite or not
        		if (FavActiRouteFrag.favRouteAlreadyExist(this.self,AlertTaskServ.mBusNo,AlertTaskServ.mDir)){
        			favButton.setImageResource(R.drawable.ic_action_unfavourite);
        		} else {
        			favButton.setImageResource(R.drawable.ic_action_favourite);
        		}
        		
            	//build stop list for alert task
            	this.mUIStopList.clear();
            	for (int i = 0;i<AlertTaskServ.mCurrentRoute.size();i++) {
    				this.mUIStopList.add(AlertTaskServ.mCurrentRoute.get(i));
    			}
        		//update stop list adapter
        		this.mStopListAdapter.notifyDataSetChanged();
        		
        		//set focus on dst bus stop card
        		final ListView stopsListView = (ListView)this.findViewById(R.id.list_stopalert_bus_stops);
        		// Scroll to the first stop that has not already been scrolled to and is either the
        		// nearest stop or an on-route destination. Marking it with
        		// mHadBeenSelectedItemInListView means each stop pulls the list to itself only
        		// once, so repeated broadcasts do not keep resetting the user's scroll position.
        		int selectedItemIndex = -1;
        		for (int i=0;i<this.mUIStopList.size();i++) {
        			if (this.mUIStopList.get(i).mHadBeenSelectedItemInListView == true) {
        				continue;
        			}
        			if (this.mUIStopList.get(i).mIsNearest == true) {
        				this.mUIStopList.get(i).mHadBeenSelectedItemInListView = true;
        				//scroll to here
        				selectedItemIndex = i;
        				break;
        			} else if (this.mUIStopList.get(i).mIsDst == true) {
        				if (this.mUIStopList.get(i).mIsOnRoute != true) {
        					continue;
        				}
        				this.mUIStopList.get(i).mHadBeenSelectedItemInListView = true;
        				//scroll to here
        				selectedItemIndex = i;
        				break;
        			}
        		}
        		if (selectedItemIndex != -1) {
        			//scroll to here
        			stopsListView.setSelection(selectedItemIndex);
        		}
        		
        	} else {
        		//hide status list
        		this.findViewById(R.id.layout_stopalert_ongoing_status).setVisibility(View.GONE);
        		//show bus dirs, stop list
        		this.findViewById(R.id.layout_stopalert_pick_bus).setVisibility(View.VISIBLE);
            	this.findViewById(R.id.layout_stopalert_select_dir).setVisibility(View.VISIBLE);
            	
	        	//set ui elements
	        	//bus no input
	        	if (this.mPickedBusNumber != null && this.mPickedBusNumber.length() != 0) {
	        		((EditText)this.findViewById(R.id.edittext_stopalert_pick_bus)).setText(this.mPickedBusNumber);
	        	} else {
	        		((EditText)this.findViewById(R.id.edittext_stopalert_pick_bus)).setText("");
	        	}
	
	        	//set button dirA
	        	Button dirAButton = (Button)this.findViewById(R.id.button_stopalert_bus_dir_first);
	        	// A direction without a label is hidden with INVISIBLE and also disabled, so it
	        	// cannot be tapped.
	        	if (this.mDirAButtonStr != null && this.mDirAButtonStr.length() != 0) {
	        		dirAButton.setText(this.mDirAButtonStr);
	        		dirAButton.setEnabled(true);
	        		dirAButton.setVisibility(View.VISIBLE);
	        	} else {
	        		dirAButton.setText(this.getString(R.string.word_unknown));
	        		dirAButton.setEnabled(false);
	        		dirAButton.setVisibility(View.INVISIBLE);
	        	}
	        	
		    	//set button dirB
		    	Button dirBButton = (Button)this.findViewById(R.id.button_stopalert_bus_dir_reverse);
		    	if (this.mDirBButtonStr != null && this.mDirBButtonStr.length() != 0) {
		    		dirBButton.setText(this.mDirBButtonStr);
		    		dirBButton.setEnabled(true);
		    		dirBButton.setVisibility(View.VISIBLE);
		    	} else {
		    		dirBButton.setText(this.getString(R.string.word_unknown));
		    		dirBButton.setEnabled(false);
		    		dirBButton.setVisibility(View.INVISIBLE);
		    	}
		    	
		    	//build stop list
		    	this.mUIStopList.clear();
		    	for (int i=0;i<this.mPickDestStopList.size();i++) {
		    		this.mUIStopList.add(this.mPickDestStopList.get(i));
		    	}
		    	//update stop list adapter
        		this.mStopListAdapter.notifyDataSetChanged();
        	}
        }
	}
	
	//start task routines
	protected void startTask(String taskID,
							String busNo,
							String dir,
							String route,
							String dests) {
		
		// Does nothing if a task is already running, so callers must cancel the current task first
		// (see cancelCurTaskAndStartNewOne).
		if (!AlertTaskServ.isRunning) {
            //build intent
            Intent i = new Intent(this, AlertTaskServ.class);
            i.putExtra("mTaskID", taskID);
            i.putExtra("mBusNo", busNo);
            i.putExtra("mDir", dir);
            i.putExtra("mCurrentRouteRaw", route);
            i.putExtra("mDestsRaw", dests);
            
            //start service for background bus alert
            this.startService(i);
        }
	}
	
	//cancel current task routine
	protected void cancelCurTaskAndStartNewOne(String taskID,
			                                   String busNo,
			                                   String dir,
			                                   String route,
			                                   String dests) {
		// Does nothing when no task is running. In that case there is no dialog, no waiting and no
		// follow-up start.
		if (AlertTaskServ.isRunning) {
			
			//update favourite route with current destinations
			if (FavActiRouteFrag.favRouteAlreadyExist(this.self, AlertTaskServ.mBusNo, AlertTaskServ.mDir)) {
				FavActiRouteFrag.addOrUpdateFavRoutes(this.self,
						AlertTaskServ.mBusNo,
						AlertTaskServ.mDir,
						AlertTaskServ.mDests);
			}
			
			//ask for waiting
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.str_processing);
			final AlertDialog dialog = builder.create();
			mWaitingDialog = dialog;
			
			// The waiting dialog cannot be dismissed by the user. Only onPostExecute, or onDestroy
			// of this screen, closes it.
			dialog.setCancelable(false);
			dialog.show();
			
			//start async task
			if (taskID == null ||
				busNo == null ||
				dir == null ||
				route == null ||
				dests == null) {
				new CancelCurTaskAndStartNewOneAsyncTask(dialog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,null);
			} else {
				new CancelCurTaskAndStartNewOneAsyncTask(dialog,
					taskID, busNo, dir, route, dests).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,null);
			}
			
			//set should finish variable to true
			AlertTaskServ.shouldFinish = true;
		}
	}
	
	//ui elements/widgets
	//click pick up direction listener
	private class PickRouteOnClickListener implements View.OnClickListener{
		
		//variable
		SQLiteDatabase readableDB;
		
		public PickRouteOnClickListener(SQLiteDatabase readableDB) {
			this.readableDB = readableDB;
		}

		@Override
		public void onClick(View view) {
			//reset
			self.mPickDestStopList.clear();
    		//check which route has been picked up
    		int viewID = view.getId();
    		// Any other view ID leaves mPickedRouteRaw unchanged.
    		if (viewID == R.id.button_stopalert_bus_dir_first) {
    			//direction A pick
    			self.mPickedRouteRaw = self.mDirARouteRaw;
    		} else if (viewID == R.id.button_stopalert_bus_dir_reverse){
    			//direction B pick
    			self.mPickedRouteRaw = self.mDirBRouteRaw;
    		}
    		
    		//create destination vector with raw data
    		self.mPickDestStopList = BusDBUtil.createBusStopListFromRawRoute(self.mPickedRouteRaw, readableDB);
    		
    		//set mPickedDir
    		self.mPickedDir = (viewID==R.id.button_stopalert_bus_dir_first)? "1" : "2";

    		//update UI
    		self.updateUI();
			
		}
		
	}
	
	//wait for current task to finish, then optionally start a new one
	private class CancelCurTaskAndStartNewOneAsyncTask extends AsyncTask<Void, Void, Void> {
		AlertDialog dialog;
		boolean startFollowUpTask = false;
		String taskID;
		String busNo;
		String dir;
		String route;
		String dests;
		
		/**
		 * This constructor is for cancel only: startFollowUpTask stays false.
		 */
		CancelCurTaskAndStartNewOneAsyncTask(AlertDialog dialog) {
			this.dialog = dialog;
		}
		
		CancelCurTaskAndStartNewOneAsyncTask(AlertDialog dialog,
											String taskID,
											String busNo,
											String dir,
											String route,
											String dests) {
			this.dialog = dialog;
			this.startFollowUpTask = true;
			this.taskID = taskID;
			this.busNo = busNo;
			this.dir = dir;
			this.route = route;
			this.dests = dests;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Poll every 500 ms until the service clears isRunning. An interrupt ends the wait
				// early, and onPostExecute still runs.
				while (AlertTaskServ.isRunning) {
					Thread.sleep(500);
				}
			} catch (Exception e) {
				return null;
			}
			return null;
		}
		
		@Override
	    public void onPostExecute(Void result){
			this.dialog.dismiss();
			//start follow-up task if requested
			if (this.startFollowUpTask == true) {
				// The new task starts only after the old service has reported it is no longer
				// running, because startTask ignores requests while one is active.
				self.startTask(this.taskID,
						this.busNo,
						this.dir,
						this.route,
						this.dests);
			}
			self.updateUI();
		}
	}
	
	private class PickDstStopOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
			
			BusStop stop;
			if (AlertTaskServ.isRunning) {
				// pos indexes the list the adapter is showing, which is the service route while it
				// runs and the picked stop list otherwise.
				stop = AlertTaskServ.mCurrentRoute.get(pos);
			} else {
				stop = self.mPickDestStopList.get(pos);
			}
			
			//check if suitable to pick or not : no info for position => cannot pick
			if (stop.mLongitude <=.0 || stop.mLatitude <=.0) {
				NotiUtil.makeToast(self, getString(R.string.str_stop_has_no_loc_info), Toast.LENGTH_LONG);
			} else {
				if (AlertTaskServ.isRunning) {
					//current stops list is route, not dst
					//toggle (mark or unmark) only if on route
					if (AlertTaskServ.mCurrentRoute.get(pos).mIsOnRoute) {
						AlertTaskServ.mCurrentRoute.get(pos).mIsDst = !AlertTaskServ.mCurrentRoute.get(pos).mIsDst;
						AlertTaskServ.updateDestVectorFromRoute();
					}
				}
				else {
			    	//make up task id
					String deviceID = DeviceUtil.getDeviceID(self);
					deviceID = MD5Util.getMD5String(deviceID);
					String time = String.valueOf((int)(System.currentTimeMillis()/1000));
					String taskID = MD5Util.getMD5String(deviceID+time);
					
					self.startTask(taskID,
			    			   self.mPickedBusNumber,
			    			   self.mPickedDir,
			    			   self.mPickedRouteRaw,
			    			   self.mPickDestStopList.get(pos).mStopID);
					
					//reset bus detail
		    		//  to let task server operates
		    		mPickedBusNumber = null;
		    		mDirAButtonStr = null;
		    		mDirBButtonStr = null;
		    		mDirARouteRaw = null;
		    		mDirBRouteRaw = null;
		    		mPickedDir = null;
		    		mPickedRouteRaw = null;
		    		if (mPickDestStopList != null) {
		    			mPickDestStopList.clear();
		    		}
				}
				//update ui
		 		self.updateUI();
			}
		}
	}
	
	//receive broadcast from task
	private class AlertReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String intentAction = intent.getAction();
			
			//check intent action
			if (intentAction.equals(AlertTaskServ.ALERT_INTENT_ACTION)) {
				//this is message from task service
				if (intent.getExtras().get(AlertTaskServ.ALERT_INTENT_VAR_NAME_TYPE)==null) {
					//msg typpe not found
				} else {
					//got msg type
					AlertTaskServ.taskServBcstMsgType type = (AlertTaskServ.taskServBcstMsgType)intent.getExtras().get(AlertTaskServ.ALERT_INTENT_VAR_NAME_TYPE);
					// Every type except ERROR refreshes the UI. The tracking types also record
					// lastTrackingStat, which is saved across recreation.
					switch(type) {
					
					case ERROR:
						// ERROR shows the service's message as a debug toast and does not refresh
						// the UI.
						DebugUtil.showDebugToast(self, "AlertTaskServ Error: " + intent.getExtras().get(AlertTaskServ.ALERT_INTENT_VAR_NAME_MSG));
						break;
						
					case EXIT_ERROR:
						//update ui
						self.updateUI();
						break;
						
					case GENERAL_UI_UPDATE:
						//update ui
						self.updateUI();
						break;
						
					case ALERT_NEW_STOP:
						//update ui
						self.updateUI();
						
						break;
						
					case ALERT_REACH_DEST:
						//update ui
						self.updateUI();
						break;
						
					case ALERT_NEAR_DEST_AND_BAD_ACCURANCY:
						//update value
						self.lastTrackingStat = trackingStat.ALERT_NEAR_DEST_AND_BAD_ACCURANCY;
						//update UI value
						self.updateUI();
						break;
						
					case TRACKING_STAT_GOOD:
						//update value
						self.lastTrackingStat = trackingStat.TRACKING_STAT_GOOD;
						//update UI value
						self.updateUI();
						break;
						
					case TRACKING_STAT_BAD:
						//update value
						self.lastTrackingStat = trackingStat.TRACKING_STAT_BAD;
						//update UI value
						self.updateUI();
						break;
					
					case TRACKING_STAT_LOST:
						//update value
						self.lastTrackingStat = trackingStat.TRACKING_STAT_LOST;
						//update UI value
						self.updateUI();
						break;
						
					default:
						break;
					}
				}
			}
		}
		
	}
	
}
