/*
 * Runs a started Android service that follows a bus journey along a route of stops and alerts the
 * rider near or at chosen destination stops. onStartCommand reads the task ID, bus number,
 * direction, raw route and destination list from intent extras, builds mCurrentRoute with
 * destination flags, registers a receiver for LocServ location broadcasts and starts a background
 * loop. The receiver stores each new Location in mCurrentLocation and logs some of them to the
 * journey database. Every mSleepInterval ms the loop checks tracking status and stop arrival, asks
 * LocServ for a faster or slower GPS rate, and refreshes the persistent notification. Route,
 * destinations and run flags are static, shared across instances and readable from other classes.
 */
package com.fenlemex.sgbusmaster.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.fenlemex.sgbusmaster.R;
import com.fenlemex.sgbusmaster.datascheme.BusStop;
import com.fenlemex.sgbusmaster.datascheme.RecordDBOpenHelper;
import com.fenlemex.sgbusmaster.datascheme.StopAndBusInfoDBOpenHelper;
import com.fenlemex.sgbusmaster.ui.StopAlertPersistNoti;
import com.fenlemex.sgbusmaster.util.MathUtil;
import com.fenlemex.sgbusmaster.util.NotiUtil;
import com.fenlemex.sgbusmaster.util.RecordDBUtil;

import java.util.Vector;

public class AlertTaskServ extends Service{
    /**
     * Set true in onStartCommand and false in onDestroy; the background loop keeps running only
     * while it is true.
     */
    public static boolean isRunning = false;
	/**
	 * Set by updateJourneyStatus on a tracking timeout; the loop checks it after each pass and
	 * stops the service, and onDestroy clears it for the next start.
	 */
	public static boolean shouldFinish = false;
	/**
	 * Action for broadcasts to activities; the type extra carries a taskServBcstMsgType, and the
	 * message extra is optional text.
	 */
	public static String ALERT_INTENT_ACTION = "com.fenlemex.sgbusmaster.TaskService.ALERT_INTENT";
	public static String ALERT_INTENT_VAR_NAME_TYPE = "com.fenlemex.sgbusmaster.TaskService.ALERT_INTENT_VAR_NAME_TYPE";
	public static String ALERT_INTENT_VAR_NAME_MSG = "com.fenlemex.sgbusmaster.TaskService.ALERT_INTENT_VAR_NAME_MSG";
	
	/**
	 * Reference to this service, set in onStartCommand and used by the inner task and receiver for
	 * context calls and stopSelf.
	 */
	private AlertTaskServ self;
	private BroadcastReceiver mLocServReceiver;
	
	private LocServ.locServBcstMsgType mLastLocServMsgType;
	private StopAlertPersistNoti noti = null;
	/**
	 * Notification IDs returned by NotiUtil.issueNoti and passed back on the next call for the
	 * same kind of alert.
	 */
	private Integer mNearDestButBadAccuNotiId = null;
	private Integer mReachDestId = null;
	private StopAndBusInfoDBOpenHelper mStopAndBusInfoDBHelper;
	private RecordDBOpenHelper mRecordDBHelper;
	
	/**
	 * Empty until an intent supplies it; onDestroy skips the sampling-rate request while it is
	 * empty, and energy broadcasts send it as the request origin.
	 */
	public static String mTaskID = "";
	public static String mBusNo = "";
	public static String mDir = "";
	/**
	 * Comma-separated stop IDs in route order; mCurrentRoute holds the matching BusStop objects
	 * and mDests the IDs of destination stops.
	 */
	public static String mCurrentRouteRaw = "";
	public static Vector<BusStop> mCurrentRoute = new Vector<BusStop>();
	public static Vector<String> mDests = new Vector<String>();
	
	
	
	private Location mCurrentLocation = null;
	/**
	 * Index into mCurrentRoute of the last nearest stop, or -1 until the first location fix
	 * matches a stop.
	 */
	private int mPreviousKnownBusStopIndex = -1;
	/**
	 * 2000 ms; the preference stores seconds, so onStartCommand converts with a factor of 1000.
	 */
	public static int mDefVibLen = 2 * 1000; // milli sec
	private int mVibLen = mDefVibLen;
	
