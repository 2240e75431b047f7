/*
 * Verify button handler that sends the pending command only when one exists and a network is
 * available. The command is filled only by buildStatusReport, so Get Data must run first;
 * otherwise a "no data" toast appears.
 */
package com.selrania.gpstrackergatefree;

import android.view.View;
import android.widget.Toast;

import com.selrania.gpstrackergatefree.utilities.ConnectivityChecker;

class VerifyClickListener implements View.OnClickListener {

    final VerifyServerFragment fragment;

    VerifyClickListener(VerifyServerFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        ConnectivityChecker checker = new ConnectivityChecker();
        if (!fragment.command.isEmpty()) {
            // Without a network, the send-failure toast is shown and no socket is opened.
            if (checker.isNetworkAvailable(fragment.getActivity().getApplicationContext())) {
                fragment.startVerification();
            } else {
                Toast.makeText(fragment.getActivity(), R.string.failed_to_send_to_server, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(fragment.getActivity(), R.string.no_data_to_send_to_server, Toast.LENGTH_SHORT).show();
        }
    }
}
