/*
 * Preference screen that loads its entries from an XML resource and reacts to each change while
 * resumed. Every change notifies the backup service, and changes to the interval, autostart and
 * network-position keys stop the logging service. Text fields cleared to empty are written back to
 * their defaults, and turning off upload on WiFi clears its dependent settings. The action bar
 * title is taken from the branding name preference when the screen is created.
 */
package com.selrania.gpstrackergatefree;

import android.app.ActionBar;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.selrania.gpstrackergatefree.location.GPSStartService;

@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	String tag = "PrefsFragment";


	private BackupManager backupManager;


	/**
	 * Stops GPSStartService through the hosting activity and shows a toast.
	 */
	public void stopLogging(Context context) {
		Intent i = new Intent(this.getActivity(), GPSStartService.class);
		this.getActivity().stopService(i);
		Toast.makeText(this.getActivity(), R.string.service_stoped, Toast.LENGTH_SHORT).show();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		ActionBar bar = getActivity().getActionBar();
		bar.setTitle(preferences.getString("BrandingAppName", "GPSTrackerGate Free"));
	}

	@Override
	public void onPause() {
		// The listener is registered only between onResume and onPause, so the handler's
		// getActivity() calls run while the fragment is resumed.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// A BackupManager is created on each change and told the data changed, whichever key it
		// was.
		backupManager = new BackupManager(getActivity());
		backupManager.dataChanged();

		// Changing any of these four keys stops the service; nothing here starts it again.
		if (key.equals("SendToServerInterval")) {
			this.stopLogging(this.getActivity().getApplicationContext());
		}

		if (key.equals("UpdateInterval")) {
			this.stopLogging(this.getActivity().getApplicationContext());
		}

		if (key.equals("AutostartService")) {
			this.stopLogging(this.getActivity().getApplicationContext());
		}

		if (key.equals("UseMobileNetworkPosition")) {
			this.stopLogging(this.getActivity().getApplicationContext());
		}

		if (key.equals("GPSGateServerPort")) {
			// An empty text field is reset to its default; for example, "" becomes "30175". The
			// commit fires this handler again for the same key, but the value is then non-empty,
			// so it ends there.
			if (prefs.getString("GPSGateServerPort", "30175").equals("")) {
				SharedPreferences.Editor prefEditor = prefs.edit();
				prefEditor.putString("GPSGateServerPort", "30175");
				prefEditor.commit();
			}
		}

		if (key.equals("LocationDiff")) {
			if (prefs.getString("LocationDiff", "0").equals("")) {
				SharedPreferences.Editor prefEditor = prefs.edit();
				prefEditor.putString("LocationDiff", "0");
				prefEditor.commit();
			}
		}

		if (key.equals("Accuracy")) {
			if (prefs.getString("Accuracy", "200").equals("")) {
				SharedPreferences.Editor prefEditor = prefs.edit();
				prefEditor.putString("Accuracy", "200");
				prefEditor.commit();
			}
		}

		if (key.equals("BrandingAppName")) {
			if (prefs.getString("BrandingAppName", "GPSTrackerGate Free").equals("")) {
				SharedPreferences.Editor prefEditor = prefs.edit();
				prefEditor.putString("BrandingAppName", "GPSTrackerGate Free");
				prefEditor.commit();
			}
		}

		if (key.equals("BrandingAppHelpURL")) {
			if (prefs.getString("BrandingAppHelpURL", "http://www.vendor.example/help/index.asp?lang=en").equals("")) {
				SharedPreferences.Editor prefEditor = prefs.edit();
				prefEditor.putString("BrandingAppHelpURL", "http://www.vendor.example/help/index.asp?lang=en");
				prefEditor.commit();
			}
		}

		if (key.equals("BrandingAppCopyright")) {
			if (prefs.getString("BrandingAppCopyright", "Copyright Example Vendor").equals("")) {
				SharedPreferences.Editor prefEditor = prefs.edit();
				prefEditor.putString("BrandingAppCopyright", "Copyright Example Vendor");
				prefEditor.commit();
			}
		}

		if (key.equals("BrandingAppEmail")) {
			if (prefs.getString("BrandingAppEmail", "support@vendor.example").equals("")) {
				SharedPreferences.Editor prefEditor = prefs.edit();
				prefEditor.putString("BrandingAppEmail", "support@vendor.example");
				prefEditor.commit();
			}
		}

		// Turning this off clears the WiFi name and both WiFi notify options; those writes call
		// this handler again, but no branch here matches their keys.
		if (key.equals("UploadDataToGPSGateOnWiFi")) {
			Boolean UploadDataToGPSGateOnWiFi = prefs.getBoolean("UploadDataToGPSGateOnWiFi", false);
			if (!UploadDataToGPSGateOnWiFi) {
				SharedPreferences.Editor prefEditor = prefs.edit();
				prefEditor.putString("OnlyWhenOnWiFiName", "");
				prefEditor.putBoolean("VibrateWhenUploadingOnWiFi", false);
				prefEditor.putBoolean("NotifyWhenUploadingOnWiFi", false);
				prefEditor.commit();
			}
		}
	}

}
