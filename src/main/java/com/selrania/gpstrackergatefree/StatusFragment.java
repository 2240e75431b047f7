/*
 * Home screen fragment showing logging status: record counts and last upload time from the
 * location database, the latest stored position in metric or imperial units, where data is logged
 * to, the poll interval, the last detected motion and whether GPSStartService is running.
 * onCreateView binds the views, makes sure a device id preference exists, wires the start and stop
 * listeners and fills the screen; refresh() repeats the fill later. The listeners call back into
 * isServiceRunning, showPassCodeDialog and sendWidgetUpdate and write serviceRunningView directly.
 */
package com.selrania.gpstrackergatefree;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.location.DetectedActivity;
import com.selrania.gpstrackergatefree.database.LocationDatabase;
import com.selrania.gpstrackergatefree.utilities.DateUnitConverter;
import com.selrania.gpstrackergatefree.widget.gpstrackerwidget;

import java.text.DateFormat;
import java.util.Date;

public class StatusFragment extends Fragment {

    String tag = "StatusFragment";
    TextView dbCountView;
    TextView sentToServerView;
    TextView notSentView;
    TextView serverStatusView;
    Button startButton;
    Button stopButton;
    TextView serviceRunningView;
    TextView latitudeView;
    TextView longitudeView;
    TextView altitudeView;
    TextView speedView;
    TextView accuracyView;
    TextView loggingToView;
    TextView locationDateView;
    TextView updatedView;
    TextView pollView;
    TextView activityView;
    /**
     * Poll interval in seconds as read from "UpdateInterval"; refreshStatus reads it again each
     * time.
     */
    Long updateInterval;
    /**
     * Read once in onCreateView, so a unit change shows only after the view is recreated.
     */
    Boolean useImperial;
    DateUnitConverter formatter = new DateUnitConverter();

    /**
     * Starts true; PassCodeConfirmListener sets it false after a wrong code.
     */
    Boolean passCodeValid = true;

    /**
     * Fills every status view from a fresh database connection, the default preferences and the
     * "Motion" preferences; the database is opened at the start and closed before the preferences
     * are read.
     */
    private void refreshStatus()
    {
        LocationDatabase db = new LocationDatabase(getActivity().getApplicationContext());
        db.openDatabase();
        Cursor mCount = db.countGpsLocations();
        mCount.moveToFirst();
        if(mCount != null)
        {
            // Each count query is read from its first row, column 0, as text.
            String count = mCount.getString(0);
            dbCountView.setText(count);
        }
        // Each cursor is closed before the next query reuses mCount.
        mCount.close();
        mCount = db.countSentToOts();
        mCount.moveToFirst();
        if(mCount != null)
        {
            String count = mCount.getString(0);
            sentToServerView.setText(count);
        }
        mCount.close();
        mCount = db.countUnsentToOts();
        mCount.moveToFirst();
        if(mCount != null)
        {
            String count = mCount.getString(0);
            notSentView.setText(count);
        }
        mCount.close();
        mCount = db.getLastSentTime();
        mCount.moveToFirst();
        // The last-sent time is shown only when a row exists and its text is non-empty; otherwise
        // the view keeps its earlier text.
        if(mCount != null && mCount.getCount() > 0 && !mCount.getString(0).equals(""))
        {
            String lastupdate = formatter.formatDateTime(Long.valueOf(mCount.getString(0)));
            serverStatusView.setText(lastupdate);
        }
        mCount.close();
        mCount = db.getLastLocation();
        mCount.moveToFirst();
        if(mCount != null)
        {
            if(mCount.getCount() > 0)
            {
                // Columns used: 1 latitude, 2 longitude, 3 accuracy, 4 altitude, 6 speed and 9 the
                // location time.
                latitudeView.setText(mCount.getString(1));
                longitudeView.setText(mCount.getString(2));
                if (useImperial) {
                    // Commas are turned into dots because Double.valueOf only accepts a dot as
                    // decimal separator; for example, "12,5" is parsed as 12.5.
                    altitudeView.setText(formatter.formatMetersToFeet(Double.valueOf(mCount.getString(4).replace(",", "."))) + " feet");
                    speedView.setText(formatter.formatMetersPerSecToMph(Double.valueOf(mCount.getString(6).replace(",", "."))) + " MPH");
                    accuracyView.setText(formatter.formatMetersToFeet(Double.valueOf(mCount.getString(3).replace(",", "."))) + " feet");
                }
                else {
                    altitudeView.setText(formatter.formatDouble(mCount.getString(4).replace(",", ".")) + " M");
                    speedView.setText(formatter.formatMetersPerSecToKmh(Double.valueOf(mCount.getString(6).replace(",", "."))) + " km/t");
                    accuracyView.setText(formatter.formatDouble(mCount.getString(3).replace(",", ".")) + " M");
                }
                locationDateView.setText(formatter.formatDateTime(Long.valueOf(mCount.getString(9))));
            }
            else
            {
                // With no stored location, the position views are cleared.
                latitudeView.setText("");
                longitudeView.setText("");
                altitudeView.setText("");
                speedView.setText("");
                accuracyView.setText("");
                locationDateView.setText("");
            }
        }
        mCount.close();
        db.closeDatabase();
        // The server is shown as a target only when "UploadDataToGPSGate" is on.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        Boolean uploadToGPSGateServer = prefs.getBoolean("UploadDataToGPSGate", false);
        if(uploadToGPSGateServer)
            loggingToView.setText(R.string.local_db_and_server);
        else
            loggingToView.setText(R.string.local_db);
        // The time of this refresh is shown, formatted in the device's default locale.
        Date c = new Date();
        String updatedat = DateFormat.getDateTimeInstance().format(c);
        updatedView.setText(getString(R.string.information_updated_at_) + updatedat);
        // A non-numeric stored value makes parseLong throw. Values under 60 show as seconds;
        // others use integer division into minutes, so 180 gives 3 and 90 gives 1.
        updateInterval = Long.parseLong(prefs.getString("UpdateInterval", "180"));
        if(updateInterval < 60L)
            pollView.setText(updateInterval + " " + getString(R.string.seconds));
        else
            pollView.setText(updateInterval / 60L + getString(R.string._minute));

        // "ReturnInt" holds the activity code and "Prob" its percentage; both default to 0 when
        // absent.
        SharedPreferences motionPrefs = this.getActivity().getApplicationContext().getSharedPreferences(
                "Motion", Context.MODE_PRIVATE);
        // For example, code ON_FOOT with 80 shows the walking text followed by " (80%)".
        activityView.setText(getActivityName(this, motionPrefs.getInt("ReturnInt", 0)) + " ("
                + motionPrefs.getInt("Prob", 0) + "%)");
    }

