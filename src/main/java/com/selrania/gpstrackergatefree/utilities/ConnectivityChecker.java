/*
 * Stateless helpers: one asks ConnectivityManager whether the active network is connected, and the
 * rest test strings with whole-string regular expressions, returning false on any mismatch.
 */
package com.selrania.gpstrackergatefree.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state and the field checks of the SMS configuration command.
 */
public class ConnectivityChecker {

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // With no active network the manager gives null, which counts as unavailable; a network
        // that exists but is still connecting also gives false.
        return networkInfo != null && networkInfo.isConnected();
    }

    // Dotted IPv4 address, each part 0-255
    public boolean isValidIp(String ip) {
        return ip.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    }

    // DNS host name: dot-separated labels of letters, digits and inner hyphens, ending in a name
    public boolean isValidHostName(String host) {
        return host.length() <= 253
                && host.matches("([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)*[A-Za-z]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?");
    }

    public boolean isValidPort(String port) {
        // Allowing at most five digits first keeps parseInt from overflowing or throwing; the
        // range check then rejects "0" and "65536".
        return port.matches("\\d{1,5}") && Integer.parseInt(port) >= 1 && Integer.parseInt(port) <= 65535;
    }

    // Device ids are stored as the telephony id or ANDROID_ID: letters and digits
    public boolean isValidImei(String imei, Context context) {
        return imei.matches("[A-Za-z0-9]+");
    }

    // The CONF field read as "AS" (autostart) or any other word (no autostart)
    public boolean isValidServiceCommand(String command) {
        // At least one letter and nothing else, so an empty field or "AS1" fails.
        return command.matches("[A-Za-z]+");
    }
}
