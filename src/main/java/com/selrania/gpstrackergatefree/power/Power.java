/*
 * Tracks whether the device is on external power. It listens for the power connected and
 * disconnected broadcasts and stores "Yes" or "No" under "ConnectedToPower" in the private "pref"
 * preferences.
 */
package com.selrania.gpstrackergatefree.power;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.selrania.gpstrackergatefree.utilities.Logger;

public class Power extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		
		String logTag = "Power";

		SharedPreferences sharedPref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
		
		if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
			sharedPrefEditor.putString("ConnectedToPower", "Yes");
			Logger.log(logTag, "Device connected to power", context, false);
		}

		else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
			sharedPrefEditor.putString("ConnectedToPower", "No");
			Logger.log(logTag, "Device not connected to power", context, false);
		}
		// Any other action leaves the stored value unchanged, and the commit then writes an empty
		// edit.
		sharedPrefEditor.commit();
	}

}