	// the number of location updates received
	private int mReceivedLocationUpdatesCounter = 0;
	// triggers the task to save journey data to local DB
	private int mLowSampleRateSaveToLocalThresh = 2; 
	/**
	 * With these defaults, every 2nd location update is saved at low sampling rate and every 10th
	 * at high rate.
	 */
	private int mHighSampleRateSaveToLocalThresh = 10;
	// triggers the task to upload journey data to server
	private int mUploadServerThresh = 10; 

	/**
	 * Gates the sampling-rate logic in the loop and the rate reset in onDestroy.
	 */
	private boolean mEnableEngCtrl = true;
	/**
	 * Compared with MathUtil.calDistance in 'K' mode against the next on-route destination.
	 */
	private double mForceFastSampleDistThresh = 2.0; // km
	/**
	 * mTimePeriodInLowSampleRate grows by 500 per pass, so it passes 30000 on the 61st pass after
	 * entering low rate.
	 */
	private int mMaxTimePeriodInLowSampleRateThresh = 30 * 1000; // 30 secs
	private int mTimePeriodInLowSampleRate = 0;
	private boolean mGPSInLowSampleRate = false;
	
	/**
	 * Grows by mSleepInterval on each pass without a location; beyond 90000 ms, that is on the
	 * 181st such pass, the task exits.
	 */
	private int mTimeInLostTrackingState = 0;
	private int mFailDueToNoLocThresh = 90 * 1000;  // 90 secs
	/**
	 * Compared with the age of the latest location's own timestamp, not with time since it was
	 * received.
	 */
	private int mFailDueToNoLocUpdateThresh = 1 * 120 * 1000;  // 120 secs
	/**
	 * The check covers the current stop and the next two, offsets 0 to 2.
	 */
	private int mAlertDueToNearDestAndBadAccurancyThresh = 2;  // 2 stops away
	/**
	 * Compared with Location.getAccuracy, which is in metres; above it tracking counts as bad.
	 */
	private int mLocationBadThresh = 150;  // 150m
	private int mReachStopThresh = 100;
	/**
	 * Pause between loop passes, and also the amount added to the time counters per pass.
	 */
	private int mSleepInterval = 500;  // ms
	
