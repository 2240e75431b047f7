/*
 * Fills the home-screen widget with counts of sent and unsent location records, the time of the
 * last send, the refresh time and whether the GPS start service is running. updateWidget opens the
 * location database, reads three single-value cursors and closes them all, then pushes one
 * RemoteViews to every instance of this provider. onUpdate calls updateWidget and logs any
 * exception with forced logging. A tap anywhere on the widget opens MainActivity.
 */
package com.selrania.gpstrackergatefree.widget;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.widget.RemoteViews;

import com.selrania.gpstrackergatefree.MainActivity;
import com.selrania.gpstrackergatefree.R;
import com.selrania.gpstrackergatefree.database.LocationDatabase;
import com.selrania.gpstrackergatefree.utilities.DateUnitConverter;
import com.selrania.gpstrackergatefree.utilities.Logger;

import java.text.DateFormat;
import java.util.Date;

public class gpstrackerwidget extends AppWidgetProvider {
    public static DateUnitConverter converter = new DateUnitConverter();

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager) {

        String lastSentTime = "";

        // These zero strings are what the widget shows when a cursor supplies no count.
        String sentCount = context.getString(R.string._0);
        String unsentCount = context.getString(R.string._0);

        // Shows when the widget was refreshed, in the device's default date-time format.
        String info = context.getString(R.string.information_updated_at_) + DateFormat.getDateTimeInstance().format(new Date());


        LocationDatabase db = new LocationDatabase(context);
        db.openDatabase();

        Cursor sentCursor = db.countSentToOts();
        sentCursor.moveToFirst();
        if (sentCursor != null) {
            sentCount = sentCursor.getString(0);
        }
        sentCursor.close();

        Cursor unsentCursor = db.countUnsentToOts();
        unsentCursor.moveToFirst();
        if (unsentCursor != null) {
            unsentCount = unsentCursor.getString(0);
        }
        unsentCursor.close();

        Cursor lastUpdateCursor = db.getLastSentTime();
        lastUpdateCursor.moveToFirst();
        // The stored value must parse as a long of epoch milliseconds. An empty cursor or an empty
        // string leaves the last-sent field blank.
        if (lastUpdateCursor != null && lastUpdateCursor.getCount() > 0 && !lastUpdateCursor.getString(0).equals("")) {
            String lastSent = lastUpdateCursor.getString(0);

            lastSentTime = converter.formatDateTime(Long.valueOf(lastSent));
        }
        lastUpdateCursor.close();
        // The database is closed before any view work, so it is not held open while the widget is
        // built.
        db.closeDatabase();

        // Get an instance of the android.widget.RemoteViews class. This represents the layout of your widget
        RemoteViews remoteViews;
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.gpstrackerwidget_layout);

        // Set some of the content to your widget
        remoteViews.setTextViewText(R.id.title1, sentCount);
        remoteViews.setTextViewText(R.id.title2, unsentCount);
        remoteViews.setTextViewText(R.id.title3, lastSentTime);
        remoteViews.setTextViewText(R.id.title4, info);
        String serviceInfo = "";
        // Shows the started text on green when the service class is found running, and the stopped
        // text on red otherwise.
        if (isServiceRunning(context)) {
            serviceInfo = context.getString(R.string.service_started);
            remoteViews.setInt(R.id.title5, "setBackgroundColor", Color.GREEN);
        } else {
            serviceInfo = context.getString(R.string.service_stoped);
            remoteViews.setInt(R.id.title5, "setBackgroundColor", Color.RED);
        }
        remoteViews.setTextViewText(R.id.title5, serviceInfo);


        Intent intent = new Intent(context, MainActivity.class);
        // FLAG_UPDATE_CURRENT keeps one pending intent for request code 0 and refreshes its extras
        // in place.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.full_widget, pi);
        // Instruct the widget manager to update the widget
        ComponentName myWidget = new ComponentName(context, gpstrackerwidget.class);
        // Updating by ComponentName pushes the same views to every placed instance of this widget,
        // so the ids passed to onUpdate are not needed.
        appWidgetManager.updateAppWidget(myWidget, remoteViews);

    }

    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches on the service's fully qualified class name.
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.selrania.gpstrackergatefree.location.GPSStartService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            updateWidget(context, appWidgetManager);
        } catch (Exception ex) {
            Logger.log("gpstrackerwidget", "Exeption " + ex.getMessage(), context, true);
        }
    }
}
