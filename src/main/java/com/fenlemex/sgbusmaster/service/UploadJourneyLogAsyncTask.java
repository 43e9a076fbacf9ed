/*
 * Posts all journey log entries as JSON in the background to the server address held in the app's
 * resources, with a Token header built from the device ID. It returns 200 when the server's reply
 * body is "200", -1 for any other reply, and null on an exception. On the main thread,
 * onPostExecute clears the JourneyLog table only after a 200.
 */
package com.fenlemex.sgbusmaster.service;

import android.os.AsyncTask;

import com.fenlemex.sgbusmaster.R;
import com.fenlemex.sgbusmaster.datascheme.RecordDBOpenHelper;
import com.fenlemex.sgbusmaster.util.DeviceUtil;
import com.fenlemex.sgbusmaster.util.MD5Util;
import com.fenlemex.sgbusmaster.util.RecordDBUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UploadJourneyLogAsyncTask extends AsyncTask<Void, Void, Long> {
	private RecordDBOpenHelper mRecordDBHelper = null;
	/**
	 * Used as the Context for resource strings and the device ID.
	 */
	AlertTaskServ alertTask = null;
	
	public UploadJourneyLogAsyncTask(RecordDBOpenHelper aRecordDBHelper, AlertTaskServ alertTask) {
		super();
		this.mRecordDBHelper = aRecordDBHelper;
		this.alertTask = alertTask;
	}
	
	@Override
	protected Long doInBackground(Void... params) {

		try {
			HttpPost request = new HttpPost(alertTask.getString(R.string.uri_submit_loc_track));

			String deviceID = DeviceUtil.getDeviceID(alertTask);
			String encryptedID = MD5Util.getMD5String(deviceID);
			// The token is the MD5 of the MD5 of the device ID followed by a fixed suffix.
			request.addHeader("Token", MD5Util.getMD5String(encryptedID + "TOKEN_SALT_PLACEHOLDER"));
			
			String currentLogs = RecordDBUtil.getAllJourneyLogInJson(mRecordDBHelper.getReadableDatabase(),  alertTask);
			
			StringEntity se = new StringEntity(currentLogs);
			se.setContentEncoding("UTF-8");
			se.setContentType("application/json");


			request.setEntity(se);
			HttpResponse httpResponse = new DefaultHttpClient().execute(request);
			if (httpResponse != null) {
				// Success is judged by the reply body text, not by the HTTP status code.
				if (EntityUtils.toString(httpResponse.getEntity(), "UTF-8").equals("200")) {
					return Long.valueOf(200);
				}
				else {
					return Long.valueOf(-1);	
				}                   
			}
			
		} catch (Exception e) { }
		
		return null;
	}
	
    @Override
    protected void onPostExecute(Long result) { 
    	// A -1 or null result keeps the logs in the table for a later upload.
    	if (result != null && result.longValue() == 200) {
    	   RecordDBUtil.removeAllEntryFromTbl(mRecordDBHelper.getWritableDatabase(), "JourneyLog");
    	}
    }
}
