// Stand-in for the tracking server (a program that commands devices, not to be had here).
// Run: java stubs/trackingserver/TrackingServer.java <port>
// It listens on 127.0.0.1 at <port>. UDP: prints the position of each
// "$FRCMD,<id>,_SendMessage,,<position>*<checksum>" line whose checksum is right and answers
// "$FRRET,<id>,_SendMessage".
// TCP: the chat connection; prints the device's lines ($FRLIN login, $FRRET acks, _Ping) and sends
// each line typed on standard input to the device as "$FRCMD,<id>,MyChat,<text>".
package trackingserver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Binds UDP and TCP to the same loopback port and serves each on its own daemon thread; both
 * threads append to the synchronized received list. The TCP loop handles one connection at a time.
 * It publishes that connection's writer through the volatile device field and takes deviceId from
 * the third field of a $FRLIN,IMEI, line. As a result, sendChat succeeds only after such a login,
 * and send only while a connection is open. UDP lines that fail the pattern or checksum are
 * dropped without an answer.
 */
public class TrackingServer {
    private static final Pattern POSITION = Pattern.compile("\\$FRCMD,([^,]*),_SendMessage,,(.*)\\*([0-9A-Fa-f]{2})");

    private final DatagramSocket udp;
    private final ServerSocket tcp;
    /** Every line received, UDP and TCP, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private volatile PrintWriter device;
    private volatile String deviceId;

    public TrackingServer(int port) throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        udp = new DatagramSocket(port, local);
        tcp = new ServerSocket(udp.getLocalPort(), 5, local);
        start(this::serveUdp);
        start(this::serveTcp);
    }

    public int port() {
        return udp.getLocalPort();
    }

    private static void start(Runnable loop) {
        Thread thread = new Thread(loop);
        thread.setDaemon(true);
        thread.start();
    }

    private void serveUdp() {
        byte[] buffer = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                for (String line : text.split("\r?\n")) {
                    String sentence = line.trim();
                    Matcher m = POSITION.matcher(sentence);
                    if (!m.matches() || !checksum(sentence.substring(1, sentence.lastIndexOf('*'))).equalsIgnoreCase(m.group(3))) {
                        continue;
                    }
                    received.add(sentence);
                    System.out.println("Position from " + m.group(1) + ": " + m.group(2));
                    byte[] answer = ("$FRRET," + m.group(1) + ",_SendMessage").getBytes(StandardCharsets.US_ASCII);
                    udp.send(new DatagramPacket(answer, answer.length, packet.getAddress(), packet.getPort()));
                }
            } catch (Exception e) {
                if (!udp.isClosed()) {
                    System.out.println("UDP error: " + e);
                }
            }
        }
    }

    private void serveTcp() {
        while (!tcp.isClosed()) {
            try (Socket socket = tcp.accept()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                device = new PrintWriter(socket.getOutputStream(), true);
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    received.add(line.trim());
                    if (line.startsWith("$FRLIN,IMEI,")) {
                        deviceId = line.split(",")[2];
                    }
                    System.out.println("Device: " + line.trim());
                }
                device = null;
            } catch (Exception e) {
                if (!tcp.isClosed()) {
                    System.out.println("TCP error: " + e);
                }
            }
        }
    }

    /** XOR of the characters of a sentence between '$' and '*', as two upper-case hex digits. */
    public static String checksum(String body) {
        int sum = 0;
        for (char c : body.toCharArray()) {
            sum ^= c;
        }
        return String.format("%02X", sum);
    }

    /** Sends a chat line to the device that logged in; false when none is connected. */
    public boolean sendChat(String text) {
        return deviceId != null && send("$FRCMD," + deviceId + ",MyChat," + text);
    }

    /** Sends a line as it is to the connected device. */
    public boolean send(String line) {
        PrintWriter out = device;
        if (out == null) {
            return false;
        }
        out.print(line + "\r\n");
        out.flush();
        return true;
    }

    public void close() throws Exception {
        udp.close();
        tcp.close();
    }

    public static void main(String[] args) throws Exception {
        TrackingServer server = new TrackingServer(Integer.parseInt(args[0]));
        System.out.println("Tracking server on 127.0.0.1:" + server.port());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            System.out.println(server.sendChat(line) ? "Chat sent" : "No device logged in");
        }
        Thread.currentThread().join();
    }
}
