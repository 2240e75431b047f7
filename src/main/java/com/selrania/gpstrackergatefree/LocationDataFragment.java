/*
 * Shows the stored location data as one summary row per day and lets the user delete it or upload
 * it to a GPSGate server. onCreateView binds the views, and the click listeners of its three
 * buttons call back into the show*Dialog methods. Each dialog's confirm listener changes the data
 * through LocationDatabase and then calls refreshList. SendLocationsTask reads the unsent rows in
 * the background, reports each one through UdpReporter and moves progressBar. The view, locations
 * and adapter fields are set only in onCreateView, so the dialog and refresh methods assume it has
 * already run.
 */
package com.selrania.gpstrackergatefree;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.selrania.gpstrackergatefree.udp.UdpReporter;
import com.selrania.gpstrackergatefree.database.LocationDatabase;
import com.selrania.gpstrackergatefree.utilities.DateUnitConverter;
import com.selrania.gpstrackergatefree.utilities.Logger;
import com.selrania.gpstrackergatefree.wifi.WifiReceiver;

import java.util.ArrayList;

@SuppressLint("SimpleDateFormat")
public class LocationDataFragment extends Fragment {
	/**
	 * Shared with ConfirmDeleteOlderListener, which uses it to turn the day count into the same
	 * kind of cutoff that loadLocations uses.
	 */
	DateUnitConverter dateUtils=new DateUnitConverter();
	/**
	 * Used by ConfirmSendLocationsListener to count the unsent locations before it starts an
	 * upload.
	 */
	WifiReceiver wifiReceiver=new WifiReceiver();
	/**
	 * Items of type LocationSummary behind the adapter. refreshList clears this list and then
	 * replaces it with a new one.
	 */
	ArrayList locations;
	ListView locationList;
	/**
	 * Shows upload progress from 0 to 100. It is reset to 0 when a send starts and when it ends.
	 */
	ProgressBar progressBar;
	LocationDataAdapter adapter;
	String tag = "LocationDataFragment";
	
	/**
	 * Builds one LocationSummary per day row, limited by DataNrDays (default "3"). Each field
	 * holds a localized label followed by the raw column text. A null cursor gives an empty list.
	 */
	private ArrayList loadLocations(){
		ArrayList locations = new ArrayList();
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		final LocationDatabase locationDatabase = new LocationDatabase(getActivity());
        locationDatabase.openDatabase();
		String defSize="3";
		String defDays=sharedPreferences.getString("DataNrDays",defSize);

		// A minus sign is put in front of the day count, so "3" parses to -3 before it reaches
		// daysFromNow. A non-numeric setting throws NumberFormatException.
		Cursor cursor = locationDatabase.getDailySummaries(dateUtils.daysFromNow(Integer.valueOf("-"+defDays)));

		if (cursor!=null) {
			 cursor.moveToFirst();

			 // The loop runs getCount times, starting from the first row and stepping with
			 // moveToNext after each item.
			 for (int i = 0; i < cursor.getCount(); i++) {
				LocationSummary location = new LocationSummary();
				//date=0, total=1, sent=2, not sent=3
				location.setDate(dateUtils.formatDate(cursor.getString(0)));
				location.setTotal(getActivity().getString(R.string.number_of_positions_)+cursor.getString(1));
				location.setSent(getActivity().getString(R.string.positions_sent_to_server_)+cursor.getString(2));
				location.setNotSent(getActivity().getString(R.string.positions_not_sent_to_server)+cursor.getString(3));
				locations.add(location);
				cursor.moveToNext();
			 }
             
			cursor.close();
	        locationDatabase.closeDatabase();
		}
		
		return locations;
	}
	
