package com.selrania.gpstrackergatefree;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AboutFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.activity_main_about, null);
		
		final TextView versionField = (TextView) view.findViewById(R.id.tvVersion);
		final TextView copyrightField = (TextView) view.findViewById(R.id.tvCopyright);
		final TextView appNameField = (TextView) view.findViewById(R.id.tvAppName);
		final TextView emailField = (TextView) view.findViewById(R.id.tvEmail);

		String copyrightText;
		String versionName;
		
		final SharedPreferences mainPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	            
		// Only the package lookup can throw NameNotFoundException. If it does, the three branding
		// fields are already set and only the version field keeps its layout text.
		try {
			copyrightText = mainPreferences.getString("BrandingAppCopyright","Copyright Example Software");
			copyrightField.setText(copyrightText);
			
			String brandingName = mainPreferences.getString("BrandingAppName","GPSTrackerGate Free");
			appNameField.setText(brandingName);
			
			String brandingEmail = mainPreferences.getString("BrandingAppEmail","support@vendor.example");
			emailField.setText(brandingEmail);
			
			versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0 ).versionName;
			versionField.setText(getString(R.string.version_1_0) + ":" + versionName);

		} catch(PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}		
		
		// The view is returned even after a failed lookup, so the screen still opens.
		return view; 
	}
	
}
