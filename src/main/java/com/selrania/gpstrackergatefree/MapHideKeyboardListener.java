package com.selrania.gpstrackergatefree;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

/**
 * Dialog button listener that forces the soft keyboard on so the user can type into the dialog
 * that follows.
 */
class ShowKeyboardListener implements DialogInterface.OnClickListener {
    ShowKeyboardListener(final MapActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    final MapActivity activity;
}
