package com.selrania.gpstrackergatefree.location;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.selrania.gpstrackergatefree.R;
import com.selrania.gpstrackergatefree.database.LocationDatabase;
import com.selrania.gpstrackergatefree.database.LocationGPSDBReceiver;
import com.selrania.gpstrackergatefree.motion.ActivityRecognitionScanner;
import com.selrania.gpstrackergatefree.udp.UdpReporter;
import com.selrania.gpstrackergatefree.utilities.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This starts and stops GPS Tracking
 */
@SuppressLint("SimpleDateFormat")
public class GPSStartService extends Service implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener  
{
	private String logTag = this.getClass().getSimpleName();
    private LocationClient locationClient;
	private LocationRequest locationRequest;
	private PowerManager.WakeLock wakeLock;
    String lastInsertedId;
    ActivityRecognitionScanner motionTracker = new ActivityRecognitionScanner(this);
    private AlarmManager cleanupAlarm = null;
    private PendingIntent cleanupIntent = null;
    private AlarmManager sendAlarm = null;
    private PendingIntent sendIntent = null;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The service is starting, due to a call to startService()
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
		super.onStartCommand(intent, flags, startId);
		Boolean autostart = null;
		try
		{
            Log.d(logTag, "onStartCommand");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			
    		/* Load preferences */
    		autostart = prefs.getBoolean("AutostartService", false);
			Boolean UseMobileNetworkPosition = prefs.getBoolean("UseMobileNetworkPosition",false);
			long updateInterval = Long.parseLong(prefs.getString("UpdateInterval", "300"));
            long sendToServerInterval = Long.parseLong(prefs.getString("SendToServerInterval", "300"));

            //An update interval of 5 seconds is requested as 6 seconds with a fastest interval of 5 seconds
            if(updateInterval==5)
            {
            	updateInterval=6;
            }
			
			/* Check that Google Play services are available */
            int GooglePlayServicesStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            // connect() only starts the connection. Location updates are requested later in
            // onConnected, which uses the locationRequest built below. That request must therefore
            // be filled in before this method returns.
            if(GooglePlayServicesStatusCode==ConnectionResult.SUCCESS)
        	{
				// A repeated start lets go of the client of the previous one first
				releaseLocationClient();
				locationClient = new LocationClient(this,this,this);
				locationClient.connect();
			}
			else
			{
				
				Logger.log(logTag,"Google Play Service Error " + GooglePlayServicesStatusCode, this, true);
			}
			locationRequest = LocationRequest.create();
			
			/* Load location request into request */
			locationRequest.setInterval(updateInterval*1000);
			//Fastest interval is one second less than the interval
			locationRequest.setFastestInterval((updateInterval*1000)-1000);
			// The network setting trades accuracy for power.
			if(UseMobileNetworkPosition)
	    	{
		        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
	    	}
	    	else
	    	{
	    		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	    	} 
           	//Schedule when sending to server should be done
           	if(sendToServerInterval>1)
        	{
           		sendAlarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
    			Intent sendIntentToSchedule = new Intent(this, SendToServerTimer.class);
    			// Request code 1 keeps this PendingIntent separate from the cleanup one (code 2).
    			// onDestroy cancels it through the stored sendIntent.
    			sendIntent = PendingIntent.getBroadcast(this, 1, sendIntentToSchedule, 0);
    			// With the default 300 the first broadcast fires 300 s after start and then
    			// repeats every 300000 ms. ELAPSED_REALTIME_WAKEUP wakes the device for it.
    			sendAlarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime() + (sendToServerInterval*1000), (sendToServerInterval*1000),sendIntent);
    			Logger.log(logTag,"Schedule send to server job", this, false);
        	}
			//Schedule database cleanup after 1 minute and then every 10 hours
            cleanupAlarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		    Intent cleanupInvertIntent = new Intent(this, LocationGPSDBReceiver.class);
		    cleanupIntent = PendingIntent.getBroadcast(this, 2, cleanupInvertIntent, 0);
		    // First run is 60000 ms after start, then every 10*60*60*1000 = 36000000 ms (10 h).
		    // That product still fits in an int.
		    cleanupAlarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime() + 60000,10*60*60 *1000,cleanupIntent);
		    Logger.log(logTag,"Schedule cleaning job", this, false);
		    
		    /* Start motion tracking */
		    motionTracker.startScan();
		    
		    /* Set this service as a wake lock so it does not shutdown when phone is going to sleep */
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// A partial lock keeps the CPU running while the screen is off. It is released in
			// onDestroy, or here when a repeated start takes a new one.
			if(wakeLock!=null && wakeLock.isHeld())
			{
				wakeLock.release();
			}
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakelock");
			wakeLock.acquire();
		}
		catch(Exception ex)
		{
			Logger.log(logTag,"Exeption " + ex.getMessage(), this, true);
		}

        // START_STICKY lets the system restart the service after killing it, but only when
        // autostart is enabled.
        return autostart ? START_STICKY : START_NOT_STICKY;
    }
    /**
     * The service is ending due to a call to stopService()
     * or stopSelf()
     */
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	/* Unregister alarms when service is unloading */
    	try
		{
    		Log.d(logTag,"ondestroy");

            cleanupAlarm.cancel(cleanupIntent);
            Logger.log(logTag,"Cancel schedule job for location updates and db maintenance", this, false);
    	
	    	/* Cancel alarm for sending positions to server */
            if(sendAlarm!=null)
        	{
                sendAlarm.cancel(sendIntent);
                Logger.log(logTag,"Cancel schedule job sending positions to server", this, false);
        	}
            
        	/* Release GPS Updater */
    		releaseLocationClient();
    		
    		motionTracker.stopScan();

	    	//Release locks
			wakeLock.release();
            locationClient = null;
    		locationRequest = null;
    		cleanupAlarm = null;
    		motionTracker = null;
		}
		catch(Exception ex)
		{
			Logger.log(logTag,"Exeption " + ex.getMessage(), this, true);
		}
    }

    
	/**
	 * Maps the stored activity type to a localized label. That label is written to the database
	 * and sent to the server as the activity.
	 */
	private static String getActivityLabel (Context mContext, int detectedActivityType) 
	{
	    String strActivityLabel = "";
	    switch (detectedActivityType) 
	        {
			case DetectedActivity.ON_BICYCLE:
			    strActivityLabel = mContext.getString(R.string.bicycle);
				break;
			case DetectedActivity.ON_FOOT:
				    strActivityLabel = mContext.getString(R.string.walking);
					break;
            case DetectedActivity.IN_VEHICLE:
                strActivityLabel = mContext.getString(R.string.vehicle);
                break;
			case DetectedActivity.STILL:
			    strActivityLabel = mContext.getString(R.string.still);
                break;
			case DetectedActivity.TILTING:
                strActivityLabel = mContext.getString(R.string.tilting);
                break;
			// 99 is the same stored type that LogWhenActivityNotConnected matches in
			// shouldLogActivity.
			case 99:
                strActivityLabel = mContext.getString(R.string.failed_to_send_to_server);
                break;
			default:
			    strActivityLabel = mContext.getString(R.string.unknown);
				break;
	        }
	    return strActivityLabel;
	}
    
    public class ServerUploadTask extends AsyncTask<Void, Void, String>
	{
		Context context;

		public ServerUploadTask(Context context) 
		{
			this.context = context;
		}

		@Override
		protected String doInBackground(Void... params) 
		{
			//Get all variables that is needed for sending info to server
			Location loc = new Location("");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String GPSGateServer = prefs.getString("GPSGateServer", "");
			Logger.log(logTag, "Server address " + GPSGateServer, context, false);
			// The port must be stored as a number. Unset, it is the settings' default 30175.
			Integer port = Integer.parseInt(prefs.getString("GPSGateServerPort", "30175"));
			Logger.log(logTag, "Server port " + Integer.toString(port), context, false);
			String deviceid = prefs.getString("GPSGateServerdeviceId", "");
			Logger.log(logTag, "Device id " + deviceid, context, false);

			//Read the unsent locations from the database
			UdpReporter client = new UdpReporter();
			LocationDatabase ld = new LocationDatabase(context);
			ld.openDatabase();
			Cursor c  = ld.getUnsentLocations();
			if (c != null) 
			{
				c.moveToFirst();
			}
			for (int i = 0; i < c.getCount(); i++) 
			{
				String ID = c.getString(0);
				// Values come back as strings by column index and must match the order used in
				// saveLocation's insert.
				loc.setLatitude(Double.valueOf(c.getString(1)));
				loc.setLongitude(Double.valueOf(c.getString(2)));
				loc.setAccuracy(Float.valueOf(c.getString(3)));
				loc.setAltitude(Double.valueOf(c.getString(4)));
				loc.setBearing(Float.valueOf(c.getString(5)));
				loc.setSpeed(Float.valueOf(c.getString(6)));
				loc.setTime(Long.valueOf(c.getString(9)));
                String BatteryLevel = c.getString(18);
                String ActivityLevel = c.getString(20);
				try
				{
					Logger.log(logTag, "Send location to GPSGate server", context, false);
					// A failed send is logged and the loop continues with the next row.
					client.reportLocation(loc, GPSGateServer, port, deviceid,ID,BatteryLevel,ActivityLevel, context);
				}
				catch (Exception ex) 
				{
					Logger.log(logTag, "Exeption " + ex.getMessage(), context, true);
					ex.printStackTrace();
				}
				c.moveToNext();
			}
			c.close();
			ld.closeDatabase();
			return null;
		}
	}


	/* Is the activity type set in preferences saved into database? */
	public Boolean shouldLogActivity()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		/* Settings */
		Boolean UseActivityBasedGPS = prefs.getBoolean("UseActivityBasedGPS",false);
		Boolean LogWhenActivityWalking = prefs.getBoolean("LogWhenActivityWalking",false);
        Boolean LogWhenActivityVehicle = prefs.getBoolean("LogWhenActivityVehicle",false);
        Boolean LogWhenActivityBicycle = prefs.getBoolean("LogWhenActivityBicycle",false);
        Boolean LogWhenActivityTilting = prefs.getBoolean("LogWhenActivityTilting",false);
		Boolean LogWhenActivityStill = prefs.getBoolean("LogWhenActivityStill",false);
		Boolean LogWhenActivityUnknown = prefs.getBoolean("LogWhenActivityUnknown",false);
		Boolean LogWhenActivityNotConnected = prefs.getBoolean("LogWhenActivityNotConnected",false);
		
		/* Get Activity type */
		SharedPreferences SPMotion = this.getSharedPreferences("Motion",Context.MODE_PRIVATE);
		// A missing stored type reads as 0.
		int detectedActivityType = SPMotion.getInt("ReturnInt", 0);
		// With UseActivityBasedGPS off every location passes. With it on, a location passes only
		// when the stored type matches one enabled LogWhenActivity setting.
		return UseActivityBasedGPS ? (LogWhenActivityWalking==true && detectedActivityType==DetectedActivity.ON_FOOT) ? true //walking
                :(LogWhenActivityVehicle==true && detectedActivityType==DetectedActivity.IN_VEHICLE) ? true //vehicle
				:(LogWhenActivityBicycle==true && detectedActivityType==DetectedActivity.ON_BICYCLE) ? true //bicycle
				:(LogWhenActivityTilting==true && detectedActivityType==DetectedActivity.TILTING) ? true //tilting
				:(LogWhenActivityStill==true && detectedActivityType==DetectedActivity.STILL) ? true //still
				:(LogWhenActivityUnknown==true && detectedActivityType==DetectedActivity.UNKNOWN) ? true //unknown
                :(LogWhenActivityNotConnected==true && detectedActivityType==99) ? true : false : true;
	}
	/**
     * Save location from onlocationchanged
	 * @param loc
	 */

	public void saveLocation(Location loc)
	{
		//Get all variables that is needed to insert into db
		//latitude/longitude/accuracy/altitude/bearing/speed/address/type/timestamp/date/timeSent/boolSent
		Double lat = loc.getLatitude();
		Double lng = loc.getLongitude();
		Double acc = (double) loc.getAccuracy();
		Double alt = loc.getAltitude();
		Double bea = (double) loc.getBearing();
		Double spd = (double) loc.getSpeed();
		// ti is the fix time. da and timeSent come from the device clock at the moment of saving.
		Long ti = loc.getTime();
		Date now =  new Date();
		String da = new SimpleDateFormat("yyyy-MM-dd").format(now);
		String timeSent = new SimpleDateFormat("HH:mm:ss").format(now);
		try 
		{
			String ca = String.valueOf(com.selrania.gpstrackergatefree.utilities.BatteryHelper.getBatteryPercent(this));
            int satellites = 0;
            try
            {
                // Extras may be missing or lack the key. Any failure leaves satellites at 0.
                satellites = loc.getExtras().getInt("satellites");
            }
            catch(Exception ex)
            {
                //dont care if it fail
            }

            SharedPreferences SPMotion = this.getSharedPreferences("Motion",Context.MODE_PRIVATE);
            int Prob = SPMotion.getInt("Prob", 0);
            int Type = SPMotion.getInt("ReturnInt", 0);
            String TypeName = getActivityLabel(this,Type);

			//Open database
			LocationDatabase ld = new LocationDatabase(this);
			ld.openDatabase();
			//Insert into location db
			ld.insertLocation(String.valueOf(lat), String.valueOf(lng), String.valueOf(acc),String.valueOf(alt),String.valueOf(bea),String.valueOf(spd),"","GPS",String.valueOf(ti),da,timeSent,"No","","No","","No","",ca,String.valueOf(satellites),TypeName,String.valueOf(Prob));
			Logger.log(logTag,"Location is inserted into DB", this, false);
			//Save position of last inserted record if try to send
			lastInsertedId = ld.getMaxLocationId();
			Logger.log(logTag,"Latest inserted primary key id is " + lastInsertedId, this, false);
			ld.closeDatabase();
		} 
		catch (Exception ex)
		{
			Logger.log(logTag,"Exeption " + ex.getMessage(), this, true);
		} 
	}
    
	/**
     * Received latest location
     */
    
	@Override
	public void onLocationChanged(Location loc) 
	{
		if(loc != null)
		{
		if(shouldLogActivity())
		{
			Log.i(logTag, "onHandleIntent " + loc.getLatitude() + "," + loc.getLongitude());
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			Boolean UploadDataToGPSGate = prefs.getBoolean("UploadDataToGPSGate",false);
            Boolean DoNotLogOnBattery = prefs.getBoolean("DoNotLogOnBattery",false);
			Boolean UploadDataToGPSGateOnWiFi = prefs.getBoolean("UploadDataToGPSGateOnWiFi",false);
			// Both thresholds are stored as whole numbers of meters in strings. Each defaults to
			// 200.
			float accuracy = Long.parseLong(prefs.getString("Accuracy", "200"));
			float distanceFromPreviousLocation  = Long.parseLong(prefs.getString("LocationDiff", "200"));
			String OnlyWhenOnWiFiName = prefs.getString("OnlyWhenOnWiFiName", "");

            //Read whether the device is connected to power
            SharedPreferences prefsPower = this.getSharedPreferences("pref", MODE_PRIVATE);
            // Any value other than "No" counts as connected to power.
            String ConnectedToPower = prefsPower.getString("ConnectedToPower", "No");

			try
			{
	        	//Check if we only should save position when device has been on power
                Logger.log(logTag, "Received a new location " + loc.toString(), this, false);

                // The cheap checks (power, then accuracy) run before isFarFromPrevious, which
                // opens the database.
                if(DoNotLogOnBattery && ConnectedToPower.equals("No"))
	        	{
                    //We should not log datapoint when device is disconnected from power
                    Logger.log(logTag, "Do not save positions when not connected to power" ,this, false);
	        	}
	        	else if(loc !=null)
	        	{
	        		//Check if position accuracy is within the configured limit
	        		if(loc.hasAccuracy()&&loc.getAccuracy()<=accuracy)
	        		{
	        			Logger.log(logTag, "Location has better accuracy than value " + accuracy + " meters", this, false);
	        			//Check if location has been moved log point to database
	        			if(isFarFromPrevious(loc,distanceFromPreviousLocation))
	        			{
	        				Logger.log(logTag, "Location is more than " + distanceFromPreviousLocation + " meters from previous location save to db",this, false);
	        				saveLocation(loc);
	        				// Immediate upload only when uploading is on, not only on Wi-Fi, and the
	        				// send interval is exactly 1. No alarm is scheduled in that case.
	        				if(UploadDataToGPSGate && !UploadDataToGPSGateOnWiFi && Long.parseLong(prefs.getString("SendToServerInterval", "300"))==1)
	        				{
	        				ServerUploadTask client = new ServerUploadTask(GPSStartService.this);
	        				client.execute();
	        				}
	        			}
	        			else
	        			{
	        				Logger.log(logTag, "Location is less than " + distanceFromPreviousLocation + " meters from previous location do not save location",this, false);
	        			}
	        		}
	        		else
	        		{
	        			Logger.log(logTag, "Position has not accuracy required",this, false);
					}

	        	}
    		}
	    	catch(Exception ex)
	    	{
	    		Logger.log(logTag,"Exeption " + ex.getMessage(), this, true);
	    	}
		}
        else
        {
            Logger.log(logTag, "Do not log location due to incorect activity",this, false);
        }
		}
	}
		
	/**
	 * Compares against the last row stored in the database, not the last fix received. With a 200
	 * m threshold, a fix 199.9 m away is skipped and one exactly 200 m away is saved.
	 */
	public Boolean isFarFromPrevious(Location loc, float distanceFromPreviousLocation) 
	{
		Boolean shouldLog = false;
		// distanceBetween puts meters in index 0 and bearings in the remaining entries, so it
		// needs an array of at least one element.
		float[] distance = new float[3];
		Location prevLoc = new Location("");
		LocationDatabase ld = new LocationDatabase(this);
		ld.openDatabase();
		Cursor c = ld.getLastLocation();
		try 
		{
			if (c != null) 
			{
				c.moveToFirst();
				if(c.getCount()>0)
				{
					prevLoc.setLatitude(Double.valueOf(c.getString(1)));
					prevLoc.setLongitude(Double.valueOf(c.getString(2)));
					c.close();
					ld.closeDatabase();
					Location.distanceBetween(prevLoc.getLatitude(), prevLoc.getLongitude(), loc.getLatitude(),loc.getLongitude(), distance);
					Logger.log(logTag, "Distance between the two locations " + distance[0] + " meters", this, false);
					shouldLog = distance[0] >= distanceFromPreviousLocation;
				}
				else
				{
					c.close();
					ld.closeDatabase();
					// An empty table or a null cursor means there is nothing to compare with, so
					// the first location is always saved.
					shouldLog = true;
				}
			}
			else
			{
				ld.closeDatabase();
				shouldLog = true;
			}
		}
		catch(Exception ex)
		{
			Logger.log(logTag,"Exeption " + ex.getMessage(), this, true);
			// Any failure while reading or measuring skips saving this location.
			shouldLog = false;
		}
		return shouldLog;
	}

    /**
     * Stops the updates and disconnects the client, unless onDisconnected or a Play services error
     * left no client.
     */
    private void releaseLocationClient()
    {
    	if(locationClient!=null)
    	{
    		if(locationClient.isConnected())
    		{
    			locationClient.removeLocationUpdates(this);
    		}
    		locationClient.disconnect();
    	}
    }

    @Override
    public void onDisconnected()
    {
        // After this, onDestroy must not rely on locationClient being set.
        locationClient = null;
    	Log.i(logTag, "onDisconnected");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
    	Log.i(logTag, "onConnectionFailed");
    	
    }

    @Override
    public void onConnected(Bundle bundle) 
    {
    	locationClient.requestLocationUpdates(locationRequest, this);
    }
}
