/*
 * Hosts the app's main screen: a navigation drawer beside a content area, R.id.Home, into which
 * fragments are swapped. onCreate applies stored preferences for orientation, title and an entry
 * pass code, builds the drawer, and runs a one-off GPSTracker check. It then shows the fragment
 * chosen by the intent's "Fragment" extra and starts a refresh timer. refreshOnUiThread posts
 * refreshRunnable to the UI thread, and refreshFragments updates whichever of the status, logging
 * and location data fragments is visible, found by the tags given when they were added. The timer
 * is stopped before MapActivity opens, restarted in onRestart and cancelled in onDestroy; the
 * settings menu item is gated by a second pass code.
 */
package com.selrania.gpstrackergatefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.selrania.gpstrackergatefree.utilities.Logger;

import java.util.Timer;

/**************************************************************************************************
 *MainActivity Class<br><br>
 * IN:<br>
 * <br>
 * 
 * OUT:<br>
 * Can start MapActivity<br> 
 * 
 **************************************************************************************************/
public class MainActivity extends Activity {

    /**refresh timer*/
    private Timer refreshTimer;

    /**
     * Drawer list view; it is also passed to closeDrawer and isDrawerOpen to identify which drawer
     * to act on.
     */
    private ListView drawerList;
    /**
     * String resource names read from R.array.ns_menu_items, resolved to ids in setupDrawer.
     */
    private String[] menuTitles;

    private DrawerLayout drawerLayout;

    private DrawerToggle drawerToggle;

    /**
     * Created while the activity object is built; this single transaction is used only by
     * onCreate's start-fragment switch and is committed there once.
     */
    FragmentManager fragmentManager = getFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

    /**
     * These three fields are reassigned by refreshFragments from tag lookups on each refresh.
     */
    StatusFragment statusFragment;
    LoggingFragment loggingFragment;
    LocationDataFragment locationDataFragment;

    /**
     * PassCodeSettingsListener sets this to false after a wrong code. onOptionsItemSelected returns
     * its current value for the settings item.
     */
    Boolean settingsAllowed = true;

    /**
     * Built once and reused for every refresh posted to the UI thread.
     */
    private Runnable refreshRunnable = new LocationRefreshRunnable(this);

    final void refreshOnUiThread()
    {
        // runOnUiThread runs the runnable at once if already on the UI thread and otherwise queues
        // it there, so fragments are touched only from that thread.
        runOnUiThread(refreshRunnable);
    }

    /**
     * Fills the drawer with a header first, then one MenuItem per entry of the titles array. Each
     * title and icon entry is a resource name turned into an id with getIdentifier, which yields 0
     * for an unknown name. The icon array is read by the same index, so it must hold at least as
     * many entries as the titles array.
     */
    private void setupDrawer()
    {
        final MenuAdapter menuAdapter = new MenuAdapter(this);
        menuAdapter.addHeader(R.string.ns_menu_main_header);
        menuTitles = getResources().getStringArray(R.array.ns_menu_items);
        String[] menuIcons = getResources().getStringArray(R.array.ns_menu_items_icon);
        int res = 0;
        int icon = 0;
        int index = 0;
        for(String item : menuTitles)
        {
            res =  getResources().getIdentifier(item, "string", getPackageName());
            icon =  getResources().getIdentifier(menuIcons[index], "drawable", getPackageName());
            menuAdapter.addItem(new com.selrania.gpstrackergatefree.MenuItem(res, icon));
            index ++;
        }
        drawerList = (ListView)findViewById(R.id.drawer);
        if(drawerList != null)
        {
            drawerList.setAdapter(menuAdapter);
        }
        // Clicks are routed to DrawerItemClickListener, which maps list positions to screens.
        drawerList.setOnItemClickListener(new DrawerItemClickListener()); // attach click listener
    }


