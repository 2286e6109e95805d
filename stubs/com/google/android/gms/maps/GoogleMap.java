// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (not served). Keeps its
// markers and camera and shows them as text in MapFragment's placeholder view. With
// setMyLocationEnabled(true) it listens to Android's LocationManager (GPS and network providers)
// and reports each fix, starting with the last known one, to its OnMyLocationChangeListener.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera moves take effect at once, without the animation the real animateCamera plays, and each
 * addMarker or animateCamera call rewrites the whole text: the camera line first, then one line
 * per marker in the order added.
 */
public class GoogleMap {
    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final LocationManager locationManager;
    private final TextView view;
    private final List<Marker> markers = new ArrayList<>();
    private CameraUpdate camera;
    private Location myLocation;
    private OnMyLocationChangeListener myLocationListener;
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            if (myLocationListener != null) {
                myLocationListener.onMyLocationChange(location);
            }
        }
    };

    GoogleMap(Context context, TextView view) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.view = view;
    }

    public void setMyLocationEnabled(boolean enabled) {
        locationManager.removeUpdates(locationListener);
        if (enabled) {
            for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
                if (locationManager.getProvider(provider) != null) {
                    locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
                    Location last = locationManager.getLastKnownLocation(provider);
                    if (last != null && (myLocation == null || last.getTime() > myLocation.getTime())) {
                        myLocation = last;
                    }
                }
            }
        }
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationListener = listener;
        if (listener != null && myLocation != null) {
            listener.onMyLocationChange(myLocation);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        show();
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
        show();
    }

    private void show() {
        StringBuilder text = new StringBuilder(camera == null ? "" : camera.toString());
        for (Marker m : markers) {
            text.append('\n').append(m);
        }
        view.setText(text);
    }
}
