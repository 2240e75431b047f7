/*
 * Android service that keeps one TCP chat connection open for the device given by imei, and sets a
 * repeating alarm that pings the server over that connection. onStartCommand starts
 * ChatConnectionTask on its own thread. That task sets the streams and flags here and calls back
 * into sendLogin, sendLine, sendPing and storeServerChat. Outgoing lines are sentences ended by a
 * two-digit XOR checksum. onDestroy stops the read loop, closes the socket and cancels the alarm.
 */
package com.selrania.gpstrackergatefree.chat;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.selrania.gpstrackergatefree.database.LocationDatabase;
import com.selrania.gpstrackergatefree.utilities.Logger;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class GPSGateChatService extends Service
{
  Socket socket;
  // Shared with the instance that GPSGateChatPing creates for each ping.
  static PrintWriter writer;
  BufferedReader reader;
  
  /**
   * Set by the connection task: true only between a successful connect and the socket's close or
   * an error.
   */
  boolean connected = false;
  

  String host = "chat-server.example";
  int port = 30175;
  String imei = "000000000000000";
  /**
   * Holds the line being handled by the read loop, which clears it after each pass.
   */
  String lastLine;
  String logTag = getClass().getSimpleName();
  String loginMessage;
  Context context = this;
  /**
   * Loop condition of the connection task. The task sets it to true, and it goes false on end of
   * stream or in onDestroy.
   */
  boolean running = false;
  

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // A Thread can be started only once, so a second onStartCommand on the same instance keeps the
    // connection that the first one started.
    if (connectionThread.getState() == Thread.State.NEW)
    {
      socket = new Socket();
      connectionThread.start();
    }
    // The same PendingIntent is built on each call, so setRepeating replaces the earlier alarm
    // rather than adding a second one. The first ping fires 10 s after start and then every 10 s.
    alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE); 
    pingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, GPSGateChatPing.class), 0); 
    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
    						  SystemClock.elapsedRealtime() + 10000, 
    						  10000,
    						  pingIntent); 
    // Tells the system not to restart the service by itself after it has been killed.
    return Service.START_NOT_STICKY;
  }


  private AlarmManager alarmManager = null;
  private PendingIntent pingIntent = null;
  
  /**
   * Each service instance gets exactly one thread, built with the instance. The check in
   * onStartCommand relies on this.
   */
  Thread connectionThread = new Thread(new ChatConnectionTask(this));

  
  // XOR of all characters after the leading '$', as two upper-case hex digits
  private static String nmeaChecksum(String message)
		{
			int checksum = 0;
			// Index 0 is skipped. For example, "$AB" gives 0x41 ^ 0x42 = 0x03, which becomes "3"
			// and is padded to "03".
			for (int i = 1; i < message.length(); i++)
			{
				checksum = checksum ^ message.charAt(i);	
			}
			String hexStr = Integer.toHexString(checksum).toUpperCase(Locale.US);
			while (hexStr.length() < 2)
			{
				hexStr = "0" + hexStr;
			}
			return hexStr;
		}
  public void sendPing()
  {
	  	String pingMessage = "$FRCMD," + imei + ",_Ping";
	  	// The message already ends in CR LF, and println then adds the platform line separator.
	  	String pingMessageWithChecksum= pingMessage +"*" + nmeaChecksum(pingMessage) + "\r\n";
	  	try 
	  	{
	  		// checkError flushes and reports any earlier write failure. Once the stream has
	  		// failed, pings are dropped without notice.
	  		if ((writer != null && !writer.checkError()))
	  			{
					writer.println(pingMessageWithChecksum);
					writer.flush();
				}
	  	}
	  	catch (Exception e) 
	  	{
			e.printStackTrace();
		} 
  }
  
  public void sendLine(String value)
  {
    if ((this.writer != null) && (!this.writer.checkError()))
    {
      this.writer.println(value);
      this.writer.flush();
    }
    // Logged even when the writer was missing or had failed and nothing was sent.
    Logger.log(this.logTag, "Message: " + value + " sent", this.context, false);
  }
  
  public void sendLogin()
  {
    // The checksum covers "$FRLIN,IMEI,<imei>,", all of the line before the '*'; CR LF ends it.
    this.loginMessage = ("$FRLIN,IMEI," + imei + "," + "*" + 
      nmeaChecksum("$FRLIN,IMEI," + imei + ",") + "\r\n");
    sendLine(this.loginMessage);
    Logger.log(this.logTag, "Login", this.context, false);
  }
  
  
  public void storeServerChat(String message)
  {
	  // Date and time come from two separate Date objects, formatted in the device's default time
	  // zone.
	  String chatDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date()); 
	  String chatTime = new SimpleDateFormat("HH:mm:ss").format(new Date()); 
	 try {
			 LocationDatabase database = new LocationDatabase(this.context);
			 database.openDatabase();
			 // The whole raw server line, header included, is stored as the chat text with sender
			 // "SERVER".
			 database.insertChat(chatDate, 
					 			 chatTime, 
					 			 "SERVER", 
					 			 message, 
					 			 "10", "", "");
			 Logger.log(this.logTag, "Chat message from server is inserted into DB", this.context, false);
			 String i = database.getMaxChatId();
			 Logger.log(this.logTag, "Latest inserted primary key id is " + i, this.context, false);
			 database.closeDatabase();
	 	 } catch (Exception e) {
			 Logger.log(this.logTag, "Exeption " + e.getMessage(), this.context, true);
	 	 }
  }
  
  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }
  
  @Override
  public void onDestroy()
  {
    this.connected = false;
    // Ends the read loop; closing the socket wakes its blocked read.
    this.running = false;
    try
    {
      this.socket.close();
    }
    catch (Exception e)
    {
      Logger.log(this.logTag, "Exeption " + e.getMessage(), this.context, true);
    }
    alarmManager.cancel(this.pingIntent);
    Logger.log(this.logTag, "onDestroy", this.context, false);
    super.onDestroy();
  }
}