    /**
     * Maps drawer positions to screens; position 0 and anything above 8 fall to the default and do
     * nothing. Positions 1 and 3 to 8 replace the content of R.id.Home with a new fragment under a
     * fixed tag and push the change on the back stack, so Back returns to the previous screen.
     * Position 2 opens MapActivity instead.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener
    {
        @Override

        public void onItemClick(AdapterView arg0, View arg1, int position,
                                long arg3) {

            drawerList.setItemChecked(position, true);
            // A new transaction is made per click because a FragmentTransaction can be committed
            // only once; in the MapActivity case it is left uncommitted and dropped.
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();


            switch (position)
            {
                case 1: // Status
                    StatusFragment statusFragment = new StatusFragment();
                    // The tag is the one refreshFragments looks up, which is how refreshes find
                    // this fragment.
                    fragmentTransaction.replace(R.id.Home, statusFragment, "statusFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    // Closes the drawer so the new fragment is visible; the MapActivity case
                    // leaves the drawer as it is.
                    drawerLayout.closeDrawer(drawerList);
                    break;
                case 2: // Map Layout
                    // The refresh timer is stopped before MapActivity opens; onRestart starts it
                    // again on return.
                    stopRefreshTimer();
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, MapActivity.class);
                    startActivity(intent);
                    break;
                case 3: //Chat Layout
                    ChatFragment chatFragment = new ChatFragment();
                    fragmentTransaction.replace(R.id.Home, chatFragment, "chatFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    drawerLayout.closeDrawer(drawerList);
                    break;
                case 4: // Location Data Layout
                    LocationDataFragment locationDataFragment = new LocationDataFragment();
                    fragmentTransaction.replace(R.id.Home, locationDataFragment, "locationDataFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    drawerLayout.closeDrawer(drawerList);
                    break;
                case 5: // Log Layout
                    LoggingFragment loggingFragment = new LoggingFragment();
                    fragmentTransaction.replace(R.id.Home, loggingFragment, "loggingFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    drawerLayout.closeDrawer(drawerList);
                    break;
                case 6: // Tools Layout
                    ToolsFragment toolsFragment = new ToolsFragment();
                    fragmentTransaction.replace(R.id.Home, toolsFragment, "toolsFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    drawerLayout.closeDrawer(drawerList);
                    break;
                case 7: // Help Layout
                    HelpFragment helpFragment = new HelpFragment();
                    fragmentTransaction.replace(R.id.Home, helpFragment, "helpFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    drawerLayout.closeDrawer(drawerList);
                    break;
                case 8: // About Layout
                    AboutFragment aboutFragment = new AboutFragment();
                    fragmentTransaction.replace(R.id.Home, aboutFragment, "aboutFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    drawerLayout.closeDrawer(drawerList);
                    break;
                default:
                    break;

            }

        }
    }



    /**
     * Looks each fragment up by tag and refreshes it only when it exists and isVisible, so
     * fragments that were replaced or sit on the back stack are skipped. ChatFragment,
     * ToolsFragment, HelpFragment and AboutFragment are never refreshed here.
     */
    final void refreshFragments()
    {
        try
        {
            //Refresh statusFragment if visible
            statusFragment = (StatusFragment) getFragmentManager().findFragmentByTag("statusFragment");
            if(statusFragment != null && statusFragment.isVisible())
            {
                statusFragment.refresh();
            }

            //Refresh loggingFragment if visible
            loggingFragment = (LoggingFragment) getFragmentManager().findFragmentByTag("loggingFragment");
            if(loggingFragment != null && loggingFragment.isVisible())
            {
                loggingFragment.updateLogInfo();
            }

            //Refresh locationDataFragment if visible
            locationDataFragment = (LocationDataFragment) getFragmentManager().findFragmentByTag("locationDataFragment");
            if(locationDataFragment != null && locationDataFragment.isVisible())
            {
                locationDataFragment.refreshList();
            }
        }
        catch (Exception ex)
        {
            // Any failure during a refresh, such as a wrong cast from a tag lookup, is logged and
            // the remaining refresh steps are skipped.
            Logger.log("MainActivity", "Exeption " + ex.getMessage(), MainActivity.this, true);
        }

    }

    /*********************************************************
     * ShowPassCodeDialog
     * Show pass code dialog if pass code set in settings
     ********************************************************/
    public void showPassCodeDialog() {

        // MainPassCodeListener receives the EditText so it can read the typed code when OK is
        // pressed; Cancel goes to ExitClickListener.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.application_code);
        alert.setMessage(R.string.fill_in_application_code);
        alert.setIcon(R.drawable.ic_code);

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        // The numeric input type brings up a number keypad.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        alert.setView(input);


        alert.setPositiveButton(R.string.ok, new MainPassCodeListener(this, input));
        alert.setNegativeButton(R.string.cancel, new ExitClickListener(this));
        // Back does not close it, so only the code or Cancel leave the dialog.
        alert.setCancelable(false);
        //Show keyboard
        InputMethodManager inputMgr = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard up at once so the code can be typed without tapping the field
        // first.
        inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        alert.show();
    }

    /*****************************************************
     * Show Settings Code Dialog<br>
     * Pass Code Needed to Access Preference Activity
     *******************************************************/
    public void showSettingsCodeDialog() {

        // Used by onOptionsItemSelected when a PassCode is stored; PassCodeSettingsListener
        // receives the EditText to read the entry.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.settings_code);
        alert.setMessage(R.string.fill_in_settings_code);
        alert.setIcon(R.drawable.ic_code);
        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        alert.setView(input);

        alert.setPositiveButton(R.string.ok, new PassCodeSettingsListener(this, input));
        // Same setup as showPassCodeDialog, but Cancel goes to MainHideKeyboardListener instead of
        // ExitClickListener.
        alert.setNegativeButton(R.string.cancel, new MainHideKeyboardListener(this));
        InputMethodManager inputMgr = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        alert.show();
    }

