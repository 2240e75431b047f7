/*
 * Robolectric tests feed the app's SMS receiver hand-built SMS_RECEIVED broadcasts and check what
 * it does: the reply text and number in the shadow SmsManager, the GPSStartService starts and
 * stops recorded by the shadow application, and the preferences a CONF command writes. A command
 * is comma-separated: GPSTRACKERGATE, the command, a code, a reply flag and a version for START,
 * STOP and SEND, with server, port, device id and service command inserted after the code for
 * CONF. Setup enables SMS control and allows PHONE as sender before each test; the last test calls
 * ConnectivityChecker's validators directly.
 */
package com.selrania.gpstrackergatefree.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import com.selrania.gpstrackergatefree.MainActivityTest;
import com.selrania.gpstrackergatefree.R;
import com.selrania.gpstrackergatefree.location.GPSStartService;
import com.selrania.gpstrackergatefree.utilities.ConnectivityChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SMSReceiverTest {
    /**
     * Eleven digits after the plus, an odd count, so pdu pads the last semi-octet with F.
     */
    private static final String PHONE = "+46701234567";
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void enable() {
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // With SMSFrom set and no SMSCode, messages from PHONE are accepted with code 0, as
        // startSmsStartsTrackingAndReplies shows.
        prefs.edit().putBoolean("EnableSMSControl", true).putString("SMSFrom", PHONE).commit();
    }

    /** A GSM SMS-DELIVER PDU: no SMSC, international sender, 7-bit text (letters, digits, ',' and '.'). */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Drops the leading plus, so from must start with one; the number is then marked
        // international.
        String digits = from.substring(1);
        // Zero-length SMSC field, then a first octet whose low two bits 00 mark an SMS-DELIVER.
        out.write(0x00);
        out.write(0x04);
        // The address length counts digits, not octets; 0x91 is the type for an international
        // number.
        out.write(digits.length());
        out.write(0x91);
        // Digits go two per octet, low nibble first, with F filling an odd last one: 46701234567
        // becomes 64 07 21 43 65 F7.
        String padded = digits.length() % 2 == 1 ? digits + "F" : digits;
        for (int i = 0; i < padded.length(); i += 2) {
            out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        // Protocol identifier 0, then data coding scheme 0, the GSM 7-bit default alphabet.
        out.write(0x00);
        out.write(0x00);
        // A fixed seven-octet service-centre timestamp.
        out.write(new byte[] {0x62, 0x21, 0x61, 0x01, 0x00, 0x00, 0x00}, 0, 7);
        // User data length in septets, one per character, written as a single byte.
        out.write(text.length());
        // Packs 7-bit characters into bytes: acc holds bits not yet written, bits counts them. For
        // ab, a gives acc 0x61 and 7 bits; b adds 0x62 shifted by 7, making 0x3161 and 14 bits, so
        // 0x61 is written and 0x31 with 6 bits waits for the final write. Only letters, digits,
        // comma and full stop share their codes between ASCII and the GSM alphabet, hence the
        // limit stated above.
        int bits = 0;
        int acc = 0;
        for (char c : text.toCharArray()) {
            acc |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xFF);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            out.write(acc & 0xFF);
        }
        return out.toByteArray();
    }

    /**
     * Clears the last sent message first, so null means this message got no reply. The pdus extra
     * holds raw PDUs and format 3gpp selects GSM parsing; idling the main looper lets the
     * broadcast reach the receiver before the reply is read.
     */
    private String receive(String from, String text) {
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu(from, text)}).putExtra("format", "3gpp"));
        ShadowLooper.idleMainLooper();
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() == null ? null
                : shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
    }

    @Test
    public void startSmsStartsTrackingAndReplies() {
        // The prefix and command match regardless of case.
        assertEquals("SMS from GPSTrackerGate, GPSTrackerGate started successfully", receive(PHONE, "gpstrackergate,start,0,1,1"));
        assertEquals(PHONE, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(GPSStartService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void codeSenderAndSwitchAreChecked() {
        prefs.edit().putString("SMSCode", "4321").putString("SMSFrom", PHONE).commit();
        // The reply flag is 1 here, so silence shows the message was refused for the wrong code,
        // and next for the other sender.
        assertNull("no code", receive(PHONE, "GPSTRACKERGATE,START,1234,1,1"));
        assertNull("other sender", receive("+46709999999", "GPSTRACKERGATE,START,4321,1,1"));
        // Reply flag 0: the stop still happens, checked on the next line, but nothing is sent.
        assertNull("no reply asked", receive(PHONE, "GPSTRACKERGATE,STOP,4321,0,1"));
        assertEquals(GPSStartService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("SMS from GPSTrackerGate, GPSTrackerGate stopped successfully", receive(PHONE, "GPSTRACKERGATE,STOP,4321,1,1"));
        prefs.edit().putBoolean("EnableSMSControl", false).commit();
        assertNull("control off", receive(PHONE, "GPSTRACKERGATE,STOP,4321,1,1"));
        // With neither a code nor a sender set, commands are refused even with SMS control on.
        prefs.edit().putBoolean("EnableSMSControl", true).putString("SMSCode", "").putString("SMSFrom", "").commit();
        assertNull("neither code nor sender set", receive(PHONE, "GPSTRACKERGATE,STOP,0,1,1"));
    }

    @Test
    public void formatErrorsAreReplied() {
        // Version 2 is rejected; a sixth section draws the section-count reply quoting 5.
        assertEquals("SMS from GPSTrackerGate Not a valid version", receive(PHONE, "GPSTRACKERGATE,START,0,1,2"));
        assertEquals("SMS from GPSTrackerGate Not valid command number of section is 5", receive(PHONE, "GPSTRACKERGATE,STOP,0,1,1,1"));
    }

    @Test
    public void sendRepliesWithLastLocation() {
        assertEquals(app.getString(R.string.no_location_found_please_try_later), receive(PHONE, "GPSTRACKERGATE,SEND,0,1,1"));
        // Stores one location through MainActivityTest's helper; SEND then reports it.
        MainActivityTest.insert("59.3", "18.0", 1000L, "No");
        String reply = receive(PHONE, "GPSTRACKERGATE,SEND,0,1,1");
        // Only the text up to the date label is compared.
        assertTrue(reply, reply.startsWith(app.getString(R.string.latitude_) + "59.3\n" + app.getString(R.string.longitude_) + "18.0\n"
                + app.getString(R.string.date_)));
    }

    @Test
    public void confWritesServerSettingsAndRestarts() {
        assertEquals("SMS from GPSTrackerGate, GPSTrackerGate configured successfully",
                receive(PHONE, "GPSTRACKERGATE,CONF,0,track.example.com,30175,abc123,AS,1,1"));
        assertTrue(prefs.getBoolean("UploadDataToGPSGate", false));
        assertTrue(prefs.getBoolean("AutostartService", false));
        assertEquals("track.example.com", prefs.getString("GPSGateServer", ""));
        assertEquals("30175", prefs.getString("GPSGateServerPort", ""));
        assertEquals("abc123", prefs.getString("GPSGateServerdeviceId", ""));
        // One CONF message records two service starts.
        assertEquals(2, shadowOf(app).getAllStartedServices().size());
        // An IP address is accepted as server too, and NO turns autostart off.
        receive(PHONE, "GPSTRACKERGATE,CONF,0,10.0.0.1,30175,abc123,NO,0,1");
        assertFalse(prefs.getBoolean("AutostartService", true));
    }

    @Test
    public void confErrorsAreReplied() {
        // Each message breaks a single field, and the reply names that field.
        String prefix = "SMS from GPSTrackerGate ";
        assertEquals(prefix + "Not a valid version", receive(PHONE, "GPSTRACKERGATE,CONF,0,1.2.3.4,30175,abc,AS,1,2"));
        assertEquals(prefix + "Not valid IMEI", receive(PHONE, "GPSTRACKERGATE,CONF,0,1.2.3.4,30175,a.b,AS,1,1"));
        assertEquals(prefix + "Not a valid IP or DNS name", receive(PHONE, "GPSTRACKERGATE,CONF,0,1.2.3.,30175,abc,AS,1,1"));
        // 70000 is above the largest port, 65535.
        assertEquals(prefix + "Not a valid port", receive(PHONE, "GPSTRACKERGATE,CONF,0,1.2.3.4,70000,abc,AS,1,1"));
        assertEquals(prefix + "Not a valid service command", receive(PHONE, "GPSTRACKERGATE,CONF,0,1.2.3.4,30175,abc,1,1,1"));
        // Eight sections instead of nine draw the section-count reply.
        assertEquals(prefix + "Not valid command number of section is 7", receive(PHONE, "GPSTRACKERGATE,CONF,0,1.2.3.4,30175,abc,1,1"));
    }

    @Test
    public void connectivityCheckerRules() {
        ConnectivityChecker checker = new ConnectivityChecker();
        // An octet of 255 passes and 256 fails; three octets are too few.
        assertTrue(checker.isValidIp("192.168.0.255"));
        assertFalse(checker.isValidIp("256.1.1.1"));
        assertFalse(checker.isValidIp("1.2.3"));
        assertTrue(checker.isValidHostName("localhost"));
        // Hyphens are allowed inside a label but not at its start, and an empty label between two
        // dots fails.
        assertTrue(checker.isValidHostName("gps-1.example.com"));
        assertFalse(checker.isValidHostName("-bad.example.com"));
        assertFalse(checker.isValidHostName("a..b"));
        // Ports run from 1 to 65535 and must be all digits.
        assertTrue(checker.isValidPort("1") && checker.isValidPort("65535"));
        assertFalse(checker.isValidPort("0") || checker.isValidPort("65536") || checker.isValidPort("80a"));
        // Both a 15-digit number and a 16-character hex string pass as IMEI; empty and hyphenated
        // values fail.
        assertTrue(checker.isValidImei("356938035643809", app) && checker.isValidImei("9774d56d682e549c", app));
        assertFalse(checker.isValidImei("", app) || checker.isValidImei("35-69", app));
        // AS and NO pass; empty and A1 fail.
        assertTrue(checker.isValidServiceCommand("AS") && checker.isValidServiceCommand("NO"));
        assertFalse(checker.isValidServiceCommand("") || checker.isValidServiceCommand("A1"));
    }
}
