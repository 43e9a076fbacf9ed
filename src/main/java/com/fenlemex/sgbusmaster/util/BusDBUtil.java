package com.fenlemex.sgbusmaster.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fenlemex.sgbusmaster.datascheme.BusStop;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * <p>Utility class for providing bus related data retrieval from database</p>
 * 
 *
 */
public class BusDBUtil {

	/**
	 * Filled by the first call to getAllStopList. Later calls return it whatever database is
	 * passed in.
	 */
	public static Vector<BusStop.BusStopLocation> mAllBusStopList = null;

	/**
	 * <p>Get the corresponding bus stop name with the given stop id</p>
	 * @param stopID Stop Id
	 * @param readableDB Readable database
	 * @return Bus stop name
	 */
	public static String getNameFromStopID(String stopID,
			SQLiteDatabase readableDB) {
		String name = "";
		// Only the text before the first "|" is looked up, so "12345|2" queries "12345". An
		// unknown ID returns "".
		String priStopID = stopID.split("\\|")[0];

		String[] sel = { "Name" };
		Cursor result = readableDB
				.query("StopInfo", sel, "ID = ?", new String[] { priStopID },
						null, null, null);
		if (result.getCount() > 0) {
			result.moveToFirst();
			name = result.getString(result.getColumnIndex("Name"));
		}
		result.close();
		return name;
	}

	/**
	 * <p> Get the corresponding bus stop street with the given stop id</p>
	 * @param stopID Stop Id
	 * @param readableDB Readable database
	 * @return Bus stop street
	 */
	public static String getStreetFromStopID(String stopID,
			SQLiteDatabase readableDB) {
		String street = "";
		String priStopID = stopID.split("\\|")[0];

		String[] sel = { "Street" };
		Cursor result = readableDB.query("StopInfo", sel, "ID = ?",
				new String[] { priStopID }, null, null, null);
		if (result.getCount() > 0) {
			result.moveToFirst();
			street = result.getString(result.getColumnIndex("Street"));
		}
		result.close();
		return street;
	}

	/**
	 * <p>Get the corresponding bus stop location with the given stop id</p>
	 * @param stopID Stop Id
	 * @param readableDB Readable database
	 * @return Bus stop location as "LocX_LocY"
	 */
	public static String getLocFromStopID(String stopID,
			SQLiteDatabase readableDB) {
		String locX = "";
		String locY = "";
		String priStopID = stopID.split("\\|")[0];

		String[] sel = { "LocX", "LocY" };
		Cursor result = readableDB
				.query("StopInfo", sel, "ID = ?", new String[] { priStopID },
						null, null, null);
		if (result.getCount() > 0) {
			result.moveToFirst();
			locX = result.getString(result.getColumnIndex("LocX"));
			locY = result.getString(result.getColumnIndex("LocY"));
		}
		result.close();

		// An unknown ID gives "_".
		return locX + "_" + locY;
	}

	/**
	 * <p>Get the route data corresponding to the given bus service and direction<p>
	 * 
	 * <p>Direction can only be either 1 or 2, for 1st and 2nd direction correspondingly</p>
	 * @param busNo Bus Service
	 * @param dir Direction
	 * @param readableDB Readable Database
	 * @return Raw route string
	 */
	public static String getRawRoute(String busNo, String dir,
			SQLiteDatabase readableDB) {
		String route = "";
		String[] sel = { "Detail" };
		// The service name matches without regard to case. The first matching row is used, and ""
		// is returned if there is none.
		Cursor result = readableDB.query("RouteInfo", sel,
				"Service = ? COLLATE NOCASE AND Dir = ?",
				new String[] { busNo, dir }, null, null, null);

		if (result.getCount() > 0) {
			result.moveToFirst();
			route = result.getString(result.getColumnIndex("Detail"));
		}
		result.close();
		return route;
	}

