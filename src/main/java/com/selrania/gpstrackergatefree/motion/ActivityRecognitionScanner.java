/*
 * Starts and stops periodic activity recognition whose results go to
 * ActivityRecognitionIntentService. startScan creates a client with this object as both the
 * connection and the failure listener, then connects. Once connected, onConnected registers a
 * pending intent for that service. The client and the pending intent are static, so stopScan on
 * any instance acts on whatever the last startScan and onConnected stored.
 */
package com.selrania.gpstrackergatefree.motion;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.selrania.gpstrackergatefree.utilities.Logger;

public class ActivityRecognitionScanner implements ConnectionCallbacks,
		OnConnectionFailedListener {

	private static ActivityRecognitionClient client;

	private static PendingIntent pendingIntent;
	private Context context;
	

	private String logTag = getClass().getSimpleName();

	public ActivityRecognitionScanner(Context context) {
		this.context = context;

	}

	@Override
	public void onDisconnected() {


	}

	@Override
	public void onConnected(Bundle bundle) {
		Intent intent = new Intent(context, ActivityRecognitionIntentService.class);
		// FLAG_UPDATE_CURRENT reuses a matching existing pending intent and replaces its extras,
		// so reconnecting does not create a second one.
		pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Requests a detection interval of 60000 milliseconds, about one result a minute.
		client.requestActivityUpdates(60000, pendingIntent);
		
		

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

		Logger.log(logTag, "onConnectionFailed", context, false);
	}

	public void startScan() {
		client = new ActivityRecognitionClient(context, this, this);
		client.connect();
		Logger.log(logTag, "startActivityRecognitionScan", context, false);

	}

	/**
	 * Any exception is logged instead of thrown, including the null client when startScan has not
	 * run.
	 */
	public void stopScan() {
		try {
			client.removeActivityUpdates(pendingIntent);
			client.disconnect();
			Logger.log(logTag, "stopActivityRecognitionScan", context, false);

		} catch (Exception e) {
			Logger.log(logTag, "Exception " + e.getMessage(), context, true);

		}

	}

}
