/*
 * Starts a new ReadLogTask on each click of the read-log button, because an AsyncTask instance can
 * be executed only once.
 */
package com.selrania.gpstrackergatefree;

import android.view.View;

class ReadLogClickListener implements View.OnClickListener {
	
	final LoggingFragment fragment;
    ReadLogClickListener(LoggingFragment fragment1) {
        fragment = fragment1;
    }
	
    @Override
    public void onClick(View view) {
    	//Read the log
    	fragment.new ReadLogTask().execute();
    }

}
