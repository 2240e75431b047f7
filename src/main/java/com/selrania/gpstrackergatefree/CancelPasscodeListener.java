/*
 * Handles the cancel button of the passcode dialog. It toggles the soft keyboard with SHOW_FORCED
 * once more, reversing the toggle made before that dialog opened, and deletes nothing.
 */
package com.selrania.gpstrackergatefree;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

class CancelPasscodeListener implements android.content.DialogInterface.OnClickListener {

	final LocationDataFragment fragment;
    CancelPasscodeListener(LocationDataFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      InputMethodManager imm = (InputMethodManager)fragment.getActivity().getSystemService(
		      Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
