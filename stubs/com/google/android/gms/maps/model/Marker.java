// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker (not served): a
// marker the stand-in GoogleMap keeps, made from MarkerOptions.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;

    public Marker(MarkerOptions options) {
        position = options.position;
    }

    @Override
    public String toString() {
        return "marker " + position;
    }
}
