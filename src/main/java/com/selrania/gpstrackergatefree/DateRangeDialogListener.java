package com.selrania.gpstrackergatefree;

import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

class DateRangeDialogListener implements DialogInterface.OnClickListener {
    DateRangeDialogListener(final MapActivity activity, final DatePicker startDatePicker, final DatePicker endDatePicker) {
        this.activity = activity;
        this.startDatePicker = startDatePicker;
        this.endDatePicker = endDatePicker;
    }

    /**
     * Copies both picker values into the activity first, so the chosen range stays there even when
     * validation below rejects it.
     */
    public void onClick(DialogInterface dialog, int whichButton) {
        activity.startYear = startDatePicker.getYear();
        activity.startMonth = startDatePicker.getMonth();
        activity.startDay = startDatePicker.getDayOfMonth();
        activity.endYear = endDatePicker.getYear();
        activity.endMonth = endDatePicker.getMonth();
        activity.endDay = endDatePicker.getDayOfMonth();

        // Both dates are taken at 00:00:00.000, and set(y, m, d) below keeps that time of day, so
        // the comparison is by day.
        Calendar cal = Calendar.getInstance();
        // DatePicker months and Calendar months are both zero-based, so they pass through
        // unchanged.
        cal.set(activity.startYear, activity.startMonth, activity.startDay, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date date = cal.getTime();
        Long startDate = date.getTime();

        cal.set(activity.endYear, activity.endMonth, activity.endDay);
        date = cal.getTime();
        Long endDate = date.getTime();

        if (startDate.equals(endDate)) {
            Toast.makeText(activity.context, R.string.start_and_end_date_can_t_be_the_same, Toast.LENGTH_SHORT).show();
        } else if (startDate > endDate) {
            Toast.makeText(activity.context, R.string.end_date_can_t_be_before_start_date, Toast.LENGTH_SHORT).show();
        } else {
            // Arguments are the range kind, then start and end as epoch milliseconds in string
            // form. The query's bounds are exclusive, so the range runs from just before the start
            // day to the midnight after the end day. dismiss() is reached only on this valid path.
            cal.add(Calendar.DAY_OF_MONTH, 1);
            activity.new MarkerLoadTask().execute(new String[]{"Custom", String.valueOf(startDate - 1), String.valueOf(cal.getTimeInMillis())});
            dialog.dismiss();
        }
    }

    final MapActivity activity;
    private final DatePicker endDatePicker;
    private final DatePicker startDatePicker;
}