    // Maps the stored detected-activity type to its display text
    private static String getActivityName(StatusFragment fragment, int activity) {
        // Codes with no case here, such as DetectedActivity.UNKNOWN, show as unknown.
        switch (activity) {
            case DetectedActivity.TILTING:
                return fragment.getString(R.string.tilting);
            case DetectedActivity.IN_VEHICLE:
                return fragment.getString(R.string.vehicle);
            case DetectedActivity.ON_BICYCLE:
                return fragment.getString(R.string.bicycle);
            case DetectedActivity.ON_FOOT:
                return fragment.getString(R.string.walking);
            case DetectedActivity.STILL:
                return fragment.getString(R.string.still);
            // 99 is matched as its own code and shown as a failed send to the server.
            case 99:
                return fragment.getString(R.string.failed_to_send_to_server);
            default:
                return fragment.getString(R.string.unknown);
        }

    }

    /**
     * Broadcasts an APPWIDGET_UPDATE to gpstrackerwidget carrying every placed widget id of that
     * provider, so each widget redraws with the new state.
     */
    public void sendWidgetUpdate() {
        Intent intent = new Intent(this.getActivity().getApplicationContext(),
                gpstrackerwidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager widgetManager = AppWidgetManager
                .getInstance(this.getActivity()
                        .getApplicationContext());
        ComponentName widgetComponent = new ComponentName(this
                .getActivity().getApplicationContext(),
                gpstrackerwidget.class);
        int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                widgetIds);

        this.getActivity().getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Builds a code dialog whose OK button goes to PassCodeConfirmListener with the start or stop
     * choice, and whose Cancel goes to HideKeyboardListener.
     */
    public void showPassCodeDialog(boolean stop) {
        final boolean stopService = stop;

        AlertDialog.Builder alert = new AlertDialog.Builder(
                this.getActivity());

        alert.setTitle(R.string.start_and_stop_code);
        alert.setMessage(R.string.fill_in_start_stop_code);
        alert.setIcon(R.drawable.ic_code);

        // Set an EditText view to get user input
        final EditText input = new EditText(this.getActivity()
                .getApplicationContext());
        // Numeric input type, so a number keyboard is offered for the code.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        alert.setView(input);
        alert.setPositiveButton(R.string.ok,
                new PassCodeConfirmListener(this, input, stopService));

        alert.setNegativeButton(R.string.cancel,
                new HideKeyboardListener(this));

        // Forces the keyboard open for the input; each button's listener toggles it again when the
        // dialog is answered.
        InputMethodManager imm = (InputMethodManager) this.getActivity().getApplicationContext()
                .getSystemService(MapActivity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        alert.show();
    }

    /**
     * Scans the running services for GPSStartService by full class name and sets
     * serviceRunningView to match, so callers get both the answer and an updated label.
     */
    public boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for all running services without a cap.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.selrania.gpstrackergatefree.location.GPSStartService".equals(service.service.getClassName())) {
                serviceRunningView.setText(R.string.yes);
                return true;
            }
        }
        serviceRunningView.setText(R.string.no);
        return false;
    }
    /**
     * Public entry for a later refresh of the whole screen, including the running label.
     */
    public void refresh()
    {
        refreshStatus();
        isServiceRunning(this.getActivity().getApplicationContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with no parent, so the layout root's layout parameters from a container are not
        // applied.
        View view = inflater.inflate(R.layout.activity_main_home, null);

        dbCountView = (TextView) view.findViewById(R.id.lblDBNrValue);
        sentToServerView = (TextView) view.findViewById(R.id.lblSentToServerValue);
        notSentView = (TextView) view.findViewById(R.id.lblNotSendValues);
        serverStatusView = (TextView) view.findViewById(R.id.lblServerCommunicationValue);
        startButton = (Button) view.findViewById(R.id.btn_StartLogging);
        stopButton = (Button) view.findViewById(R.id.btn_StopLogging);
        serviceRunningView = (TextView) view.findViewById(R.id.lblServiceRunningValue);
        latitudeView = (TextView) view.findViewById(R.id.lblLatitudeValue);
        longitudeView = (TextView) view.findViewById(R.id.lblLongitudeValue);
        altitudeView = (TextView) view.findViewById(R.id.lblAltitudeValue);
        speedView = (TextView) view.findViewById(R.id.lblSpeedValue);
        accuracyView = (TextView) view.findViewById(R.id.lblAccuracyValue);
        loggingToView = (TextView) view.findViewById(R.id.lblLoggingToValue);
        locationDateView = (TextView) view.findViewById(R.id.lblLocationDateValue);
        updatedView = (TextView) view.findViewById(R.id.lblUpdate);
        pollView = (TextView) view.findViewById(R.id.lblPollValue);
        activityView = (TextView) view.findViewById(R.id.lblActivityValue);
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this.getActivity()
                        .getApplicationContext());
        updateInterval = Long.parseLong(prefs.getString("UpdateInterval", "180"));
        useImperial = prefs.getBoolean("UseImperialUnits", false);

        // A device id is created only when none is stored: the telephony device id first, then
        // ANDROID_ID if that is null or empty. The result is saved for later runs.
        String deviceId = prefs.getString("GPSGateServerdeviceId", "");

        if (deviceId == null || deviceId.length() == 0) {
            TelephonyManager manager = ((TelephonyManager) this
                    .getActivity().getSystemService(
                            Context.TELEPHONY_SERVICE));
            String tmDeviceId = "";
            if (manager != null) {
                tmDeviceId = manager.getDeviceId();
            }

            if (tmDeviceId == null || tmDeviceId.length() == 0) {
                tmDeviceId = Settings.Secure
                        .getString(this.getActivity()
                                        .getApplicationContext().getContentResolver(),
                                Settings.Secure.ANDROID_ID);
            }
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("GPSGateServerdeviceId", tmDeviceId);
            edit.commit();
        }

        // The listeners keep this fragment and call back into it for service checks, dialogs and
        // widget updates.
        startButton.setOnClickListener(new StartLoggingListener(this));
        stopButton.setOnClickListener(new StopLoggingListener(this));

        // Fills the views once before the view is returned; the running label is set next.
        refreshStatus();

        isServiceRunning(this.getActivity().getApplicationContext());

        return view;
    }
}
