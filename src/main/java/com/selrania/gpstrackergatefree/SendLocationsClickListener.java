package com.selrania.gpstrackergatefree;

import android.view.View;

/**
 * Asks for confirmation before any locations are sent to the server.
 */
class SendLocationsClickListener implements View.OnClickListener {

	final LocationDataFragment fragment;
    SendLocationsClickListener(LocationDataFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public void onClick(View view) {
    	//Show a message asking for confirmation to send to server
    	fragment.showSendDialog();
    }
}
