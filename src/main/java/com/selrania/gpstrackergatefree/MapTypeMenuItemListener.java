/*
 * Switches the map between normal, satellite and terrain tiles, reaching the map through the
 * parent button listener's activity. Each of the three choices also turns the my-location layer
 * back on after the layers popup turned it off, so the camera follows location fixes again.
 */
package com.selrania.gpstrackergatefree;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.google.android.gms.maps.GoogleMap;

class MapTypeMenuItemListener implements PopupMenu.OnMenuItemClickListener {
		final MapTypeButtonListener parentListener;
		
		MapTypeMenuItemListener(MapTypeButtonListener aParent) {
			super();					
			parentListener = aParent;
		}
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			switch(item.getItemId()) {
			case R.id.MapNormal:	
				parentListener.mapActivity.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				parentListener.mapActivity.map.setMyLocationEnabled(true);
				break;
			case R.id.MapSatellite:
				parentListener.mapActivity.map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				parentListener.mapActivity.map.setMyLocationEnabled(true);
				break;
			case R.id.MapTerrain: 
				parentListener.mapActivity.map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				parentListener.mapActivity.map.setMyLocationEnabled(true);
				break;
			default:
				break;
			}			
			return true;
		}
		
}
