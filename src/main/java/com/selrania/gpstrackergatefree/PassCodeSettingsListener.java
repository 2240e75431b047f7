/*
 * Handles the same settings-code check for the main screen, comparing the typed code with the
 * PassCode preference. A match starts SetPreferenceActivity for a result with request code 0. A
 * mismatch shows a wrong-code toast and sets the MainActivity's settingsAllowed to false. Either
 * way the soft keyboard is then toggled with SHOW_FORCED.
 */
package com.selrania.gpstrackergatefree;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

class PassCodeSettingsListener implements DialogInterface.OnClickListener {
	  final MainActivity activity;
	  private final EditText passCodeInput;
	    
	  PassCodeSettingsListener(MainActivity main, EditText aPassCodeInput) {
		  this.activity = main;
		  this.passCodeInput = aPassCodeInput;
	  }
		
	  @Override
	  public void onClick(DialogInterface dialog, int id) {
		  String passCode = passCodeInput.getText().toString();
		  final SharedPreferences mapPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		  // Reads PassCode, the settings code, not the PassCodeMain key that MainPassCodeListener
		  // checks before letting MainActivity stay open.
		  String correctSettingsCode = mapPreferences.getString("PassCode", "");
		  if (correctSettingsCode.equals(passCode)) {
				Intent preferenceIntent = new Intent();
				preferenceIntent.setClass(activity, SetPreferenceActivity.class);
				activity.startActivityForResult(preferenceIntent, 0);
		  } else {
			  Toast.makeText(activity, R.string.wrong_code, Toast.LENGTH_LONG).show();
			  activity.settingsAllowed = false;
		  } 
		  final InputMethodManager inputSoftInput = (InputMethodManager) activity.getSystemService(MainActivity.INPUT_METHOD_SERVICE);
		  inputSoftInput.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);			
	  }
		
}
