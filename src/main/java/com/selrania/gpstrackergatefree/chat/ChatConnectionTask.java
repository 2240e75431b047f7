/*
 * Runs on the service's connection thread. It connects the service's socket to the service's host
 * and port, wraps the socket in line-based writer and reader streams, and sends the login. It then
 * reads server lines until end of stream or until the service's running flag is cleared. Chat
 * commands for the service's IMEI are stored and acknowledged through the service. All state
 * (socket, streams, flags, last line) lives in the shared service object, whose socket must be
 * created before this runs.
 */
package com.selrania.gpstrackergatefree.chat;

import android.util.Log;

import com.selrania.gpstrackergatefree.utilities.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;

class ChatConnectionTask
  implements Runnable
{
  ChatConnectionTask(GPSGateChatService service)
  {
    this.service = service;
  }
  
  final GPSGateChatService service;
  
  @Override
  public void run()
  {
    // Set before connecting, so that onDestroy clearing it at any point ends the read loop on its
    // next pass.
    service.running = true;
    try
    {
      Logger.log(service.logTag, "Connecting", service.context, false);
      InetSocketAddress address = new InetSocketAddress(service.host, service.port);
      
      // Keep-alive is set on the unconnected socket so that it applies from the moment of
      // connection.
      service.socket.setKeepAlive(true);
      
      service.socket.connect(address);
      service.connected = true;
      Logger.log(service.logTag, "Connected", service.context, false);
      try
      {
        // Autoflush is on, so each println is pushed to the socket at once.
        service.writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(service.socket.getOutputStream())), true);
        service.reader = new BufferedReader(new InputStreamReader(service.socket.getInputStream()));
        
        service.sendLogin();
        // Each pass reads one line, so a ping goes out on every 10000th pass and the counter then
        // resets to 0.
        int counter=0;
        while (service.running)
        {
          counter++; 
          service.lastLine = service.reader.readLine();
          if (counter==10000)
          {
        	  counter=0;
        	  service.sendPing();
          }
          if (service.lastLine != null)
          {
            Logger.log(service.logTag, "Message from server: " + service.lastLine, service.context, false);
            // The match uses contains, so any text around the command, such as a checksum, still
            // matches.
            if (service.lastLine.contains("$FRCMD," + service.imei + ",MyChat"))
            {
              service.storeServerChat(service.lastLine);
              service.sendLine("$FRRET," + service.imei + ",MyChat" + "\r\n");
              Logger.log(service.logTag, "Send reply ack on message recived", service.context, false);
            }
          }
          else
          {
            // End of stream: the server closed the connection.
            service.running = false;
          }
          service.lastLine = null;
        }
        Log.e("RESPONSE FROM SERVER", "S: Received Message: '" + service.lastLine + "'");
      }
      catch (Exception e)
      {
        service.connected = false;
        Log.e("TCP", "S: Error", e);
        Logger.log(service.logTag, "Error loop " + e.getMessage(), service.context, true);
      }
      finally
      {
        // Runs whether the loop ended by end of stream, by a cleared running flag, or by an
        // exception.
        service.socket.close();
        service.connected = false;
        Logger.log(service.logTag, "Socket closed", service.context, false);
      }
    }
    catch (Exception e)
    {
      service.connected = false;
      Log.e("TCP", "C: Error", e);
      Logger.log(service.logTag, "Error " + e.getMessage(), service.context, true);
    }
  }
}
