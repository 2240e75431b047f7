/*
 * Robolectric tests of MapActivity that read what the GoogleMap recorded: markers, polylines,
 * camera updates, map type and the my-location listener. Four rows are seeded before each test,
 * three in the last three hours and one three days back, and AsyncTasks run inline so loads finish
 * before the asserts. Layer and map-type choices click a button and fire an item of the latest
 * popup menu; custom ranges are set on the date pickers of the range dialog.
 */
package com.selrania.gpstrackergatefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.preference.PreferenceManager;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selrania.gpstrackergatefree.utilities.DateUnitConverter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    /**
     * One hour in milliseconds: 3,600,000.
     */
    private static final long HOUR = 3600L * 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis();
    private MapActivity activity;

    @Before
    public void setUp() {
        // Every AsyncTask runs on the calling thread, so data loads are complete when the test
        // continues.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivityTest.insert("59.3", "18.0", now - 3 * HOUR, "Yes");
        MainActivityTest.insert("59.4", "18.1", now - 2 * HOUR, "No");
        MainActivityTest.insert("59.5", "18.2", now - HOUR, "No");
        // Three days back: outside today's layer but inside a four-day custom range.
        MainActivityTest.insert("50.0", "10.0", now - 3 * 24 * HOUR, "No");
    }

    private void start() {
        activity = Robolectric.buildActivity(MapActivity.class).setup().get();
    }

    /**
     * Clicks the button, then hands the chosen item straight to the latest popup's listener as if
     * it were tapped, and idles the looper for posted drawing.
     */
    private void pick(int button, int item) {
        activity.findViewById(button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Arguments are days before today, and a negative end lies in the future; the end is reached
     * from the start by moving startDaysAgo - endDaysAgo days, so range(4, -1) goes 4 days back,
     * then 5 forward to tomorrow.
     */
    private void range(int startDaysAgo, int endDaysAgo) {
        pick(R.id.btn_Layers, R.id.DrawCustomLocations);
        // The range dialog's custom view holds the start and end DatePickers.
        android.view.View view = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -startDaysAgo);
        ((DatePicker) view.findViewById(R.id.dpStartDate)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        day.add(Calendar.DAY_OF_YEAR, startDaysAgo - endDaysAgo);
        ((DatePicker) view.findViewById(R.id.dpEndDate)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        UploadJobsTest.click(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void todaysLocationsAreDrawnAsColouredMarkersAndRoute() {
        start();
        pick(R.id.btn_Layers, R.id.DrawDayLocations);
        GoogleMap map = activity.map;
        // Only the three rows from the last hours count as today; the three-day-old row is not
        // drawn.
        assertEquals(3, map.markers.size());
        float[] hues = new float[3];
        for (MarkerOptions marker : map.markers) {
            // Latitudes 59.3, 59.4 and 59.5 map to indices 0, 1 and 2 through (lat - 59.3) * 10
            // rounded, so each hue is checked against its row whatever order the markers came in.
            int index = (int) Math.round((marker.position.latitude - 59.3) * 10);
            hues[index] = marker.icon.hue;
            assertEquals(app.getString(R.string.latitude_) + marker.position.latitude + app.getString(R.string._longitude) + marker.position.longitude, marker.snippet);
        }
        // Oldest to newest, the hues are 120, 60 and 30: green, yellow and orange on the hue
        // wheel.
        assertEquals(120f, hues[0], 0);
        assertEquals(60f, hues[1], 0);
        assertEquals(30f, hues[2], 0);
        // The metric title ends with the altitude unit M.
        assertTrue(map.markers.get(0).title.endsWith(" M"));
        assertEquals(Color.RED, map.polylines.get(0).color);
        // One red polyline joins the three points of the day.
        assertEquals(3, map.polylines.get(0).points.size());
        // The progress bar ends at 0 once loading is done.
        assertEquals(0, ((ProgressBar) activity.findViewById(R.id.pgbar)).getProgress());

        Location here = new Location("gps");
        here.setLatitude(1.5);
        // A location change moves the camera, so the last camera update targets the new latitude
        // 1.5.
        map.myLocationListener.onMyLocationChange(here);
        assertEquals(1.5, map.cameraUpdates.get(map.cameraUpdates.size() - 1).target.latitude, 0);
        pick(R.id.btn_Layers, R.id.ClearMap);
        assertTrue(map.markers.isEmpty());
    }

    @Test
    public void imperialTitlesAndMapTypes() {
        // Imperial units put altitude in feet in the marker title: 12.5 m is 41.01 feet.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("UseImperialUnits", true).commit();
        start();
        pick(R.id.btn_Layers, R.id.DrawDayLocations);
        MarkerOptions marker = activity.map.markers.get(0);
        assertTrue(marker.title, marker.title.startsWith(app.getString(R.string.time_)) && marker.title.endsWith(
                app.getString(R.string.altitude_) + "41.01 feet"));
        // Each menu item is paired with the map type it must set, in the same order.
        int[] items = {R.id.MapSatellite, R.id.MapTerrain, R.id.MapNormal};
        int[] types = {GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_NORMAL};
        for (int i = 0; i < 3; i++) {
            pick(R.id.btn_MapType, items[i]);
            assertEquals(types[i], activity.map.mapType);
        }
    }

    @Test
    public void customRangeIsCheckedThenLoaded() {
        start();
        // The same day as start and end is rejected with a toast.
        range(1, 1);
        assertEquals(app.getString(R.string.start_and_end_date_can_t_be_the_same), ShadowToast.getTextOfLatestToast());
        // range(0, 1) starts today and ends yesterday, so it is rejected and nothing is drawn.
        range(0, 1);
        assertEquals(app.getString(R.string.end_date_can_t_be_before_start_date), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.map.markers.isEmpty());
        // Four days ago to tomorrow covers all four seeded rows, the three-day-old one included.
        range(4, -1);
        assertEquals(4, activity.map.markers.size());

        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        midnight.add(Calendar.DAY_OF_YEAR, -1);
        // One second after yesterday's local midnight, the first second of the range's start day.
        MainActivityTest.insert("40.0", "10.0", midnight.getTimeInMillis() + 1000, "No");
        midnight.add(Calendar.DAY_OF_YEAR, 2);
        // One second before tomorrow's midnight, the last second of today, the range's end day.
        MainActivityTest.insert("41.0", "10.0", midnight.getTimeInMillis() - 1000, "No");
        // Yesterday to today takes the three recent rows plus both edge rows, 5 in all; the
        // three-day-old row is out of range.
        range(1, 0);
        assertEquals("all of yesterday and today, from this load only", 5, activity.map.markers.size());
        // The newest polyline joins the same five points.
        assertEquals(5, activity.map.polylines.get(activity.map.polylines.size() - 1).points.size());
    }

    @Test
    public void drawerOpensMainScreensAndSettingsNeedPassCode() {
        start();
        ListView drawer = activity.findViewById(R.id.drawer);
        // Position 2 is the map itself, so clicking it starts nothing.
        shadowOf(drawer).performItemClick(2);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Any other position starts MainActivity with that position as the Fragment extra, 5 here.
        shadowOf(drawer).performItemClick(5);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(5, main.getIntExtra("Fragment", 0));

        // Settings follow the same pass-code rule as MainActivity: direct without PassCode, a
        // dialog with it, and false returned while the code is pending.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings)));
        assertEquals(SetPreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PassCode", "12").commit();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        MainScreensTest.enterCode("13");
        assertEquals(app.getString(R.string.wrong_code), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings)));
        MainScreensTest.enterCode("12");
        assertEquals(SetPreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
