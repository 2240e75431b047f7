/*
 * Lets a configured phone control the tracker by text message. onReceive reads each incoming
 * message, matchCommand picks a command keyword into the shared command field, and the sender and
 * optional code are checked against settings. handleCommand then validates the section layout and
 * starts, stops, reports from or reconfigures the GPS service, usually replying by SMS. smsBody
 * and command are instance fields set per message in onReceive and read by the validators and
 * handleCommand, so they must be set before those run.
 */
package com.selrania.gpstrackergatefree.sms;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.selrania.gpstrackergatefree.R;
import com.selrania.gpstrackergatefree.database.LocationDatabase;
import com.selrania.gpstrackergatefree.location.GPSStartService;
import com.selrania.gpstrackergatefree.utilities.ConnectivityChecker;
import com.selrania.gpstrackergatefree.utilities.DateUnitConverter;
import com.selrania.gpstrackergatefree.utilities.Logger;

import java.util.Locale;

@SuppressLint("DefaultLocale")
public class SMSReceiver extends BroadcastReceiver {

	final SmsManager smsManager = SmsManager.getDefault();
	String smsBody;
	String logTag="SMSReceiver";
	/**
	 * Holds the keyword from the last successful matchCommand; a failed match leaves the previous
	 * value, but handleCommand only runs after a match.
	 */
	String command = "";
	
	/**
	 * Tests an upper-cased copy against START, STOP, SEND, CONF in that order, so matching ignores
	 * case and the keyword may sit anywhere in the text; with two keywords the earlier one in this
	 * order wins, e.g. "gpstrackergate,stop gpstrackergate,start" yields START.
	 */
	private Boolean matchCommand(String message){
		Boolean match=false;
		if(message.toUpperCase(Locale.US).contains("GPSTRACKERGATE,START")){
			command ="START";
			match=true;
		}else if(message.toUpperCase(Locale.US).contains("GPSTRACKERGATE,STOP")){
			command ="STOP";
			match=true;
		}else if(message.toUpperCase(Locale.US).contains("GPSTRACKERGATE,SEND")){
			command ="SEND";
			match=true;
		}else if(message.toUpperCase(Locale.US).contains("GPSTRACKERGATE,CONF")){
			command ="CONF";
			match=true;
		}
		return match;
	}
	
	
	/**
	 * The comma count comes from the smsBody field while the version test uses the command
	 * parameter; handleCommand passes smsBody for both. A valid text has exactly four commas and a
	 * fifth section of "1", e.g. "GPSTRACKERGATE,START,x,1,1" counts 4 commas with array[4] "1"
	 * and returns "OK".
	 */
	private String validateCommandFormat(String command, Context context){
		String status = "";
		Integer commaCount = 0;
		for (int i = 0; i < smsBody.length(); i++){
		    if (smsBody.charAt(i) == ',')
		    	commaCount++;
		}
		
		// A text with fewer than five sections goes on to the section count, which rejects it.
		String[] array = command.split(",", -1);
		// The limit -1 keeps trailing empty sections, so "A,B,C,D," splits into five with an empty
		// fifth and is rejected as "Not a valid version".
		if (array.length < 5 || array[4].equals("1")){
			if (commaCount.equals(4)){
				status ="OK";
			}else{
				Logger.log(logTag, "Not valid command number of section is " +commaCount.toString(),context,  false);
				status ="Not valid command number of section is " +commaCount.toString();
			}
			
		}else{
			Logger.log(logTag, "Not a valid version",context, false);
			status ="Not a valid version";
		}
		
		return status;
	}
	
