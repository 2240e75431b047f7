/*
 * Decides, on each broadcast, whether to push the locations the database reports as unsent to a
 * GPSGate server, and then pushes them in the background. onReceive reads the active network, the
 * upload preferences and the unsent count from getLocationCount, and can also check the WiFi SSID
 * before starting an UploadTask. The task reads the server settings, walks the unsent rows into
 * one reused Location, and sends each row through UdpReporter. Last, it reads the networkInfo
 * field that onReceive stored to pick the vibration and notification text.
 */
package com.selrania.gpstrackergatefree.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.selrania.gpstrackergatefree.R;
import com.selrania.gpstrackergatefree.udp.UdpReporter;
import com.selrania.gpstrackergatefree.database.LocationDatabase;
import com.selrania.gpstrackergatefree.utilities.Logger;
import com.selrania.gpstrackergatefree.utilities.NotificationHelper;
import com.selrania.gpstrackergatefree.utilities.VibrationHelper;

public class WifiReceiver extends BroadcastReceiver {

	/**
	 * onReceive assigns this before it creates any UploadTask. The task reads it only after its
	 * send loop, so it sees whatever value onReceive last stored on this instance.
	 */
	NetworkInfo networkInfo;
	String logTag = "WifiReceiver";

	/**
	 * Runs sendLocations on an AsyncTask background thread. The String result is always null.
	 */
	public class UploadTask extends AsyncTask<Void, Void, String> {

		Context context;

		public UploadTask(Context context) {
			this.context = context;
		}

		/**
		 * A single Location object is reused for every row; each row's setters overwrite latitude
		 * through time before sending. Only reportLocation is inside the try, so a failed send is
		 * logged and the loop moves on. A column that does not parse as a number throws out of the
		 * task instead.
		 */
		protected String sendLocations(Void... values) {
			// send locations to server
			Location location = new Location("");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
			// Get preferences
			String server = prefs.getString("GPSGateServer", "");
			Logger.log(logTag, "Server address " + server, this.context, false);
			// The port preference must hold a decimal integer. An unset port gives the settings'
			// default 30175.
			Integer port = Integer.parseInt(prefs.getString("GPSGateServerPort", "30175"));
			Logger.log(logTag, "Server port " + Integer.toString(port), this.context, false);
			String deviceId = prefs.getString("GPSGateServerdeviceId", "");
			Logger.log(logTag, "Device id " + deviceId, this.context, false);

			// Send to GPSGate server
			UdpReporter objReporter = new UdpReporter();

			// Get positions from database
			LocationDatabase myDb = new LocationDatabase(this.context);
			myDb.openDatabase();
			Cursor cursor = null;

			cursor = myDb.getUnsentLocations();
			// Get unsent locations and send them to the server
			if (cursor != null) {
				// The loop runs getCount() times and advances with moveToNext at the end of each
				// pass. An empty cursor gives zero passes but still reaches the close calls and
				// the notification below.
				cursor.moveToFirst();
				// Loop through all unsent locations
				for (int i = 0; i < cursor.getCount(); i++) {

					// Columns are read by position: 0 id, 1 to 6 latitude, longitude, accuracy,
					// altitude, bearing and speed, 9 time, 18 battery and 20 activity. The query's
					// column order must stay in step with these indices.
					String locationId = cursor.getString(0);
					Double latitude = Double.valueOf(cursor.getString(1));
					Double longitude = Double.valueOf(cursor.getString(2));
					Float horizontalAccuracy = Float.valueOf(cursor.getString(3));
					Double altitude = Double.valueOf(cursor.getString(4));
					Float bearing = Float.valueOf(cursor.getString(5));
					Float speed = Float.valueOf(cursor.getString(6));
					Long time = Long.valueOf(cursor.getString(9));

					// Create a location object for this
					location.setLatitude(latitude);
					location.setLongitude(longitude);
					location.setAccuracy(horizontalAccuracy);
					location.setAltitude(altitude);
					location.setBearing(bearing);
					location.setSpeed(speed);
					location.setTime(time);

					// Get battery level and activity
					String batteryLevel = cursor.getString(18);
					String activity = cursor.getString(20);
					try {
						Logger.log(logTag, "Send location to GPSGate server", this.context, false);
						objReporter.reportLocation(location, server, port, deviceId, locationId, batteryLevel, activity, this.context);
					} catch (Exception e) {
						// Something went wrong
						Logger.log(logTag, "Exception " + e.getMessage(), this.context, true);
						e.printStackTrace();
					}

					cursor.moveToNext();
				}
			}
			cursor.close();
			myDb.closeDatabase();

			// Vibrates only when the stored network type is WiFi. Uploads over mobile data notify
			// without vibrating.
			if (WifiReceiver.this.networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				VibrationHelper myVibHelper = new VibrationHelper();
				myVibHelper.vibrateOnUpload(this.context);
			}
			NotificationHelper notificationHelper = new NotificationHelper();

			// Any type other than TYPE_WIFI gets the mobile-data message.
			if (WifiReceiver.this.networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
				notificationHelper.showUploadNotification(
					this.context,
					this.context.getString(R.string.uploaded_positions_to_server),
					this.context.getString(R.string.uploaded_positions_using_wifi)
					);
			else
				notificationHelper.showUploadNotification(
					this.context,
					this.context.getString(R.string.uploaded_positions_to_server),
					this.context.getString(R.string.uploaded_positions_using_mobile_data_network)
					);

			return null;
		}

		@Override
		protected String doInBackground(Void... values) {
			return sendLocations(values);
		}
	}

