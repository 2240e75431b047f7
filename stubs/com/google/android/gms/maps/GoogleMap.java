// Stand-in for Google Maps' GoogleMap, under the names the app calls: it keeps the map type,
// my-location flag, listeners, camera updates, markers and polylines it is given; b() clears.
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

    /** Map click listener. */
    public interface a {
        void a(LatLng point);
    }

    /** Map long click listener. */
    public interface b {
        void b(LatLng point);
    }

    /** My-location change listener. */
    public interface c {
        void a(Location location);
    }

    public int mapType;
    public boolean myLocationEnabled;
    public a clickListener;
    public b longClickListener;
    public c myLocationListener;
    public final List<CameraUpdate> cameraUpdates = new ArrayList<>();
    public final List<MarkerOptions> markers = new ArrayList<>();
    public final List<PolylineOptions> polylines = new ArrayList<>();

    public final void setMapType(int type) {
        mapType = type;
    }

    /** setMyLocationEnabled */
    public final void a(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public final void a(a listener) {
        clickListener = listener;
    }

    public final void a(b listener) {
        longClickListener = listener;
    }

    public final void a(c listener) {
        myLocationListener = listener;
    }

    /** animateCamera */
    public final void a(CameraUpdate update) {
        cameraUpdates.add(update);
    }

    /** moveCamera */
    public final void b(CameraUpdate update) {
        cameraUpdates.add(update);
    }

    public final MarkerOptions addMarker(MarkerOptions options) {
        markers.add(options);
        return options;
    }

    public final PolylineOptions addPolyline(PolylineOptions options) {
        polylines.add(options);
        return options;
    }

    /** clear */
    public final void b() {
        markers.clear();
        polylines.clear();
    }
}
