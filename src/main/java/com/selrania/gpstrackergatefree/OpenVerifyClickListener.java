/*
 * Button handler on the tools screen that replaces the fragment in the R.id.Home container with a
 * new VerifyServerFragment tagged "verifyFragment".
 */
package com.selrania.gpstrackergatefree;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.view.View;

class OpenVerifyClickListener implements View.OnClickListener {
    final ToolsFragment fragment;

    OpenVerifyClickListener(ToolsFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
        Fragment f = new VerifyServerFragment();
        transaction.replace(R.id.Home, f, "verifyFragment");
        // Adding the transaction to the back stack lets the back key return to the tools screen.
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
