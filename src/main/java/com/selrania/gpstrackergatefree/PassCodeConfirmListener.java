/*
 * Dialog handlers that check a typed code against a stored preference before acting.
 * PassCodeConfirmListener compares with "PassCodeStartStop". On a match it starts or stops
 * GPSStartService as its flag says, then sets the fragment's running label, broadcasts a widget
 * update and shows a toast; on a mismatch it shows a wrong-code toast and clears passCodeValid.
 * DeleteAllPassCodeListener compares with "PassCode" instead and, on a match, asks the fragment to
 * show its delete-all dialog. Both toggle the soft keyboard at the end, whatever the outcome.
 */
package com.selrania.gpstrackergatefree;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.selrania.gpstrackergatefree.location.GPSStartService;

class PassCodeConfirmListener implements DialogInterface.OnClickListener {
    /**
     * stopService comes from showPassCodeDialog: true when opened from the stop button, false from
     * the start button.
     */
    PassCodeConfirmListener(final StatusFragment fragment, final EditText input, final boolean stopService) {
        this.fragment = fragment;
        this.input = input;
        this.stopService = stopService;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        String passCode = input.getText().toString();
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(fragment.getActivity()
                        .getApplicationContext());
        // The start and stop listeners open this dialog only when a code is stored under this key.
        if (prefs.getString("PassCodeStartStop", "").equals(
                passCode)) {
            if (stopService) {
                Intent i = new Intent(fragment.getActivity()
                        .getApplicationContext(),
                        GPSStartService.class);
                fragment.getActivity().getApplicationContext()
                        .stopService(i);
                fragment.serviceRunningView.setText(R.string.no);
                fragment.sendWidgetUpdate();
                Toast.makeText(
                        (fragment.getActivity().getApplicationContext()),
                        R.string.logging_stopped, Toast.LENGTH_LONG)
                        .show();
            } else {
                Intent i = new Intent(fragment.getActivity()
                        .getApplicationContext(),
                        GPSStartService.class);
                fragment.getActivity().getApplicationContext()
                        .startService(i);
                fragment.serviceRunningView.setText(R.string.yes);
                fragment.sendWidgetUpdate();
                Toast.makeText(
                        (fragment.getActivity().getApplicationContext()),
                        R.string.logging_started, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(
                    (fragment.getActivity().getApplicationContext()),
                    R.string.wrong_code, Toast.LENGTH_LONG).show();
            // Only this wrong-code path changes passCodeValid.
            fragment.passCodeValid = false;
        }

        InputMethodManager imm = (InputMethodManager) fragment.getActivity().getApplicationContext()
                .getSystemService(MapActivity.INPUT_METHOD_SERVICE);
        // Toggles the keyboard that showPassCodeDialog forced open before the dialog appeared;
        // this runs on both outcomes.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    final StatusFragment fragment;
    private final EditText input;
    private final boolean stopService;
}

/**
 * Checks the "PassCode" preference, a different key from the start/stop code, and only opens the
 * delete-all dialog when it matches.
 */
class DeleteAllPassCodeListener implements android.content.DialogInterface.OnClickListener {
  
	final LocationDataFragment fragment;
    private final EditText input;
    DeleteAllPassCodeListener(LocationDataFragment fragment1, EditText input1) {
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
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
