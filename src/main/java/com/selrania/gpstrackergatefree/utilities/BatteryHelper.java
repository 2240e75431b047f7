/*
 * Reads the last battery-status broadcast and turns its level and scale into a percentage, logging
 * the error and returning zero if reading it throws.
 */
package com.selrania.gpstrackergatefree.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryHelper {
    static String logTag = "SpecialData";

    public static float getBatteryPercent(Context context) {
        float pct = 0.0f;
        try {
            // Registering a null receiver registers nothing; it only returns the current sticky
            // battery broadcast.
            Intent batteryIntent = context.getApplicationContext()
                    .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level != -1 && scale != -1) {
                // Example: level 45 on scale 50 gives 90.0. If either extra is missing, the result
                // falls back to 50.
                pct = ((float) level / scale) * 100.0f;
            } else {
                pct = 50.0f;
            }

        } catch (Exception e) {
            Logger.log(logTag, "Exeption " + e.getMessage(), context, true);
            pct = 0.0f;
        }
        return pct;

    }
}
