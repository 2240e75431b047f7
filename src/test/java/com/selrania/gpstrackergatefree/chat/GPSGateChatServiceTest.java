/*
 * Runs GPSGateChatService against a local TrackingServer over a socket. It checks the login line,
 * that chat lines for the service's own device id are stored and acknowledged, and the ping alarm
 * and ping line. It also checks that destroying the service or a server hang-up ends the
 * connection thread. The service works on its own thread, so assertions poll with await instead of
 * idling a looper.
 */
package com.selrania.gpstrackergatefree.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.selrania.gpstrackergatefree.database.LocationDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class GPSGateChatServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls the condition every 50 ms up to 100 times, about five seconds, and returns its last
     * value, so false means it never held within that time.
     */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /**
     * Reads every row of the chat table as Sender:Message lines, opening and closing its own
     * LocationDatabase.
     */
    private String chats() {
        LocationDatabase db = new LocationDatabase(app);
        db.openDatabase();
        Cursor c = db.db.rawQuery("select Sender, Message from chat", null);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            rows.append(c.getString(0)).append(':').append(c.getString(1)).append('\n');
        }
        c.close();
        db.closeDatabase();
        return rows.toString();
    }

    @Test
    public void chatConnectsLogsInStoresAndAcksServerLinesAndPings() throws Exception {
        TrackingServer server = new TrackingServer(0);
        ServiceController<GPSGateChatService> controller =
                Robolectric.buildService(GPSGateChatService.class, new Intent(app, GPSGateChatService.class)).create();
        // Host and port are set on the service object after create and before the first start
        // command, which begins the connection.
        controller.get().host = "127.0.0.1";
        controller.get().port = server.port();
        controller.startCommand(0, 1);
        // The login line carries the all-zero device id, then a star and the checksum of the text
        // between $ and the star.
        assertTrue(await(() -> server.received.contains("$FRLIN,IMEI,000000000000000,*"
                + TrackingServer.checksum("FRLIN,IMEI,000000000000000,"))));
        controller.startCommand(0, 2);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // After the start commands, one repeating alarm is scheduled every 10000 ms.
        assertEquals(10000, shadowOf(am).getScheduledAlarms().get(0).getIntervalMs());

        // A command for another device id is neither stored nor acknowledged, so only the Hello
        // line produces the single FRRET counted below.
        server.send("$FRCMD,999,MyChat,not for this device");
        server.sendChat("Hello");
        assertTrue(await(() -> server.received.contains("$FRRET,000000000000000,MyChat")));
        // The stored message is the whole received line, with SERVER as the sender.
        assertEquals("SERVER:$FRCMD,000000000000000,MyChat,Hello\n", chats());
        assertEquals(1, server.received.stream().filter(line -> line.startsWith("$FRRET")).count());

        // The ping receiver makes the service send a _Ping command.
        new GPSGateChatPing().onReceive(app, new Intent(app, GPSGateChatPing.class));
        assertTrue(await(() -> server.received.stream().anyMatch(line -> line.startsWith("$FRCMD,000000000000000,_Ping*"))));

        // Destroying the service must cancel the alarm, end the connection thread and close the
        // socket.
        controller.destroy();
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertTrue("connection ends with the service", await(() -> !controller.get().connectionThread.isAlive()));
        assertTrue(controller.get().socket.isClosed());
        server.close();
    }

    @Test
    public void connectionEndsWhenTheServerHangsUp() throws Exception {
        // A backlog of 1 covers the single connection the service makes.
        try (ServerSocket hangUp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            GPSGateChatService service = Robolectric.buildService(GPSGateChatService.class).create().get();
            service.host = "127.0.0.1";
            service.port = hangUp.getLocalPort();
            // A null intent is passed straight to onStartCommand, and the connection must still
            // start.
            service.onStartCommand(null, 0, 1);
            // The server hangs up as soon as it accepts, and the service's thread must then stop.
            hangUp.accept().close();
            assertTrue(await(() -> !service.connectionThread.isAlive()));
        }
    }
}
