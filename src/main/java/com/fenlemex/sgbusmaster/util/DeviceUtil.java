package com.fenlemex.sgbusmaster.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * <p>Utility class for providing device information</p>
 * 
 *
 */
public class DeviceUtil {
	
	/**
	 * <p>Getting the device ID of current phone</p>
	 * @param acti App/activity context
	 * @return Phone device ID
	 */
	public static String getDeviceID(Context acti) {
	        // Needs the READ_PHONE_STATE permission. getDeviceId can return null where no device
	        // ID is available.
	        TelephonyManager telephonyManager = (TelephonyManager) acti
	                .getSystemService(Context.TELEPHONY_SERVICE);
	        return telephonyManager.getDeviceId();
	}
	
}