	/**
	 * <p>Get the all bus stop location in the database</p>
	 * @param readableDB Readable database
	 * @return Vector of bus stop locations
	 */
	public static Vector<BusStop.BusStopLocation> getAllStopList(
			SQLiteDatabase readableDB) {
		if (mAllBusStopList != null) {
			return mAllBusStopList;
		}

		String[] sel = { "ID", "LocX", "LocY" };
		Cursor result = readableDB.query("StopInfo", sel, null, null, null,
				null, null);

		Vector<BusStop.BusStopLocation> results = new Vector<BusStop.BusStopLocation>();

		// Rows whose LocX or LocY fail to parse are logged and left out. An empty result is still
		// cached.
		if (result.getCount() > 0) {
			if (result.moveToFirst()) {
				do {
					String id = result.getString(result.getColumnIndex("ID"));
					try {
						double x = Double.parseDouble(result.getString(result
								.getColumnIndex("LocX")));
						double y = Double.parseDouble(result.getString(result
								.getColumnIndex("LocY")));
						results.add(new BusStop.BusStopLocation(id, x, y));
					} catch (Exception e) {
						Log.e("BusDBUtil", e.getMessage());
					}
				} while (result.moveToNext());
			}
		}
		result.close();

		mAllBusStopList = results;

		return results;
	}

	/**
	 * <p> Process the {@link BusDBUtil#getRawRoute(String, String, SQLiteDatabase)} data to create a Vector of BusStop data</p>
	 * @param route Raw route data
	 * @param readableDB Readable database
	 * @return Vector of bus stop
	 */
	public static Vector<BusStop> createBusStopListFromRawRoute(String route,
			SQLiteDatabase readableDB) {
		Vector<BusStop> allBusStops = new Vector<BusStop>();
		String[] routeTokens = route.split(",");
		// Reading stops at the first empty token, so "A,,B" yields only A, and an empty route
		// yields an empty vector.
		for (int i = 0; i < routeTokens.length && routeTokens[i].length() > 0; i++) {
			allBusStops.add(new BusStop(routeTokens[i], readableDB));
		}

		return allBusStops;
	}

	/**
	 * <p>From route data, get the terminal name of the bus route</p>
	 * @param route Raw route data
	 * @param readableDB Readable database
	 * @param def Default value the terminal name
	 * @return Terminal name
	 */
	public static String getTerminalFromRawRoute(String route,
			SQLiteDatabase readableDB, String def) {
		Vector<BusStop> routeV = createBusStopListFromRawRoute(route,
				readableDB);

		String terminal = def;
		// The route must give at least one stop, since the last element is read. An empty stop
		// name falls back to def.
		if (!"".equals(routeV.get(routeV.size() - 1).mName)) {
			terminal = routeV.get(routeV.size() - 1).mName;
		}

		return terminal;
	}

	/**
	 * <p> Get the operator of the given bus service</p>
	 * @param busNo Bus service
	 * @param readableDB Readable database
	 * @return Operator
	 */
	public static String getOperatorFromBusNo(String busNo,
			SQLiteDatabase readableDB) {
		String op = "";
		String[] sel = { "Op" };
		System.out.println(sel[0]);
		// No direction filter is used, so the first row for the service in either direction gives
		// the operator.
		Cursor result = readableDB.query("RouteInfo", sel,
				"Service = ? COLLATE NOCASE", new String[] { busNo }, null,
				null, null);

		if (result.getCount() > 0) {
			result.moveToFirst();
			op = result.getString(result.getColumnIndex("Op"));
		}
		result.close();
		return op;
	}
	