    /***********************************************************
     * StartRefreshTimer <br>
     **********************************************************/
    public void startRefreshTimer() {
        // Makes a new Timer on each call; the first task runs at once (delay 0) and then every
        // 15000 ms, which is 4 runs a minute. The previous Timer is not cancelled here, which is
        // why onRestart calls stopRefreshTimer first.
        refreshTimer = new Timer();
        refreshTimer.schedule(new RefreshTimerTask(this), 0, 15000);
    }

    /***********************************************************************************************
     * stopRefreshTimer <br>
     ***********************************************************************************************/
    public void stopRefreshTimer()
    {
        try
        {
            // If no timer was ever started, for example because onCreate failed before
            // startRefreshTimer, refreshTimer is null and the NullPointerException is caught and
            // logged. A cancelled Timer cannot be scheduled again, so a restart needs the new
            // Timer made by startRefreshTimer.
            refreshTimer.cancel();
        }
        catch (Exception ex)
        {
            Logger.log("MainActivity", "Exeption " + ex.getMessage(), MainActivity.this, true);
        }
    }


    private class DrawerToggle extends android.support.v4.app.ActionBarDrawerToggle
    {
        public DrawerToggle(android.app.Activity activity, DrawerLayout drawerLayout) {
            // Uses ic_drawer as the action bar toggle icon and the two strings as the
            // accessibility descriptions for opening and closing.
            super(activity, drawerLayout, R.drawable.ic_drawer, R.string.ns_menu_open, R.string.ns_menu_close);
        }

        @Override
        public void onDrawerClosed(View view)
        {
            // Opening and closing both set the same title, the stored BrandingAppName with the
            // free name as its default.
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            getActionBar().setTitle(sharedPrefs.getString("BrandingAppName", "GPSTrackerGate Free"));
            invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
        }

