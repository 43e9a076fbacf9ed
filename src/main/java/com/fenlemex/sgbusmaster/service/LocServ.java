/*
 * Runs as a started service that listens to both the GPS and network location providers, keeps the
 * best fix seen so far, and broadcasts it and provider state changes under LOC_INTENT_ACTION.
 * onStartCommand registers both listeners at the fast rate. After a fix arrives, GPS drops to a
 * slow rate unless some client has asked for fast sampling through an ENERGY_INTENT_ACTION
 * broadcast, which EnergyControlReceiver handles. The listeners and the receiver share
 * mProviderCount, mHighSamplingRequsters and the GPS rate flags.
 */
package com.fenlemex.sgbusmaster.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.HashSet;

public class LocServ extends Service {
	/**
	 * Set true in onStartCommand; set false in onDestroy, or at once when no provider could be
	 * registered.
	 */
	public static boolean isRunning = false;
	public static boolean shouldFinish = false;
	
	public static String LOC_INTENT_ACTION = "com.fenlemex.sgbusmaster.LocationService.LOC_INTENT_ACTION";
	public static String LOC_INTENT_VAR_NAME_TYPE = "com.fenlemex.sgbusmaster.LocationService.LOC_INTENT_VAR_NAME_TYPE";
	public static String LOC_INTENT_VAR_NAME_NEW_LOC = "com.fenlemex.sgbusmaster.LocationService.LOC_INTENT_VAR_NAME_NEW_LOC";
	
	public static String ENERGY_INTENT_ACTION = "com.fenlemex.sgbusmaster.LocationService.ENERGY_INTENT_ACTION";
	public static String ENERGY_INTENT_VAR_NAME_REQUEST_ORIGIN = "com.fenlemex.sgbusmaster.LocationService.ENERGY_INTENT_VAR_NAME_REQUEST_ORIGIN";
	public static String ENERGY_INTENT_VAR_NAME_REQUEST_RATE = "com.fenlemex.sgbusmaster.LocationService.ENERGY_INTENT_VAR_NAME_REQUEST_RATE";
	
	/**
	 * Sent as the value of the LOC_INTENT_VAR_NAME_TYPE extra, so receivers can tell fixes from
	 * provider-state notices.
	 */
	public enum locServBcstMsgType { NEW_LOC, ALL_PROVIDER_DOWN, NEW_PROVIDER_UP, ALL_PROVIDER_IN_TROUBLE, EXIT_NO_LOC_PROVIDER }
	private LocationManager mLocationManager;
	private LocationListener mGPSLocationListener;
	private LocationListener mNetworkLocationListener;
	private EnergyControlReceiver mEnergyControlReceiver;
	
	/**
	 * Holds the origin IDs of clients that asked for fast GPS; GPS is kept fast while any remain.
	 * It is created in onStartCommand, and both the listener and the receiver read it.
	 */
	private HashSet<String> mHighSamplingRequsters;
	
	/**
	 * Minimum time between updates in ms, passed to requestLocationUpdates: 0 asks for updates as
	 * often as the provider gives them, and 15000 spaces slow GPS fixes at least 15 s apart.
	 */
	private int mFastGPSSampleMinTime = 0;
	private int mFastNetworkSampleMinTime = 0;
	private int mSlowGPSSampleMinTime = 15000;

	private int initGPSSampleMinDist = 0;
	private int initNetworkSampleMinDist = 0;
	
	private boolean mIsGPSListening = false;
	private boolean mIsNetworkListening = false;
	private boolean mIsGPSFast = true;
	
	private Location mCurrentBestLocation = null;
	/**
	 * Goes up by one on each registration or enable and down on each re-registration or disable,
	 * so two registered providers give 2.
	 */
	private int mProviderCount = 0;
	
	// each provider's last LocationProvider status
	private int mGPSLocServStatus = LocationProvider.AVAILABLE;
	private int mNetworkLocServStatus = LocationProvider.AVAILABLE;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		isRunning = true;
		mHighSamplingRequsters = new HashSet<String>();
		
		mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

		mGPSLocationListener = new AppLocationListener();
		mNetworkLocationListener = new AppLocationListener();
		
		// Both providers start fast; the first fix switches GPS to slow if no client wants fast
		// sampling.
		registerGPSListener(mFastGPSSampleMinTime);
		mIsGPSFast = true;
		
		registerNetworkListener(mFastNetworkSampleMinTime);
		
