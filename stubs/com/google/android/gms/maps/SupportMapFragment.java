// Stand-in for Google Maps' SupportMapFragment: the map renderer needs Google's own app, so this
// fragment shows a blank view and hands out a GoogleMap stand-in that keeps what it is given.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(getActivity());
    }

    /**
     * Never null here; the real getMap is null until the map is ready.
     */
    public final GoogleMap getMap() {
        return map;
    }
}
