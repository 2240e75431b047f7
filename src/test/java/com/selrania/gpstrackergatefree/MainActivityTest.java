/*
 * Launches MainActivity on a database seeded with the shared insert helper and checks the status
 * counts and latitude labels; the other test classes reuse the helper to seed rows.
 */
package com.selrania.gpstrackergatefree;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.selrania.gpstrackergatefree.database.LocationDatabase;

import org.junit.Test;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Writes one row with fixed accuracy 10.0, altitude 12.5 and speed 2.5; time gives the
     * datetime field and the date, and a row marked Yes also gets time as its sent time.
     */
    public static void insert(String lat, String lng, long time, String sent) {
        LocationDatabase db = new LocationDatabase(RuntimeEnvironment.getApplication());
        db.openDatabase();
        // The date is formatted in the JVM's default time zone, so it matches the local calendar
        // day that the map tests compute.
        db.insertLocation(lat, lng, "10.0", "12.5", "0.0", "2.5", "", "GPS", String.valueOf(time), new SimpleDateFormat("yyyy-MM-dd").format(new Date(time)), "10:00:00",
                sent, sent.equals("Yes") ? String.valueOf(time) : "", "No", "", "No", "", "80.0", "0", "Walking", "90");
        db.closeDatabase();
    }

    @Test
    public void launcherStartShowsStatusWithDatabaseCounts() {
        insert("59.3", "18.0", 1000L, "Yes");
        insert("59.4", "18.1", 2000L, "No");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // Two rows give a total of 2: one marked Yes counts as sent and one No as unsent; the
        // latitude shown, 59.4, is from the last row.
        assertEquals("2", ((TextView) activity.findViewById(R.id.lblDBNrValue)).getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.lblSentToServerValue)).getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.lblNotSendValues)).getText().toString());
        assertEquals("59.4", ((TextView) activity.findViewById(R.id.lblLatitudeValue)).getText().toString());
    }
}
