package com.fenlemex.sgbusmaster.util;

import java.security.MessageDigest;

/**
 * <p>Utility class for MD5 digests</p>
 */
public class MD5Util {

	/**
	 * <p>Get the MD5 digest of a string as lowercase hex</p>
	 * @param str Input string; null (a device with no ID) is digested as ""
	 * @return 32 lowercase hex digits, or "" if MD5 is not available
	 */
	public static String getMD5String(String str) {
		String md5 = "";
		try {
			byte[] dg = MessageDigest.getInstance("MD5").digest(
					(str == null ? "" : str).getBytes("UTF-8"));
			for (int i = 0; i < dg.length; i++) {
				md5 += String.format("%02x", dg[i]);
			}
		} catch (Exception e) {}
		return md5;
	}
}