	/**
	 * <p> Get the all bus service that use the given bus stop id</p>
	 * @param stopId Stop ID
	 * @param readableDB Readable database
	 * @return Bus Service
	 */
	public static Vector<String> getBusServicesFromStopId(String stopId,
			SQLiteDatabase readableDB) {
		Vector<String> buses = new Vector<String>();

		String[] sel = { "Buses" };
		Cursor result = readableDB.query("StopInfo", sel, "ID = ?",
				new String[] { stopId }, null, null, null);
		// An unknown stop gives an empty vector.
		if (result.getCount() > 0) {
			result.moveToFirst();
			String[] busesArray = result.getString(
					result.getColumnIndex("Buses")).split(",");
			for (int i = 0; i < busesArray.length && busesArray[i].length() > 0; i++) {
				buses.add(busesArray[i]);
			}
		}

		// sort it
		Collections.sort(buses, new Comparator<String>() {
			@Override
			public int compare(String l, String r) {
				// Two all-digit names compare by value, so 9 comes before 10.
				if (l.matches("[0-9]+") && r.matches("[0-9]+")) {
					return (Integer.parseInt(l) >= Integer.parseInt(r)) ? ((Integer
							.parseInt(l) > Integer.parseInt(r)) ? 1 : 0)
							: -1;
				} else if (l.matches("[0-9]+.+") || r.matches("[0-9]+.+")) {
					// compare by the leading number of services with a letter suffix
					int ll = -1, rr = -1;
					if (l.matches("[0-9]+.+")) {
						// The suffix must be letters; a name like "12-3" does not split and
						// parseInt throws.
						String[] buf = l.toUpperCase().split("[A-Z]+");
						if (buf.length != 0) {
							ll = Integer.parseInt(buf[0]);
						}
					}
					if (r.matches("[0-9]+.+")) {
						String[] buf = r.toUpperCase().split("[A-Z]+");
						if (buf.length != 0) {
							rr = Integer.parseInt(buf[0]);
						}
					}
					return (ll >= rr) ? ((ll > rr) ? 1 : 0) : -1;
				} else {
					return l.compareTo(r);
				}
			}
		});
		result.close();

		return buses;
	}

	/**
	 * <p> Get the time data between the given bus stop id and the given bus service</p>
	 * @param busNo Bus service
	 * @param stopId Stop ID 
	 * @param readableDB Readable database
	 * @return Operation times at the stop, format is [wk_first, wk_last, sat_first, sat_last, sun_first, sun_last]
	 */
	public static Vector<String> getOperationTimeFromBusNoAndStopId(
			String busNo, String stopId, SQLiteDatabase readableDB) {
		// Direction 1 is searched before direction 2, and the first qualifying stop wins.
		Vector<String> times = new Vector<String>();

		String rawRouteA = getRawRoute(busNo, "1", readableDB);
		if (rawRouteA != null && rawRouteA.length() > 0) {
			Vector<BusStop> stops = createBusStopListFromRawRoute(rawRouteA,
					readableDB);
			for (BusStop stop : stops) {
				if (stop.mStopID.equals(stopId)) {
					// A stop that is the route's last stop is skipped unless the route ends where
					// it starts. Its times then come from the other direction.
					if (!stop.mStopID.equals(stops.get(stops.size() - 1).mStopID)
							|| stops.get(0).mStopID
									.equals(stops.get(stops.size() - 1).mStopID)) {
						// Order is weekday first/last, Saturday first/last, Sunday first/last.
						times.add(stop.mfirstWeekday);
						times.add(stop.mLastWeekday);
						times.add(stop.mfirstSat);
						times.add(stop.mLastSat);
						times.add(stop.mfirstSun);
						times.add(stop.mLastSun);

						return times;
					}
				}
			}
		}

		String rawRouteB = getRawRoute(busNo, "2", readableDB);
		if (rawRouteB != null && rawRouteB.length() > 0) {
			Vector<BusStop> stops = createBusStopListFromRawRoute(rawRouteB,
					readableDB);
			for (BusStop stop : stops) {
				if (stop.mStopID.equals(stopId)) {
					if (!stop.mStopID.equals(stops.get(stops.size() - 1).mStopID)
							|| stops.get(0).mStopID
									.equals(stops.get(stops.size() - 1).mStopID)) {
						times.add(stop.mfirstWeekday);
						times.add(stop.mLastWeekday);
						times.add(stop.mfirstSat);
						times.add(stop.mLastSat);
						times.add(stop.mfirstSun);
						times.add(stop.mLastSun);

						return times;
					}
				}
			}
		}

		// Not found in either direction: six empty strings, so callers can always read indexes 0
		// to 5.
		for (int i = 0; i < 6; i++) {
			times.add("");
		}

		return times;
	}

