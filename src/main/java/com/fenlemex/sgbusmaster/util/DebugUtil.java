package com.fenlemex.sgbusmaster.util;

import android.content.Context;
import android.widget.Toast;

/**
 * <p>Utility class for providing debugging functionality.</p>
 */
public class DebugUtil {
	
	/**
	 * Fixed on, so every showDebugToast call shows a toast.
	 */
	private static boolean enableDebug = true; 
	
	/**
	 * <p>Show a toast when debugging is enabled</p>
	 * @param context app/activity context
	 * @param message toast message
	 */
	public static void showDebugToast(Context context, String message) {
		// turn this on for debug
		if(enableDebug) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}
}
