/*
 * Dialog button handler that flips the soft keyboard through the input method service of the
 * MainActivity it was built with.
 */
package com.selrania.gpstrackergatefree;

import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

/**
 * Only toggles the soft keyboard. A toggle hides it only if it is currently shown.
 */
class MainHideKeyboardListener implements DialogInterface.OnClickListener {
	  final MainActivity activity;
	    
	  MainHideKeyboardListener(MainActivity main) {
		  this.activity = main;
	  }
		
	  @Override
	  public void onClick(DialogInterface dialog, int id) {
		  final InputMethodManager inputSoftInput = (InputMethodManager) activity.getSystemService(MainActivity.INPUT_METHOD_SERVICE);
		  // showFlags SHOW_FORCED applies when the toggle shows the keyboard, and hideFlags 0 puts
		  // no condition on hiding; the dialog and button id are ignored, so every button wired to
		  // this behaves the same.
		  inputSoftInput.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	  }
		
}