	/**
	 * Each branch validates smsBody, acts, and replies to phonenumber; a failed validation replies
	 * with the status text, and an exception while acting replies with its message. The interval
	 * comes from the "UpdateInterval" setting (default "180") and goes to GPSStartService as
	 * "minTimeMillis"; a non-numeric setting makes parseLong throw before any branch, which
	 * onReceive's catch logs without replying.
	 */
	private void handleCommand(String command,String phonenumber, Context context){
		 String message="";
		 DateUnitConverter dateConverter = new DateUnitConverter();
		 SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		 Long intervalFromSettings = Long.parseLong(sharedPref.getString("UpdateInterval", "180"));
		 
		
		
		
		Logger.log(logTag, "SMS command recived " + command, context, false);
		if(command.equals("START")){
			
			Logger.log(logTag, "Incomming start SMS with data " + smsBody, context, false);
			final SmsManager smsManager=SmsManager.getDefault();
			String smsFormatvalidation	 = validateCommandFormat(smsBody, context);
			if(smsFormatvalidation=="OK"){
				try {
					Intent GPSStartIntent = new Intent(context, GPSStartService.class);
					String array[] = smsBody.split(",");
					GPSStartIntent.putExtra("minTimeMillis", intervalFromSettings);
					context.startService(GPSStartIntent);
					// The fourth section (index 3) equal to "1" requests a confirmation reply; any
					// other value sends nothing on success.
					if(array[3].equals("1")){
						 Logger.log(logTag, "SMS sent to phone number " +phonenumber, context, false);
						 smsManager.sendTextMessage(phonenumber, null, "SMS from GPSTrackerGate, GPSTrackerGate started successfully", null, null);
					}
				} catch (Exception e) {
					Logger.log(logTag, "SMS with exception message " + e.getMessage() + " sent to number " + phonenumber, context, true);
					smsManager.sendTextMessage(phonenumber, null, "SMS from GPSTrackerGate "+e.getMessage(), null, null);
				}	
			}else{
				smsManager.sendTextMessage(phonenumber, null, "SMS from GPSTrackerGate "+smsFormatvalidation, null, null);
			}
		}else if(command.equals("STOP")){
			
			Logger.log(logTag, "Incomming stop SMS with data " + smsBody, context, false);
			final SmsManager smsManager=SmsManager.getDefault();
			String smsFormatvalidation = validateCommandFormat(smsBody, context);
			if(smsFormatvalidation=="OK"){
				try {
					Intent GPSStartIntent = new Intent(context, GPSStartService.class);
					String array[] = smsBody.split(",");
					GPSStartIntent.putExtra("minTimeMillis", intervalFromSettings);
					// The start delivers the interval extra, and the same intent is then used to
					// stop the service.
					context.startService(GPSStartIntent);
					context.stopService(GPSStartIntent);
					if(array[3].equals("1")){
						 Logger.log(logTag, "SMS sent to phone number " +phonenumber, context, false);
						 smsManager.sendTextMessage(phonenumber, null, "SMS from GPSTrackerGate, GPSTrackerGate stopped successfully", null, null);
					}
				} catch (Exception e) {
					Logger.log(logTag, "SMS with exception message " + e.getMessage() + " sent to number " + phonenumber, context, false);
					smsManager.sendTextMessage(phonenumber, null, "SMS from GPSTrackerGate "+e.getMessage(), null, null);
				}	
			}else{
				smsManager.sendTextMessage(phonenumber, null, "SMS from GPSTrackerGate "+smsFormatvalidation, null, null);
			}
		}else if(command.equals("SEND")){
		
			Logger.log(logTag, "Incomming send SMS with data " + smsBody, context, false);
			final SmsManager smsManager=SmsManager.getDefault();
			String smsFormatvalidation = validateCommandFormat(smsBody, context);
			if(smsFormatvalidation=="OK"){
				try {
					LocationDatabase locationDb = new LocationDatabase(context);
					locationDb.openDatabase();
					Cursor cursor = locationDb.getLastLocation();
					cursor.moveToFirst();
			
					if (cursor != null){
						if (cursor.getCount() > 0)
						{
							// Columns 1 and 2 give latitude and longitude, and column 9 a numeric
							// time parsed as Long for formatting; a non-numeric value throws, and
							// the reply carries the exception message.
							message = (context.getString(R.string.latitude_)) + cursor.getString(1) + "\n";
							message = message + (context.getString(R.string.longitude_)) + cursor.getString(2) + "\n";
							message = message + (context.getString(R.string.date_)) + dateConverter.formatDateTime(Long.valueOf((cursor.getString(9))));
						}else{
							// With no stored location the localized fallback text is sent; SEND
							// always replies, with no confirmation flag.
							message = (context.getString(R.string.no_location_found_please_try_later));
						}
					}
					cursor.close();
					locationDb.closeDatabase();
						 
					Logger.log(logTag, "SMS with data " +message +" sent to phone number " +phonenumber, context, false);
					smsManager.sendTextMessage(phonenumber, null, message, null, null);
						 
				} catch (Exception e) {
					Logger.log(logTag, "SMS with exception message " + e.getMessage() + " sent to number " + phonenumber, context, true);
					smsManager.sendTextMessage(phonenumber, null, "SMS from GPSTrackerGate "+e.getMessage(), null, null);
				}	
			}else{
				smsManager.sendTextMessage(phonenumber, null, "SMS from GPSTrackerGate "+smsFormatvalidation, null, null);
			}

		}else if(command.equals("CONF")){
			
			Logger.log(logTag, "Incomming configuration SMS with data " + smsBody, context, false);
			final SmsManager smsManager=SmsManager.getDefault();
			// CONF has its own nine-section layout, so it uses validateConfigCommand instead of
			// validateCommandFormat.
			String smsFormatvalidation	 = validateConfigCommand(smsBody, context);
			if(smsFormatvalidation=="OK"){
				try {
					Intent GPSStartIntent = new Intent(context, GPSStartService.class);
					String array[] = smsBody.split(",");
					GPSStartIntent.putExtra("minTimeMillis", intervalFromSettings);
					// Stopping here and starting again after the commit means the restart happens
					// only once the new server settings are stored.
					context.startService(GPSStartIntent);
					context.stopService(GPSStartIntent);
					SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
					// The seventh section (index 6) "AS" turns autostart on; any other value that
					// passed isValidServiceCommand turns it off.
					if(array[6].equals("AS")){
						sharedPrefEditor.putBoolean("AutostartService", true);
					}else{
						sharedPrefEditor.putBoolean("AutostartService", false);
					}
					
					
					
					// Upload is always switched on. Sections 4 to 6 supply server, port and device
					// id, and trimming removes surrounding spaces, e.g. " 8080" stores "8080".
					sharedPrefEditor.putBoolean("UploadDataToGPSGate", true);
					sharedPrefEditor.putString("GPSGateServer", array[3].trim());
					sharedPrefEditor.putString("GPSGateServerPort", array[4].trim());
					sharedPrefEditor.putString("GPSGateServerdeviceId", array[5].trim());
					sharedPrefEditor.commit();
					
					GPSStartIntent.putExtra("minTimeMillis", intervalFromSettings);
					context.startService(GPSStartIntent);
					
					// The eighth section (index 7) equal to "1" requests the confirmation reply.
					if(array[7].equals("1")){
						 Logger.log(logTag, "SMS with data 'SMS from GPSTrackerGate, GPSTrackerGate configured successfully' sent to phone number " +phonenumber, context, false);
						 smsManager.sendTextMessage(phonenumber, null, "SMS from GPSTrackerGate, GPSTrackerGate configured successfully", null, null);
					}
				} catch (Exception e) {
					Logger.log(logTag, "SMS with exception message " + e.getMessage() + " sent to number " + phonenumber, context, true);
					smsManager.sendTextMessage(phonenumber, null, "SMS from GPSTrackerGate "+e.getMessage(), null, null);
				}	
			}else{
				smsManager.sendTextMessage(phonenumber, null, "SMS from GPSTrackerGate "+smsFormatvalidation, null, null);
			}
		}
	}
	
