/*
 * Negative-button handler for the start/stop code dialog; it only toggles the soft keyboard,
 * undoing the forced show that showPassCodeDialog does before opening the dialog.
 */
package com.selrania.gpstrackergatefree;

import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

class HideKeyboardListener implements DialogInterface.OnClickListener {
    HideKeyboardListener(final StatusFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Uses the fragment's activity, so the fragment must still be attached when the button is
     * pressed.
     */
    public void onClick(DialogInterface dialog, int whichButton) {
        // Canceled.
        InputMethodManager imm = (InputMethodManager) fragment.getActivity().getApplicationContext()
                .getSystemService(MapActivity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    final StatusFragment fragment;
}
