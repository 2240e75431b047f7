// Stand-in for Google Maps' GoogleMap: it keeps the map type, my-location flag, listeners, camera
// updates, markers and polylines it is given.
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public int mapType;
    public boolean myLocationEnabled;
    public OnMapClickListener clickListener;
    public OnMapLongClickListener longClickListener;
    public OnMyLocationChangeListener myLocationListener;
    public final List<CameraUpdate> cameraUpdates = new ArrayList<>();
    public final List<MarkerOptions> markers = new ArrayList<>();
    public final List<PolylineOptions> polylines = new ArrayList<>();

    public final void setMapType(int type) {
        mapType = type;
    }

    public final void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public final void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationListener = listener;
    }

    /**
     * Only records the update; nothing moves, unlike the real map.
     */
    public final void animateCamera(CameraUpdate update) {
        cameraUpdates.add(update);
    }

    public final void moveCamera(CameraUpdate update) {
        cameraUpdates.add(update);
    }

    /**
     * addMarker and addPolyline return their options here, where the real map returns a Marker and
     * a Polyline.
     */
    public final MarkerOptions addMarker(MarkerOptions options) {
        markers.add(options);
        return options;
    }

    public final PolylineOptions addPolyline(PolylineOptions options) {
        polylines.add(options);
        return options;
    }

    /**
     * Clears only markers and polylines; the real clear removes every overlay.
     */
    public final void clear() {
        markers.clear();
        polylines.clear();
    }
}
