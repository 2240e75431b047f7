/*
 * Sends one location fix to a tracking server as a UDP datagram. When the server's reply
 * acknowledges it, the matching database row is marked as sent. reportLocation stores its
 * arguments in fields and calls sendUdp. sendUdp builds a $FRCMD _SendMessage line from the fix,
 * plus battery and activity values chosen by shared preferences, and appends a checksum. It then
 * sends the line and waits up to 10 seconds for a reply. A timeout or a non-matching reply leaves
 * the row unmarked, and the whole exchange blocks the calling thread.
 */
package com.selrania.gpstrackergatefree.udp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.selrania.gpstrackergatefree.database.LocationDatabase;
import com.selrania.gpstrackergatefree.utilities.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class UdpReporter {
	String logTag="GPSGateLogger";
	public UdpReporter() {
	}
	String server;
	Integer port;
	String imei;
	Location[] locations;
	String batteryValue;
	String activitiesValue;
	String dbId;
	Context context;
	/**
	 * Overwrites the fields set by any earlier call, then sends before it returns.
	 */
	public void reportLocation(Location location,String server,Integer port,String imei,String dbId, String batteryValue,String activitiesValue,Context context) {
		this.locations=new Location[]{location};
		this.server=server;
		this.port=port;
		this.imei=imei;
		this.dbId=dbId;
		this.batteryValue=batteryValue;
		this.activitiesValue=activitiesValue;
		this.context=context;
		sendUdp();
	}

	private void sendUdp()
	{
		byte[] message;
		DatagramSocket s = null;
		
		try
		{
			StringBuilder batch = new StringBuilder();
			DatagramPacket p;
			StringBuilder sentMessageLog = new StringBuilder(); 
			
			//read preferences 
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// Each extra field needs both its flag on and a non-empty parameter name. The names
			// default to Analog1 for battery and Analog2 for activities.
			Boolean enableSendBatteryLevel= preferences.getBoolean("EnableSendBatteryLevel", false);
			String  batteryLeveParameter = preferences.getString("EnableSendBatteryLevelPara", "Analog1");
			Boolean enableSendActivities = preferences.getBoolean("EnableSendActivities", false);
			String  activitiesParameter = preferences.getString("EnableSendActivitiesPara", "Analog2");
		
			
			
			// batch and sentMessageLog are never cleared inside the loop, so each datagram
			// holds every line built so far. With the one-element array from reportLocation, that
			// is a single line.
			for (Location location : locations)
			{
				batch.append("$FRCMD," + imei + ",_SendMessage,,");
				String position =  buildNmeaSentence(location);
				if (enableSendBatteryLevel && !"".equals(batteryLeveParameter))
				{
					// For example, with default settings and batteryValue "85", this appends
					// ",Analog1=85".
					position =position +","+batteryLeveParameter+"="+batteryValue;
				}
				if (enableSendActivities && !"".equals(activitiesParameter))
				{
					position =position +","+activitiesParameter+"="+activitiesValue;
				}
				// The checksum covers the whole sentence, from the header on.
				batch.append(position + "*" + nmeaChecksum("$FRCMD," + imei + ",_SendMessage,," + position));
				batch.append("\r\n");
				sentMessageLog.append("Server:"+server);
				sentMessageLog.append("\r\n");
				sentMessageLog.append("UDP port:"+port.toString());
				sentMessageLog.append("\r\n");
				sentMessageLog.append("IMEI:"+imei);
				sentMessageLog.append("\r\n");
				sentMessageLog.append("Position:"+buildNmeaSentence(location));
			
				try
				{
					s = new DatagramSocket();
					InetAddress local = InetAddress.getByName(server);
					// The length and the bytes both come from the same default-charset encoding,
					// so they agree.
					int msg_length = batch.toString().getBytes().length;
					message =  batch.toString().getBytes();
					 p = new DatagramPacket(message, msg_length, local, port);
					
					Logger.log(logTag,"UDP socket sent with command \r\n"+sentMessageLog.toString()+" on DBid "+dbId,context,false);
					s.send(p);
					
					// The reply buffer holds 1024 bytes. A longer datagram is cut off at that
					// length.
					byte[] message2 = new byte[1024];
					DatagramPacket p2 = new DatagramPacket(message2, message2.length);
					
					// Set before receive, so a silent server raises SocketTimeoutException after
					// 10 s instead of blocking forever.
					s.setSoTimeout(10000);
					try {
						s.receive(p2);
						// The string spans the whole buffer, trailing zero bytes included. The log
						// trims them, and the contains check is not affected by them.
						String text = new String(p2.getData());
						String reply = text.replace("$FRRET,", "");
						Logger.log(logTag,"Response from server \r\n"+reply.trim()+" on db id "+dbId,context,false);
						
						// The reply counts as an acknowledgement only if it names this IMEI and
						// the _SendMessage command.
						if (text.contains("$FRRET,"+imei+",_SendMessage"))
						{
							recordSentToDb(dbId,context);
						}
						else
						{
							Logger.log(logTag,"Wrong response from server on UDP on DB id "+dbId+" will be sent on next round",context,false);
						}
					}
					catch  (SocketTimeoutException e) {
						Logger.log(logTag,"Exception socket timeout on db id "+dbId+" will be sent on next round",context,true);
					}
				}
				catch (SocketException e)
				{
					Logger.log(logTag,"SocketExeption "+e.getMessage(),context,true);
				}
				catch (UnknownHostException ex)
				{
					Logger.log(logTag,"UnknownHostExeption "+ex.getMessage(),context,true);
				}
				catch (IOException  exx)
				{
					Logger.log(logTag,"IOExeption "+exx.getMessage(),context,true);
				}
				finally
				{
					// Closes the socket whether the send worked or failed.
					if (s != null)
					{
						s.close();
					}
				}
			}
		}
		catch (Exception  excp)
		{
			// Reached by failures outside the inner try, such as the preference reads.
			if (s != null)
			{
				s.close();
			}
			Logger.log(logTag,"Exception "+excp.getMessage(),context,true);
		}
}
/**
 * Opens the database, flags the row with the given id as sent, and closes it again.
 */
private void recordSentToDb(String dbId,Context context) {
	Logger.log(logTag,"Update sent to ots field in db with id "+dbId,context,false);
	LocationDatabase database=new LocationDatabase(context);
    database.openDatabase();
    database.markSentToOts(dbId);
    database.closeDatabase();	
}
	/**
	 * Fields in order: latitude and N/S, longitude and E/W, altitude to one decimal, speed in
	 * knots, bearing, UTC date, UTC time, and a literal 1. US symbols keep '.' as the decimal mark
	 * in every locale.
	 */
	private static String buildNmeaSentence(Location l)
	{
		DecimalFormatSymbols s = new DecimalFormatSymbols(Locale.US);		
		DecimalFormat dec = new DecimalFormat("0.0", s);
		
		return String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s", 
		                     toNmeaCoordinate(Math.abs(l.getLatitude())),
		                     (l.getLatitude()>=0.0)?"N":"S", 
		                     toNmeaCoordinate(Math.abs(l.getLongitude())),
		                     (l.getLongitude()>=0.0)?"E":"W",				                        
		                     dec.format(l.getAltitude()),
		                     dec.format(toKnots(l.getSpeed())),
		                     dec.format(l.getBearing()),
		                     formatNmeaDate(new Date(l.getTime())),
		                     formatNmeaTime(new Date(l.getTime())),
		                     1
		                    );
	}

	private static double toKnots(double metersPerSecond)
	{
		// 1 m/s is 1.94384449 knots, so 10 m/s gives 19.4 once formatted to one decimal.
		return metersPerSecond * 1.94384449;
	}
	
	private static String formatNmeaDate(Date time)
	{
		SimpleDateFormat ddmmyy = new SimpleDateFormat("ddMMyy");
		// UTC is used so that the date does not depend on the device's zone.
		ddmmyy.setTimeZone(TimeZone.getTimeZone("UTC"));
		return ddmmyy.format(time);
	}
	
	private static String formatNmeaTime(Date time)
	{
		// Includes milliseconds. For example, 14:05:09.250 UTC becomes "140509.250".
		SimpleDateFormat hhmmss = new SimpleDateFormat("HHmmss.SSS");
		hhmmss.setTimeZone(TimeZone.getTimeZone("UTC"));
		return hhmmss.format(time);
	}
	// XOR of all characters after the leading '$', as two upper-case hex digits
	private static String nmeaChecksum(String message)
	{
		int checksum = 0;
		for (int i = 1; i < message.length(); i++)
		{
			checksum = checksum ^ message.charAt(i);	
		}
		
		String hexStr = Integer.toHexString(checksum).toUpperCase(Locale.US);
		// toHexString gives one digit for values below 16, so a leading zero is added to keep the
		// checksum at two digits.
		while (hexStr.length() < 2)
		{
			hexStr = "0" + hexStr;
		}
		return hexStr;
	}
	private static String toNmeaCoordinate(double degreeDecimal)
	{
		// Splits whole degrees from minutes. For example, 52.5 gives 52 and 30.0, which becomes
		// "5230.0000", while 5.5 becomes "530.0000" because degrees are not padded.
		int degrees = (int)degreeDecimal;
		double minutesDecimal = (degreeDecimal - degrees)*60;
		DecimalFormatSymbols s = new DecimalFormatSymbols(Locale.US);
		DecimalFormat dec = new DecimalFormat("00.0000", s);
		return String.format("%s", degrees + dec.format(minutesDecimal));
	}
}
