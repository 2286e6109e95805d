// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate (not served): the
// camera target and zoom the stand-in GoogleMap moves to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "camera " + target + " zoom " + zoom;
    }
}