	public enum taskServBcstMsgType
	{
		ERROR,
		EXIT_ERROR,
		GENERAL_UI_UPDATE,
		ALERT_NEW_STOP,
		ALERT_REACH_DEST,
		ALERT_NEAR_DEST_AND_BAD_ACCURANCY,
		TRACKING_STAT_GOOD,
		TRACKING_STAT_BAD,
		TRACKING_STAT_LOST,
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags,int startId) {
		isRunning = true;
		self = this;	
	
        // The vibration length preference is a string of whole seconds, default "2";
        // Integer.parseInt throws if it holds anything else.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(self);
		String curValue = preferences.getString(
				getString(R.string.pref_key_vib_len),
				Integer.toString(mDefVibLen / 1000));
		mVibLen = Integer.parseInt(curValue) * 1000;
		
		// LocServ supplies the location broadcasts this service depends on, so it is started if
		// not already running.
		if (!LocServ.isRunning){
			Intent i = new Intent(this,LocServ.class);
			startService(i);
		}
		
		mStopAndBusInfoDBHelper =  new StopAndBusInfoDBOpenHelper(getBaseContext());
		mRecordDBHelper =  new RecordDBOpenHelper(getBaseContext(), RecordDBOpenHelper.DB_NAME, null, RecordDBOpenHelper.DB_VERSION);
		
		// All five keys must be present; otherwise the error branch below runs.
		Bundle bundle = intent.getExtras();
		if (bundle != null && bundle.containsKey("mTaskID") 
				&& bundle.containsKey("mBusNo")
				&& bundle.containsKey("mDir")
				&& bundle.containsKey("mCurrentRouteRaw")
				&& bundle.containsKey("mDestsRaw"))
		{
			mTaskID = bundle.getString("mTaskID");
			mBusNo = bundle.getString("mBusNo");
			mDir = bundle.getString("mDir");
			mCurrentRouteRaw = bundle.getString("mCurrentRouteRaw");
			String tmp_dests_str = bundle.getString("mDestsRaw");
			
			// Destinations are added up to the first empty entry, e.g. "A,,B" yields only A; an
			// empty string splits to one empty entry and yields no destinations.
			String[] tmp_dests_array = tmp_dests_str.split(",");
			mDests.clear();
			int i = 0;
			// stop at the first empty entry
			for (i = 0; i < tmp_dests_array.length && tmp_dests_array[i].length() > 0; ++i)
				mDests.add(tmp_dests_array[i]);
		
			// Each stop ID is loaded into a BusStop from the stop database and flagged as a
			// destination if its ID appears in mDests.
			String[] curRouteArray = mCurrentRouteRaw.split(",");
			mCurrentRoute.clear();
			for (i = 0; i < curRouteArray.length; ++i){
				BusStop tmpStop = new BusStop(curRouteArray[i], mStopAndBusInfoDBHelper.getReadableDatabase());
				for (int j = 0; j < mDests.size(); ++j){
					if (mDests.get(j).equals(tmpStop.mStopID)){
						tmpStop.mIsDst = true;
						break;
					}
				}
				mCurrentRoute.add(tmpStop);
			}
		}
		else{
			// Tells listeners the task failed and posts a failure notification; stopSelf only
			// requests a stop, so execution goes on to the steps below.
			Intent i = new Intent();
			i.setAction(ALERT_INTENT_ACTION);
			i.putExtra(ALERT_INTENT_VAR_NAME_TYPE, taskServBcstMsgType.EXIT_ERROR);
			i.putExtra(ALERT_INTENT_VAR_NAME_MSG, "Insufficient information in intent!");
			sendBroadcast(i);
			new NotiUtil().issueNoti(self, null, getString(R.string.str_create_alerttask_fail), "", R.drawable.ic_launcher);
			stopSelf();
		}
				
		
		// Prompts listeners to refresh their UI now that the task state is loaded.
		Intent i = new Intent();
		i.setAction(ALERT_INTENT_ACTION);
		i.putExtra(ALERT_INTENT_VAR_NAME_TYPE, taskServBcstMsgType.GENERAL_UI_UPDATE);
		sendBroadcast(i);
		 // set up receiver to receive new location messages
		IntentFilter locServIntentFilter = new IntentFilter();
		locServIntentFilter.addAction(LocServ.LOC_INTENT_ACTION);
		mLocServReceiver = new AlertTaskLocUpdateReceiver();
        // Unregistered in onDestroy; it must be registered before the loop starts so that location
        // updates reach mCurrentLocation.
        registerReceiver(mLocServReceiver, locServIntentFilter);
		
  		// issue persis noti
  		noti = new StopAlertPersistNoti(self);

        // start work task
        AlertTaskAsyncTask alertTaskAsyncTask = new AlertTaskAsyncTask();
  		// The thread pool executor keeps this long-running loop from blocking AsyncTasks queued on
  		// the default serial executor, such as the journey log upload.
  		alertTaskAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null); 
  		
