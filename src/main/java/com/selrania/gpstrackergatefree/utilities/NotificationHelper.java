/*
 * Posts a notification that opens MainActivity when tapped, either for uploads or for database
 * tasks, each gated by flags in the default shared preferences. Both methods build a one-shot
 * pending intent, pick the builder call by platform level, mark the notification auto-cancel and
 * post it under id 0. So whichever method posts last replaces the notification the other left
 * showing.
 */
package com.selrania.gpstrackergatefree.utilities;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.selrania.gpstrackergatefree.MainActivity;
import com.selrania.gpstrackergatefree.R;

public class NotificationHelper {

    @SuppressLint("NewApi")
    public void showUploadNotification(Context context, String title, String content){

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean notifyWhenUploadingOnWiFi = preferences.getBoolean("NotifyWhenUploadingOnWiFi", false);
        Boolean uploadingToGg = preferences.getBoolean("UploadDataToGPSGate",false);

        // Both the NotifyWhenUploadingOnWiFi and UploadDataToGPSGate flags must be on. Each
        // defaults to false, so nothing shows until the user enables both.
        if(notifyWhenUploadingOnWiFi&&uploadingToGg){

            Intent notificationIntent = new Intent(context, MainActivity.class);

            // FLAG_ONE_SHOT lets this pending intent be used for one tap only.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
            int SDK_INT = Build.VERSION.SDK_INT;
            Notification note = null;
            // build() exists from API 16 on; older platforms use getNotification(), which returns
            // the built notification the same way.
            if (SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                note = new Notification.Builder(context)
                        .setContentTitle(title)
                        .setContentText(content).setSmallIcon(R.drawable.ic_network)
                        .setContentIntent(pendingIntent).build();
            }else{
                note = new Notification.Builder(context)
                        .setContentTitle(title)
                        .setContentText(content).setSmallIcon(R.drawable.ic_network)
                        .setContentIntent(pendingIntent).getNotification();

            }
            NotificationManager notificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // With auto-cancel, the notification is removed once the user taps it.
            note.flags |= Notification.FLAG_AUTO_CANCEL;

            // Id 0 replaces any notification this app posted under 0, including the database one.
            notificationManager.notify(0, note);
        }
    }

    @SuppressLint("NewApi")
    public void showDbNotification(Context context, String title, String content){

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean showDBNotificationTask = preferences.getBoolean("ShowDBNotificationTask", false);

        // Gated only by the ShowDBNotificationTask flag, which is off by default.
        if(showDBNotificationTask){

            Intent notificationIntent = new Intent(context, MainActivity.class);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
            int SDK_INT = Build.VERSION.SDK_INT;
            Notification note = null;
            if (SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                note = new Notification.Builder(context)
                        .setContentTitle(title)
                        .setContentText(content).setSmallIcon(R.drawable.ic_create)
                        .setContentIntent(pendingIntent).build();
            }else{
                note = new Notification.Builder(context)
                        .setContentTitle(title)
                        .setContentText(content).setSmallIcon(R.drawable.ic_create)
                        .setContentIntent(pendingIntent).getNotification();

            }
            NotificationManager notificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            note.flags |= Notification.FLAG_AUTO_CANCEL;

            notificationManager.notify(0, note);
        }
    }
}
