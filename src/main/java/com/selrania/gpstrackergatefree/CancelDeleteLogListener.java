/*
 * Handles the No button of the delete-log dialog by cancelling it, so the log file is left as it
 * is.
 */
package com.selrania.gpstrackergatefree;

import android.content.DialogInterface;

class CancelDeleteLogListener implements android.content.DialogInterface.OnClickListener {

	final LoggingFragment fragment;
    CancelDeleteLogListener(LoggingFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      dialog.cancel();
    }
}
