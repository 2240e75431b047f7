/*
 * Appends tagged lines to app.log in a folder on external storage, handing each line to LogWriter
 * on a new thread. It also lets callers read the file's size, delete it or mail it. Logging runs
 * only when the DebugLogging preference is on or the caller forces it, and the file is deleted
 * first whenever it outgrows the DebugLogSizeKb limit. Every method builds the same path from the
 * storage root and the folder name.
 */
package com.selrania.gpstrackergatefree.utilities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.selrania.gpstrackergatefree.R;

import java.io.File;

public class Logger {

    static String logFolder = "GPSTrackerGateFree";
    static String supportEmail = "support@mail.example";


    /**
     * Each line goes to a fresh thread, so lines logged close together may land in the file out of
     * call order.
     */
    public static void log(String tag,String text,Context con, Boolean forceLog) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(con);
        Boolean debugLogEnabled = preferences.getBoolean("DebugLogging", false);
        String logSize = preferences.getString("DebugLogSizeKb", "64");
        if (debugLogEnabled||forceLog) {

            File SDCardRoot = new File(Environment.getExternalStorageDirectory(), logFolder);

            File file = new File(SDCardRoot + "/app.log");

            if (file.exists()) {
                // Sizes are compared in whole kilobytes, rounded down. A 65,535-byte file counts
                // as 63 KB and stays under the default limit of 64.
                // DebugLogSizeKb must hold an integer string, or this comparison throws. Over the
                // limit, the log is deleted and started again.
                if(file.length() / 1024>Integer.parseInt(logSize)){
                    file.delete();
                    // This notice and the caller's line run on separate threads, so either one may
                    // be written first.
                    Thread t = new Thread(new LogWriter("Log deleted" + " size > " + logSize + " kb"));
                    t.start();
                }
            }


            Thread t = new Thread(new LogWriter(tag + " " + text));
            t.start();

        }

    }

    public void deleteLog() {

        File SDCardRoot = new File(Environment.getExternalStorageDirectory(), logFolder);

        File file = new File(SDCardRoot + "/app.log");

        file.delete();

    }

    public void sendLog(Context con) {

        File SDCardRoot = new File(Environment.getExternalStorageDirectory(), logFolder);

        File file = new File(SDCardRoot.getPath(), "app.log");

        String filename = file.getPath();

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{
                "debuglog@mail.example"
        });
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Debug log");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, "Debug logfile from user.");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filename));

        try {

            con.startActivity(Intent.createChooser(intent, "Send mail..."));

        } catch (ActivityNotFoundException ex) {

            Toast.makeText(con, R.string.there_are_no_email_clients_installed_,
                    Toast.LENGTH_SHORT).show();

        }
    }

    public int getLogSizeKb() {

        File SDCardRoot = new File(Environment.getExternalStorageDirectory(), logFolder);

        File file = new File(SDCardRoot + "/app.log");

        if (file.exists()) {
            // Reports whole kilobytes, rounded down; a missing file counts as 0.
            return (int) (file.length() / 1024);
        } else {
            return 0;
        }
    }
}
