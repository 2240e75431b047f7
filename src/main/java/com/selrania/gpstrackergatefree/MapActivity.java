/*
 * Map screen that draws stored location history on a Google map. onCreate reads the display
 * preferences and wires the layers button, the map-type button and the navigation drawer. It sets
 * up the map only when Google Play services are available; otherwise map stays null. The layers
 * popup clears the map and starts a MarkerLoadTask, which reads LocationDatabase rows on a worker
 * thread into the shared markers map and routePoints list. On the UI thread the task then adds the
 * markers and a red route line. Drawer items reopen MainActivity with a fragment number, and a
 * pass code dialog guards settings when a code is stored.
 */
package com.selrania.gpstrackergatefree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.selrania.gpstrackergatefree.database.LocationDatabase;
import com.selrania.gpstrackergatefree.utilities.DateUnitConverter;
import com.selrania.gpstrackergatefree.utilities.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MapActivity extends FragmentActivity implements GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMyLocationChangeListener {
	/**
	 * Assigned only in onCreate when Play services report SUCCESS. The layers and map-type menu
	 * listeners call it directly through this field.
	 */
	GoogleMap map;
	/**
	 * Keyed by the row's first column parsed as an integer, so a repeated id keeps only the last
	 * marker for it. Filled on the worker thread and read back in onPostExecute.
	 */
	@SuppressLint("UseSparseArrays") private HashMap<Integer,MarkerOptions> markers = new HashMap<Integer,MarkerOptions>(); 
	ArrayList<LatLng> routePoints;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private DrawerToggle drawerToggle;
	private String[] menuItemNames;
	String logTag = "MapActivity";
	String startDate;
	DateUnitConverter formatter = new DateUnitConverter();
	ProgressBar progressBar;
	/**
	 * Read once in onCreate. It chooses between a feet and a meters altitude in marker titles.
	 */
	Boolean useImperialUnits;
	int startYear, startMonth, startDay, endYear, endMonth, endDay;
	/**
	 * Held so MarkerLoadTask can open LocationDatabase from its background thread.
	 */
	Context context = this;
	/**
	 * Starts true. PassCodeDialogListener sets it to false after a wrong code, and
	 * onOptionsItemSelected returns it as its handled result.
	 */
	Boolean settingsAllowed = true;
	
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_map);
		Logger.log(logTag,"***MapActivity started***", this,false);
		final SharedPreferences mapPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		useImperialUnits = mapPreferences.getBoolean("UseImperialUnits",false);
		setTitle(mapPreferences.getString("BrandingAppName","GPSTrackerGate Free"));
		
		// Orientation is fixed from the EnableLandscape preference: landscape when it is true,
		// portrait otherwise.
		if (mapPreferences.getBoolean("EnableLandscape",false)) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	 
		} else {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);			
		}
		
		final Button layersButton = (Button) findViewById(R.id.btn_Layers);
		progressBar = (ProgressBar) findViewById(R.id.pgbar);
		layersButton.setOnClickListener(new LayersButtonListener(this));

		final Button mapTypeButton = (Button) findViewById(R.id.btn_MapType);
		mapTypeButton.setOnClickListener(new MapTypeButtonListener(this));
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow_9, GravityCompat.START);
		setupDrawer();
		// Created after setupDrawer and registered as the drawer listener so its open and close
		// callbacks run. onPostCreate and onConfigurationChanged then keep its indicator in step.
		drawerToggle = new DrawerToggle(this, drawerLayout);
		drawerLayout.setDrawerListener(drawerToggle);

		// Created once per activity. Every MarkerLoadTask run empties it first, so only the
		// points of the latest load stay in the list.
		routePoints = new ArrayList<LatLng>();
		
		// Any other result shows the Play services error dialog with request code 10, and the map
		// is left unset.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		if (resultCode != ConnectionResult.SUCCESS) {
			GooglePlayServicesUtil.getErrorDialog(resultCode, this, 10).show();
		} else {
			map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			// Turning the my-location layer on is what makes onMyLocationChange fire and recenter
			// the camera on each fix.
			map.setMyLocationEnabled(true);
			map.setOnMyLocationChangeListener(this);
			map.setOnMapClickListener(this);
			map.setOnMapLongClickListener(this);
			// Only the zoom is set here; the camera position then follows location fixes.
			map.moveCamera(CameraUpdateFactory.zoomTo(15.0F));

			Intent received = getIntent();	
			// Appending "" turns a missing Date extra into the text "null" instead of a null
			// reference.
			startDate = received.getStringExtra("Date") + "";
		}		
	}

	/**
	 * Builds the drawer list: a header, then one MenuItem per ns_menu_items entry, with string and
	 * drawable ids looked up by name. A name with no matching resource gives id 0. iconNames is
	 * indexed in step with menuItemNames, so a shorter icon array makes the loop throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private void setupDrawer() {
		MenuAdapter fragmentAdapter = new MenuAdapter(this);
		fragmentAdapter.addHeader(R.string.ns_menu_main_header);
		menuItemNames = getResources().getStringArray(R.array.ns_menu_items);
		String[] iconNames = getResources().getStringArray(R.array.ns_menu_items_icon);
		int cnt = 0; 

		for(String itemname : menuItemNames){
			int id = getResources().getIdentifier(itemname, "string", getPackageName());
			int iconid = getResources().getIdentifier(iconNames[cnt], "drawable", getPackageName());
			fragmentAdapter.addItem(new com.selrania.gpstrackergatefree.MenuItem(id,iconid));	
			cnt++; 
		}	
		drawerList = (ListView)findViewById(R.id.drawer);
		if (drawerList != null) {
			drawerList.setAdapter(fragmentAdapter);
		}
		drawerList.setOnItemClickListener(new DrawerItemClickListener());
	}

	/**
	 * Every click first marks the row checked and closes the drawer. Positions 1 and 3 to 8 start
	 * MainActivity with the position as the Fragment extra. Position 2 and the header at 0 only
	 * close the drawer and stay on this screen.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			drawerList.setItemChecked(position, true);
			drawerLayout.closeDrawer(drawerList);
			Intent intent = new Intent();
			intent.setClass(MapActivity.this, MainActivity.class);			
			switch(position){
			case 1: 
				intent.putExtra("Fragment",1);
				startActivity(intent);
				drawerLayout.closeDrawer(drawerList);
				break;
			case 2: 
				drawerLayout.closeDrawer(drawerList);
				break;
			case 3: 
				intent.putExtra("Fragment",3);
				startActivity(intent);
				drawerLayout.closeDrawer(drawerList);
				break; 
			case 4: 
				intent.putExtra("Fragment",4);
				startActivity(intent);
				drawerLayout.closeDrawer(drawerList);
				break; 
			case 5: 
				intent.putExtra("Fragment",5);
				startActivity(intent);
				drawerLayout.closeDrawer(drawerList);
				break; 
			case 6: 
				intent.putExtra("Fragment",6);
				startActivity(intent);
				drawerLayout.closeDrawer(drawerList);
				break;
			case 7: 
				intent.putExtra("Fragment",7);
				startActivity(intent);
				drawerLayout.closeDrawer(drawerList);
				break;
			case 8: 
				intent.putExtra("Fragment",8);
				startActivity(intent);
				drawerLayout.closeDrawer(drawerList);
				break;
			}
		}		
	}
	 
	 private class DrawerToggle extends ActionBarDrawerToggle {
		 public DrawerToggle(Activity activity, DrawerLayout drawerLayout) {
			 // Ties the drawer icon and the open and close description strings to the action bar
			 // home button.
			 super(activity,drawerLayout,R.drawable.ic_drawer,R.string.ns_menu_open,R.string.ns_menu_close);		
		 }  
	 
		 // Restores the branded title and refreshes the menu when the drawer changes state
		 @Override
		 public void onDrawerClosed(View view) {
			 final SharedPreferences mapPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			 getActionBar().setTitle(mapPreferences.getString("BrandingAppName","GPSTrackerGate Free"));
			 invalidateOptionsMenu();
		 }  
	 
		 /**
		  * Does the same work as onDrawerClosed(View), so the title and menu are refreshed on either
		  * drawer state change.
		  */
		 @Override
		 public void onDrawerOpened(View view) {		 
			 final SharedPreferences mapPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			 getActionBar().setTitle(mapPreferences.getString("BrandingAppName","GPSTrackerGate Free"));
			 invalidateOptionsMenu();
		 }
	 }
	 
	 @Override
	 protected void onPostCreate(Bundle savedInstanceState) {
		 super.onPostCreate(savedInstanceState);
		 // Run after state restore so the drawer indicator matches whether the drawer is open.
		 drawerToggle.syncState();
	 }  
	 
	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
		 super.onConfigurationChanged(newConfig);
		 // Passes configuration changes on to the toggle so its indicator is redrawn.
		 drawerToggle.onConfigurationChanged(newConfig);
	 }
	 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.map, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * The drawer toggle handles the home button first, and when it does true is returned. With an
	 * empty PassCode preference, settings open directly for a result with request code 0.
	 * Otherwise a dialog asks for the code, and PassCodeDialogListener opens settings on a match.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (!drawerToggle.onOptionsItemSelected(item)) {
			switch(item.getItemId()){
				case R.id.action_settings:
					final SharedPreferences mapPreferences = PreferenceManager.getDefaultSharedPreferences(this);
					String passCode = mapPreferences.getString("PassCode", "");
					if (passCode.equals("")) {
						Intent preferenceIntent = new Intent();
						preferenceIntent.setClass(MapActivity.this, SetPreferenceActivity.class);
						startActivityForResult(preferenceIntent, 0);
					} else {
						showPassCodeDialog();	
						// show() returns before the user answers, so this is the flag's value at
						// this moment. It is true until a wrong code has been entered in an
						// earlier dialog.
						handled = settingsAllowed;
					}
					break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
			}	
		}		
		return handled;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean drawerOpen = drawerLayout.isDrawerOpen(drawerList);
		menu.findItem(R.id.action_settings).setVisible(!drawerOpen);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shows a start and an end date picker in one dialog, reached from the layers popup after the
	 * map was cleared. OK passes both pickers to DateRangeDialogListener. The dialog has no cancel
	 * button, so dismissing it leaves the map empty.
	 */
	public void showDateRangeDialog() {
		LayoutInflater li = getLayoutInflater();
		View diaLayout = li.inflate(R.layout.custom_date_picker,null);
		final DatePicker dpStartDate = (DatePicker) diaLayout.findViewById(R.id.dpStartDate);
		final DatePicker dpEndDate = (DatePicker) diaLayout.findViewById(R.id.dpEndDate);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(diaLayout);	
		builder.setTitle(R.string.select_start_and_end_date);
		builder.setPositiveButton(R.string.ok,  new DateRangeDialogListener(this, dpStartDate, dpEndDate));
		AlertDialog dialog = builder.create();
		dialog.show();
	}	

	@Override
	public void onMapClick(LatLng point) {
	}

	@Override
	public void onMapLongClick(LatLng point) {
	}

	/**
	 * Fires for each fix only while the my-location layer is on, which is why the layers popup
	 * turns it off before drawing history. It pans the camera and keeps the current zoom.
	 */
	@Override
	public void onMyLocationChange(Location location) {
		Double latitude = location.getLatitude(); 
		Double longitude = location.getLongitude(); 

		LatLng spotToGoTo = new LatLng(latitude, longitude);
		map.animateCamera(CameraUpdateFactory.newLatLng(spotToGoTo));		
	}	
	
	/**
	 * Parameters are the request type, a first date and a last date. Today loads rows since the
	 * same clock time one day earlier, Custom loads rows between the two dates, and Day loads rows
	 * for the first date. Progress is published as a percent to progressBar.
	 */
	class MarkerLoadTask extends AsyncTask<String,Integer,HashMap<Integer,MarkerOptions>> {
		 protected HashMap<Integer,MarkerOptions> doInBackground(String... params) {
			 final String requestType = params[0];
			 final String firstDate = params[1];
			 final String lastDate = params[2];
			 LocationDatabase db = new LocationDatabase(context);
			 db.openDatabase();
			 Cursor cursor = null;
			 // The map was cleared before this load, so earlier loads are not drawn again.
			 routePoints.clear();
			 markers.clear();
			 
			 if (requestType == "Today") {
				 Date date = new Date();
				 Calendar calendarToShow = Calendar.getInstance();
				 calendarToShow.setTime(date);
				 calendarToShow.add(Calendar.DAY_OF_YEAR, -1);
				 
				 cursor = db.getLocationsSince(calendarToShow.getTime().getTime());				
			} 
			if (requestType == "Custom") {
				cursor = db.getLocationsBetween(firstDate,lastDate);
			} 
			if (requestType == "Day") {
				cursor = db.getLocationsByDate(firstDate);
			}
			
			Double increment, progress;
			if (cursor != null) {
				// Each row adds 100/count percent; for example, 4 rows publish 25, 50, 75 and 100.
				// With zero rows the loop body never runs.
				increment = 100.0 / cursor.getCount();
				
				progress = increment;
				cursor.moveToFirst();
				
				int lastTableIndex = cursor.getCount() - 1;
				for(int i=0; i < cursor.getCount(); i++) {
					// Column 1 is latitude and column 2 longitude, stored as text and parsed here.
					// Column 0 gives the id, 4 the altitude, 9 a long timestamp, and 12 a flag
					// compared with "No".
					LatLng locationPoint = new LatLng(Double.parseDouble(cursor.getString(1)),Double.parseDouble(cursor.getString(2)));
					// Day requests still walk every row and publish progress, but they add no
					// markers or route points.
					if (requestType == "Today" || requestType == "Custom") {
						MarkerOptions marker;

						if (useImperialUnits) {
							marker = new MarkerOptions();
							marker.position(locationPoint);
							// Hue 120 marks the first row and hue 30 the last row; a single row
							// gets 120 because the first-row test comes first. Middle rows get hue
							// 60 when column 12 is "No", and the default marker otherwise.
							if (i == 0) {
								marker.icon(BitmapDescriptorFactory.defaultMarker(120.0F));
							} else {
								if ( i == lastTableIndex) {
									marker.icon(BitmapDescriptorFactory.defaultMarker(30.0F));
								} 
							}
							if (i != lastTableIndex && i != 0 && cursor.getString(12).equals("No")) {
								marker.icon(BitmapDescriptorFactory.defaultMarker(60.0F));
							}
							// The stored altitude may use a comma as the decimal mark, so it is
							// changed to a dot before Double.valueOf. formatMetersToFeet then
							// gives the value for the feet title.
							marker.title(
								getString(R.string.time_) +
								formatter.formatDateTime(Long.valueOf(cursor.getString(9))) + 
								getString(R.string.altitude_) +
								formatter.formatMetersToFeet(Double.valueOf(cursor.getString(4).replace(",", "."))) + " feet");
							marker.snippet(getString(R.string.latitude_) + locationPoint.latitude + getString(R.string._longitude) + locationPoint.longitude);	
							// put replaces an earlier marker with the same id, while routePoints
							// still receives every point.
							markers.put(Integer.valueOf(cursor.getString(0)),marker);
							routePoints.add(locationPoint);
						} else {
							// Same steps as the imperial branch, except the altitude is shown as
							// stored text followed by "M".
							marker = new MarkerOptions();
							marker.position(locationPoint);
							if (i==0) {
								marker.icon(BitmapDescriptorFactory.defaultMarker(120.0F));
							} else {
								if ( i == lastTableIndex) {
									marker.icon(BitmapDescriptorFactory.defaultMarker(30.0F));
								} 
							}
							if (i != lastTableIndex && i != 0 && cursor.getString(12).equals("No")) {
								marker.icon(BitmapDescriptorFactory.defaultMarker(60.0F));
							}
							marker.title(getString(R.string.time_) + 
								formatter.formatDateTime(Long.valueOf(cursor.getString(9))) +
								 getString(R.string.altitude_) + 
								cursor.getString(4) + " M");
							marker.snippet(getString(R.string.latitude_) + locationPoint.latitude + getString(R.string._longitude) + locationPoint.longitude);		
							markers.put(Integer.valueOf(cursor.getString(0)),marker);
							routePoints.add(locationPoint);
						}
					}
					publishProgress(progress.intValue());
					progress += increment;
					cursor.moveToNext();
				}			
			}
			cursor.close();
			db.closeDatabase();
			// Returns the activity-level map, which holds this run's markers only.
			return markers;
		 }
		 
		 /**
		  * Runs on the UI thread with the activity's own markers map. HashMap order is not row
		  * order, so the camera moves to whichever marker is iterated first, which is not
		  * necessarily the earliest row.
		  */
		 protected void onPostExecute(HashMap<Integer,MarkerOptions> markers) {
				Integer i = 0;
				for(Map.Entry<Integer, MarkerOptions> marker : markers.entrySet()) {
					if (i==0) {
						map.animateCamera(CameraUpdateFactory.newLatLng(marker.getValue().getPosition()));
					}
					i+=1;					
					map.addMarker(marker.getValue());
				}
				
				// Drawn from routePoints in insertion order.
				PolylineOptions routeLine = new PolylineOptions();
				routeLine.color(Color.RED);
				routeLine.width(3.0F);
				routeLine.addAll(routePoints);
				map.addPolyline(routeLine);
				// Resets the bar to 0 once the load has been drawn.
				progressBar.setProgress(0);	
		 }
		 
		  protected void onProgressUpdate(Integer... progress) {
			  // Runs on the UI thread for each publishProgress call, so the worker never touches
			  // the view directly.
			  progressBar.setProgress(progress[0]);
		  }
	}
	
	/**
	 * Asks for the settings code with numeric input. OK goes to PassCodeDialogListener, which
	 * checks the code and toggles the keyboard again, and Cancel goes to MapHideKeyboardListener.
	 * The keyboard is forced up here, before the dialog shows.
	 */
	public void showPassCodeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_code);
		builder.setMessage(R.string.fill_in_settings_code);
		builder.setIcon(R.drawable.ic_code);
		
		final EditText passCodeInput = new EditText(this);
		passCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		builder.setView(passCodeInput);
			
		builder.setPositiveButton(R.string.ok, new PassCodeDialogListener(this,passCodeInput));
		
		builder.setNegativeButton(R.string.cancel, new MapHideKeyboardListener(this));
		
		final InputMethodManager inputSoftInput = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputSoftInput.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		builder.show();
	}

}
