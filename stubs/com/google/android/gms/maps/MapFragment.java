// Stand-in for Google Play services' com.google.android.gms.maps.MapFragment (not served): a
// framework Fragment, inflated from a layout's <fragment>, whose view is a plain text placeholder
// in place of the map renderer (it lists the camera and markers of its GoogleMap).
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        map = new GoogleMap(inflater.getContext(), view);
        return view;
    }

    /** The map, or null before the fragment's view exists (as the real getMap answers). */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    public void onDestroyView() {
        map.setMyLocationEnabled(false);
        map = null;
        super.onDestroyView();
    }
}
