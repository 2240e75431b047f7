/*
 * Handles confirmation of delete-older: it turns the DataNrDays setting into a cutoff, deletes the
 * older rows and reloads the fragment's list.
 */
package com.selrania.gpstrackergatefree;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selrania.gpstrackergatefree.database.LocationDatabase;

class ConfirmDeleteOlderListener implements android.content.DialogInterface.OnClickListener {

	final LocationDataFragment fragment;
    ConfirmDeleteOlderListener(LocationDataFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    	SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(fragment.getActivity());
    	// This uses the same key and the same default "3" as showDeleteOlderDialog and
    	// loadLocations, so the deleted range matches the one the dialog named.
    	String defaultSize = "3";
			// The day count is negated by putting a minus sign in front of the text: "3" becomes
			// "-3", which is parsed to -3 for daysFromNow. A non-numeric value throws
			// NumberFormatException.
			String days=sharedPreferences.getString("DataNrDays", defaultSize);
			
			//Convert days to timestamp
			Long timestamp = fragment.dateUtils.daysFromNow(Integer.valueOf("-"+days));
			//Delete everything older
			final LocationDatabase locationDatabase = new LocationDatabase(fragment.getActivity());
		    locationDatabase.openDatabase();
		    // The database is opened and closed within this click, and then the list is refreshed
		    // to show the days that remain.
		    locationDatabase.deleteOlderThan(timestamp);
		    locationDatabase.closeDatabase();
		    //Refresh the list
		    fragment.refreshList();
    }
}
