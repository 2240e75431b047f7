/*
 * Stop-button handler for StatusFragment, the mirror of StartLoggingListener. If GPSStartService
 * is running, it stops it at once when no start/stop code is set, or opens the code dialog
 * otherwise; if the service is not running, it only shows a toast.
 */
package com.selrania.gpstrackergatefree;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.selrania.gpstrackergatefree.location.GPSStartService;

class StopLoggingListener implements android.view.View.OnClickListener {
    StopLoggingListener(final StatusFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(fragment.getActivity()
                        .getApplicationContext());

        // The check also refreshes the fragment's running label through isServiceRunning.
        if (fragment.isServiceRunning(fragment.getActivity().getApplicationContext())) {
            if (prefs.getString("PassCodeStartStop", "").equals("")) {
                Intent intent = new Intent(fragment.getActivity()
                        .getApplicationContext(), GPSStartService.class);
                fragment.getActivity().getApplicationContext()
                        .stopService(intent);

                // Sets the label to no and broadcasts a widget update so the widget reflects the
                // stop.
                fragment.serviceRunningView.setText(R.string.no);
                fragment.sendWidgetUpdate();
                Toast.makeText(
                        (fragment.getActivity().getApplicationContext()), R.string.logging_stopped,
                        Toast.LENGTH_LONG).show();
            } else {
                // true makes PassCodeConfirmListener stop the service once the code matches.
                fragment.showPassCodeDialog(true);
            }
        } else {
            Toast.makeText(
                    (fragment.getActivity().getApplicationContext()),
                    R.string.service_is_already_stopped, Toast.LENGTH_LONG)
                    .show();
        }
    }

    final StatusFragment fragment;
}
