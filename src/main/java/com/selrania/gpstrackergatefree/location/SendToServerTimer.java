/*
 * Runs on the repeating broadcast scheduled by GPSStartService and checks the upload preferences.
 * When uploading is on and not limited to WiFi, it starts a background task that reads every
 * unsent location from the location database and reports each one over UDP to the stored server
 * address, port and device id. The receiver only decides; the nested task does the database reads
 * and network calls off the main thread.
 */
package com.selrania.gpstrackergatefree.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selrania.gpstrackergatefree.database.LocationDatabase;
import com.selrania.gpstrackergatefree.udp.UdpReporter;
import com.selrania.gpstrackergatefree.utilities.Logger;

public class SendToServerTimer extends BroadcastReceiver
{
	private String logTag = this.getClass().getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Boolean UploadDataToGPSGateOnWiFi = prefs.getBoolean("UploadDataToGPSGateOnWiFi",false);
		// With uploading off, or WiFi-only upload enabled, this timer sends nothing; WiFi-only
		// uploads are left to the WiFi event.
		if(prefs.getBoolean("UploadDataToGPSGate",false) && !UploadDataToGPSGateOnWiFi)
		{
			Log.i(logTag, "Recive intent for send positions to server");
			// execute runs doInBackground on a worker thread, so onReceive returns at once.
			new ServerUploadTask(context).execute();
		}
		else
		{
			Logger.log(logTag, "Send positions only on WiFi do not use timer (Use WiFiEvent)", context, false);
		}
	}

	public class ServerUploadTask extends AsyncTask<Void, Void, String>
	{
		Context context;

		public ServerUploadTask(Context context) 
		{
			this.context = context;
		}

		@Override
		protected String doInBackground(Void... params) 
		{
			// One Location object is reused for every row; each field it reports is overwritten
			// per row before the send.
			Location loc = new Location("");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String GPSGateServer = prefs.getString("GPSGateServer", "");
			Logger.log(logTag, "Server address " + GPSGateServer, context, false);
			// The port must be stored as a number. Unset, it is the settings' default 30175.
			Integer port = Integer.parseInt(prefs.getString("GPSGateServerPort", "30175"));
			Logger.log(logTag, "Server port " + Integer.toString(port), context, false);
			String deviceid = prefs.getString("GPSGateServerdeviceId", "");
			Logger.log(logTag, "Device id " + deviceid, context, false);

			UdpReporter client = new UdpReporter();
			LocationDatabase ld = new LocationDatabase(context);
			ld.openDatabase();
			Cursor c  = ld.getUnsentLocations();
			if (c != null) 
			{
				c.moveToFirst();
			}
			// Rows are read by column index, so indexes 0 to 6, 9, 18 and 20 must match the column
			// order that getUnsentLocations returns.
			for (int i = 0; i < c.getCount(); i++) 
			{
				String ID = c.getString(0);
				loc.setLatitude(Double.valueOf(c.getString(1)));
				loc.setLongitude(Double.valueOf(c.getString(2)));
				loc.setAccuracy(Float.valueOf(c.getString(3)));
				loc.setAltitude(Double.valueOf(c.getString(4)));
				loc.setBearing(Float.valueOf(c.getString(5)));
				loc.setSpeed(Float.valueOf(c.getString(6)));
				loc.setTime(Long.valueOf(c.getString(9)));
                String BatteryLevel = c.getString(18);
                String ActivityType = c.getString(20);

				try
				{
					Logger.log(logTag, "Send location to GPSGate server", context, false);
					// A failed send is logged and the loop still moves on, so one bad row does not
					// stop the rows after it.
					client.reportLocation(loc, GPSGateServer, port, deviceid,ID,BatteryLevel,ActivityType, context);
				}
				catch (Exception ex) 
				{
					Logger.log(logTag, "Exeption " + ex.getMessage(), context, true);
					ex.printStackTrace();
				}
				c.moveToNext();
			}
			// The cursor is closed before its database.
			c.close();
			ld.closeDatabase();
			return null;
		}
	}
}
