/*
 * Button handler that fills the command field with the text from buildStatusReport; that call also
 * refreshes the fragment's command, which Verify later sends.
 */
package com.selrania.gpstrackergatefree;

import android.view.View;

class GetDataClickListener implements View.OnClickListener {
    final VerifyServerFragment fragment;

    GetDataClickListener(VerifyServerFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        fragment.commandView.setText(fragment.buildStatusReport());
    }
}
