/*
 * Drives MainActivity's screens and the home-screen widget under Robolectric, checking what they
 * show and do against rows written straight into the location database. Each test first seeds rows
 * with MainActivityTest.insert or sets values in the default shared preferences. It then opens a
 * screen with MainScreensTest.start, clicks its buttons, and reads dialogs, toasts, started
 * intents or widget views. Dialog answers go through UploadJobsTest.click, which also idles the
 * main looper, and row counts come from GPSStartServiceTest.rows, so these helpers are shared
 * across the test classes.
 */
package com.selrania.gpstrackergatefree;

import static com.selrania.gpstrackergatefree.location.GPSStartServiceTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.selrania.gpstrackergatefree.utilities.DateUnitConverter;
import com.selrania.gpstrackergatefree.widget.gpstrackerwidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * One day in milliseconds, 24 × 3600 × 1000 = 86,400,000, used to date rows one or more days
     * before the current time.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void locationDataListsDailySummariesNewestFirst() {
        // Rows are stamped relative to the real clock because the screen groups them by calendar
        // day and compares against today.
        long now = System.currentTimeMillis();
        MainActivityTest.insert("1", "1", now, "Yes");
        MainActivityTest.insert("2", "2", now, "No");
        // Rows 1 and 2 share today, row 3 is yesterday and row 4 is ten days back; Yes and No mark
        // whether each row was sent.
        MainActivityTest.insert("3", "3", now - DAY, "Yes");
        MainActivityTest.insert("4", "4", now - 10 * DAY, "No");
        ListView list = MainScreensTest.start(4).findViewById(R.id.lvDevices);
        // Three distinct days are inserted but only two summaries are expected, so the ten-day-old
        // row falls outside the listed range.
        assertEquals(2, list.getAdapter().getCount());
        // Item 0 being today is what shows the list runs newest first.
        LocationSummary today = (LocationSummary) list.getAdapter().getItem(0);
        assertEquals(new DateUnitConverter().formatDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date(now))), today.getDate());
        // Today's two rows give a total of 2, its one Yes gives sent 1 and its one No gives not
        // sent 1; each value is the label string with the count appended.
        assertEquals(app.getString(R.string.number_of_positions_) + "2", today.getTotal());
        assertEquals(app.getString(R.string.positions_sent_to_server_) + "1", today.getSent());
        assertEquals(app.getString(R.string.positions_not_sent_to_server) + "1", today.getNotSent());
    }

    @Test
    public void deleteAllAndDeleteOlderAskFirst() {
        long now = System.currentTimeMillis();
        MainActivityTest.insert("1", "1", now, "No");
        MainActivityTest.insert("2", "2", now - 2 * DAY, "No");
        // Keeping one day of data makes the two-day-old row the only one older than the limit, and
        // the pass code guards Delete All.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DataNrDays", "1").putString("PassCode", "9").commit();
        MainActivity activity = MainScreensTest.start(4);
        activity.findViewById(R.id.btn_DeleteOlderThan).performClick();
        // The title is the confirm text followed by the day count and the word day, so a limit of
        // 1 gives "1 day".
        assertEquals(app.getString(R.string.confirm_delete_location_data_older_than_) + "1 day",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Declining must leave both rows; accepting then removes only the two-day-old one, leaving
        // 1.
        UploadJobsTest.click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, rows(app));
        activity.findViewById(R.id.btn_DeleteOlderThan).performClick();
        UploadJobsTest.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rows(app));

        activity.findViewById(R.id.btn_DelAll).performClick();
        // A wrong code stops at a toast, with no confirmation dialog to answer.
        MainScreensTest.enterCode("8");
        assertEquals(app.getString(R.string.wrong_code), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_DelAll).performClick();
        // The right code leads to a second yes/no dialog, so the row survives a No and is removed
        // only by Yes.
        MainScreensTest.enterCode("9");
        UploadJobsTest.click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, rows(app));
        activity.findViewById(R.id.btn_DelAll).performClick();
        MainScreensTest.enterCode("9");
        UploadJobsTest.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows(app));
        // Delete All must also refresh the list on screen, not only empty the table.
        assertEquals(0, ((ListView) activity.findViewById(R.id.lvDevices)).getAdapter().getCount());
    }

    @Test
    public void logScreenReadsSendsAndDeletesTheLog() throws Exception {
        // Runs AsyncTask work at once on the calling thread, so reading the log finishes before
        // the looper is idled and the text is checked.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DebugLogging", true).commit();
        MainActivity activity = MainScreensTest.start(5);
        assertEquals(app.getString(R.string.on), MainScreensTest.text(activity, R.id.lblDebugValue));
        Thread.sleep(500);
        File log = new File(Environment.getExternalStorageDirectory(), "GPSTrackerGateFree/app.log");
        // Removing the log makes the first read hit the missing-file message.
        log.delete();
        activity.findViewById(R.id.btnReadLog).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("No file found", MainScreensTest.text(activity, R.id.etCommand));

        // Three hundred numbered lines give a multi-line log, but the check only needs the text to
        // begin with the first lines in order.
        try (FileWriter writer = new FileWriter(log)) {
            for (int i = 0; i < 300; i++) {
                writer.write("line " + i + " of the test log\n");
            }
        }
        activity.findViewById(R.id.btnReadLog).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(MainScreensTest.text(activity, R.id.etCommand).startsWith("line 0 of the test log\nline 1 "));

        activity.findViewById(R.id.btn_SendLog).performClick();
        // Sending the log goes through a chooser whose inner intent carries the log file as a file
        // URI stream.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.parse("file://" + log.getPath()), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        // From here Robolectric refuses to start activities that nothing resolves, so the second
        // send ends in the no-email-client toast.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.btn_SendLog).performClick();
        assertEquals(app.getString(R.string.there_are_no_email_clients_installed_), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btnDelLog).performClick();
        // Confirming the delete resets the size label to 0 kb and empties the log text.
        UploadJobsTest.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0 kb", MainScreensTest.text(activity, R.id.lblDebugSizeValue));
        assertEquals("", MainScreensTest.text(activity, R.id.etCommand));
    }

    @Test
    public void toolsPicksAPictureAndMailsIt() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PicEmail", "pics@mail.example")
                .putString("PicEmailSubject", "Picture").commit();
        MainActivity activity = MainScreensTest.start(6);
        activity.findViewById(R.id.btn_MailPicture).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is started for a result with request code 0 and an image type, and the test
        // answers it with a content URI.
        assertEquals(0, pick.requestCode);
        assertEquals("image/*", pick.intent.getType());

        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        // The picked picture comes back as the stream of a mail intent wrapped in a chooser, with
        // the address and subject taken from the PicEmail preferences.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("pics@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Picture", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(picture, mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void helpAboutAndChatScreens() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("BrandingAppHelpURL", "http://help.example/")
                .putString("BrandingAppCopyright", "(c) Us").commit();
        WebView help = MainScreensTest.start(7).findViewById(R.id.webViewHelp);
        assertEquals("http://help.example/", shadowOf(help).getLastLoadedUrl());
        MainActivity about = MainScreensTest.start(8);
        assertEquals("(c) Us", MainScreensTest.text(about, R.id.tvCopyright));
        assertEquals("GPSTrackerGate Free", MainScreensTest.text(about, R.id.tvAppName));
        assertEquals("support@vendor.example", MainScreensTest.text(about, R.id.tvEmail));
        // The version line is the version label followed by a colon and 1.0.
        assertEquals(app.getString(R.string.version_1_0) + ":1.0", MainScreensTest.text(about, R.id.tvVersion));
        // Screen 3 holds the fragment tagged chatFragment, and a non-null view shows it was
        // created.
        assertNotNull(MainScreensTest.start(3).getFragmentManager().findFragmentByTag("chatFragment").getView());
    }

    /** Robolectric's widget host applies updates by id only; a provider-wide update reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class ShadowProviderWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Forwards a provider-wide update to every widget id created for that provider; with
            // no ids nothing is updated.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    @Config(shadows = ShadowProviderWidgetManager.class)
    public void widgetShowsCountsAndServiceStateAndOpensApp() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Creates a widget of the provider class with its layout, giving the id that the broadcast
        // below targets.
        int id = shadowOf(manager).createWidget(gpstrackerwidget.class, R.layout.gpstrackerwidget_layout);
        // One row is marked Yes at time 1000 and two are marked No at 2000 and 3000.
        MainActivityTest.insert("1", "1", 1000L, "Yes");
        MainActivityTest.insert("2", "2", 2000L, "No");
        MainActivityTest.insert("3", "3", 3000L, "No");
        app.sendBroadcast(new Intent(app, gpstrackerwidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // Idling lets the provider handle the update broadcast before the views are read.
        ShadowLooper.idleMainLooper();
        View widget = shadowOf(manager).getViewFor(id);
        // The fields should read 1 and 2, matching one sent and two unsent rows, plus the time
        // 1000 of the only Yes row.
        assertEquals("1", ((TextView) widget.findViewById(R.id.title1)).getText().toString());
        assertEquals("2", ((TextView) widget.findViewById(R.id.title2)).getText().toString());
        assertEquals(new DateUnitConverter().formatDateTime(1000L), ((TextView) widget.findViewById(R.id.title3)).getText().toString());
        TextView service = widget.findViewById(R.id.title5);
        // No tracking service is started in this test, so the service field shows the stopped text
        // on a red background.
        assertEquals(app.getString(R.string.service_stoped), service.getText().toString());
        assertEquals(Color.RED, ((ColorDrawable) service.getBackground()).getColor());
        // Tapping anywhere on the widget starts MainActivity.
        widget.findViewById(R.id.full_widget).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
