/*
 * Manages a single ongoing notification for the alert service. Setters only update cached fields
 * and mark the notification dirty when the value actually changes. updateNotification rebuilds and
 * posts it only when dirty, so callers set the fields and then call it, and calls with unchanged
 * values do nothing. The constructor posts an initial waiting-for-location notification. Tapping
 * opens StopAlertActi over its parent back stack, and cancelNotification removes it using the same
 * id.
 */
package com.fenlemex.sgbusmaster.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.fenlemex.sgbusmaster.R;
import com.fenlemex.sgbusmaster.service.AlertTaskServ;

public class StopAlertPersistNoti {
	
	/**
	 * Static, so every instance posts under the same id and each post replaces the previous
	 * notification rather than adding another.
	 */
	static int mNotiId = 112358;
	
	AlertTaskServ taskServ = null;
	private String mContentTitle = "";
	private String mContentText = "";
	private String mContentInfo = "";
	private int mLargeIconResId = R.drawable.ic_launcher;
	private int mSmallIconResId = R.drawable.status_unknown;
	/**
	 * Set by the constructor and by a setter whose value differs, and cleared after posting.
	 */
	private boolean needUpdate = false;

	public StopAlertPersistNoti(AlertTaskServ taskServ) {
		this.taskServ = taskServ;
		mContentTitle = taskServ.getString(R.string.str_waiting_for_loc);
		mContentText = taskServ.getString(R.string.str_waiting_for_loc);
		needUpdate = true;
		updateNotification();
	}

	public void setContentTitle(String title) {
		// title must be non-null because equals is called on it; the same holds for the other
		// string setters.
		if (!title.equals(mContentTitle)) {
			this.mContentTitle = title;
			needUpdate = true;
		}
	}

	public void setContentText(String text) {
		if (!text.equals(mContentText)) {
			this.mContentText = text;
			needUpdate = true;
		}
	}

	public void setContentInfo(String info) {
		if (!info.equals(mContentInfo)) {
			this.mContentInfo = info;
			needUpdate = true;
		}
	}

	public void setLargeIconResId(int id) {
		if (id != mLargeIconResId){
			this.mLargeIconResId = id;
			needUpdate = true;
		}
	}

	public void setSmallIconResId(int id) {
		if (id != mSmallIconResId) {
			this.mSmallIconResId = id;
			needUpdate = true;
		}
	}

	public void updateNotification() {
		// Skips building entirely when nothing changed, which avoids decoding the large icon
		// bitmap on every call.
		if (needUpdate) {
			// build actual noti
			Bitmap largeIcon = BitmapFactory.decodeResource(
					taskServ.getResources(), mLargeIconResId);
			Intent resultIntent = new Intent(taskServ, StopAlertActi.class);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(taskServ);
			// Adds the back stack for the Intent (but not the Intent itself)
			stackBuilder.addParentStack(StopAlertActi.class);
			// Adds the Intent that starts the Activity to the top of the stack
			stackBuilder.addNextIntent(resultIntent);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses the existing PendingIntent and
			// replaces its extras instead of creating a new one each post.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
					PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					taskServ).setSmallIcon(mSmallIconResId)
					.setLargeIcon(largeIcon).setContentTitle(mContentTitle)
					.setContentText(mContentText).setContentInfo(mContentInfo)
					.setWhen(System.currentTimeMillis());
			mBuilder.setContentIntent(resultPendingIntent);
			// Ongoing means the user cannot swipe it away; only cancelNotification removes it.
			mBuilder.setOngoing(true);

			// set up the noti
			NotificationManager mNotificationManager = (NotificationManager) taskServ
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(mNotiId, mBuilder.build());
			
			// Cleared only after notify returns, so if building or posting throws, the flag stays
			// set and the next call retries.
			needUpdate = false;
		}
	}

	public void cancelNotification() {
		// Cancels through the application context using the shared static id.
		cancelNotification(mNotiId);
	}

	private void cancelNotification(int notificationId) {

		NotificationManager nMgr = (NotificationManager) taskServ
				.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancel(notificationId);
	}

}
