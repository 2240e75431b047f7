/*
 * Handles confirmation of log deletion: it deletes the log file, clears the text shown and
 * refreshes the state and size labels.
 */
package com.selrania.gpstrackergatefree;

import android.content.DialogInterface;

import com.selrania.gpstrackergatefree.utilities.Logger;

class ConfirmDeleteLogListener implements android.content.DialogInterface.OnClickListener {

	final LoggingFragment fragment;
    ConfirmDeleteLogListener(LoggingFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
		//Clear Logger
	  fragment.logger.deleteLog();
		// This entry is written only after deleteLog has run, and updateLogInfo then shows the
		// size that results.
		Logger.log(fragment.tag,"Log cleared",fragment.getActivity(),true);
		fragment.commandInput.setText("");
		fragment.updateLogInfo();
    }
}