	/**
	 * Requires exactly eight commas, then runs checks in a fixed order, and the first failure sets
	 * the status: version "1" in the ninth section, a valid IMEI in the sixth, an IP or host name
	 * in the fourth, a port in the fifth and a service command in the seventh. Layout: keyword,
	 * code, server, port, id, service command, reply flag, version.
	 */
	private String validateConfigCommand(String command, Context context){
		String status = "";
		Integer commaCount = 0;
		for (int i = 0; i < smsBody.length(); i++){
		    if (smsBody.charAt(i) == ',')
		    	commaCount++;
		}
		
		
		if(commaCount.equals(8)){
			ConnectivityChecker connectionChecker = new ConnectivityChecker();
			// This split drops trailing empty sections, so a text ending in a comma can pass the
			// count with fewer than nine entries; array[8] then throws, and onReceive's catch logs
			// it.
			String[] array = command.split(",");
			if(array[8].equals("1")){
				if(connectionChecker.isValidImei(array[5], context)){
					if(connectionChecker.isValidIp(array[3])||connectionChecker.isValidHostName(array[3])){
						if(connectionChecker.isValidPort(array[4])){
							if(connectionChecker.isValidServiceCommand(array[6])){
								status = "OK";
							}else{
									Logger.log(logTag, "Not a valid service command",context, false);	
									status = "Not a valid service command";
							}
						}else{
							Logger.log(logTag, "Not a valid port",context, false);
							status = "Not a valid port";
						}
					}else{
						Logger.log(logTag, "Not a valid IP or DNS name",context, false);
						status = "Not a valid IP or DNS name";
					}
				}else{
					Logger.log(logTag, "Not valid IMEI",context, false);
					status = "Not valid IMEI";
				}
			}else{
				Logger.log(logTag, "Not a valid version",context, false);
				status = "Not a valid version";
			}
		}else{
			Logger.log(logTag, "Not valid command number of section is " +commaCount.toString(), context, false);
			status="Not valid command number of section is " +commaCount.toString();
		}
		return status;
	}
	
