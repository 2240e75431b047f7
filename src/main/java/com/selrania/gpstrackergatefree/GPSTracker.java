/*
 * Takes a one-time location reading when constructed. It asks LocationManager which of the GPS and
 * network providers are enabled, registers itself for updates on GPS (or on network when GPS is
 * off), and copies that provider's last known fix into the latitude, longitude, altitude, speed,
 * accuracy and provider fields. canGetLocation tells callers whether either provider was on, so
 * they can call showSettingsAlert; stopUsingGPS unregisters the listener afterwards. The
 * LocationListener callbacks have empty bodies, so the fields change only when getLocation runs
 * again, while onGpsStatusChanged keeps a satellite count in satellites.
 */
package com.selrania.gpstrackergatefree;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import java.util.Iterator;

/***************************************************************************************************
 * GPSTracker Class
 * Non UI Class<br><br>
 * In:<BR>
 * Main Activity<br>
 * <br><br>
 * Out:<br>
 * None<BR>
 * ***********************************************************************************************/
public class GPSTracker extends Service implements LocationListener, GpsStatus.Listener {

    /**Context*/
    private final Context context;
    /**Location Manager*/
    protected LocationManager locationManager;
    /**Current Location*/
    Location location;
    /**latitude*/
    double latitude;
    /**longitude*/
    double longitude;
    /**altitude*/
    double altitude;
    /**Speed*/
    double speed;
    /**accuracy*/
    double accuracy;
    /**Provider*/
    String provider;
    /**tag String*/
    String tag = "GPSTracker";

    /**GPS Enabled*/
    boolean gpsEnabled = false;
    /**Network Enabled*/
    boolean networkEnabled = false;
    /**Can get location*/
    boolean canGetLocation = false;
    /**Nr of satelites*/
    int satellites = 0;
	
	/*** 
	 * Construct of the Class
	 * @param context
	 */
	public GPSTracker(Context context) {
		this.context = context;
        // Runs the lookup at once, so the fields and canGetLocation are already set when the
        // constructor returns.
        getLocation();
	}

	/***
	 * Requests location updates from the GPS or network provider and returns the last known location
	 */
	public Location getLocation() {
        try {
            locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);

            this.gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            this.networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off nothing is requested, canGetLocation keeps its false
            // default, and the method returns location unchanged, which is null on the first call.
            if (!gpsEnabled && !networkEnabled) {

            } else {
                this.canGetLocation = true;

                // Fist use GPS and LastKnownLocation to retrieve location

                    if (gpsEnabled){
                        // GPS is queried only while no location is held; on a later call after a
                        // fix, this branch is skipped and the cached Location is returned as is.
                        if (location == null){
                            // Asks for updates at most every 30000 ms and after at least 30 m of
                            // movement, with this object as the listener.
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,30000, 30, this);
                            if (locationManager != null) {
                                // The provider may have no cached fix, in which case location is
                                // null and the numeric fields keep their old values, 0 on first
                                // use.
                                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                if (location != null){
                                    latitude = location.getLatitude();
                                    longitude = location.getLongitude();
                                    altitude = location.getAltitude();
                                    // getSpeed gives metres per second as a float, widened here to
                                    // double.
                                    speed = location.getSpeed();
                                    accuracy = location.getAccuracy();
                                    provider =  location.getProvider();
                                }
                            }
                        }
                    }

                    // If not possible to get with GPS use Network and LastKnownLocation to rerieve location
                    if (!gpsEnabled && networkEnabled){
                        // Reached only when GPS is off and network is on; this branch has no
                        // location == null test, so each call reads the network's last fix again.
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,30000, 30, this);
                        if (locationManager != null) {
                            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (location != null){
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                                altitude = location.getAltitude();
                                speed = location.getSpeed();
                                accuracy = location.getAccuracy();
                                provider =  location.getProvider();
                            }
                        }
                    }
            }

        } catch (Exception e) {
            // Any failure, such as a SecurityException when location permission is missing, is
            // printed and the method still returns the current location field.
            e.printStackTrace();

        }

		return location;
	}


    public void showSettingsAlert(Context ctx) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        alertDialog.setTitle(R.string.gps_is_settings);
        alertDialog.setMessage(R.string.gps_is_not_enabled_do_you_want_to_go_to_settings_menu_);
        alertDialog.setPositiveButton(R.string.settings, new OpenLocationSettingsListener(this, ctx));
        alertDialog.setNegativeButton(R.string.cancel,  new DialogCancelListener(this));
        alertDialog.show();
    }

	public void stopUsingGPS(){
		if(locationManager != null){
			// Unregisters this listener from every provider it was registered with, ending the
			// updates requested in getLocation.
			locationManager.removeUpdates(GPSTracker.this);
		}		
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; the object is used by direct construction.
		return null;
	}

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }


    @Override
    public void onGpsStatusChanged(int event) {
        // Shows a toast for every GPS status event, whatever its type.
        Toast.makeText(this.getBaseContext(), "onGpsStatusChanged", Toast.LENGTH_SHORT).show();
        switch (event) {
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:

                // Passing null makes the manager allocate a new GpsStatus holding the current
                // snapshot.
                GpsStatus status = locationManager.getGpsStatus(null);
                int maxSatellites = status.getMaxSatellites();
                Iterator<GpsSatellite> it = status.getSatellites().iterator();
                int count = 0;

                // Counts the satellites in the snapshot, bounded by getMaxSatellites; for example,
                // with 10 satellites listed and a maximum of 32, the loop stops on hasNext after
                // 10 and count is 10.
                while (it.hasNext() && count <= maxSatellites) {
                    it.next();
                    count++;
                }
                // Only satellite-status events update the count; other event types just show the
                // toast.
                satellites = count;
                break;
        }
    }

}
