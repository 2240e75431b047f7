/*
 * Button handler on the verify screen that replaces the fragment in the R.id.Home container with a
 * new ToolsFragment tagged "toolFragment".
 */
package com.selrania.gpstrackergatefree;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.view.View;

class BackClickListener implements View.OnClickListener {
    final VerifyServerFragment fragment;

    BackClickListener(VerifyServerFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
        Fragment f = new ToolsFragment();
        transaction.replace(R.id.Home, f, "toolFragment");
        // Recording the transaction on the back stack lets the back key return to the verify
        // screen.
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
