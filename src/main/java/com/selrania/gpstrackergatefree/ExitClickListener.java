/*
 * Dialog button handler that toggles the soft keyboard with SHOW_FORCED and then finishes the
 * MainActivity it was built with, closing that screen.
 */
package com.selrania.gpstrackergatefree;

import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

class ExitClickListener implements DialogInterface.OnClickListener {
	  final MainActivity activity;
	    
	  ExitClickListener(MainActivity main) {
		  this.activity = main;
	  }
		
	  @Override
	  public void onClick(DialogInterface dialog, int id) {
		  final InputMethodManager inputSoftInput = (InputMethodManager) activity.getSystemService(MainActivity.INPUT_METHOD_SERVICE);
		  inputSoftInput.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		  activity.finish();
	  }
		
}
