/*
 * Click handler for the delete-all button. It asks for the passcode first whenever one is stored.
 */
package com.selrania.gpstrackergatefree;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

class DeleteAllClickListener implements View.OnClickListener {

	final LocationDataFragment fragment;
    DeleteAllClickListener(LocationDataFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public void onClick(View view) {
    	SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(fragment.getActivity());
	  	  String pcode = sharedPreferences.getString("PassCode","");
			// When PassCode is missing (the default is "") or empty, the passcode prompt is
			// skipped and the delete confirmation opens directly.
			if(pcode.equals(""))
			  {
				//Show the delete dialog
				  fragment.showDeleteAllDialog();
			  }
			else
			{
				//Show passcode dialog
				fragment.showPasscodeDialog();
			}
    }
}
