package com.selrania.gpstrackergatefree;

import android.view.View;

/**
 * Delete older needs no passcode, unlike delete all, and goes straight to its confirmation dialog.
 */
class DeleteOlderClickListener implements View.OnClickListener {

	final LocationDataFragment fragment;
    DeleteOlderClickListener(LocationDataFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public void onClick(View view) {
    	//Show a message asking for confirmation to delete older than days specified
		fragment.showDeleteOlderDialog();
    }
}
