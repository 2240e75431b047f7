/*
 * Robolectric tests of MainActivity's screens and the settings screen: status labels and unit
 * conversion, the life of the refresh timer thread, the location settings alert, the pass-code
 * dialogs guarding start, logging and settings, the navigation drawer, and the preference rules.
 * Activities start with a Fragment extra and the main looper is drained before views are read.
 * Codes are typed into the latest alert dialog and confirmed, and a shadow running-service list
 * controls whether the tracking service counts as running. Other test classes reuse start, text
 * and enterCode.
 */
package com.selrania.gpstrackergatefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selrania.gpstrackergatefree.database.LocationDatabase;
import com.selrania.gpstrackergatefree.location.GPSStartService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * The "Fragment" extra picks the first screen (0 shows the status labels); idling the looper
     * lets posted work, such as dialogs and fragment transactions, run before the caller looks.
     */
    static MainActivity start(int fragment) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("Fragment", fragment)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static String text(Activity activity, int id) {
        // Throws if the id is missing from the layout or is not a TextView, which fails the test.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void enterCode(String code) {
        // Expects the latest alert to be a code prompt whose custom view is the EditText itself.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        // The positive button submits the typed code; the click helper comes from UploadJobsTest.
        UploadJobsTest.click(DialogInterface.BUTTON_POSITIVE);
    }

    private void serviceRunning(boolean running) {
        // A RunningServiceInfo naming GPSStartService makes the service look running to anything
        // that asks ActivityManager; an empty list makes it look stopped.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, GPSStartService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    @Test
    public void statusShowsLastLocationUnitsSettingsAndRefreshes() {
        // The helper's fixed altitude 12.5 and speed 2.5 drive the unit asserts below.
        MainActivityTest.insert("59.3", "18.0", 1000L, "Yes");
        prefs.edit().putString("UpdateInterval", "30").putBoolean("UploadDataToGPSGate", true)
                .putBoolean("EnableLandscape", true).putString("BrandingAppName", "My Tracker").commit();
        app.getSharedPreferences("Motion", 0).edit().putInt("ReturnInt", 2).putInt("Prob", 80).commit();
        serviceRunning(true);
        MainActivity activity = start(0);
        // Metric: 12.5 m is shown with two decimals, and speed 2.5 m/s * 3.6 = 9.00 km/t.
        assertEquals("12.50 M", text(activity, R.id.lblAltitudeValue));
        assertEquals("9.00 km/t", text(activity, R.id.lblSpeedValue));
        assertEquals("Local database and server", text(activity, R.id.lblLoggingToValue));
        assertEquals("30 seconds", text(activity, R.id.lblPollValue));
        // Motion ReturnInt 2 with Prob 80 is shown as Walking (80%).
        assertEquals("Walking (80%)", text(activity, R.id.lblActivityValue));
        assertEquals("Yes", text(activity, R.id.lblServiceRunningValue));
        // BrandingAppName becomes the title and EnableLandscape fixes landscape orientation.
        assertEquals("My Tracker", activity.getTitle().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        prefs.edit().putBoolean("UseImperialUnits", true).putString("UpdateInterval", "180").commit();
        MainActivityTest.insert("59.4", "18.1", 2000L, "No");
        // A new activity is started so the new preferences and the newest row, 59.4, are shown.
        activity = start(0);
        // Imperial: 12.5 m * 3.28084 = 41.01 feet and 2.5 m/s * 2.23694 = 5.59 MPH; 180 seconds is
        // shown as 3 minute(s).
        assertEquals("41.01 feet", text(activity, R.id.lblAltitudeValue));
        assertEquals("5.59 MPH", text(activity, R.id.lblSpeedValue));
        assertEquals("3 minute(s)", text(activity, R.id.lblPollValue));

        MainActivityTest.insert("59.5", "18.2", 3000L, "No");
        // Calling run() directly makes one refresh tick without waiting for the timer; its UI work
        // is posted, so the looper is idled before the count is read.
        new RefreshTimerTask(activity).run();
        ShadowLooper.idleMainLooper();
        assertEquals("3", text(activity, R.id.lblDBNrValue));

        LocationDatabase db = new LocationDatabase(app);
        db.openDatabase();
        // Numbers stored with decimal commas must still parse: the same 41.01 feet and 5.59 MPH,
        // and accuracy 10 m * 3.28084 = 32.81 feet.
        db.insertLocation("59.6", "18.3", "10,0", "12,5", "0,0", "2,5", "", "GPS", "4000", "1970-01-01", "10:00:00",
                "No", "", "No", "", "No", "", "80", "0", "Walking", "90");
        db.closeDatabase();
        activity = start(0);
        assertEquals("41.01 feet", text(activity, R.id.lblAltitudeValue));
        assertEquals("5.59 MPH", text(activity, R.id.lblSpeedValue));
        assertEquals("32.81 feet", text(activity, R.id.lblAccuracyValue));
    }

    /**
     * java.util.Timer threads are named Timer- plus a serial number by default; the except set
     * removes timers that already existed, so a test sees only the ones it caused.
     */
    private static Set<Thread> timerThreads(Set<Thread> except) {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && !except.contains(thread)) {
                timers.add(thread);
            }
        }
        return timers;
    }

    private static void assertEnd(Set<Thread> threads) throws InterruptedException {
        for (Thread thread : threads) {
            // The join is capped at 5 s, so a timer that never stops fails the assert instead of
            // hanging the test.
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void refreshTimerStartsAgainAfterTheMapAndStopsAtDestroy() throws Exception {
        // Timers already alive in this JVM are recorded first and then excluded.
        Set<Thread> others = timerThreads(Collections.emptySet());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Set<Thread> first = timerThreads(others);
        // setup() must leave exactly one new refresh timer.
        assertEquals(1, first.size());
        // Drawer position 2 opens the map, and the timer thread must end then.
        shadowOf((ListView) controller.get().findViewById(R.id.drawer)).performItemClick(2);
        assertEnd(first);
        // The ended thread joins the exclusions, so only a newly created timer counts next.
        others.addAll(first);

        // Coming back from the map runs pause, stop, restart, start and resume, which must create
        // a new timer.
        controller.pause().stop().restart().start().resume();
        Set<Thread> again = timerThreads(others);
        assertEquals("running again on return", 1, again.size());
        // Destroy must end the restarted timer thread as well.
        controller.pause().stop().destroy();
        assertEnd(again);
    }

    @Test
    public void gpsSettingsAlertWhenBothProvidersOff() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both the GPS and network providers off, starting the activity shows the location
        // settings alert.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity activity = start(0);
        assertEquals(app.getString(R.string.gps_is_settings), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Positive opens the system location source settings; after a new start, negative only
        // dismisses the alert.
        UploadJobsTest.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        start(0);
        UploadJobsTest.click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void appPassCodeGuardsStart() {
        // PassCodeMain guards use of the app: a wrong code toasts and finishes the activity, and
        // the right one leaves it running.
        prefs.edit().putString("PassCodeMain", "1234").commit();
        MainActivity activity = start(0);
        enterCode("1111");
        assertEquals(app.getString(R.string.wrong_code), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        activity = start(0);
        enterCode("1234");
        assertFalse(activity.isFinishing());
        activity = start(0);
        // Back on the code dialog must not dismiss it; only the negative button closes it, and
        // that finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        assertTrue("Back does not pass the code", ShadowAlertDialog.getLatestAlertDialog().isShowing());
        UploadJobsTest.click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerItemsAndFragmentExtraOpenTheScreens() {
        // Indexed by drawer position: 0 is the header with no fragment, 2 is the map activity, and
        // each other position has a fragment tag.
        String[] tags = {null, "statusFragment", null, "chatFragment", "locationDataFragment", "loggingFragment",
            "toolsFragment", "helpFragment", "aboutFragment"};
        String[] titles = {"Menu", "Status", "Map", "Chat", "Location data", "Log", "Tools", "Help", "About"};
        MainActivity activity = start(0);
        ListView drawer = activity.findViewById(R.id.drawer);
        assertEquals(9, drawer.getAdapter().getCount());
        for (int position = 0; position < 9; position++) {
            com.selrania.gpstrackergatefree.MenuItem item = (com.selrania.gpstrackergatefree.MenuItem) drawer.getAdapter().getItem(position);
            assertEquals(titles[position], app.getString(item.titleResId));
            // Only the header has a zero or negative icon resource id.
            assertEquals(position == 0, item.iconResId <= 0);
        }
        for (int position = 1; position < 9; position++) {
            shadowOf(drawer).performItemClick(position);
            ShadowLooper.idleMainLooper();
            if (position == 2) {
                // The map is a separate activity, so no fragment tag is checked for it.
                assertEquals(MapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
                continue;
            }
            // A click must show the tagged fragment here, and starting with the same position as
            // the Fragment extra must create the same fragment.
            assertTrue(tags[position], activity.getFragmentManager().findFragmentByTag(tags[position]).isVisible());
            assertNotNull(tags[position], start(position).getFragmentManager().findFragmentByTag(tags[position]));
        }
    }

    @Test
    public void startAndStopLogging() {
        MainActivity activity = start(0);
        // With no service in the running list, stop only toasts.
        activity.findViewById(R.id.btn_StopLogging).performClick();
        assertEquals(app.getString(R.string.service_is_already_stopped), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_StartLogging).performClick();
        // Start launches GPSStartService, sets the running label at once and sends a widget update
        // as the first broadcast.
        assertEquals(GPSStartService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Yes", text(activity, R.id.lblServiceRunningValue));
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Now reported running, so a second start only toasts.
        serviceRunning(true);
        activity.findViewById(R.id.btn_StartLogging).performClick();
        assertEquals(app.getString(R.string.service_is_already_running), ShadowToast.getTextOfLatestToast());
        // PassCodeStartStop guards stop: a wrong code toasts and stops nothing, and the right code
        // stops the service and sets the label to No.
        prefs.edit().putString("PassCodeStartStop", "55").commit();
        activity.findViewById(R.id.btn_StopLogging).performClick();
        enterCode("56");
        assertEquals(app.getString(R.string.wrong_code), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStoppedService());
        activity.findViewById(R.id.btn_StopLogging).performClick();
        enterCode("55");
        assertEquals(GPSStartService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("No", text(activity, R.id.lblServiceRunningValue));
    }

    @Test
    public void settingsItemOpensSettingsBehindPassCode() {
        MainActivity activity = start(0);
        // Without PassCode the settings item opens SetPreferenceActivity directly and reports the
        // item as handled.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings)));
        assertEquals(SetPreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // With PassCode set, the item first shows a code dialog; a wrong code toasts and starts
        // nothing.
        prefs.edit().putString("PassCode", "77").commit();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        enterCode("78");
        assertEquals(app.getString(R.string.wrong_code), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // While the code dialog is pending the item returns false; the activity starts only after
        // the right code.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings)));
        enterCode("77");
        assertEquals(SetPreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsRules() {
        // WiFi-only upload is switched on with a network name, vibrate and notify, so switching it
        // off later can be seen to clear them.
        prefs.edit().putBoolean("UploadDataToGPSGateOnWiFi", true).putString("OnlyWhenOnWiFiName", "Home")
                .putBoolean("VibrateWhenUploadingOnWiFi", true).putBoolean("NotifyWhenUploadingOnWiFi", true).commit();
        SetPreferenceActivity activity = Robolectric.buildActivity(SetPreferenceActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // Keys sampled from across the settings screens must all be found in the fragment.
        for (String key : new String[] {"GPSGateServer", "UpdateInterval", "PassCode", "EnableSMSControl", "DebugLogging", "PicEmail"}) {
            assertNotNull(key, fragment.findPreference(key));
        }
        // Changing UpdateInterval must stop GPSStartService.
        prefs.edit().putString("UpdateInterval", "60").commit();
        assertEquals(GPSStartService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Empty values are put back to defaults: port 30175, accuracy 200 and the default app
        // name.
        prefs.edit().putString("GPSGateServerPort", "").putString("Accuracy", "").putString("BrandingAppName", "").commit();
        assertEquals("30175", prefs.getString("GPSGateServerPort", null));
        assertEquals("200", prefs.getString("Accuracy", null));
        assertEquals("GPSTrackerGate Free", prefs.getString("BrandingAppName", null));
        // Switching WiFi-only upload off clears the network name and turns vibrate and notify off;
        // the reads default to true, so a removed key also fails.
        prefs.edit().putBoolean("UploadDataToGPSGateOnWiFi", false).commit();
        assertEquals("", prefs.getString("OnlyWhenOnWiFiName", null));
        assertFalse(prefs.getBoolean("VibrateWhenUploadingOnWiFi", true) || prefs.getBoolean("NotifyWhenUploadingOnWiFi", true));
    }
}
