/*
 * Dialog button handler that flips the soft keyboard through the held MapActivity's input method
 * service, whatever dialog or button fired it.
 */
package com.selrania.gpstrackergatefree;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

/**
 * Cancel handler for MapActivity's settings code dialog; it toggles off the keyboard that was
 * forced on when the dialog opened.
 */
class MapHideKeyboardListener implements DialogInterface.OnClickListener {
    MapHideKeyboardListener(final MapActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // hideFlags 0 sets no condition on hiding, so a keyboard shown with SHOW_FORCED is still
        // hidden by this toggle.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Set once in the constructor and used only to reach the system service.
     */
    final MapActivity activity;
}
