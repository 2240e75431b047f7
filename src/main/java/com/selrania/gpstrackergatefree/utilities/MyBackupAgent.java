/*
 * Registers the app's default shared-preferences file with the Android backup service under the
 * key prefs, so the system saves and restores the user's settings.
 */
package com.selrania.gpstrackergatefree.utilities;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class MyBackupAgent extends BackupAgentHelper{
    String logTag = "MyBackupAgent";

    @Override
    public void onCreate() {

        Logger.log(logTag, "---Backup settings to google---",this,false);

        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this,
                getPackageName() + "_preferences");

        addHelper("prefs", helper);
    }

}
