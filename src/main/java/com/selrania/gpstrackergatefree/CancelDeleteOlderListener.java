/*
 * Handles the No button of the delete-older dialog by cancelling it, so no location data is
 * deleted.
 */
package com.selrania.gpstrackergatefree;

import android.content.DialogInterface;

class CancelDeleteOlderListener implements android.content.DialogInterface.OnClickListener {

	final LocationDataFragment fragment;
    CancelDeleteOlderListener(LocationDataFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      dialog.cancel();
    }
}
