package com.fenlemex.sgbusmaster.util;

/**
 * <p>Utility class for geographic calculations</p>
 */
public class MathUtil {

	/**
	 * <p>Great-circle distance between two points given in degrees</p>
	 * @param unit 'K' for kilometres, 'N' for nautical miles, else statute miles
	 * @return Distance in the given unit
	 */
	public static double calDistance(double lat1, double lon1, double lat2,
			double lon2, char unit) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double km = 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		if (unit == 'K') {
			return km;
		} else if (unit == 'N') {
			return km / 1.852;
		}
		return km / 1.609344;
	}
}