        @Override
        public void onDrawerOpened(View view) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            getActionBar().setTitle(sharedPrefs.getString("BrandingAppName", "GPSTrackerGate Free"));
            invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
        }
    }


    /***********************************************************************************************
     * ***********************************************************************************************
     * Overridden Methods
     * ***********************************************************************************************
     * ***********************************************************************************************/

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The toggle must receive configuration changes to keep its icon in step with the drawer.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     *Overridden onCreate Method: sets orientation from settings, sets up the drawer and shows the start fragment
     */
    @Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below.
		setContentView(R.layout.activity_main_start);


		// All setup shares this one try block, so an exception at any step skips everything after
		// it, such as the drawer or the timer, and is only logged.
		try {

            //SharedPreferences

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            //Orientation
			if (sharedPrefs.getBoolean("EnableLandscape", false))
			{
				// Landscape is used only when EnableLandscape is true; otherwise, including when
				// the setting is unset, portrait is locked.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

            //APP NAME
            if (sharedPrefs.getString("BrandingAppName", "GPSTrackerGate Free").equals("GPSTrackerGate"))
            {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("BrandingAppName", "GPSTrackerGate Free");
                // commit stores the change before setTitle reads the name back below.
                editor.commit();
            }

            //PASSCODE DIALOG
            if (!sharedPrefs.getString("PassCodeMain", "").equals(""))
            {
                //Show PassCodeDialog
                showPassCodeDialog();
            }


            // The title comes from BrandingAppName, the same key the drawer toggle uses on open
            // and close.
            setTitle(sharedPrefs.getString("BrandingAppName", "GPSTrackerGate Free"));
            // Together these let the app icon act as the drawer toggle, whose clicks
            // onOptionsItemSelected hands to drawerToggle first.
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);

            drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
            Logger.log("MainActivity", "***Application started***", MainActivity.this, true);

            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow_9, Gravity.START);
            // Built after setContentView because it needs R.id.drawer from the layout.
            setupDrawer();

            // The toggle becomes the drawer's listener, so its onDrawerOpened and onDrawerClosed
            // update the title and the menu.
            drawerToggle = new DrawerToggle(this, drawerLayout);
            drawerLayout.setDrawerListener(drawerToggle);

                // Used only as a check: constructing the tracker runs getLocation at once, and if
                // neither GPS nor network is enabled the user is offered the location settings.
                // stopUsingGPS then removes the update request that getLocation registered, so no
                // updates keep flowing to this short-lived tracker.
                GPSTracker gpsTracker = new GPSTracker(MainActivity.this);
                if (!gpsTracker.canGetLocation)
                {
                    //If not possible to get location ask user to turn on GPS
                    gpsTracker.showSettingsAlert(MainActivity.this);
                }
                //Stop Using GPS
                gpsTracker.stopUsingGPS();


                /*****************************************************************
                 * Set View (Fragment) from the "Fragment" extra of the intent
                 *****************************************************************/
                switch (getIntent().getIntExtra("Fragment", 0))
                {
                    // The extra defaults to 0 when absent. Case 0 adds the status fragment without
                    // a back stack entry, so Back leaves the activity, while cases 1 and 3 to 8
                    // add to the back stack, so Back undoes them. There is no case for 2, so that
                    // value, like any unknown one, leaves R.id.Home as laid out.
                    case 0 : //Default layout at startup
                        StatusFragment statusFragment = new StatusFragment();
                        fragmentTransaction.replace(R.id.Home, statusFragment, "statusFragment");
                        fragmentTransaction.commit();

                        break;
                    case 1: //Status
                        statusFragment = new StatusFragment();
                        fragmentTransaction.replace(R.id.Home, statusFragment, "statusFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        // drawerList was set in setupDrawer above, so the drawer passed here is
                        // the one just built.
                        drawerLayout.closeDrawer(drawerList);
                        break;

                    case 3: //Chat Layout
                        ChatFragment chatFragment = new ChatFragment();
                        fragmentTransaction.replace(R.id.Home, chatFragment, "chatFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        drawerLayout.closeDrawer(drawerList);
                        break;
                    case 4: // Location Data Layout
                        LocationDataFragment locationDataFragment = new LocationDataFragment();
                        fragmentTransaction.replace(R.id.Home, locationDataFragment, "locationDataFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        drawerLayout.closeDrawer(drawerList);
                        break;
                    case 5: // Log Layout
                        LoggingFragment loggingFragment = new LoggingFragment();
                        fragmentTransaction.replace(R.id.Home, loggingFragment, "loggingFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        drawerLayout.closeDrawer(drawerList);
                        break;
                    case 6: // Tools Layout
                        ToolsFragment toolsFragment = new ToolsFragment();
                        fragmentTransaction.replace(R.id.Home, toolsFragment, "toolsFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        drawerLayout.closeDrawer(drawerList);
                        break;
                    case 7: // Help Layout
                        HelpFragment helpFragment = new HelpFragment();
                        fragmentTransaction.replace(R.id.Home, helpFragment, "helpFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        drawerLayout.closeDrawer(drawerList);
                        break;
                    case 8: // About Layout
                        AboutFragment aboutFragment = new AboutFragment();
                        fragmentTransaction.replace(R.id.Home, aboutFragment, "aboutFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        drawerLayout.closeDrawer(drawerList);
                        break;
                    default: //Nothing happen
                        break;
                }

				// Started last, after the first fragment is committed; its first task runs at
				// once.
				startRefreshTimer();

            com.a.a.b.a(this);
            com.a.a.b.b(this);

		} catch (Exception ex) {
            // Logs the message of whichever step failed; the activity stays open in whatever state
            // setup reached.
            Logger.log("MainActivity", "Exception " + ex.getMessage(), MainActivity.this, true);
        }

    }



    /**
     * Overridden onCreateOptionMenu<br>
     * Activates the Settings Item From the Menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Returning the super result lets the inflated menu, including action_settings, be shown.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Overridden onOptionsItemSelected Method
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // The toggle claims home-icon presses to open or close the drawer, and those presses end
        // here.
        if(drawerToggle.onOptionsItemSelected(item))
        {
            return true;
        }
        switch (item.getItemId())
        {
            case R.id.action_settings:  //Start Preferences Activity
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                // An empty or missing PassCode means no protection, so the preference screen opens
                // straight away with request code 0.
                if (sharedPrefs.getString("PassCode", "").equals("")) { // Check if password set
                    Intent intent = new Intent(); // Start Preference Activity
                    intent.setClass(MainActivity.this, SetPreferenceActivity.class);
                    startActivityForResult(intent, 0);
                    return true;
                } else {
                    showSettingsCodeDialog(); // Show Passcode Dialog
                    // showSettingsCodeDialog returns before the user answers, so this takes
                    // settingsAllowed as left by any earlier attempt.
                    return settingsAllowed;
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onRestart()
    {
        // Runs when the activity returns to the front after being stopped. Stopping first means
        // only this one timer runs even if the old one was still active, and cancel on an already
        // cancelled Timer does nothing.
        super.onRestart();
        // Back from another screen, MapActivity among them, which stopped the timer.
        stopRefreshTimer();
        startRefreshTimer();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels the timer before teardown so no task keeps running for a destroyed activity.
        stopRefreshTimer();
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Called after state is restored so the toggle icon matches whether the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // If the nav drawer is open, hide action items related to the content view
        boolean drawerOpen = drawerLayout.isDrawerOpen(drawerList);
        menu.findItem(R.id.action_settings).setVisible(!drawerOpen);
        return super.onPrepareOptionsMenu(menu);
    }

}
