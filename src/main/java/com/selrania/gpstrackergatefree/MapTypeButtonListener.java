/*
 * Opens the map-type popup when the map-type button is clicked. It inflates the maptype menu
 * anchored to the clicked view and passes each choice to a MapTypeMenuItemListener, which reaches
 * the map through this listener's mapActivity field.
 */
package com.selrania.gpstrackergatefree;

import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

class MapTypeButtonListener implements View.OnClickListener {
		final MapActivity mapActivity;
		
		MapTypeButtonListener(MapActivity context) {
			super();		
			mapActivity = context;
		}

		@Override
		public void onClick(View clickedView) {
			PopupMenu layersMenu = new PopupMenu(mapActivity.getApplicationContext(),clickedView);
			MenuInflater inflater = layersMenu.getMenuInflater();
			inflater.inflate(R.menu.maptype,layersMenu.getMenu());
			layersMenu.setOnMenuItemClickListener(new MapTypeMenuItemListener(this));
			layersMenu.show();
		}
}