	/**
	 * Matches by substring, not equality. For example, a reported SSID of "Home" in double quotes
	 * still contains the configured Home, and so would Home2. Any exception while reading the SSID
	 * is logged and yields false.
	 */
	private boolean isConnectedToSsid(Context context, String ssid) {
		boolean status = false;
		WifiManager wifiManager = (WifiManager) context
			.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		try {
			status = wifiInfo.getSSID().toString().contains(ssid);
		}
		catch (Exception e) {
			Logger.log(logTag, "Exception " + e.getMessage(), context, true);
			status = false;
		}
		return status;
	}

	/**
	 * Returns the first column of countUnsentToOts parsed as an integer when it is positive, and 0
	 * otherwise. For example, "3" gives 3 and "0" gives 0. An exception is logged and leaves the
	 * result at 0.
	 */
	public Integer getLocationCount(Context context) {
		LocationDatabase myDb = new LocationDatabase(context);
		Integer numDatarows = 0;
		myDb.openDatabase();
		Cursor cursor = myDb.countUnsentToOts();
		cursor.moveToFirst();
		if (cursor != null) {
			try {
				if (Integer.valueOf(cursor.getString(0)) > 0) {
					numDatarows = Integer.valueOf(cursor.getString(0));
					cursor.close();
					myDb.closeDatabase();
				}
				else {
					numDatarows = 0;
					cursor.close();
					myDb.closeDatabase();
				}
			}
			catch (Exception e) {
				Logger.log(logTag, "Exception " + e.getMessage(), context, true);
			}
		}
		return numDatarows;
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		// Define preferences used
		Boolean uploadToServer = false;
		Boolean uploadToDedicatedWifi = false;
		String wifiName = "";

		// Check if the phone is connected to the WiFi SSID name set by the user
		WifiManager wifiManager = (WifiManager) context
			.getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager connManager = (ConnectivityManager) context
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This is null when no network is active, a case the check before uploading handles. It is
		// kept in the field so the UploadTask can tell WiFi from mobile uploads.
		networkInfo = connManager.getActiveNetworkInfo();
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// In dedicated-WiFi mode, an empty name means any WiFi network qualifies.
		wifiName = prefs.getString("OnlyWhenOnWiFiName", "");

		uploadToDedicatedWifi = prefs.getBoolean("UploadDataToGPSGateOnWiFi", false);
		uploadToServer = prefs.getBoolean("UploadDataToGPSGate", false);

		try {
			// With upload enabled and rows pending, WiFi uploads unless dedicated mode names an
			// SSID the connection doesn't contain. A non-WiFi network uploads only when dedicated
			// mode is off.
			if (uploadToServer) {
				if (networkInfo != null && networkInfo.isConnected()) {
					Logger.log(logTag, "Connected to some network", context, false);
					// Network is connected start uploading
					// Get connection type
					if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						Logger.log(logTag,
							"Is connected to SSID " + wifiInfo.getSSID() + " and settings SSID is " + wifiName,
							context, false
							);
						if (getLocationCount(context) > 0) {
							// Check if only upload to dedicated WiFi
							if (uploadToDedicatedWifi) {
								if (!wifiName.equals("")) {
									Logger.log(logTag, "Send on dedicated WiFi", context, false);
									// Check that the WiFi name is the correct one
									if (isConnectedToSsid(context, wifiName)) {
										// Upload to the server
										UploadTask uploadTask = new UploadTask(context);
										uploadTask.execute();
										// execute() returns at once while the upload runs on
										// another thread. This count is whatever the database
										// reports at that moment, not a tally taken from the task.
										Logger.log(logTag, "Sent " + getLocationCount(context) + " locations to server", context, false);
									}
								}
								else {
									Logger.log(logTag, "Send on all WiFi networks", context, false);
									// Upload to the server
									UploadTask uploadTask = new UploadTask(context);
									uploadTask.execute();
									Logger.log(logTag, "Sent " + getLocationCount(context) + " locations to server", context, false);
								}
							}
							else {
								// Send to server on all networks
								Logger.log(logTag, "Send on all networks (Mobile or WiFi)", context, false);
								// Upload to the server
								UploadTask uploadTask = new UploadTask(context);
								uploadTask.execute();
								Logger.log(logTag, "Sent " + getLocationCount(context) + " locations to server", context, false);
							}
						}
						else
							Logger.log(logTag, "No locations to send right now", context, false);
					}
					else {
						// Connected to something, but it is not WiFi
						Logger.log(logTag, "Connected but not on WiFi", context, false);
						if ( getLocationCount(context) > 0 ) {
							// Dedicated-WiFi mode blocks every non-WiFi upload, even when no SSID
							// name is set.
							if ( !uploadToDedicatedWifi ) {
								Logger.log(logTag, "Send on mobile networks", context, false);
								// Upload to the server
								UploadTask uploadTask = new UploadTask(context);
								uploadTask.execute();
								Logger.log(logTag, "Sent " + getLocationCount(context) + " locations to server", context, false);
							}
						}
						else
							Logger.log(logTag, "No locations to send", context, false);
					}
				}
				else {
					// Not connected to any kind of network
					Logger.log(logTag, "Not connected to any network", context, false);
				}
			}
			else {
				Logger.log(logTag, "Do not send position to server", context, false);
			}
		} catch (Exception e) {
			// This catches failures in the decision path on the receiving thread only. Exceptions
			// inside UploadTask happen on its background thread and are not caught here.
			Logger.log(logTag, "Exception " + e.getMessage(), context, true);
		}
	}
}
