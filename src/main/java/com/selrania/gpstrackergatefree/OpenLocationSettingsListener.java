/*
 * Dialog button handler that opens the system location-source settings screen through the context
 * given at construction, whichever button fired it.
 */
package com.selrania.gpstrackergatefree;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

class OpenLocationSettingsListener implements DialogInterface.OnClickListener {

    final GPSTracker tracker;
    /**
     * Starts the settings activity; the tracker is only stored.
     */
    private final Context context;

    OpenLocationSettingsListener(GPSTracker gpsTracker, Context context) {
        this.tracker = gpsTracker;
        this.context = context;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Launch Settings Options
        Intent intent = new Intent(
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivity(intent);
    }
}
