/*
 * Keeps the API identifiers and builds a key that changes each hour.
 */
package com.fenlemex.sgbusmaster.datascheme;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Keys {
	
	// SMRT
	public static final String SMRT_APPID = "YOUR_SMRT_APPID";
	
	/**
	 * Appends the current local hour (yyyyMMddHH) to a fixed text, hashes its UTF-16LE bytes with
	 * SHA-256 and returns 64 lowercase hex characters; if hashing throws, the text built so far is
	 * returned.
	 */
	public static String createSMRTKey() {
		String key = "";
		// Secret followed by the current hour, hashed with SHA-256
		String originalText = "YOUR_SMRT_SECRET" + new SimpleDateFormat("yyyyMMddHH").format(new Date());
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] dg = digest.digest(originalText.getBytes("UTF-16LE"));
			for (int i = 0 ; i < dg.length; i++) {
				key += String.format("%02x", dg[i]);
			}
			
		} catch (Exception e) {}
		return key;
		
	}
	
	// service
	public static final String BACKEND_KEY = "YOUR_BACKEND_KEY";
		
	// sbs
	public static final String SBS_KEY = "YOUR_SBS_KEY";
	
}
