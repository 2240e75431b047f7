package com.selrania.gpstrackergatefree;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Checks the typed code against the stored PassCode before allowing delete all.
 */
class PasscodeConfirmListener implements android.content.DialogInterface.OnClickListener {
  
	final LocationDataFragment fragment;
    private final EditText input;
    PasscodeConfirmListener(LocationDataFragment fragment1, EditText input1) {
        fragment = fragment1;
		input = input1;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    	String passcode = input.getText().toString(); 
		//check the passcode
    SharedPreferences sharedPreferences = PreferenceManager
			.getDefaultSharedPreferences(fragment.getActivity());
		String pcode = sharedPreferences.getString("PassCode","");
		
		// This is an exact string comparison, and a match only opens the delete-all confirmation,
		// so a correct code alone deletes nothing.
		if(pcode.equals(passcode))
		{
			fragment.showDeleteAllDialog();
		}
		else
		{
			//not correct
			Toast.makeText(fragment.getActivity(), R.string.wrong_code, Toast.LENGTH_LONG).show();
		}
		// Force virtual keyboard to not appear
		InputMethodManager imm = (InputMethodManager)fragment.getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			// Toggles again to undo the toggle made when the dialog opened, hiding the keyboard.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
