package com.selrania.gpstrackergatefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.location.LocationManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.selrania.gpstrackergatefree.database.LocationDatabase;
import com.selrania.gpstrackergatefree.location.GPSStartService;
import com.selrania.gpstrackergatefree.location.GPSStartServiceTest;
import com.selrania.gpstrackergatefree.location.SendToServerTimer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;

import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which port() then reads back for the
        // preferences.
        server = new TrackingServer(0);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server(server.port()).putBoolean("UploadDataToGPSGate", true).commit();
        MainActivityTest.insert("59.3", "18.0", 1000L, "No");
    }

    @After
    public void tearDown() throws Exception {
        // Closing frees the server's port and resources between tests.
        server.close();
    }

    /**
     * Returns the editor uncommitted so a caller can add more keys, as setUp does with the upload
     * flag, before committing.
     */
    private android.content.SharedPreferences.Editor server(int port) {
        return PreferenceManager.getDefaultSharedPreferences(app).edit().putString("GPSGateServer", "127.0.0.1")
                .putString("GPSGateServerPort", String.valueOf(port)).putString("GPSGateServerdeviceId", "dev1");
    }

    /**
     * Commits each flag on its own and returns this so that calls can be chained.
     */
    private UploadJobsTest bool(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
        return this;
    }

    /**
     * Number of rows not yet sent, as counted by LocationDatabase.countUnsentToOts.
     */
    static int unsent(Context context) {
        return GPSStartServiceTest.count(context, LocationDatabase::countUnsentToOts);
    }

    /**
     * Clicks a button of the latest dialog, then idles the main looper so work posted by the click
     * runs before the caller asserts.
     */
    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A negative type means no active network at all; any other value installs a connected network
     * of that type.
     */
    static void activeNetwork(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Sets the network and the reported Wi-Fi SSID, then sends the connectivity broadcast and
     * idles the looper so the app's receiver reacts before the caller checks.
     */
    private void network(int type, String ssid) {
        activeNetwork(app, type);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void sendNowUploadsUnsentRowsWithBatteryAndActivity() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("EnableSendBatteryLevel", true)
                .putBoolean("EnableSendActivities", true).commit();
        // The Fragment extra 4 opens the screen with the Send Now button.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("Fragment", 4)).setup().get();
        activity.findViewById(R.id.btn_SendPosToServer).performClick();
        click(DialogInterface.BUTTON_POSITIVE);

        assertEquals(0, unsent(app));
        // 59.3 becomes 5918.0000, that is 59 degrees and 0.3 × 60 = 18 minutes, and 18.0 becomes
        // 1800.0000. Battery and activity follow as Analog1 and Analog2, and the line ends in a
        // star and two hex digits; the received line is used as the failure message.
        assertTrue(server.received.get(0), server.received.get(0).matches("\\$FRCMD,dev1,_SendMessage,,5918\\.0000,N,1800\\.0000,E,.*,Analog1=80\\.0,Analog2=Walking\\*[0-9A-F]{2}"));
    }

    @Test
    public void sendNowWithUploadOffOnlyToasts() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("UploadDataToGPSGate", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("Fragment", 4)).setup().get();
        activity.findViewById(R.id.btn_SendPosToServer).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        // With uploads off, Send Now only shows a toast and the row stays unsent.
        assertEquals(app.getString(R.string.no_locations_to_send_to_server), ShadowToast.getTextOfLatestToast());
        assertEquals(1, unsent(app));
    }

    @Test
    public void timerUploadsUnlessWifiOnly() {
        // The timer must skip the upload while uploads are off, skip it again while Wi-Fi-only is
        // set on this network, and send once both allow it.
        bool("UploadDataToGPSGate", false);
        new SendToServerTimer().onReceive(app, new Intent(app, SendToServerTimer.class));
        assertEquals("upload off", 1, unsent(app));
        bool("UploadDataToGPSGate", true).bool("UploadDataToGPSGateOnWiFi", true);
        new SendToServerTimer().onReceive(app, new Intent(app, SendToServerTimer.class));
        assertEquals(1, unsent(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("UploadDataToGPSGateOnWiFi", false).commit();
        new SendToServerTimer().onReceive(app, new Intent(app, SendToServerTimer.class));
        assertEquals(0, unsent(app));
    }

    @Test
    public void unansweredRowStaysUnsent() throws Exception {
        // This socket takes the datagram but never replies, so the send gets no acknowledgement
        // and the row must stay unsent.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            server(silent.getLocalPort()).commit();
            new SendToServerTimer().onReceive(app, new Intent(app, SendToServerTimer.class));
        }
        assertEquals(1, unsent(app));
        // A host name under .invalid cannot resolve, so every send fails before anything goes out.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("GPSGateServer", "nosuchhost.invalid").commit();
        // Counts this process's open file descriptors through /proc/self/fd before five failed
        // sends; if each send left its socket open, the count would grow by at least 5.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 5; i++) {
            new SendToServerTimer().onReceive(app, new Intent(app, SendToServerTimer.class));
        }
        assertEquals(1, unsent(app));
        assertTrue("failed sends close their sockets", new File("/proc/self/fd").list().length < open + 5);
    }

    @Test
    public void savedLocationIsUploadedAtOnceWithInterval1() {
        // An interval of 1 makes each saved location upload at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SendToServerInterval", "1").commit();
        GPSStartService service = Robolectric.buildService(GPSStartService.class).create().get();
        bool("UploadDataToGPSGate", false);
        // With uploads off the new fix is stored unsent, giving 2 together with the seeded row.
        service.onLocationChanged(GPSStartServiceTest.fix(20, 20, 5));
        assertEquals("upload off", 2, unsent(app));
        bool("UploadDataToGPSGate", true);
        // Once uploads are on, the next fix uploads all three rows, and the server receives one
        // line per row.
        service.onLocationChanged(GPSStartServiceTest.fix(10, 10, 5));
        assertEquals(0, unsent(app));
        assertEquals(3, server.received.size());
    }

    @Test
    public void unsetPortIsTheDefaultPort() throws Exception {
        // The server on its free port is closed before a new one binds the fixed port 30175.
        server.close();
        server = new TrackingServer(30175);
        // With no port preference, all four paths below must still reach the server on 30175,
        // which the test relies on as the default port.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("GPSGateServerPort").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("Fragment", 4)).setup().get();
        activity.findViewById(R.id.btn_SendPosToServer).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("send now", 0, unsent(app));
        MainActivityTest.insert("1", "1", 2000L, "No");
        // A mobile network change uploads here because Wi-Fi-only is unset.
        network(ConnectivityManager.TYPE_MOBILE, "");
        assertEquals("network change", 0, unsent(app));
        MainActivityTest.insert("2", "2", 3000L, "No");
        new SendToServerTimer().onReceive(app, new Intent(app, SendToServerTimer.class));
        assertEquals("timer", 0, unsent(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SendToServerInterval", "1").commit();
        Robolectric.buildService(GPSStartService.class).create().get().onLocationChanged(GPSStartServiceTest.fix(10, 10, 5));
        assertEquals("at once", 0, unsent(app));
    }

    @Test
    public void networkChangeFollowsUploadRules() {
        bool("UploadDataToGPSGate", false);
        network(ConnectivityManager.TYPE_WIFI, "Home");
        assertEquals("upload off", 1, unsent(app));
        // Turns on Wi-Fi-only uploading with vibration and a notification, so the steps below can
        // check each rule that holds an upload back.
        bool("UploadDataToGPSGate", true).bool("UploadDataToGPSGateOnWiFi", true)
                .bool("VibrateWhenUploadingOnWiFi", true).bool("NotifyWhenUploadingOnWiFi", true);
        network(-1, "Home");
        assertEquals("no network", 1, unsent(app));
        network(ConnectivityManager.TYPE_MOBILE, "");
        assertEquals("mobile, Wi-Fi only", 1, unsent(app));
        // SSIDs are passed in quotes, as Android reports them, so the quoted Office must not match
        // Home while the quoted Home below must.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("OnlyWhenOnWiFiName", "Home").commit();
        network(ConnectivityManager.TYPE_WIFI, "\"Office\"");
        assertEquals("other SSID", 1, unsent(app));
        // No upload means no vibration.
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        network(ConnectivityManager.TYPE_WIFI, "\"Home\"");
        assertEquals("matching SSID", 0, unsent(app));
        // A Wi-Fi upload vibrates for 300 ms and posts the Wi-Fi notification text.
        assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.uploaded_positions_using_wifi),
                shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText());

        // A new unsent row with Wi-Fi-only turned off lets a mobile network upload it and show the
        // mobile-data text.
        MainActivityTest.insert("1", "1", 5000L, "No");
        bool("UploadDataToGPSGateOnWiFi", false);
        network(ConnectivityManager.TYPE_MOBILE, "");
        assertEquals("mobile", 0, unsent(app));
        assertEquals(app.getString(R.string.uploaded_positions_using_mobile_data_network),
                shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText());
    }

    @Test
    public void verifyServerSendsReportAndShowsAnswer() throws Exception {
        // Fragment 6 holds the tool buttons; btn_VeriftServer opens the verification screen, and
        // its looper work is idled before its buttons are used.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("Fragment", 6)).setup().get();
        activity.findViewById(R.id.btn_VeriftServer).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.btn_Verify).performClick();
        // Verify with no report, and again after Get Data while no fix is known, only shows a
        // toast that there is nothing to send.
        assertEquals(app.getString(R.string.no_data_to_send_to_server), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_GetData).performClick();
        activity.findViewById(R.id.btn_Verify).performClick();
        assertEquals("no fix", app.getString(R.string.no_data_to_send_to_server), ShadowToast.getTextOfLatestToast());

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        android.location.Location fix = GPSStartServiceTest.fix(59.3, 18.0, 5);
        // A time of 1000 ms, one second past the epoch, appears in the report as 010170 and
        // 000001.000, beside 5918.0000,N and 1800.0000,E.
        fix.setTime(1000L);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        activity.findViewById(R.id.btn_GetData).performClick();
        String report = ((EditText) activity.findViewById(R.id.etCommand)).getText().toString();
        assertTrue(report, report.contains("IMEI:dev1") && report.contains("Position:5918.0000,N,1800.0000,E,0.0,0.0,0.0,010170,000001.000,1*"));
        // With no active network, Verify fails at once with a toast.
        activeNetwork(app, -1);
        activity.findViewById(R.id.btn_Verify).performClick();
        assertEquals(app.getString(R.string.failed_to_send_to_server), ShadowToast.getTextOfLatestToast());
        activeNetwork(app, ConnectivityManager.TYPE_WIFI);
        activity.findViewById(R.id.btn_Verify).performClick();
        ShadowLooper.idleMainLooper();
        // The server's answer appears as the yes text.
        assertEquals(app.getString(R.string.yes), ((EditText) activity.findViewById(R.id.etResponse)).getText().toString());

        // Pointing the settings at a silent socket and reopening the screen makes the next Verify
        // get no answer, which is shown as the no text.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            server(silent.getLocalPort()).commit();
            activity.findViewById(R.id.btn_Back).performClick();
            ShadowLooper.idleMainLooper();
            activity.findViewById(R.id.btn_VeriftServer).performClick();
            ShadowLooper.idleMainLooper();
            activity.findViewById(R.id.btn_GetData).performClick();
            activity.findViewById(R.id.btn_Verify).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(app.getString(R.string.no), ((EditText) activity.findViewById(R.id.etResponse)).getText().toString());
    }
}