		// Zero means neither provider was enabled, so nothing was registered; clients are told and
		// the service stops itself.
		if (mProviderCount == 0) {
			Intent i = new Intent();
			i.setAction(LOC_INTENT_ACTION);
			i.putExtra(LOC_INTENT_VAR_NAME_TYPE, locServBcstMsgType.EXIT_NO_LOC_PROVIDER);
			sendBroadcast(i);

			// terminate self
			stopSelf();
			isRunning = false;
		}
		
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ENERGY_INTENT_ACTION);
		
		mEnergyControlReceiver = new EnergyControlReceiver();
		registerReceiver(mEnergyControlReceiver, filter);
		
		// If the process is killed, the system restarts the service and redelivers the intent,
		// which runs all of this setup again.
		return Service.START_REDELIVER_INTENT;
	}
	
	/**
	 * Only registers when the GPS provider is enabled. When already listening, the old request is
	 * removed and the count decremented first, so the count keeps one entry for GPS.
	 */
	private void registerGPSListener(int GPSSampleMinTime) {
		if (mGPSLocationListener == null) {
			Log.e("Location Service", "No GPS Listener");
		}
		else {
			if (mLocationManager != null && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				if (mIsGPSListening) {
					mLocationManager.removeUpdates(mGPSLocationListener);
					mProviderCount--;
				}

				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPSSampleMinTime, initGPSSampleMinDist, mGPSLocationListener);
				mProviderCount++;
				mIsGPSListening = true;
			}
		}
	}

	private void registerNetworkListener(int NetworkSampleMinTime) {
		if (mNetworkLocationListener == null) {
			Log.e("Location Service", "No Network Listener");
		}
		else {
			if (mLocationManager != null && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ) {
				if (mIsNetworkListening) {
					mLocationManager.removeUpdates(mNetworkLocationListener);
					mProviderCount--;
				}
				
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, NetworkSampleMinTime, initNetworkSampleMinDist, mNetworkLocationListener);
				mProviderCount++;
				mIsNetworkListening = true;
			}
		}
	}

	private class AppLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {

			if (isNewLocBetter(location, mCurrentBestLocation) == true) {
				mCurrentBestLocation = location;
			}
			
			// Drops to the 15 s rate once no requester is left; the condition also holds when GPS
			// isn't listening, and then it tries a fresh slow registration.
			if (mIsGPSListening == false || (mIsGPSListening == true && mIsGPSFast == true && mHighSamplingRequsters.size() == 0)) {
				registerGPSListener(mSlowGPSSampleMinTime);
				mIsGPSFast = false;
				Log.e("Loc Serv", "Change GPS sampling to slow");
			}
			
			Intent i = new Intent();
			i.setAction(LOC_INTENT_ACTION);
			i.putExtra(LOC_INTENT_VAR_NAME_TYPE, locServBcstMsgType.NEW_LOC);
			// Sends the best fix kept so far, which may be an older one than the fix just
			// received; setPackage keeps this broadcast inside the app.
			i.putExtra(LOC_INTENT_VAR_NAME_NEW_LOC, mCurrentBestLocation);
			i.setPackage(getPackageName());
			sendBroadcast(i);
			
		}

		@Override
		public void onProviderDisabled(String provider) {
			// With both providers registered the count is 2; disabling both brings it to 0 and
			// sends ALL_PROVIDER_DOWN. The clamp stops the count from going below zero.
			mProviderCount--;
			
			if  (mProviderCount <= 0) {
				mProviderCount = 0;
				
				Intent i = new Intent();
				i.setAction(LOC_INTENT_ACTION);
				i.putExtra(LOC_INTENT_VAR_NAME_TYPE, locServBcstMsgType.ALL_PROVIDER_DOWN);
				sendBroadcast(i);
				
			}
			
		}

		@Override
		public void onProviderEnabled(String provider) {
			// Only counts the provider and notifies; no listener is registered here.
			mProviderCount++;
			
			Intent i = new Intent();
			i.setAction(LOC_INTENT_ACTION);
			i.putExtra(LOC_INTENT_VAR_NAME_TYPE, locServBcstMsgType.NEW_PROVIDER_UP);
			sendBroadcast(i);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Each provider's last status is kept, and both start as AVAILABLE, so trouble is only
			// broadcast once both have reported a non-AVAILABLE status.
			if (LocationManager.GPS_PROVIDER.equals(provider)) {
				mGPSLocServStatus = status;
			}
			else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
				mNetworkLocServStatus = status;
			}
			
			if (mGPSLocServStatus != LocationProvider.AVAILABLE && mNetworkLocServStatus != LocationProvider.AVAILABLE) {
				Intent i = new Intent();
				i.setAction(LOC_INTENT_ACTION);
				i.putExtra(LOC_INTENT_VAR_NAME_TYPE, locServBcstMsgType.ALL_PROVIDER_IN_TROUBLE);
				sendBroadcast(i);
			}
		}

	}
	
	// Decide which location is better to be use 
	protected boolean isNewLocBetter(Location newLoc, Location oldBestLoc) {
		// A new fix wins if there is no old one, if its accuracy radius is no larger, if it is
		// over 30 s newer, or if it is newer and its radius is at most 200 m larger. With an old
		// fix of 10 m at t=0, a fix of 300 m at t=10 s loses (delta 290), but the same fix at t=40
		// s wins.
		final long HALF_MINUTE = 30000;
		final long TWO_HUNDRED_METER = 200;
		boolean isBetter;
		
		if (oldBestLoc == null) {
			isBetter = true;
		}
		else {
			boolean isSignificantlyNewer;
			boolean isLessAccurate;
			boolean isSignificantlyLessAccurate;
			
			isSignificantlyNewer = (newLoc.getTime() - oldBestLoc.getTime()) > HALF_MINUTE;
			// The cast truncates, so a radius only 0.5 m larger gives 0 and counts as not less
			// accurate.
			int accuracyDelta = (int) (newLoc.getAccuracy() - oldBestLoc.getAccuracy());
			isLessAccurate = accuracyDelta > 0;
			isSignificantlyLessAccurate = accuracyDelta > TWO_HUNDRED_METER;
			
			if (isLessAccurate == false) {
				isBetter = true;
			}
			else {
				if (isSignificantlyNewer == true) {
					isBetter = true;
				}
				else {
					if (newLoc.getTime() > oldBestLoc.getTime() && isSignificantlyLessAccurate == false) {
						isBetter = true;
					}
					else {
						isBetter = false;
					}
					
				}
			}
			
		}
		
		return isBetter;
	}

	@Override 
	public void onDestroy() {
		// Relies on mLocationManager having been set in onStartCommand.
		if (mNetworkLocationListener != null) {
			mLocationManager.removeUpdates(mNetworkLocationListener);
		}
		
		if (mGPSLocationListener != null) {
			mLocationManager.removeUpdates(mGPSLocationListener);
		}
		
		unregisterReceiver(mEnergyControlReceiver);
		
		isRunning = false;
	}
	
	public class EnergyControlReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ENERGY_INTENT_ACTION) && intent.getExtras() != null) {
				Bundle bundle = intent.getExtras();
				
				// Rate 1 adds the requester and, if GPS isn't listening or is slow, registers it
				// fast.
				if (bundle.containsKey(ENERGY_INTENT_VAR_NAME_REQUEST_RATE) && bundle.getInt(ENERGY_INTENT_VAR_NAME_REQUEST_RATE) == 1) {
					String ID = bundle.getString(ENERGY_INTENT_VAR_NAME_REQUEST_ORIGIN);
					mHighSamplingRequsters.add(ID);
					
					if (mIsGPSListening == false || (mIsGPSListening == true && mIsGPSFast == false)) {
						registerGPSListener(mFastGPSSampleMinTime);
						mIsGPSFast = true;
						Log.e("Loc Serv", "Change GPS sampling to fast");
					}
				}
				else if (bundle.containsKey(ENERGY_INTENT_VAR_NAME_REQUEST_RATE) && bundle.getInt(ENERGY_INTENT_VAR_NAME_REQUEST_RATE) == 0) {
					String ID = bundle.getString(ENERGY_INTENT_VAR_NAME_REQUEST_ORIGIN);
					if (mHighSamplingRequsters.contains(ID)) {
						mHighSamplingRequsters.remove(ID);
					}
					
					// Switches to slow only when the last requester has left, so two requesters
					// need two rate-0 messages.
					if (mIsGPSListening == false || (mIsGPSListening == true && mIsGPSFast == true && mHighSamplingRequsters.size() == 0)) {
						registerGPSListener(mSlowGPSSampleMinTime);
						mIsGPSFast = false;
						Log.e("Loc Serv", "Change GPS sampling to slow");
					}
				}
				
			}
			
		}
		
		
	}

}
