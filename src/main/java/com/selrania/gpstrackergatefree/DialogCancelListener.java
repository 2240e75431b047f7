/*
 * Dialog button handler that cancels its dialog whichever button was pressed, so any cancel
 * listener on that dialog runs too.
 */
package com.selrania.gpstrackergatefree;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener {
    final GPSTracker tracker;

    DialogCancelListener(GPSTracker gpsTracker) {
        this.tracker = gpsTracker;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
