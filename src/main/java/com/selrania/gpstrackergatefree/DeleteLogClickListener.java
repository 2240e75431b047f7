package com.selrania.gpstrackergatefree;

import android.view.View;

/**
 * Asks for confirmation before the log file is deleted.
 */
class DeleteLogClickListener implements View.OnClickListener {

	final LoggingFragment fragment;
    DeleteLogClickListener(LoggingFragment fragment1) {
        fragment = fragment1;
    }
	
    @Override
    public void onClick(View view) {
    	//delete the log
    	//Show a message asking for confirmation to delete the log
    	fragment.showDeleteLogDialog();
    }
}
