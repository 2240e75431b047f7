/*
 * Robolectric tests of the app's entry points that run without a screen: the database cleanup
 * receiver, boot and power broadcasts, the activity-recognition service, the backup agent and
 * schema upgrades. Broadcasts are addressed to the app's own package and the main looper is
 * drained so receivers have run before the asserts; Robolectric gives each test a fresh
 * application, preferences and database.
 */
package com.selrania.gpstrackergatefree;

import static com.selrania.gpstrackergatefree.location.GPSStartServiceTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.backup.BackupHelperDispatcher;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.selrania.gpstrackergatefree.database.LocationDatabase;
import com.selrania.gpstrackergatefree.database.LocationGPSDBReceiver;
import com.selrania.gpstrackergatefree.location.BootServiceStart;
import com.selrania.gpstrackergatefree.location.GPSStartService;
import com.selrania.gpstrackergatefree.motion.ActivityRecognitionIntentService;
import com.selrania.gpstrackergatefree.power.Power;
import com.selrania.gpstrackergatefree.utilities.MyBackupAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void send(String action) {
        // setPackage makes the broadcast explicit to this app, so its manifest receivers get it.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        // Receivers run on the main looper; idling it delivers the broadcast before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    private int notifications() {
        // Counts the notifications currently posted in the shadow NotificationManager.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void cleanupDeletesOlderRowsAndKeepsUnsentWhenAsked() {
        // Five days back, 5 * 24 * 3600 * 1000 = 432,000,000 ms, which the test expects to count
        // as old enough for cleanup.
        long old = System.currentTimeMillis() - 5L * 24 * 3600 * 1000;
        MainActivityTest.insert("1", "1", old, "Yes");
        MainActivityTest.insert("2", "2", old, "No");
        MainActivityTest.insert("3", "3", System.currentTimeMillis(), "No");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("NeverDeleteUnSentLocation", true).commit();
        // onReceive is called directly, not broadcast, so the cleanup finishes before the next
        // line without idling the looper.
        new LocationGPSDBReceiver().onReceive(app, new Intent(app, LocationGPSDBReceiver.class));
        // With NeverDeleteUnSentLocation on, only old sent row 1 goes, leaving rows 2 and 3; no
        // notification is posted while ShowDBNotificationTask is unset.
        assertEquals(2, rows(app));
        assertEquals(0, notifications());

        // Turning the keep rule off lets old unsent row 2 go as well, leaving only today's row 3,
        // and ShowDBNotificationTask makes the receiver post one notification.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("NeverDeleteUnSentLocation", false)
                .putBoolean("ShowDBNotificationTask", true).commit();
        new LocationGPSDBReceiver().onReceive(app, new Intent(app, LocationGPSDBReceiver.class));
        assertEquals(1, rows(app));
        assertEquals(1, notifications());
    }

    @Test
    public void bootStartsServiceOnlyWithAutostart() {
        // Without AutostartService the boot receiver starts no service.
        send(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowOf(app).getNextStartedService());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("AutostartService", true).commit();
        send(Intent.ACTION_BOOT_COMPLETED);
        // getNextStartedService takes from the shadow's queue, and the first boot queued nothing,
        // so this is the start from the second boot.
        assertEquals(GPSStartService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void powerBroadcastsSetConnectedToPower() {
        send(Intent.ACTION_POWER_CONNECTED);
        // Power state goes to the private "pref" file as the strings Yes and No, not to default
        // preferences.
        assertEquals("Yes", app.getSharedPreferences("pref", 0).getString("ConnectedToPower", ""));
        send(Intent.ACTION_POWER_DISCONNECTED);
        assertEquals("No", app.getSharedPreferences("pref", 0).getString("ConnectedToPower", ""));
    }

    @Test
    public void detectedActivityIsStoredInMotionPreferences() {
        // Two candidates, STILL at 20 and ON_FOOT at 75; the asserts expect the more probable one
        // to be stored.
        Intent intent = new Intent(app, ActivityRecognitionIntentService.class).putExtra(ActivityRecognitionResult.EXTRA,
                new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.STILL, 20), new DetectedActivity(DetectedActivity.ON_FOOT, 75)));
        // handleIntent runs the service's intent handling synchronously on the test thread.
        Robolectric.buildIntentService(ActivityRecognitionIntentService.class, intent).handleIntent();
        // 2 is the value of DetectedActivity.ON_FOOT, stored as ReturnInt, and Prob carries its
        // confidence of 75.
        assertEquals(2, app.getSharedPreferences("Motion", 0).getInt("ReturnInt", -1));
        assertEquals(75, app.getSharedPreferences("Motion", 0).getInt("Prob", -1));
    }

    @Test
    public void backupAgentRegistersDefaultPreferences() throws Exception {
        MyBackupAgent agent = Robolectric.setupBackupAgent(MyBackupAgent.class);
        agent.onCreate();
        BackupHelperDispatcher dispatcher = agent.getDispatcher();
        // The registered helpers and their preference files are private framework fields, so they
        // are read by reflection.
        Field helpers = BackupHelperDispatcher.class.getDeclaredField("mHelpers");
        helpers.setAccessible(true);
        Object helper = ((Map<?, ?>) helpers.get(dispatcher)).get("prefs");
        Field groups = SharedPreferencesBackupHelper.class.getDeclaredField("mPrefGroups");
        groups.setAccessible(true);
        // Default shared preferences are stored in the file named after the package plus
        // _preferences, so this shows the agent backs up the default preference file.
        assertEquals(app.getPackageName() + "_preferences", ((String[]) groups.get(helper))[0]);
    }

    @Test
    public void upgradeFromVersions3To5EndsWithVersion6Schema() {
        // Three pieces of the old CREATE TABLE: the base table, the two columns added in version 4
        // and the two added in version 5; joining them rebuilds each older schema.
        String[] old = {
            "create table location(locationId integer primary key autoincrement, latitude text not null, longitude text not null, accuracy text, altitude text, bearing text, speed text, radius text, type text not null, datetimeUTC text not null, date text not null, time text not null, senttoots text not null, senttootstime text not null, senttodropbox text not null, senttodropboxtime text not null, senttotxtfile text not null, senttotxtfiletime text not null",
            ", BatteryLevel text not null default 0, NrOfSatellitesInFix text not null default 0",
            ", Activity text not null default 0, ActivityProbability text not null default 0"};
        for (int version = 3; version <= 5; version++) {
            // Each round starts with no database file, so the hand-built old schema is the only
            // one present.
            app.deleteDatabase("GPSTrackerGateFree");
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("GPSTrackerGateFree"), null);
            db.execSQL(old[0] + (version >= 4 ? old[1] : "") + (version >= 5 ? old[2] : "") + ");");
            // setVersion writes SQLite's user_version, the number an open helper compares with its
            // own version to decide whether to upgrade.
            db.setVersion(version);
            db.close();

            LocationDatabase database = new LocationDatabase(app);
            database.openDatabase();
            assertEquals(6, database.db.getVersion());
            Cursor columns = database.db.rawQuery("PRAGMA table_info(location)", null);
            // 18 base columns + 2 + 2 = 22, the same count as version 5, so every starting version
            // must end with exactly the version 5 column set.
            assertEquals("version " + version, 22, columns.getCount());
            columns.close();
            assertNull("empty chat table", database.getMaxChatId());
            database.closeDatabase();
        }
    }
}
