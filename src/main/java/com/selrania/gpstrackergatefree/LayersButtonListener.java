/*
 * Opens the map-layers popup when the layers button is clicked. It inflates the maplayers menu
 * anchored to the clicked view and passes each choice to a LayersMenuItemListener, which reaches
 * the map through this listener's mapActivity field.
 */
package com.selrania.gpstrackergatefree;

import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

class LayersButtonListener implements View.OnClickListener {
		final MapActivity mapActivity;
		
		LayersButtonListener(MapActivity context) {
			super();		
			mapActivity = context;
		}

		@Override
		public void onClick(View clickedView) {
			PopupMenu layersMenu = new PopupMenu(mapActivity.getApplicationContext(),clickedView);
			MenuInflater inflater = layersMenu.getMenuInflater();
			inflater.inflate(R.menu.maplayers,layersMenu.getMenu());
			layersMenu.setOnMenuItemClickListener(new LayersMenuItemListener(this));
			layersMenu.show();
		}
}