	//Show dialog for passcode
	public void showPasscodeDialog()
	{

		// Prompt shown by DeleteAllClickListener when a PassCode is stored.
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.settings_code);
		builder.setMessage(R.string.fill_in_settings_code);
		builder.setIcon(R.drawable.ic_code);
		// Use an EditText view to get user input.
		final EditText input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		builder.setView(input);
		// The OK listener gets the EditText itself, not its text, so it reads the value present
		// when OK is pressed.
		builder.setPositiveButton(R.string.ok, new DeleteAllPassCodeListener(this,input));
		builder.setNegativeButton(R.string.cancel, new CancelPasscodeListener(this));
		// Force virtual keyboard to appear
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			// The keyboard is toggled here before the dialog opens, and CancelPasscodeListener
			// toggles it again on cancel.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		builder.show();
	}
	
	//Show dialog for delete older data
		public void showDeleteOlderDialog()
		{
			SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
			
			String defaultSize = "3";
			String days=sharedPreferences.getString("DataNrDays", defaultSize);

			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			String txt ="";
			// Only the exact string "1" takes the singular suffix; "7", for example, is followed
			// by the _days string.
			if(days.equals("1")){ 
				txt = days+getActivity().getString(R.string._day);
			}
			else
			{
				txt = days+getActivity().getString(R.string._days);
			}
			builder.setTitle(getString(R.string.confirm_delete_location_data_older_than_)+txt);
			builder.setMessage(getString(R.string.are_you_sure_you_want_to_delete_older_location_data_than_)+txt);
			builder.setIcon(R.drawable.ic_remove);
			builder.setPositiveButton(R.string.yes, new ConfirmDeleteOlderListener(this));
			builder.setNegativeButton(R.string.no, new CancelDeleteOlderListener(this));

			builder.show();
		}
		
	//Show dialog for delete all
	public void showDeleteAllDialog()
	{
			
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.confirm_delete_location_data);
		builder.setMessage(R.string.are_you_sure_you_want_delete_local_location_data);
		builder.setIcon(R.drawable.ic_remove);
		builder.setPositiveButton(R.string.yes, new ConfirmDeleteAllListener(this));
		builder.setNegativeButton(R.string.no, new CancelDeleteAllListener(this));

		builder.show();
	}
	
	//Show dialog for sending locations to server
		public void showSendDialog()
		{
				
			// The Yes button leads to ConfirmSendLocationsListener, which checks the upload
			// setting and the unsent count before it starts SendLocationsTask.
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.are_you_sure_you_want_to_send_locations_to_server);
			builder.setMessage(R.string.are_you_sure_you_want_to_send_locations_to_server_will_use_any_connected_network_);
			builder.setIcon(R.drawable.ic_help);
			builder.setPositiveButton(R.string.yes, new ConfirmSendLocationsListener(this));
			builder.setNegativeButton(R.string.no, new CancelSendLocationsListener(this));

			builder.show();
		}
	
	//Refresh the list
		public void refreshList()
		{
			// Clears and detaches the old list, then loads a new one and attaches a new adapter.
			// If onCreateView has not set locations and locationList, this throws
			// NullPointerException.
			locations.clear();
			locationList.setAdapter(null);
			
			locations = loadLocations();
			adapter = new LocationDataAdapter(getActivity(), locations);
			locationList.setAdapter(adapter);
		}
		
	public class SendLocationsTask extends AsyncTask<Void, Integer, String> {
		  @Override
		  protected String doInBackground(Void... params) {
			  // The same Location object is reused for every row, and each pass overwrites every
			  // field it sets before reporting.
			  Location l = new Location("");
			  
			  SharedPreferences sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
			  // When the server or device id setting is missing, an empty string is used.
			  String server = sharedPreferences.getString("GPSGateServer","");
			  Logger.log(tag,"Server address "+server,getActivity(),false);
			  
			  // The port is stored as a string; unset, it is the settings' default 30175, and a
			  // non-numeric value throws before anything is sent.
			  Integer serverport = Integer.parseInt(sharedPreferences.getString("GPSGateServerPort","30175"));
			  Logger.log(tag,"Server port "+Integer.toString(serverport),getActivity(),false);
			  
			  String deviceid = sharedPreferences.getString("GPSGateServerdeviceId","");
			  Logger.log(tag,"Device id "+deviceid,getActivity(),false);
			  
			  // instance of UDP reporter
				UdpReporter reporter = new UdpReporter();
			  
			  final LocationDatabase locationDatabase = new LocationDatabase(getActivity());
		      locationDatabase.openDatabase();
				// Columns read below: 0 row id, 1 latitude, 2 longitude, 3 accuracy, 4 altitude, 5
				// bearing, 6 speed and 9 time, plus 18 and 20 passed on as batt and act. All are
				// read as text and then parsed.
				Cursor unsentCursor = locationDatabase.getUnsentLocations();
				if(unsentCursor!=null)
				{
					unsentCursor.moveToFirst();
					Double tot = Double.valueOf(unsentCursor.getCount());
					// Each row adds 100/count percent. With 4 rows, max is 25.0 and the values
					// published are 25, 50, 75 and 100. With no rows this gives Infinity, but the
					// loop never runs.
					Double max = (100.0/tot);
					Double val = max;
					for (int i = 0; i < unsentCursor.getCount(); i++)
					{
						String locationRowId  = unsentCursor.getString(0);
						l.setLatitude(Double.valueOf(unsentCursor.getString(1)));      
						l.setLongitude(Double.valueOf(unsentCursor.getString(2)));      
						l.setAccuracy(Float.valueOf(unsentCursor.getString(3)));  		
						l.setAltitude(Double.valueOf(unsentCursor.getString(4))); 			
						l.setBearing(Float.valueOf(unsentCursor.getString(5)));    			
						l.setSpeed(Float.valueOf(unsentCursor.getString(6)));  	
						l.setTime(Long.valueOf(unsentCursor.getString(9)));  
						String batt =unsentCursor.getString(18);
						String act = unsentCursor.getString(20);
						// If reporting one row fails, the error is logged and the loop carries on,
						// still publishing progress for that row.
						try {
							// GPS position
							Logger.log(tag,"Send location to GPSGate server",getActivity(),true);
							reporter.reportLocation(l, server, serverport, deviceid, locationRowId, batt, act, getActivity());
							
						} catch (Exception e) {
							Logger.log(tag,"Exeption "+e.getMessage(),getActivity(),true);
							e.printStackTrace();
						}
						publishProgress(Integer.valueOf(val.intValue()));
					    val+=max;
						unsentCursor.moveToNext();
					}
				}
			  unsentCursor.close();
			  locationDatabase.closeDatabase();
			    
			return null;
		  }

		  @Override
		  protected void onPostExecute(String result) {
			  progressBar.setProgress(0);
		  }

		  @Override
		  protected void onProgressUpdate(Integer... values) {
		    // Runs on the UI thread with each percentage published by doInBackground.
		    progressBar.setProgress(values[0].intValue());
		  }
		}

    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View rootView = inflater.inflate(
                R.layout.activity_main_locationdata, null);
		  Button btnClearLocations = (Button)rootView.findViewById(R.id.btn_DelAll);
		  Button btnSendLocations = (Button)rootView.findViewById(R.id.btn_SendPosToServer);
		  Button btnDeleteOlder = (Button)rootView.findViewById(R.id.btn_DeleteOlderThan);
	      progressBar = (ProgressBar)rootView.findViewById(R.id.pgbar);
	      locationList = (ListView)rootView.findViewById(R.id.lvDevices);
	      
	      // The first load happens here, so locations and locationList exist before any button or
	      // refreshList can use them.
	      locations = loadLocations();
	      
	      adapter = new LocationDataAdapter(getActivity(), locations);
	      locationList.setAdapter(adapter);
	      
	      // Each listener holds this fragment and calls back into it to open the matching dialog.
	      btnClearLocations.setOnClickListener(new DeleteAllClickListener(this));
	      btnDeleteOlder.setOnClickListener(new DeleteOlderClickListener(this));
	      btnSendLocations.setOnClickListener(new SendLocationsClickListener(this));
        
       return rootView;
    }

}
