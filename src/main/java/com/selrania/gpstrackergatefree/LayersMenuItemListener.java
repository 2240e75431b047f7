/*
 * Acts on a choice from the layers popup, reaching the map through the parent button listener's
 * activity. Each of the three handled choices first clears the map and turns off the my-location
 * layer. It then either loads the last day's markers, opens the date-range dialog, or stops there.
 */
package com.selrania.gpstrackergatefree;

import android.view.MenuItem;
import android.widget.PopupMenu;

class LayersMenuItemListener implements PopupMenu.OnMenuItemClickListener {
		final LayersButtonListener parentListener;
		
		LayersMenuItemListener(LayersButtonListener aParent) {
			super();					
			parentListener = aParent;
		}
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			switch(item.getItemId()) {
			case R.id.DrawDayLocations:
				parentListener.mapActivity.map.clear();
				parentListener.mapActivity.map.setMyLocationEnabled(false);
				MapActivity.MarkerLoadTask loadTask1= parentListener.mapActivity.new MarkerLoadTask();
				// The two empty strings only fill the date slots, which the Today branch of
				// MarkerLoadTask does not read.
				loadTask1.execute("Today","","");
				break;
			case R.id.DrawCustomLocations:
				parentListener.mapActivity.map.clear();
				parentListener.mapActivity.map.setMyLocationEnabled(false);
				parentListener.mapActivity.showDateRangeDialog();	
				break;
			case R.id.ClearMap: 
				parentListener.mapActivity.map.clear();
				parentListener.mapActivity.map.setMyLocationEnabled(false);
			break;
			default:
				break;
			}			
			// Returns true for unknown ids as well, so the click always counts as handled.
			return true;
		}
		
}
