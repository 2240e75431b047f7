/*
 * Starts the GPS start service when a broadcast arrives, but only if the AutostartService
 * preference is true. It defaults to false, so nothing starts until the user enables it.
 */
package com.selrania.gpstrackergatefree.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class BootServiceStart extends BroadcastReceiver {

	private String logTag = this.getClass().getSimpleName();
	
	public BootServiceStart() {
		
	}

	@Override
	public void onReceive(Context context, Intent arg1) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Boolean autoStartService = prefs.getBoolean("AutostartService", false);
		
		Log.d(logTag, "onreceive ");
		
		if (autoStartService)
		{
			// An explicit intent that names the service class directly.
			Intent myIntent = new Intent(context, GPSStartService.class);
			context.startService(myIntent);
			
			Log.d(logTag, "Service started");
		}
		
	}
	
}
