/*
 * Turns timestamps, day offsets, speeds in metres per second and lengths in metres into display
 * strings, using the device's default date formats and fixing numbers to two decimals. Each method
 * builds its own formatter per call, so no formatter is shared between calls or threads.
 */
package com.selrania.gpstrackergatefree.utilities;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class DateUnitConverter {
    String logTag = "DateUnitConverter";

    /**
     * Adds the day count to the day-of-year field, which rolls over into months and years; a
     * negative count goes back. The result is in epoch milliseconds.
     */
    public long daysFromNow(Integer days) {
        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);

        cal.add(Calendar.DAY_OF_YEAR, days);
        Date toDay = cal.getTime();
        return toDay.getTime();
    }

    public String formatMetersPerSecToKmh(Double mpers) {

        // Multiplying by 3600/1000 turns m/s into km/h: 10 m/s gives 36.00.
        Double kh = mpers * 3600 / 1000;
        DecimalFormat two = new DecimalFormat("0.00");
        String res = two.format(kh);
        return res;
    }

    public String formatDateTime(Long date) {
        DateFormat sdf = DateFormat.getDateTimeInstance();

        Date d = new Date(date);
        String formatedDate = sdf.format(d);
        return formatedDate;
    }

    //input format yyyy-MM-dd
    public String formatDate(String date) {
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        Date d = null;
        try {
            d = sdf1.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        DateFormat df = DateFormat.getDateInstance();
        String formatedDate = df.format(d);

        return formatedDate;
    }

    public String formatMetersPerSecToMph(Double mpers) {

        // 2.2369 is the m/s-to-mph factor: 10 m/s gives 22.37.
        Double kh = mpers * 2.2369;
        DecimalFormat two = new DecimalFormat("0.00");
        String res = two.format(kh);
        return res;
    }

    public String formatDouble(String value) {
        // Throws NumberFormatException if the text is not a number.
        Double d = Double.valueOf(value);
        DecimalFormat two = new DecimalFormat("0.00");
        String res = two.format(d);
        return res.trim();

    }

    public String formatMetersToFeet(Double meters) {

        // Uses 3.2808 feet per metre: 100 m gives 328.08.
        Double feet = meters * 3.2808;
        DecimalFormat two = new DecimalFormat("0.00");
        String res = two.format(feet);
        return res.trim();
    }


}
