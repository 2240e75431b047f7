/*
 * Start-button handler for StatusFragment. If GPSStartService is not running, it starts it at once
 * when no start/stop code is set, or opens the code dialog otherwise; if the service is already
 * running, it only shows a toast.
 */
package com.selrania.gpstrackergatefree;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.selrania.gpstrackergatefree.location.GPSStartService;

class StartLoggingListener implements android.view.View.OnClickListener {
    StartLoggingListener(final StatusFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(fragment.getActivity()
                        .getApplicationContext());

        // isServiceRunning also sets the fragment's running label as a side effect.
        if (!fragment.isServiceRunning(fragment.getActivity().getApplicationContext())) {
            // An empty "PassCodeStartStop" means no code is required; otherwise
            // PassCodeConfirmListener starts the service after the code matches.
            if (prefs.getString("PassCodeStartStop", "").equals("")) {
                Intent i = new Intent( fragment.getActivity().getApplicationContext(),
                        GPSStartService.class);
                (fragment.getActivity().getApplicationContext())
                        .startService(i);
                fragment.serviceRunningView.setText(R.string.yes);
                fragment.sendWidgetUpdate();
                Toast.makeText(
                        (fragment.getActivity().getApplicationContext()), R.string.logging_started,
                        Toast.LENGTH_LONG).show();
            } else {
                // false selects the start path in the dialog's confirm handler.
                fragment.showPassCodeDialog(false);
            }
        } else {
            Toast.makeText(
                    (fragment.getActivity().getApplicationContext()),
                    R.string.service_is_already_running, Toast.LENGTH_LONG).show();
        }
    }

    final StatusFragment fragment;
}
