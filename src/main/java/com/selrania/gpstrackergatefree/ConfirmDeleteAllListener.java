/*
 * Handles confirmation of delete-all: it opens the database, deletes every stored location, closes
 * it and rebuilds the fragment's list.
 */
package com.selrania.gpstrackergatefree;

import android.content.DialogInterface;

import com.selrania.gpstrackergatefree.database.LocationDatabase;

class ConfirmDeleteAllListener implements android.content.DialogInterface.OnClickListener {

	final LocationDataFragment fragment;
    ConfirmDeleteAllListener(LocationDataFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    	//Delete
    	final LocationDatabase locationDatabase = new LocationDatabase(fragment.getActivity());
        locationDatabase.openDatabase();
        locationDatabase.deleteAllLocations();
        locationDatabase.closeDatabase();
        // The refresh comes after closing, so the list is reloaded from the emptied data.
        fragment.refreshList();
    }
}
