/*
 * Handles OK in the map screen's settings-code dialog by comparing the typed text with the
 * PassCode preference. A match starts SetPreferenceActivity for a result with request code 0. A
 * mismatch shows a wrong-code toast and sets MapActivity.settingsAllowed to false. The soft
 * keyboard is toggled afterwards in both cases, pairing with the toggle made before the dialog was
 * shown.
 */
package com.selrania.gpstrackergatefree;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

class PassCodeDialogListener implements DialogInterface.OnClickListener {
	  final MapActivity activity;
	  private final EditText passCodeInput;
	    
	  PassCodeDialogListener(MapActivity main, EditText aPassCodeInput) {
		  this.activity = main;
		  this.passCodeInput = aPassCodeInput;
	  }
		
	  @Override
	  public void onClick(DialogInterface dialog, int id) {
		  String passCode = passCodeInput.getText().toString();
		  final SharedPreferences mapPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		  // An unset preference reads as empty, and in that case MapActivity opens settings
		  // without showing this dialog.
		  String correctPassCode = mapPreferences.getString("PassCode","");
		  if (correctPassCode.equals(passCode)) {
			  Intent preferenceIntent = new Intent();
			  preferenceIntent.setClass(activity, SetPreferenceActivity.class);
				activity.startActivityForResult(preferenceIntent, 0);
			} else {
				  Toast.makeText(activity, R.string.wrong_code, Toast.LENGTH_LONG).show();
				  activity.settingsAllowed = false;
			}
			
			final InputMethodManager inputSoftInput = (InputMethodManager) activity.getSystemService(MapActivity.INPUT_METHOD_SERVICE);
			inputSoftInput.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	  }
		
}
