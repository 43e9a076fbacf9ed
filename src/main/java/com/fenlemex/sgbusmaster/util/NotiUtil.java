package com.fenlemex.sgbusmaster.util;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.Random;

/**
 * <p>
 * Wrapper class for triggering alert event
 * </p>
 */
public class NotiUtil {

	/**
	 * <p>
	 * Issue or update a notification
	 * </p>
	 * 
	 * @param context
	 *            App/activity context
	 * @param oldNotiId
	 *            Notification id. If {@code null}, will generate a new one
	 * @param title
	 *            Notification title
	 * @param text
	 *            Notification text
	 * @param smallIconResId
	 *            ResId for the small icon
	 * @return Notification id used
	 */
	public int issueNoti(Context context, Integer oldNotiId, String title,
			String text, int smallIconResId) {

		// get id for later update
		int mNotificationId;
		// Without an old id, each call posts a separate notification. Pass the returned id back to
		// replace that one instead.
		if (oldNotiId == null) {
			// Math.abs of Integer.MIN_VALUE stays negative, so the generated id can be negative.
			mNotificationId = Math.abs(new Random(System.currentTimeMillis())
					.nextInt());
		} else {
			mNotificationId = oldNotiId;
		}

		// build actual noti
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context).setSmallIcon(smallIconResId).setContentTitle(title)
				.setContentText(text);

		// set up the noti
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Build the notification and issues it with notification manager.
		mNotificationManager.notify(mNotificationId, mBuilder.build());
		return mNotificationId;
	}

	/**
	 * Vibrate the device
	 * 
	 * @param context
	 *            App/activity context
	 * @param length
	 *            Length of vibration in millisecond
	 */
	public static void vibrate(Context context, int length) {
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// length is in milliseconds; the app needs the VIBRATE permission.
		v.vibrate(length);
	}

	/**
	 * <p>
	 * Create and show a toast
	 * </p>
	 * 
	 * @param context
	 * @param msg
	 *            toast message
	 * @param duration
	 *            in short or long
	 */
	public static void makeToast(Context context, String msg, int duration) {
		Toast toast = Toast.makeText(context, msg, duration);
		toast.show();
	}

}