		// If the process is killed, the system restarts the service and redelivers this intent, so
		// the route extras are available again.
		return Service.START_REDELIVER_INTENT;
	}

	   @Override
	    public void onDestroy() {
	    	if (noti != null)
	    		noti.cancelNotification();
	    	isRunning = false;
	    	// Cleared so a later start does not stop at once on a stale flag.
	    	shouldFinish = false;
	    	// make UI go back to normal
	    	broadcastMessageToActi(taskServBcstMsgType.GENERAL_UI_UPDATE, null);
	    	// switch gps back to low sample rate
	    	if (!"".equals(mTaskID)){
		    	if (mEnableEngCtrl && !mGPSInLowSampleRate)
		    	{
		    		Intent i = new Intent();
					i.setAction(LocServ.ENERGY_INTENT_ACTION);
					i.putExtra(LocServ.ENERGY_INTENT_VAR_NAME_REQUEST_RATE, 0);
					i.putExtra(LocServ.ENERGY_INTENT_VAR_NAME_REQUEST_ORIGIN, mTaskID);
					sendBroadcast(i);
		    	}
	    	}
	    	unregisterReceiver(mLocServReceiver);
	    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void writeNewLocToJourneyLogTable(Location inputLoc)
	{
		// Timestamp in seconds since the epoch, stored as text.
		String curTime = (String.valueOf((int) (System.currentTimeMillis() / 1000)));
		String lon = String.valueOf(inputLoc.getLongitude());
		String lat = String.valueOf(inputLoc.getLatitude());
		RecordDBUtil.insertEntryIntoJourneyLogTable(mRecordDBHelper.getWritableDatabase(), mTaskID, lon, lat, mBusNo, curTime);
		// Counted after each insert; once the table holds more than mUploadServerThresh rows, e.g.
		// 11 with the default 10, an upload task starts on the thread pool.
		long tblEntryCount = RecordDBUtil.getTblEntryCount(mRecordDBHelper.getReadableDatabase(), "JourneyLog");
		if (tblEntryCount > mUploadServerThresh)
		{
			UploadJourneyLogAsyncTask tmp = new UploadJourneyLogAsyncTask(mRecordDBHelper, AlertTaskServ.this);
			tmp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		}
	}
	
    /**
     * Rebuilds mDests from the route, keeping only stops flagged as destinations that are still on
     * route, so destinations already passed drop out.
     */
    public static void updateDestVectorFromRoute()
    {
    	mDests.clear();
    	for (int i = 0; i < mCurrentRoute.size(); ++i)
    		if (mCurrentRoute.get(i).mIsDst == true && mCurrentRoute.get(i).mIsOnRoute == true)
   				mDests.add(mCurrentRoute.get(i).mStopID);
    }
	
	/**
	 * Rules are checked in order and each returns after one change, so each pass sends at most one
	 * rate request; rate 1 means fast and 0 means low.
	 */
	private void updateGPSSamplingRate()
	{
		// switch back to fast sampling if low sample rate lasted too long
		if(mTimePeriodInLowSampleRate > mMaxTimePeriodInLowSampleRateThresh 
				&& mGPSInLowSampleRate)
		{
			Intent i = new Intent();
			i.setAction(LocServ.ENERGY_INTENT_ACTION);
			i.putExtra(LocServ.ENERGY_INTENT_VAR_NAME_REQUEST_RATE, 1);
			i.putExtra(LocServ.ENERGY_INTENT_VAR_NAME_REQUEST_ORIGIN, mTaskID);
			sendBroadcast(i);
			mGPSInLowSampleRate = false;
			return;
		}
		
		// switch back to fast sampling when no location is known yet
		if(mCurrentLocation == null && mGPSInLowSampleRate)
		{
			Intent intent = new Intent();
			intent.setAction(LocServ.ENERGY_INTENT_ACTION);
			intent.putExtra(LocServ.ENERGY_INTENT_VAR_NAME_REQUEST_RATE, 1);
			intent.putExtra(LocServ.ENERGY_INTENT_VAR_NAME_REQUEST_ORIGIN, mTaskID);
			sendBroadcast(intent);
			mGPSInLowSampleRate = false;
			return;
		}
		
		// switch to low sample rate when there are no destinations left
		if (mDests.size() == 0 && !mGPSInLowSampleRate)
		{
			Intent intent = new Intent();
			intent.setAction(LocServ.ENERGY_INTENT_ACTION);
			intent.putExtra(LocServ.ENERGY_INTENT_VAR_NAME_REQUEST_RATE, 0);
			intent.putExtra(LocServ.ENERGY_INTENT_VAR_NAME_REQUEST_ORIGIN, mTaskID);
			sendBroadcast(intent);
			mGPSInLowSampleRate = true;
			mTimePeriodInLowSampleRate = 0;
			return;
		}

		// pick the sample rate by the distance to the next destination
		int startingIndex = 0;
		if (mPreviousKnownBusStopIndex != -1)
			startingIndex = mPreviousKnownBusStopIndex;
		for (int i = startingIndex; i < mCurrentRoute.size(); ++i)
		{
			if (mCurrentRoute.get(i).mIsDst == true && mCurrentRoute.get(i).mIsOnRoute == true)
			{
				if(mCurrentLocation != null)
				{
					double distance = MathUtil.calDistance(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), 
							mCurrentRoute.get(i).mLatitude, mCurrentRoute.get(i).mLongitude, 'K');
					if(distance < mForceFastSampleDistThresh && mGPSInLowSampleRate)
					{
						Intent intent = new Intent();
						intent.setAction(LocServ.ENERGY_INTENT_ACTION);
						intent.putExtra(LocServ.ENERGY_INTENT_VAR_NAME_REQUEST_RATE, 1);
						intent.putExtra(LocServ.ENERGY_INTENT_VAR_NAME_REQUEST_ORIGIN, mTaskID);
						sendBroadcast(intent);
						mGPSInLowSampleRate = false;
						return;
					}
					if(distance >= mForceFastSampleDistThresh && !mGPSInLowSampleRate)
					{
						Intent intent = new Intent();
						intent.setAction(LocServ.ENERGY_INTENT_ACTION);
						intent.putExtra(LocServ.ENERGY_INTENT_VAR_NAME_REQUEST_RATE, 0);
						intent.putExtra(LocServ.ENERGY_INTENT_VAR_NAME_REQUEST_ORIGIN, mTaskID);
						sendBroadcast(intent);
						mGPSInLowSampleRate = true;
						mTimePeriodInLowSampleRate = 0;
						return;
					}
				}
				// Only the first on-route destination is considered, whether or not a switch was
				// needed.
				break;
			}
		}
	}
	
    /**
     * The message extra is added only when msg is non-null and non-empty.
     */
    private void broadcastMessageToActi(taskServBcstMsgType msgType, String msg)
    {
		Intent i = new Intent();
		i.setAction(ALERT_INTENT_ACTION);
		i.putExtra(ALERT_INTENT_VAR_NAME_TYPE, msgType);
		if (msg != null && msg.length() != 0)
			i.putExtra(ALERT_INTENT_VAR_NAME_MSG, msg);
		sendBroadcast(i);
    }
    
    // return the index of the nearest stop, return -1 if fail
    private int getNearestBusStop(Location inputLoc)
    {
    	// Linear scan; on equal distances the earlier index wins because the comparison is strict,
    	// and an empty route returns -1.
    	int indexOfMinDis = -1;
    	double minDis = Double.POSITIVE_INFINITY;
    	for (int i = 0; i < mCurrentRoute.size(); ++i)
    	{
			double distance = MathUtil.calDistance(inputLoc.getLatitude(), inputLoc.getLongitude(), 
					mCurrentRoute.get(i).mLatitude, mCurrentRoute.get(i).mLongitude, 'K');
			if (distance < minDis)
			{
				minDis = distance;
				indexOfMinDis = i;
			}
		}
    	return indexOfMinDis;
    }
    
    // return true if new stop found, false o.w.
    // each call to this function need to be preceded by "check valid location" call
    private boolean checkArriveNewStop(Location inputLoc)
    {
    	// The new nearest index is recorded even when the reach test below fails, so later fixes
    	// at the same stop return false and do not report arrival there.
    	int curBusStop = getNearestBusStop(inputLoc);
		if (curBusStop != -1){
			if (mPreviousKnownBusStopIndex == curBusStop)
				return false; // no alert for idle
			else{
				mCurrentRoute.get(curBusStop).mIsNearest = true;
				if (mPreviousKnownBusStopIndex != -1)
					mCurrentRoute.get(mPreviousKnownBusStopIndex).mIsNearest = false;
				// update "isOnRoute"
				for (int i = 0; i < mCurrentRoute.size(); ++i)
				{
					if (i < curBusStop)
						mCurrentRoute.get(i).mIsOnRoute = false;
					else
						mCurrentRoute.get(i).mIsOnRoute = true;
				}
				mPreviousKnownBusStopIndex = curBusStop;
				// stop counts as reached if close and accurate enough
				double distance = MathUtil.calDistance(inputLoc.getLatitude(), inputLoc.getLongitude(), mCurrentRoute.get(curBusStop).mLatitude, 
						mCurrentRoute.get(curBusStop).mLongitude, 'K');
				// Checks the accuracy of mCurrentLocation, which equals inputLoc because
				// updateJourneyStatus passes that field.
				if (distance <= mReachStopThresh && mCurrentLocation.getAccuracy() <= mLocationBadThresh)
					return true;
				else
					return false;
			}
		}
    	return false;
    }
    
    // advance current stop, alert if needed
    private void updateJourneyStatus()
    {
    	// if no location provided
    	// update "mTimeInLostTrackingState"
    	// fail if timed out
    	if (mCurrentLocation == null)
    	{
    		broadcastMessageToActi(taskServBcstMsgType.TRACKING_STAT_LOST, null);
    		mTimeInLostTrackingState += mSleepInterval; // should be increased by sleep time
    		if (mTimeInLostTrackingState > mFailDueToNoLocThresh)
    		{
    			broadcastMessageToActi(taskServBcstMsgType.EXIT_ERROR, "Exit due to no location provided!");
    			shouldFinish = true;
    		}
    		return;
    	}
    	// else if lastLoc too old
    	// fail the task
    	else if (System.currentTimeMillis() - mCurrentLocation.getTime() > mFailDueToNoLocUpdateThresh)
    	{
			broadcastMessageToActi(taskServBcstMsgType.EXIT_ERROR, "Exit due to no location updates!");
			shouldFinish = true;
    		return;
    	}
		
    	// provide normal status updates
    	if (mCurrentLocation.getAccuracy() > mLocationBadThresh)
    		broadcastMessageToActi(taskServBcstMsgType.TRACKING_STAT_BAD, null);
    	else
    		broadcastMessageToActi(taskServBcstMsgType.TRACKING_STAT_GOOD, null);
    	
    	boolean newStopFound = checkArriveNewStop(mCurrentLocation);

    	// alert if near dest and bad accuracy
    	if (mPreviousKnownBusStopIndex != -1){
			// The per-stop flag limits this warning to one per stop; e.g. at index 5 stops 5, 6
			// and 7 are checked for a destination flag.
			if (!mCurrentRoute.get(mPreviousKnownBusStopIndex).mNearDstYetBadAccurWarnIssued
					&& mCurrentLocation.getAccuracy() > mLocationBadThresh){ 
				// accuracy is bad, use the number of stops to the destination instead
				for (int i = 0; i <= mAlertDueToNearDestAndBadAccurancyThresh; ++i)
				{
					if (mPreviousKnownBusStopIndex + i < mCurrentRoute.size()
							&& mCurrentRoute.get(mPreviousKnownBusStopIndex + i).mIsDst)
					{
						mCurrentRoute.get(mPreviousKnownBusStopIndex).mNearDstYetBadAccurWarnIssued = true;
						broadcastMessageToActi(taskServBcstMsgType.ALERT_NEAR_DEST_AND_BAD_ACCURANCY, null);
						mNearDestButBadAccuNotiId = new NotiUtil().issueNoti(self, mNearDestButBadAccuNotiId, 
								getString(R.string.str_near_dst), getString(R.string.str_but_bad_track_accur), 
								R.drawable.ic_launcher);
						NotiUtil.vibrate(self, mVibLen);
						break;
					}
				}
			}
			
			// Arrival alerts follow only when checkArriveNewStop reported a newly reached stop.
			if (!newStopFound)
				return;
			
			// if reach dest
			if (mCurrentRoute.get(mPreviousKnownBusStopIndex).mIsDst){
				broadcastMessageToActi(taskServBcstMsgType.ALERT_REACH_DEST, null);
				mReachDestId = new NotiUtil().issueNoti(self, mReachDestId, getString(R.string.str_reach_dest_stop), 
						mCurrentRoute.get(mPreviousKnownBusStopIndex).mName, R.drawable.ic_launcher);
				NotiUtil.vibrate(self, mVibLen);
			}
			else{
				// if next stop is dest for later alert
				if (mPreviousKnownBusStopIndex + 1 < mCurrentRoute.size() 
						&& mCurrentRoute.get(mPreviousKnownBusStopIndex + 1).mIsDst){
					// Warns one stop ahead of a destination; this path sends a notification and
					// vibration but no activity broadcast.
					mReachDestId = new NotiUtil().issueNoti(self, mReachDestId, getString(R.string.str_next_stop_is_dest), 
							mCurrentRoute.get(mPreviousKnownBusStopIndex + 1).mName, R.drawable.ic_launcher);
					NotiUtil.vibrate(self, mVibLen);
				}
				// normal new stop alert
				else{
					broadcastMessageToActi(taskServBcstMsgType.ALERT_NEW_STOP, null);
				}
			}
		}
    }
    
    /**
     * Reads route state on the loop thread; noti must already exist, which onStartCommand ensures
     * before starting the loop.
     */
    private void updatePersisNoti(){
    	if (mPreviousKnownBusStopIndex != -1)
    		noti.setContentTitle(getString(R.string.word_near) 
    				+ " " + mCurrentRoute.get(mPreviousKnownBusStopIndex).mName);
    	
    	String contentText = "";
    	if (mDests.size() == 0)
    		contentText = getString(R.string.str_no_dest_picked);
    	else if (mPreviousKnownBusStopIndex != -1){
    		boolean hasNextDest = false;
    		int countToNextDest = 0;
			// Counts stops from the current one to the next destination, e.g. current index 3 and
			// destination at 6 gives 3; 0 means the current stop is a destination.
			for (countToNextDest = 0; mPreviousKnownBusStopIndex + countToNextDest < mCurrentRoute.size(); ++countToNextDest){
				if (mCurrentRoute.get(mPreviousKnownBusStopIndex + countToNextDest).mIsDst){
					hasNextDest = true;
					break;
				}
			}
    		if (!hasNextDest)
    			contentText = getString(R.string.str_no_more_dest_picked);
    		else if (countToNextDest == 0)
    			contentText = getString(R.string.str_near_dst);
    		else
    			contentText = Integer.toString(countToNextDest) + " "
    					+ getString(R.string.str_stops_to_next_dest);
    	}
    	noti.setContentText(contentText);
    	
    	// The icon shows unknown with no fix, bad above mLocationBadThresh and good otherwise.
    	if (mCurrentLocation == null)
    		noti.setSmallIconResId(R.drawable.status_unknown);
    	else if (mCurrentLocation.getAccuracy() > mLocationBadThresh)
    		noti.setSmallIconResId(R.drawable.status_bad);
    	else
    		noti.setSmallIconResId(R.drawable.status_good);
    	noti.updateNotification();
    }
	
	/**
	 * Each pass restarts LocServ if needed, updates journey status, adjusts sampling, refreshes
	 * the notification, then checks for finish before sleeping.
	 */
	public class AlertTaskAsyncTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {	    	
			while (isRunning){
		    	if (!LocServ.isRunning){
					Intent i = new Intent(self,LocServ.class);
					startService(i);
				}
				
				updateJourneyStatus();
				
				if (mEnableEngCtrl)
				{
					// Low-rate time is added before updateGPSSamplingRate so the 30-second limit
					// is checked against the current total.
					if (mGPSInLowSampleRate){
						mTimePeriodInLowSampleRate += mSleepInterval;
					}
					updateGPSSamplingRate();
				}
				
				updatePersisNoti();
				
				// stopSelf leads to onDestroy, which sets isRunning false; returning here ends the
				// loop straight away.
				if (shouldFinish){
					self.stopSelf();
					shouldFinish = false;
					return 0;
				}

				// An interrupted or failed sleep is reported as an exit error and stops the
				// service.
				try {Thread.sleep(mSleepInterval);} catch (Exception e) {
            		broadcastMessageToActi(taskServBcstMsgType.EXIT_ERROR, e.toString());
					self.stopSelf();
					return -1;
				}
			}
			return 0;
		}
	}
	
    /**
     * Registered without a handler, so it runs on the main thread while the loop reads
     * mCurrentLocation from a pool thread.
     */
    protected class AlertTaskLocUpdateReceiver extends BroadcastReceiver{
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		if (intent.getAction().equals(LocServ.LOC_INTENT_ACTION))
    		{
    			Bundle bundle = intent.getExtras();
    			if (bundle.get(LocServ.LOC_INTENT_VAR_NAME_TYPE) != null)
    			{
    				mLastLocServMsgType = (LocServ.locServBcstMsgType) bundle.get(LocServ.LOC_INTENT_VAR_NAME_TYPE);
    				if (mLastLocServMsgType == LocServ.locServBcstMsgType.NEW_LOC){
    					mCurrentLocation = (Location) intent.getExtras().get(LocServ.LOC_INTENT_VAR_NAME_NEW_LOC);
    					// save every n-th update to the journey log, n by the current sampling rate
    					if (++mReceivedLocationUpdatesCounter >= (mGPSInLowSampleRate
    							? mLowSampleRateSaveToLocalThresh : mHighSampleRateSaveToLocalThresh)) {
    						mReceivedLocationUpdatesCounter = 0;
    						writeNewLocToJourneyLogTable(mCurrentLocation);
    					}
    				}
    			}
    		}
    	}
    }
}
