/*
 * Runs a cleanup when a broadcast arrives. It reads the retention days and the keep-unsent
 * preference, deletes location rows older than the computed cutoff, and then posts a notification.
 * It opens and closes its own LocationDatabase around the delete.
 */
package com.selrania.gpstrackergatefree.database;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selrania.gpstrackergatefree.R;
import com.selrania.gpstrackergatefree.utilities.DateUnitConverter;
import com.selrania.gpstrackergatefree.utilities.Logger;
import com.selrania.gpstrackergatefree.utilities.NotificationHelper;

public class LocationGPSDBReceiver extends BroadcastReceiver {

	String logTag="LocationGPSDBReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String dataNrDays = prefs.getString("DataNrDays", "3");
		Boolean neverDelete = prefs.getBoolean("NeverDeleteUnSentLocation", false);
		
		// The minus prefix turns the stored count, "3" by default, into "-3" for a past offset; a
		// non-numeric preference makes Integer.valueOf throw NumberFormatException.
		dataNrDays="-"+dataNrDays;
		DateUnitConverter converter = new DateUnitConverter();
 		Long daysFromNow = converter.daysFromNow(Integer.valueOf(dataNrDays));

 		LocationDatabase locationGPSDB = new LocationDatabase(context);
 		
 		locationGPSDB.openDatabase();
 		// When set, only rows already sent to OTS are removed; otherwise every old row is deleted.
 		if (neverDelete){
 			locationGPSDB.deleteOlderSentLocations(daysFromNow);
 			Logger.log(logTag, "---Database cleaning task (Do not delete unsent locations) has been run---", context, true);
 		}
 		else{
 			locationGPSDB.deleteOlderThan(daysFromNow);
 			Logger.log(logTag, "---Database cleaning task (Delete unsent locations) has been run---", context, true);
 		}
		
		locationGPSDB.closeDatabase();
		
		NotificationHelper helper = new NotificationHelper();
		helper.showDbNotification(context, context.getString(R.string.database_cleaning_has_been_run), context.getString(R.string.deleted_older_locations));
 		
	}
	
}
