/*
 * Handles the send-log button by passing the fragment's activity to sendLog on the shared logger.
 */
package com.selrania.gpstrackergatefree;

import android.view.View;

class SendLogClickListener implements View.OnClickListener {

	final LoggingFragment fragment;
    SendLogClickListener(LoggingFragment fragment1) {
        fragment = fragment1;
    }
    	
	@Override
	  public void onClick(View view) {
    	  fragment.logger.sendLog(fragment.getActivity()); 
      }
}
