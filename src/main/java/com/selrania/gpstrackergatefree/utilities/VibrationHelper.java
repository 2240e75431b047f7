/*
 * Vibrates for 300 ms after an upload, but only when both the VibrateWhenUploadingOnWiFi and
 * UploadDataToGPSGate preferences are on; both default to false.
 */
package com.selrania.gpstrackergatefree.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;

public class VibrationHelper {
    public void vibrateOnUpload(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean vibrateWhenUploadingOnWiFi = preferences.getBoolean("VibrateWhenUploadingOnWiFi", false);
        Boolean uploadingToGg = preferences.getBoolean("UploadDataToGPSGate",false);
        if(vibrateWhenUploadingOnWiFi&&uploadingToGg){
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(300);
        }
    }
}
