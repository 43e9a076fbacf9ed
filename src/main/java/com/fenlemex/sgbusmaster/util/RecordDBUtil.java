/*
 * Static helpers over an SQLite database that create a table only when sqlite_master lacks it, add
 * JourneyLog rows, turn every JourneyLog row into one JSON string, count a table's rows and empty
 * a table. Each call takes the database and table name from the caller, so the methods share no
 * state.
 */
package com.fenlemex.sgbusmaster.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;

public class RecordDBUtil {

	/**
	 * Looks the name up in sqlite_master and runs insert_sql only when no match comes back, so
	 * calling it again for an existing table does nothing.
	 */
	public static void createTable(SQLiteDatabase writableDB, String tbl_name,
			String insert_sql) {
		Cursor cur = writableDB
				.rawQuery(
						"SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?",
						new String[] { tbl_name });

		if (cur != null) {
			if (cur.getCount() == 0) {
				writableDB.execSQL(insert_sql);
			}
			cur.close();
		}
	}

	/**
	 * All five values are stored as strings under the columns TaskID, Lon, Lat, BusNo and
	 * Timestamp.
	 */
	public static void insertEntryIntoJourneyLogTable(SQLiteDatabase writableDB,
			String taskid, String lon, String lat, String busid, String time) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("TaskID", taskid);
		contentValues.put("Lon", lon);
		contentValues.put("Lat", lat);
		contentValues.put("BusNo", busid);
		contentValues.put("Timestamp", time);

		writableDB.insert("JourneyLog", null, contentValues);
	}

	/**
	 * Returns null when JourneyLog has no rows; otherwise a tab-indented object
	 * {"data":{"pid":..., "entrys":[...]}} with one element per row.
	 */
	public static String getAllJourneyLogInJson(SQLiteDatabase readableDB,
			Context context) {
		String msg = null;
		String taskid, lon, lat, busid, time;
		Cursor cur = readableDB
				.rawQuery("SELECT * FROM JourneyLog", null);

		String output = null;
		StringWriter sw = new StringWriter();
		JsonWriter json = new JsonWriter(sw);

		json.setIndent("\t");
		try {
			// moveToFirst is false on an empty table, which leaves output and msg null.
			if (cur.moveToFirst()) {
				json.beginObject();
				json.name("data");
				json.beginObject();
				// pid holds MD5Util.getMD5String applied to DeviceUtil.getDeviceID for the given
				// context.
				json.name("pid").value(
						MD5Util.getMD5String(DeviceUtil.getDeviceID(context)));
				json.name("entrys");
				json.beginArray();

				// Each pass writes the current row as an object with keys tid, lon, lat, bus and
				// time, then advances the cursor.
				while (!cur.isAfterLast()) {
					taskid = cur.getString(cur
							.getColumnIndex("TaskID"));
					lon = cur.getString(cur
							.getColumnIndex("Lon"));
					lat = cur.getString(cur
							.getColumnIndex("Lat"));
					busid = cur.getString(cur
							.getColumnIndex("BusNo"));
					time = cur.getString(cur
							.getColumnIndex("Timestamp"));

					json.beginObject();
					json.name("tid").value(taskid);
					json.name("lon").value(lon);
					json.name("lat").value(lat);
					json.name("bus").value(busid);
					json.name("time").value(time);
					json.endObject();
					cur.moveToNext();
				}

				json.endArray();
				json.endObject();
				json.endObject();

				// Read after the three closing calls, once every nested object and the array are
				// written.
				output = sw.toString();

				json.close();
			}
			msg = output;
		} catch (IOException e) {

		}
		cur.close();

		return msg;
	}

	public static int getTblEntryCount(SQLiteDatabase readableDB,
			String tbl_name) {
		// Loads every row only to read the cursor's row count.
		Cursor cur = readableDB.rawQuery("SELECT * FROM " + tbl_name, null);
		int count = cur.getCount();
		cur.close();
		return count;
	}

	public static void removeAllEntryFromTbl(SQLiteDatabase writableDB,
			String tbl_name) {
		// A null where-clause deletes every row but keeps the table itself.
		writableDB.delete(tbl_name, null, null);
	}
}
