/*
 * Handles the No button of the delete-all dialog by cancelling it, so no location data is deleted.
 */
package com.selrania.gpstrackergatefree;

import android.content.DialogInterface;

class CancelDeleteAllListener implements android.content.DialogInterface.OnClickListener {

	final LocationDataFragment fragment;
    CancelDeleteAllListener(LocationDataFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      dialog.cancel();
    }
}