	/**
	 * Nothing is obeyed unless "EnableSMSControl" is true. With no code set, the sender must equal
	 * "SMSFrom" exactly. With a code set, the body must contain it, and if "SMSFrom" is also set
	 * the sender must match too. Each PDU is handled as its own message and overwrites smsBody and
	 * command. Any exception, including those from handleCommand, is logged and skips the
	 * remaining PDUs.
	 */
	@Override
	public void onReceive(Context context, final Intent intent) {
		
		Bundle bundle = intent.getExtras();
		try {

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			String phoneNumberFromSettings =sharedPref.getString("SMSFrom", "");
			Boolean enableSMSControll = sharedPref.getBoolean("EnableSMSControl", false);
			String smsCode = sharedPref.getString("SMSCode", "");
			
			if (enableSMSControll){
				if (bundle != null)
				{

					// The "pdus" extra holds the raw PDU byte arrays of the delivered message.
					final Object[] pdus = (Object[]) bundle.get("pdus");
				
					for (int i = 0; i < pdus.length; i++)
					{

						SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdus[i]);
						String phoneNumber = sms.getDisplayOriginatingAddress();
						smsBody = sms.getDisplayMessageBody();
							
						
						
						if(matchCommand(smsBody)){
						//Check if code for sms control is set	
							if(smsCode.matches("")){	
								Logger.log(logTag, "no SMS code requiered", context, false);
								
								// With neither a code nor a sender number set, no text is obeyed.
								if(phoneNumberFromSettings.matches("")){
									Logger.log(logTag, "Incomming SMS refused, no SMS code or phone number set " +phoneNumber, context, false);
								}else{
									// Plain string equality, so the same number written with and
									// without a country prefix does not match.
									if(phoneNumber.equals(phoneNumberFromSettings)){
										Logger.log(logTag, "Incomming SMS with number "+phoneNumber + " match settings number " + phoneNumberFromSettings, context, false);
										this.handleCommand(this.command, phoneNumber, context);
									
									}else{
										Logger.log(logTag, "SMS sender phone number do not match settings number",context,false);
										
									}
								}
								
							}else{
								Logger.log(logTag, "validate that code exist in message", context, false);
								// The code is accepted anywhere in the text, in any letter case.
								if(smsBody.toUpperCase(Locale.US).contains(smsCode.toUpperCase(Locale.US))){
									if(phoneNumberFromSettings.matches("")){
										Logger.log(logTag, "Incomming SMS accepted " +phoneNumber, context, false);
										this.handleCommand(this.command, phoneNumber, context);
									}else{
										if(phoneNumber.equals(phoneNumberFromSettings)){
											Logger.log(logTag, "Incomming SMS with number "+phoneNumber + " match settings number " + phoneNumberFromSettings, context, false);
											this.handleCommand(this.command, phoneNumber, context);
										
										}else{
											Logger.log(logTag, "SMS sender phone number do not match settings number",context,false);
											
										}
									}
								}
							}
						} 	
					}
				}
			}
		
		} catch (Exception e) {
			Logger.log(logTag, "Exception smsReceiver " + e.getMessage(), context, true);
		}
	}

}
