/*
 * Checks the main pass code typed into the dialog against the PassCodeMain preference. A mismatch
 * shows a wrong-code toast and finishes the MainActivity, while a match leaves it open. The soft
 * keyboard is toggled in both cases.
 */
package com.selrania.gpstrackergatefree;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

class MainPassCodeListener implements DialogInterface.OnClickListener {
	  final MainActivity activity;
	  private final EditText passCodeInput;
	    
	  MainPassCodeListener(MainActivity main, EditText aPassCodeInput) {
		  this.activity = main;
		  this.passCodeInput = aPassCodeInput;
	  }
		
	  @Override
	  public void onClick(DialogInterface dialog, int id) {
		  String passCode = passCodeInput.getText().toString();
		  final SharedPreferences mapPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		  // When no code is stored the default is the empty string, so only an empty entry
		  // matches.
		  String correctMainCode = mapPreferences.getString("PassCodeMain", "");
		  if (!correctMainCode.equals(passCode)) {
			  Toast.makeText(activity, R.string.wrong_code, Toast.LENGTH_LONG).show();
			  activity.finish();
		  } 
		  final InputMethodManager inputSoftInput = (InputMethodManager) activity.getSystemService(MainActivity.INPUT_METHOD_SERVICE);
		  inputSoftInput.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	  }
		
}
