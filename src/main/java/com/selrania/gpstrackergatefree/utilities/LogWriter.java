package com.selrania.gpstrackergatefree.utilities;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends one timestamped line to app.log. Logger runs each instance on its own thread.
 */
class LogWriter implements Runnable {

    static String logFolder = "GPSTrackerGateFree";

    private final String message;

    public LogWriter(String message) {
        this.message = message;
    }

    @Override
    public void run() {
        // A null or empty message writes nothing, not even a timestamp.
        if (message == null || message.length() == 0) {
            return;
        }
        // Every failure, including unavailable storage, is swallowed by the catch below, so run()
        // never throws.
        try {

            File SDCardRoot = new File(Environment.getExternalStorageDirectory(), logFolder);
            if (!SDCardRoot.exists()) {
                SDCardRoot.mkdirs();
            }
            File myFile = new File(SDCardRoot.getPath(), "app.log");
            if (!myFile.exists()) {
                myFile.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(myFile, true);

            BufferedOutputStream bof = new BufferedOutputStream(fos);
            // An exclusive lock on the file is held while this line is written and flushed. The
            // log threads of this process take turns, since a second lock on the file from the
            // same process throws; closing the stream releases the lock on any failure too.
            synchronized (LogWriter.class) {
                try {
                    FileLock lock = fos.getChannel().lock();

                    String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());

                    String msg = currentTime + ":" + message + "\n";
                    bof.write(msg.getBytes());
                    bof.flush();
                    lock.release();
                } finally {
                    bof.close();
                }
            }

        } catch (Throwable e) {
        }
    }
}
