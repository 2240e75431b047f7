/*
 * Robolectric tests run GPSStartService through create, start and destroy, then read back what it
 * left behind: location requests on the shadow LocationManager, scheduled alarms, the latest wake
 * lock, the PendingIntent held by the ActivityRecognitionClient stub, and rows in
 * LocationDatabase. Both stub clients deliver onConnected through a message posted to the main
 * looper, so each start is followed by idling that looper before anything is checked. The static
 * helpers count stored rows and build fixes, and activityIntent reaches the scanner's static
 * client by reflection. Preferences are committed before the service is built, except where a test
 * changes them on purpose between start and stop.
 */
package com.selrania.gpstrackergatefree.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.selrania.gpstrackergatefree.database.LocationDatabase;
import com.selrania.gpstrackergatefree.motion.ActivityRecognitionIntentService;
import com.selrania.gpstrackergatefree.motion.ActivityRecognitionScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class GPSStartServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Used after each fix to see whether the service stored it; 0 means every fix so far was held
     * back.
     */
    public static int rows(Context context) {
        return count(context, LocationDatabase::countGpsLocations);
    }

    /** The single number a LocationDatabase count query returns. */
    public static int count(Context context, Function<LocationDatabase, Cursor> query) {
        // Opens, queries and closes in one call, so no cursor or connection outlives it; the query
        // must return at least one row with the count in column 0.
        LocationDatabase db = new LocationDatabase(context);
        db.openDatabase();
        Cursor c = query.apply(db);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        db.closeDatabase();
        return n;
    }

    /**
     * Builds a GPS-provider fix stamped with the current time; accuracy is in metres, the unit the
     * Accuracy limit in locationRulesHoldBackOrLetThrough is compared in.
     */
    public static Location fix(double lat, double lng, float accuracy) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setAccuracy(accuracy);
        loc.setTime(System.currentTimeMillis());
        return loc;
    }

    /**
     * Reads the static field client of ActivityRecognitionScanner (get(null) works only for a
     * static field) and returns the PendingIntent the stub stored in requestActivityUpdates. It is
     * null after removeActivityUpdates with the same intent or after disconnect, and a null client
     * makes the read throw NullPointerException.
     */
    private PendingIntent activityIntent() throws Exception {
        Field client = ActivityRecognitionScanner.class.getDeclaredField("client");
        client.setAccessible(true);
        return ((ActivityRecognitionClient) client.get(null)).pendingIntent;
    }

    @Test
    public void startedServiceRequestsLocationsSavesThemAndStopUndoesAll() throws Exception {
        // UpdateInterval is a string of seconds: 60 becomes the 60000 ms request interval asserted
        // below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UpdateInterval", "60").commit();
        ServiceController<GPSStartService> controller = Robolectric.buildService(GPSStartService.class).create().startCommand(0, 1);
        // Runs the onConnected callbacks the stub clients posted to the main looper, so whatever
        // the service does on connection has happened before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(60000, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Two alarms with default send settings; networkPositionAndSendAtOnceNeedNoSendAlarm sees
        // only one when SendToServerInterval is 1.
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(ActivityRecognitionIntentService.class.getName(),
                shadowOf(activityIntent()).getSavedIntent().getComponent().getClassName());

        // The fix reaches the service through the stub LocationClient's forwarding listener, which
        // LocationManager calls on the main looper, hence the idle before counting.
        shadowOf(lm).simulateLocation(fix(59.3, 18.0, 5));
        shadowOf(Looper.getMainLooper()).idle();
        // With default preferences a 5 m fix is stored, giving one row.
        assertEquals(1, rows(app));

        // Nothing is idled after destroy, so every release asserted below must happen inside
        // onDestroy itself.
        controller.destroy();
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(activityIntent());
    }

    @Test
    public void stopUndoesWhatTheStartSetWhenTheSendIntervalChangedMeanwhile() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Each pair is {value at start, value before stop}. An interval of 1 leaves out the send
        // alarm, so in both cases start and stop disagree on whether that alarm exists, and
        // destroy must cancel what start scheduled, not what the current value implies. The second
        // pass begins from the state the first left, which its asserts have just shown empty.
        for (String[] change : new String[][] {{"1", "600"}, {"600", "1"}}) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SendToServerInterval", change[0]).commit();
            ServiceController<GPSStartService> controller = Robolectric.buildService(GPSStartService.class).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SendToServerInterval", change[1]).commit();
            controller.destroy();
            assertTrue(change[0] + " -> " + change[1], shadowOf(am).getScheduledAlarms().isEmpty());
            assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
            assertNull(activityIntent());
        }
    }

    @Test
    public void repeatedStartAndLostClientStillReleaseAll() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ServiceController<GPSStartService> controller = Robolectric.buildService(GPSStartService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Kept aside because getLatestWakeLock returns the newer lock after the second start.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // A second start on the same service (start id 2) must let go of the first wake lock and
        // keep a single GPS request instead of adding another.
        controller.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("first wake lock", first.isHeld());
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        controller.destroy();
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        controller = Robolectric.buildService(GPSStartService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Calls the connection-lost callback directly before destroy; the wake lock and the
        // activity intent must still be released afterwards.
        controller.get().onDisconnected();
        controller.destroy();
        assertFalse("after onDisconnected", ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(activityIntent());
    }

    @Test
    public void networkPositionAndSendAtOnceNeedNoSendAlarm() {
        // The request arriving on NETWORK_PROVIDER means the service asked for
        // PRIORITY_BALANCED_POWER_ACCURACY, the only priority the stub LocationClient sends there;
        // SendToServerInterval 1 leaves one alarm instead of the two seen with defaults.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("UseMobileNetworkPosition", true).putString("SendToServerInterval", "1").commit();
        Robolectric.buildService(GPSStartService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
        assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    @Test
    public void locationRulesHoldBackOrLetThrough() {
        // Created but never started: fixes are fed to onLocationChanged directly, so no looper
        // idling is needed and the stored rows depend only on the rules set below.
        GPSStartService service = Robolectric.buildService(GPSStartService.class).create().get();
        // Turns on the activity, walking and battery rules, with 20 m as the accuracy limit and
        // 100 m as the least distance between stored fixes.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("UseActivityBasedGPS", true)
                .putBoolean("LogWhenActivityWalking", true).putBoolean("DoNotLogOnBattery", true)
                .putString("Accuracy", "20").putString("LocationDiff", "100").commit();
        // ReturnInt in the Motion preferences holds the current activity; the messages read 3 as
        // still and 2 as walking, the STILL and ON_FOOT values of the stub DetectedActivity.
        app.getSharedPreferences("Motion", 0).edit().putInt("ReturnInt", 3).commit();
        // ConnectedToPower is the string Yes or No; with DoNotLogOnBattery on, No holds fixes
        // back.
        app.getSharedPreferences("pref", 0).edit().putString("ConnectedToPower", "Yes").commit();

        service.onLocationChanged(fix(59.3, 18.0, 5));
        assertEquals("still, walking not", 0, rows(app));
        app.getSharedPreferences("Motion", 0).edit().putInt("ReturnInt", 2).commit();
        app.getSharedPreferences("pref", 0).edit().putString("ConnectedToPower", "No").commit();
        service.onLocationChanged(fix(59.3, 18.0, 5));
        assertEquals("on battery", 0, rows(app));
        app.getSharedPreferences("pref", 0).edit().putString("ConnectedToPower", "Yes").commit();
        // Walking and on power now, so accuracy alone decides: 50 m is over the 20 m limit.
        service.onLocationChanged(fix(59.3, 18.0, 50));
        assertEquals("too inaccurate", 0, rows(app));
        // 5 m passes and nothing is stored yet, so no distance is compared.
        service.onLocationChanged(fix(59.3, 18.0, 5));
        assertEquals("first is saved", 1, rows(app));
        // 0.0005 degrees of latitude is about 111 km x 0.0005 = 56 m, under the 100 m
        // LocationDiff, so the count stays at 1.
        service.onLocationChanged(fix(59.3005, 18.0, 5));
        assertEquals("about 56 m away", 1, rows(app));
        // 0.002 degrees is about 222 m from the first stored fix and about 167 m from the one just
        // held back; both exceed 100 m, so this fix is stored.
        service.onLocationChanged(fix(59.302, 18.0, 5));
        assertEquals("about 220 m away", 2, rows(app));
    }
}
