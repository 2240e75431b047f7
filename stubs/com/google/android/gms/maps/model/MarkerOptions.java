// Stand-in for Google Maps' MarkerOptions, under the names the app calls (a: title, b: snippet,
// c: position).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    public LatLng position;
    public BitmapDescriptor icon;
    public String title;
    public String snippet;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor descriptor) {
        icon = descriptor;
        return this;
    }

    public MarkerOptions a(String text) {
        title = text;
        return this;
    }

    public MarkerOptions b(String text) {
        snippet = text;
        return this;
    }

    public LatLng c() {
        return position;
    }
}
