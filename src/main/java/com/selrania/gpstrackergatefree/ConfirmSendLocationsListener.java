/*
 * Handles confirmation of an upload. It starts SendLocationsTask only when upload to GPSGate is
 * enabled and at least one unsent location exists; otherwise it shows a toast.
 */
package com.selrania.gpstrackergatefree;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

class ConfirmSendLocationsListener implements android.content.DialogInterface.OnClickListener {

	final LocationDataFragment fragment;
    ConfirmSendLocationsListener(LocationDataFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
		//Check that the upload locations is true and there are unsent locations
		  SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(fragment.getActivity());
		  Boolean upload = sharedPreferences.getBoolean("UploadDataToGPSGate",false);
	      Integer locationCount = fragment.wifiReceiver.getLocationCount(fragment.getActivity());
	      // Both conditions must hold. When upload is off (the default) or the count is zero, only
	      // the toast appears.
	      if(locationCount>0 && upload)
	      {
	    	  fragment.new SendLocationsTask().execute();
	    	  // execute returns at once, so this refresh runs while the upload is still going, and
	    	  // the bar starts again from 0.
	    	  fragment.refreshList();
	    	  fragment.progressBar.setProgress(0);
	      }
	      else
	      {
	    	  //Message to say that you are unable to send now
	    	  Toast.makeText(fragment.getActivity(), fragment.getActivity().getString(R.string.no_locations_to_send_to_server), Toast.LENGTH_LONG).show();
	      }
    }
}
