/*
 * Checks a tracking server over UDP. onCreateView reads the server host, port and device id from
 * preferences and wires up three buttons. Get Data calls buildStatusReport, which takes one fix
 * from GPSTracker, builds a $FRCMD _SendMessage sentence with an NMEA-style checksum, stores it in
 * command and returns a readable report. Verify runs UdpSendTask, which sends command as one
 * datagram, waits up to five seconds for a reply and shows yes or no depending on whether the
 * reply echoes the device id with _SendMessage.
 */
package com.selrania.gpstrackergatefree;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.selrania.gpstrackergatefree.utilities.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class VerifyServerFragment extends Fragment {

    private String logTag = "VerifyServerFragment";
    private String server;
    private Integer udpPort;
    private EditText responseView;
    EditText commandView;
    private ProgressBar progressBar;
    private Location location;
    /**
     * Sentence sent by UdpSendTask; it stays empty until buildStatusReport succeeds with a
     * location, and VerifyClickListener checks it before sending.
     */
    String command = "";
    private String deviceId;
    private String report = "";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_main_verifyserver, null);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        server = prefs.getString("GPSGateServer", "");
        // The port defaults to 30175 when unset; a stored value that is not a whole number makes
        // parseInt throw here.
        udpPort = Integer.parseInt(prefs.getString("GPSGateServerPort", "30175"));
        deviceId = prefs.getString("GPSGateServerdeviceId", "");
        commandView = (EditText) rootView.findViewById(R.id.etCommand);
        responseView = (EditText) rootView.findViewById(R.id.etResponse);
        progressBar = (ProgressBar) rootView.findViewById(R.id.PB);

        Button btnBack = (Button) rootView.findViewById(R.id.btn_Back);
        btnBack.setOnClickListener(new BackClickListener(this));

        Button btnGetData = (Button) rootView.findViewById(R.id.btn_GetData);
        btnGetData.setOnClickListener(new GetDataClickListener(this));

        Button btnVerify = (Button) rootView.findViewById(R.id.btn_Verify);
        btnVerify.setOnClickListener(new VerifyClickListener(this));

        return rootView;
    }

    /**
     * Always overwrites command and report before returning, so a failed attempt clears the
     * previous command rather than keeping it; the returned text is the report, which is empty on
     * failure.
     */
    final String buildStatusReport() {

        GPSTracker mGps = new GPSTracker(getActivity());
        StringBuilder sNMEA = new StringBuilder();
        StringBuilder sReport = new StringBuilder();
        try {
            location = mGps.getLocation();

            if (location == null) {
                Logger.log(logTag, "Location null", getActivity(), false);
            }
            mGps.stopUsingGPS();

            // Formatted first, so without a location nothing is appended and nothing is to send.
            String position = formatNmea(location);
            sNMEA.append("$FRCMD," + deviceId + ",_SendMessage,,");
            sNMEA.append(position);
            sNMEA.append("\r\n");

            sReport.append("Server:" + server);
            sReport.append("\r\n");
            sReport.append("UDP port:" + udpPort);
            sReport.append("\r\n");
            sReport.append("IMEI:" + deviceId);
            sReport.append("\r\n");
            sReport.append("Position:" + position);
        } catch (Exception ex) {
            Logger.log(logTag, "Exeption " + ex.getMessage(), getActivity(), true);
        }

        command = sNMEA.toString();
        report = sReport.toString();
        return report;

    }

    /**
     * Turns non-negative decimal degrees into whole degrees followed by minutes with four
     * decimals; for example, 51.5 gives 51 and 0.5 × 60 = 30 minutes, so "5130.0000", and 5.0875
     * gives "505.2500". Callers pass absolute values because the sign goes into the hemisphere
     * letter.
     */
    private static String formatCoordinate(double coordinate) {
        StringBuilder sb = new StringBuilder();
        Integer degrees = (int) coordinate;
        sb.append(degrees.toString());
        // Locale.US keeps the decimal separator a dot whatever the device locale, since a comma
        // would split the comma-separated fields.
        DecimalFormat df = new DecimalFormat("00.0000", new DecimalFormatSymbols(Locale.US));
        String minutes = df.format(((coordinate - degrees) * 60));
        sb.append(minutes);
        return sb.toString();
    }

    private String formatNmea(Location location) {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);

        DecimalFormat dfPrecision1 = new DecimalFormat("0.0", dfs);

        // Fields in order are latitude, N/S, longitude, E/W, altitude, speed in knots, bearing
        // (each numeric one to one decimal), UTC date, UTC time and a constant 1; zero latitude
        // counts as N and zero longitude as E.
        String nmeaData = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s", formatCoordinate(Math.abs(location.getLatitude())), location.getLatitude() >= 0 ? "N" : "S", formatCoordinate(Math.abs(location.getLongitude())), location.getLongitude() >= 0 ? "E" : "W", dfPrecision1.format(location.getAltitude()), dfPrecision1.format(toKnots(location.getSpeed())), dfPrecision1.format(location.getBearing()), formatDate(new Date(location.getTime())), formatTime(new Date(location.getTime())), 1);

        // The checksum covers the whole sentence that is sent, from the header on.
        return nmeaData + "*" + computeChecksum("$FRCMD," + deviceId + ",_SendMessage,," + nmeaData);
    }

    /**
     * XORs the character codes from index 1, skipping the leading '$', and prints the result as
     * upper-case hex; for example, "$AB" gives 0x41 ^ 0x42 = 0x03, padded to "03".
     */
    private static String computeChecksum(String nmeaData) {
        int checksum = 0;
        for (int i = 1; i < nmeaData.length(); i++)
            checksum ^= nmeaData.charAt(i);
        String hex = Integer.toHexString(checksum).toUpperCase(Locale.US);
        while (hex.length() < 2)
            hex = "0" + hex;
        return hex;
    }

    private static String formatTime(Date date) {
        // Using UTC makes the time independent of the device's time zone; for example, 1.5 s after
        // midnight UTC gives "000001.500".
        SimpleDateFormat df = new SimpleDateFormat("HHmmss.SSS");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(date);
    }

    private static double toKnots(double v) {
        // Location speed is in metres per second, so 10 m/s becomes about 19.44 knots, printed as
        // "19.4".
        return v * 1.94384449;
    }

    private static String formatDate(Date date) {
        SimpleDateFormat df = new SimpleDateFormat("ddMMyy");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(date);
    }

    /**
     * Each call starts a new task, and onPostExecute delivers the yes/no result on the UI thread.
     */
    final void startVerification() {
        new UdpSendTask().execute();
    }

    private class UdpSendTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... strings) {
            return sendAndReceive(strings);
        }

        /**
         * Sends command to server:udpPort as one datagram, waits for a single reply and returns
         * the yes or no string.
         */
        protected String sendAndReceive(String... params) {
            String prompt = "";
            DatagramSocket socket = null;
            try {
                try {
                    socket = new DatagramSocket();
                    // An unknown host name throws UnknownHostException, which is caught by its own
                    // branch below.
                    InetAddress serverAddress = InetAddress.getByName(server);
                    showProgress(25);
                    byte[] buff = command.getBytes();
                    DatagramPacket packet = new DatagramPacket(buff, buff.length, serverAddress, udpPort);
                    Logger.log(logTag, "UDP socket sent with command " + report, getActivity(), false);
                    socket.send(packet);
                    showProgress(50);

                    byte[] buf = new byte[1024];

                    // If no reply arrives within 5000 ms, receive throws SocketTimeoutException,
                    // an IOException subclass handled by the IOException branch.
                    socket.setSoTimeout(5000);
                    packet = new DatagramPacket(buf, buf.length);
                    socket.receive(packet);
                    // Decodes the whole receive buffer; the marker test below only needs the
                    // marker to appear somewhere in it.
                    prompt = new String(packet.getData());
                    // The stripped text is used only for the log; the marker test works on the
                    // unstripped prompt.
                    String response = prompt.replace("$FRRET,", "");

                    Logger.log(logTag, "response from server " + response, getActivity(), false);
                    showProgress(75);
                    socket.close();
                } catch (SocketException ex) {
                    showProgress(100);
                    Logger.log(logTag, "SocketExeption " + ex.getMessage(), getActivity(), true);
                    prompt = getActivity().getString(R.string.failed_to_send_to_server);

                } catch (UnknownHostException ex) {
                    showProgress(100);
                    Logger.log(logTag, "UnknownHostExeption " + ex.getMessage(), getActivity(), true);
                    prompt = getActivity().getString(R.string.failed_to_send_to_server);

                } catch (IOException ex) {
                    showProgress(100);
                    Logger.log(logTag, "IOExeption " + ex.getMessage(), getActivity(), true);
                    prompt = getActivity().getString(R.string.failed_to_send_to_server);
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
            } catch (Exception ex) {
                socket.close();
                showProgress(100);
                Logger.log(logTag, "Exception " + ex.getMessage(), getActivity(), true);
            }

            // Parse response
            String result;
            // A matching reply must contain "$FRRET,<deviceId>,_SendMessage"; for example, with
            // device id 123 it needs "$FRRET,123,_SendMessage", and anything else gives "no".
            if (prompt.contains("$FRRET," + deviceId + ",_SendMessage")) {
                result = getActivity().getString(R.string.yes);
            } else {
                result = getActivity().getString(R.string.no);
            }
            showProgress(100);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        protected void showResult(String prompt) {
            responseView.setText(prompt);
            progressBar.setProgress(0);
        }

        protected void showProgress(Integer... progress) {
            progressBar.setProgress(progress[0]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            showProgress(values);
        }
    }
}