	/**
	 * <p>Get the actual operation frequency of the given bus service at the given bus stop</p>
	 * @param busNo Bus service
	 * @param stopId Stop ID
	 * @param readableDB Readable database
	 * @return Four frequency entries, empty where not available
	 */
	public static Vector<String> getOperationFreqFromBusNoAndStopId(
			String busNo, String stopId, SQLiteDatabase readableDB) {
		Vector<String> freq = new Vector<String>();

		// Prefilled so that all four indexes exist even when nothing is found.
		for (int i = 0; i < 4; i++) {
			freq.add("");
		}

		String rawRoute = getRawRoute(busNo, "1", readableDB);
		if (rawRoute != null && rawRoute.length() > 0) {
			Vector<BusStop> stops = createBusStopListFromRawRoute(rawRoute,
					readableDB);
			for (BusStop stop : stops) {
				if (stop.mStopID.equals(stopId)) {
					String[] sel = { "Freq" };
					// The direction is a fixed literal here; only busNo is bound.
					Cursor result = readableDB.query("RouteInfo", sel,
							"Service = ? COLLATE NOCASE AND Dir = \"" + "1"
									+ "\"", new String[] { busNo }, null, null,
							null);
					if (result.getCount() > 0) {
						result.moveToFirst();
						// Freq must have at least four "_" parts. A trimmed part is kept only if
						// it starts with a digit, so "8-12_-_10_12-15" gives "8-12", "", "10",
						// "12-15".
						String[] freqArray = result.getString(
								result.getColumnIndex("Freq")).split("_");
						if (freqArray[0].trim().matches("[0-9]+.*"))
							freq.set(0, freqArray[0].trim());
						if (freqArray[1].trim().matches("[0-9]+.*"))
							freq.set(1, freqArray[1].trim());
						if (freqArray[2].trim().matches("[0-9]+.*"))
							freq.set(2, freqArray[2].trim());
						if (freqArray[3].trim().matches("[0-9]+.*"))
							freq.set(3, freqArray[3].trim());
					}
					result.close();
					// Returns on the first match in direction 1 even if no Freq row exists, so
					// direction 2 is not tried.
					return freq;
				}
			}
		}

		rawRoute = getRawRoute(busNo, "2", readableDB);
		if (rawRoute != null && rawRoute.length() > 0) {
			Vector<BusStop> stops = createBusStopListFromRawRoute(rawRoute,
					readableDB);
			for (BusStop stop : stops) {
				if (stop.mStopID.equals(stopId)) {
					String[] sel = { "Freq" };
					Cursor result = readableDB.query("RouteInfo", sel,
							"Service = ? COLLATE NOCASE AND Dir = \"" + "2"
									+ "\"", new String[] { busNo }, null, null,
							null);
					if (result.getCount() > 0) {
						result.moveToFirst();
						String[] freqArray = result.getString(
								result.getColumnIndex("Freq")).split("_");
						if (freqArray[0].trim().matches("[0-9]+.*"))
							freq.set(0, freqArray[0].trim());
						if (freqArray[1].trim().matches("[0-9]+.*"))
							freq.set(1, freqArray[1].trim());
						if (freqArray[2].trim().matches("[0-9]+.*"))
							freq.set(2, freqArray[2].trim());
						if (freqArray[3].trim().matches("[0-9]+.*"))
							freq.set(3, freqArray[3].trim());
					}
					result.close();
					return freq;
				}
			}
		}

		return freq;
	}

}
