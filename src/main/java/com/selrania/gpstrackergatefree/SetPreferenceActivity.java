/*
 * Activity with no layout of its own that fills its whole content area with the settings
 * preference fragment.
 */
package com.selrania.gpstrackergatefree;

import android.app.Activity;
import android.os.Bundle;

/**
 * Settings screen opened from the action bar item of MainActivity and MapActivity; it shows
 * SettingsFragment.
 */
public class SetPreferenceActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // replace, not add, empties the content container first, so a fragment restored on
        // recreation is not stacked under a new one.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
